package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.objects.CacheException;

/**
 * Source of class definitions that stands in for the server when metadata is read elsewhere.
 */
public interface ProtoMetadataFactory {

	JavaClassDef getJavaClassDef(String className) throws CacheException;
}
