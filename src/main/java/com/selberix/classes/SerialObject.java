package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

/**
 * Java handle for %Library.SerialObject: objects stored inside the objects that hold them.
 */
public class SerialObject extends RegisteredObject {
	private static String CACHE_CLASS_NAME = "%Library.SerialObject";

	public SerialObject(CacheObject obj) throws CacheException {
		super(obj);
	}

	public static String getCacheClassName() {
		return CACHE_CLASS_NAME;
	}

	/**
	 * The serial state of this object, as it is stored in the object that holds it.
	 */
	public Object serialize() throws CacheException {
		return mInternal.getSerialState(null);
	}
}
