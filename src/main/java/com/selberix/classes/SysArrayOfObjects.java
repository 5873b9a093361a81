package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.objects.CacheException;

/**
 * Java handle for %Library.ArrayOfObjects as a java.util.Map of projections. Elements are read
 * in batches through an ObjectArrayBuffer.
 */
public class SysArrayOfObjects extends ArrayProjection {
	private transient ObjectArrayBuffer mBuffer;

	public SysArrayOfObjects(CacheObject obj) throws CacheException {
		super(obj);
	}

	protected Object elementAt(String key) throws CacheException {
		if (mBuffer == null)
			mBuffer = new ObjectArrayBuffer(this);
		return mBuffer.getAt(key);
	}

	protected Dataholder holder(Object element) {
		return new Dataholder((ObjectHandle) element);
	}

	protected void changed() throws CacheException {
		if (mBuffer != null)
			mBuffer.invalidateCache(false);
	}
}
