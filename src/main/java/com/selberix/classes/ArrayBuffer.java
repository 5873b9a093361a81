package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerSensitive;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds a batch of a server array's elements by key, read with one server call from a key on. A
 * change of the array on the server drops the batch.
 */
abstract class ArrayBuffer implements CacheServerSensitive {
	private static final int DEFAULT_BUFFER_SIZE = 50;

	protected CacheObject mArray;
	protected int mBufferSize;
	/** Key to Dataholder of the batch; null when none is loaded. */
	private Map mData;

	ArrayBuffer(SysArrayOfObjects array, int bufferSize) throws CacheException {
		mArray = array.getProxy();
		mBufferSize = bufferSize;
		mArray.getDatabase().registerSensitiveObject(this, mArray.getOref());
	}

	ArrayBuffer(SysArrayOfObjects array) throws CacheException {
		this(array, DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Fetches up to mBufferSize elements from key index on, in the direction forward gives.
	 *
	 * @return a list: one leading item, then key, value pairs; null when there are none
	 */
	protected abstract Object getArrayBuffer(String index, int forward) throws CacheException;

	/** The Java value of a buffered element. */
	protected abstract Object getFromDataholder(Dataholder dh) throws CacheException;

	/** The element under index, asked of the server. */
	protected abstract Object dbGetAt(String index) throws CacheException;

	protected Object getAt(String key) throws CacheException {
		if (mData == null || !mData.containsKey(key))
			load(key);
		Dataholder dh = mData == null ? null : (Dataholder) mData.get(key);
		return dh == null ? dbGetAt(key) : getFromDataholder(dh);
	}

	private void load(String key) throws CacheException {
		mData = null;
		Object pairs = getArrayBuffer(key, 1);
		if (pairs == null)
			return;
		try {
			SysListProxy.rewind(pairs);
			SysListProxy.getInteger(pairs);
			Map data = new HashMap();
			while (!SysListProxy.atEnd(pairs)) {
				String k = SysListProxy.getString(pairs);
				data.put(k, new Dataholder(Dataholder.SERVER, SysListProxy.getObject(pairs)));
			}
			mData = data;
		} catch (SQLException e) {
			throw new CacheException(e, "Failed to read array buffer");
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
		mArray.getDatabase().unRegisterSensitiveObject(this);
	}
}
