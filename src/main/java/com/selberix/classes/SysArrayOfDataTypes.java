/*
 * Maps each key to its server value: reads call GetAt with the key, and writes wrap plain Java
 * values in a Dataholder.
 */
package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.objects.CacheException;

/**
 * Java handle for %Library.ArrayOfDataTypes as a java.util.Map of values.
 */
public class SysArrayOfDataTypes extends ArrayProjection {
	public SysArrayOfDataTypes(CacheObject obj) throws CacheException {
		super(obj);
	}

	protected Object elementAt(String key) throws CacheException {
		return call("GetAt", new Dataholder[] {new Dataholder(key)}).getObject();
	}

	protected Dataholder holder(Object element) {
		// Dataholder.create picks the holder for the element's Java type.
		return Dataholder.create(element);
	}
}
