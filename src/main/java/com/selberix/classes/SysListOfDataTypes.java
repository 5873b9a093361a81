/*
 * A List of plain values in which each get makes one GetAt server call with no buffering, so reads
 * always see the current server list.
 */
package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.objects.CacheException;

/**
 * Java handle for %Library.ListOfDataTypes as a java.util.List of values.
 */
public class SysListOfDataTypes extends ListProjection {
	public SysListOfDataTypes(CacheObject obj) throws CacheException {
		super(obj);
	}

	protected Object elementAt(int index) throws CacheException {
		// index is the 1-based server position that ListProjection.get already converted.
		return call("GetAt", new Dataholder[] {new Dataholder(index)}).getObject();
	}

	protected Dataholder holder(Object element) {
		return Dataholder.create(element);
	}
}
