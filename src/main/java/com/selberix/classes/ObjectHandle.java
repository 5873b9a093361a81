package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

/**
 * A Java object that stands for a server object: it hands out the binding's object behind it.
 */
public interface ObjectHandle {
	CacheObject getProxy();

	int getOref() throws CacheException;
}
