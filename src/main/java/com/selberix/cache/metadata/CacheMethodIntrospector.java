package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaMethodDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClassMetadata;

/**
 * A method as read from the class metadata by CacheClassIntrospector: a description only, so,
 * like the introspector's fields, it can not be invoked.
 */
public class CacheMethodIntrospector extends CacheMethodMetadataImpl {

	public CacheMethodIntrospector(CacheClassMetadata implClass, CacheClassMetadata declClass, JavaMethodDef mtd)
			throws CacheException {
		super(implClass, declClass, mtd);
	}

	public Object invoke(Object target, Object[] args) throws CacheException {
		throw new UnsupportedOperationException("Method invoke() is not implemented in class com.selberix.cache.metadata.CacheMethodIntrospector");
	}
}
