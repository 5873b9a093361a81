package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaMtdArgDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;

/**
 * A method argument as read from the class metadata, with nothing beyond its description.
 */
public class CacheArgumentIntrospector extends CacheArgumentMetadataImpl {

	public CacheArgumentIntrospector(CacheClass cc, JavaMtdArgDef mtdDef) throws CacheException {
		super(cc, mtdDef);
	}
}
