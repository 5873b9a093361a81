package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;

public class ArrayOfObjects extends SysArrayOfObjects {
	private static String CACHE_CLASS_NAME = "%Library.ArrayOfObjects";

	public ArrayOfObjects(CacheObject obj) throws CacheException {
		super(obj);
	}

	public ArrayOfObjects(Database db) throws CacheException {
		super(((SysDatabase) db).newCacheObject(CACHE_CLASS_NAME));
	}

	public static String getCacheClassName() {
		return CACHE_CLASS_NAME;
	}
}
