/*
 * Public projection class for %Library.ArrayOfObjects whose constructor hands the binding object
 * to SysArrayOfObjects.
 */
package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

public class ArrayOfObjects extends SysArrayOfObjects {
	private static String CACHE_CLASS_NAME = "%Library.ArrayOfObjects";

	public ArrayOfObjects(CacheObject obj) throws CacheException {
		super(obj);
	}
}
