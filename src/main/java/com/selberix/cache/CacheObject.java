/*
 * Contract of the bindings' server-object wrapper. Property reads and writes and instance-method
 * calls all move their values as Dataholder instances, while the oref, id, oid and class identify
 * the object on the server. The interface declares two pairs of counters, reference counts and
 * plain counts. getOref declares ObjectClosedException.
 */
package com.selberix.cache;

import com.selberix.objects.CacheException;
import com.selberix.objects.Id;
import com.selberix.objects.ObjectClosedException;
import com.selberix.objects.Oid;
import com.selberix.objects.reflect.CacheClass;

/**
 * A server object as the bindings hold it: its oref, properties, methods and reference counts.
 * Java projections (classes.RegisteredObject) wrap one.
 */
public interface CacheObject {
	CacheObject getMe();

	void setProperty(int i, int j, int k, int level, String name, Dataholder value) throws CacheException;

	void setProperty(String name, Dataholder value) throws CacheException;

	Dataholder getProperty(int i, int j, int level, String name) throws CacheException;

	Dataholder getProperty(String name, boolean resolve) throws CacheException;

	int save(boolean forced) throws CacheException;

	int saveRequiredFields() throws CacheException;

	Object getSerialState(Object state) throws CacheException;

	String getTypeName();

	void delete() throws CacheException;

	boolean isClosed();

	int getOref() throws ObjectClosedException;

	Object getZRef() throws CacheException;

	SysDatabase getDatabase();

	void setCacheClass(CacheClass cacheClass) throws CacheException;

	Object newJavaInstance() throws CacheException;

	Object newJavaInstance(boolean initialize) throws CacheException;

	CacheClass getCacheClass() throws CacheException;

	Id getId() throws CacheException;

	Oid getOid() throws CacheException;

	/**
	 * A forced close is one of the cases reported through a CacheEvent to a listener kept as user
	 * data.
	 */
	void forceClose() throws CacheException;

	void increaseReferenceCount() throws CacheException;

	void decreaseReferenceCount() throws CacheException;

	/**
	 * Single-result form: no by-reference values are handed back.
	 */
	Dataholder runInstanceMethod(String name, Dataholder[] args, int returnType) throws CacheException;

	/**
	 * byRefIndices holds the 1-based positions of by-reference arguments; the result holds the
	 * return value first and then their values in that order.
	 */
	Dataholder[] runInstanceMethod(String name, int[] byRefIndices, Dataholder[] args, int returnType)
		throws CacheException;

	/**
	 * Holds any object. One that is a CacheEventListener receives the CacheEvent for a discard or
	 * a forced close.
	 */
	void setUserData(Object data);

	Object getUserData();

	void increaseCount() throws CacheException;

	void decreaseCount() throws CacheException;

	void assertNotClosed(boolean assertNotClosed) throws CacheException;

	String toOrefString() throws CacheException;

	int getState();

	void clearReadState();

	void setStateReadDirty();

	Object getPojo();

	void setPojo(Object pojo) throws CacheException;
}
