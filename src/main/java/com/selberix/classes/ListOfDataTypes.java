/*
 * A typed list of values for the server's ListOfDataTypes; it inherits all list behaviour.
 */
package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

public class ListOfDataTypes extends SysListOfDataTypes {
	private static String CACHE_CLASS_NAME = "%Library.ListOfDataTypes";

	public ListOfDataTypes(CacheObject obj) throws CacheException {
		super(obj);
	}
}
