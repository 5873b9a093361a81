package com.selberix.cache.metadata;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;

/**
 * The tie between a server class and its Java class: which Java class it is, and making Java
 * objects of it from server objects.
 */
public interface CacheJavaClassMapping {

	Class getJavaClass() throws CacheException;

	Class getJavaClass(boolean allowDefault) throws CacheException;

	void setJavaClass(String javaClass, boolean allowDefault) throws CacheException;

	boolean isJavaClassSet();

	Object openObject(Id id) throws CacheException;

	Object openObject(Oid oid) throws CacheException;

	Object openByKey(CandidateKey key) throws CacheException;

	Object newInstance(String args) throws CacheException;

	Object newInstance(CacheObject object) throws CacheException;

	Object newInstance(CacheObject object, boolean useROD) throws CacheException;

	boolean isVerified();

	void verifyClass() throws CacheException;
}
