package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;

public class ListOfDataTypes extends SysListOfDataTypes {
	private static String CACHE_CLASS_NAME = "%Library.ListOfDataTypes";

	public ListOfDataTypes(CacheObject obj) throws CacheException {
		super(obj);
	}

	public ListOfDataTypes(Database db) throws CacheException {
		super(((SysDatabase) db).newCacheObject(CACHE_CLASS_NAME));
	}

	public static String getCacheClassName() {
		return CACHE_CLASS_NAME;
	}
}
