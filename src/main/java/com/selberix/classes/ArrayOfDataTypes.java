/*
 * Public projection class for %Library.ArrayOfDataTypes whose constructor hands the binding object
 * to SysArrayOfDataTypes.
 */
package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

public class ArrayOfDataTypes extends SysArrayOfDataTypes {
	private static String CACHE_CLASS_NAME = "%Library.ArrayOfDataTypes";

	public ArrayOfDataTypes(CacheObject obj) throws CacheException {
		super(obj);
	}
}
