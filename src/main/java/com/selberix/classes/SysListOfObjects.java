package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.objects.CacheException;

/**
 * Java handle for %Library.ListOfObjects as a java.util.List of projections. Elements are read
 * in batches through an ObjectListBuffer.
 */
public class SysListOfObjects extends ListProjection {
	private transient ObjectListBuffer mBuffer;

	public SysListOfObjects(CacheObject obj) throws CacheException {
		super(obj);
	}

	protected Object elementAt(int index) throws CacheException {
		if (mBuffer == null)
			mBuffer = new ObjectListBuffer(this);
		return mBuffer._getAt(new Integer(index));
	}

	protected Dataholder holder(Object element) {
		return new Dataholder((ObjectHandle) element);
	}

	protected void changed() throws CacheException {
		if (mBuffer != null)
			mBuffer.invalidateCache(false);
	}
}
