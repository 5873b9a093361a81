package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerSensitive;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Holds a batch of a server list's elements, read with one server call, from a start position
 * on. A change of the list on the server drops the batch.
 */
abstract class ListBuffer implements CacheServerSensitive {
	private static final int DEFAULT_BUFFER_SIZE = 50;

	protected CacheObject mList;
	protected int mBufferSize;
	/** Server position of the first element in mData. */
	private int mStart;
	/** Dataholders of the batch; null when none is loaded. */
	private List mData;

	ListBuffer(SysListOfObjects list, int bufferSize) throws CacheException {
		mList = list.getProxy();
		mBufferSize = bufferSize;
		mList.getDatabase().registerSensitiveObject(this, mList.getOref());
	}

	ListBuffer(SysListOfObjects list) throws CacheException {
		this(list, DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Fetches up to size elements from server position index on.
	 *
	 * @return the list of element values, or null when there are none
	 */
	protected abstract Object getListBuffer(int index, int size) throws CacheException;

	protected int count() throws CacheException {
		return mList.runInstanceMethod("Count", new Dataholder[0], 0).getIntValue();
	}

	/**
	 * The buffered value at server position index, with its 1-based place in the batch; data is
	 * null when the batch does not hold it.
	 */
	protected DataWithIndex getAt(int index) throws CacheException {
		if (mData == null || index < mStart || index >= mStart + mData.size())
			load(index);
		int pos = index - mStart;
		if (mData == null || pos < 0 || pos >= mData.size())
			return new DataWithIndex(null, 0);
		return new DataWithIndex((Dataholder) mData.get(pos), pos + 1);
	}

	private void load(int index) throws CacheException {
		mData = null;
		Object values = getListBuffer(index, mBufferSize);
		if (values == null)
			return;
		try {
			SysListProxy.rewind(values);
			List data = new ArrayList();
			while (!SysListProxy.atEnd(values))
				data.add(new Dataholder(Dataholder.SERVER, SysListProxy.getObject(values)));
			mData = data;
			mStart = index;
		} catch (SQLException e) {
			throw new CacheException(e, "Failed to read list buffer");
		}
	}

	public boolean onServerCall(Set changedOrefs) throws CacheException {
		invalidateCache(false);
		return true;
	}

	public void invalidateCache(boolean evict) throws CacheException {
		mData = null;
	}

	public void onDatabaseDestroy() throws CacheException {
		mData = null;
	}

	public void close(boolean evict) throws CacheException {
		mData = null;
		mList.getDatabase().unRegisterSensitiveObject(this);
	}

	static class DataWithIndex {
		final Dataholder data;
		final int index;

		DataWithIndex(Dataholder data, int index) {
			this.data = data;
			this.index = index;
		}
	}
}
