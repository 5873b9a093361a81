package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaMethodDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClassMetadata;

/**
 * A method as read from the class metadata by CacheClassIntrospector: a description only, it is
 * never run.
 */
public class CacheMethodIntrospector extends CacheMethodMetadataImpl {

	public CacheMethodIntrospector(CacheClassMetadata implClass, CacheClassMetadata declClass, JavaMethodDef mtd)
			throws CacheException {
		super(implClass, declClass, mtd);
	}
}
