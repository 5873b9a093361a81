/*
 * A list of object projections for the server's ListOfObjects. It can wrap an existing server
 * object or create a new one.
 */
package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;

public class ListOfObjects extends SysListOfObjects {
	private static String CACHE_CLASS_NAME = "%Library.ListOfObjects";

	public ListOfObjects(CacheObject obj) throws CacheException {
		super(obj);
	}

	/**
	 * Asks the server for a new, empty %Library.ListOfObjects.
	 */
	public ListOfObjects(Database db) throws CacheException {
		super(((SysDatabase) db).newCacheObject(CACHE_CLASS_NAME));
	}
}
