package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

/**
 * What any class description tells: its name and its superclasses.
 */
public interface CacheClassInfo {

	String getName();

	CacheClass[] getCacheSuperclasses() throws CacheException;

	boolean isAssignableFrom(CacheClassInfo other) throws CacheException;
}
