/*
 * Lists what the object bindings need from a database: creating, opening, deleting and querying
 * server objects; running class methods; class metadata; and streams over server stream objects.
 * The bindings reach objects by oref, and the buffer calls fetch collection contents for
 * processObjectBuffer. Sensitive objects are registered per oref so that they can be told when the
 * server reports changed values. DetachedCacheManager casts its database to this type to prepare
 * its metadata query.
 */
package com.selberix.cache;

import com.selberix.cache.jbind.ReadOnlyDatabase;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheInputStream;
import com.selberix.objects.CacheOutputStream;
import com.selberix.objects.CacheReader;
import com.selberix.objects.CacheServerSensitive;
import com.selberix.objects.CacheWriter;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;
import com.selberix.objects.reflect.CacheClass;
import com.privitec.runtime.DetachedObjectsManager;

import java.sql.PreparedStatement;
import java.util.EventListener;
import java.util.Iterator;

/**
 * The database as the object bindings use it: server objects by oref, class and method calls,
 * class metadata and the object buffers of collections.
 */
public interface SysDatabase extends Database {
	CacheObject newCacheObject(String className) throws CacheException;

	/**
	 * In JBindDatabase, a null or empty initValue falls back to the one-argument form, which runs
	 * %New with no arguments.
	 */
	CacheObject newCacheObject(String className, String initValue) throws CacheException;

	CacheObject newClientObject(String className) throws CacheException;

	/**
	 * The byte[] forms open by oid and the String forms by id; the longer overloads add a
	 * concurrency and then a timeout.
	 */
	CacheObject openCacheObject(String className, byte[] oid) throws CacheException;

	CacheObject openCacheObject(String className, byte[] oid, int concurrency) throws CacheException;

	CacheObject openCacheObject(String className, byte[] oid, int concurrency, int timeout) throws CacheException;

	CacheObject openCacheObject(Oid oid, int concurrency, int timeout) throws CacheException;

	CacheObject openCacheObject(String className, String id) throws CacheException;

	CacheObject openCacheObject(String className, String id, int concurrency) throws CacheException;

	CacheObject openCacheObject(String className, String id, int concurrency, int timeout) throws CacheException;

	CacheObject openByKey(String className, CandidateKey key, int timeout) throws CacheException;

	CacheObject deserializeObject(String className, byte[] data) throws CacheException;

	/**
	 * JBindDatabase reuses the object already mapped for the oref or creates one, and counts one
	 * reference on every call.
	 */
	CacheObject getCacheObjectUnsafe(String className, int oref) throws CacheException;

	/**
	 * JBindDatabase answers true when the oref is mapped already; otherwise it maps it through
	 * getCacheObjectUnsafe and answers false.
	 */
	boolean ensureInMap(int oref, String className) throws CacheException;

	boolean existsObject(Oid oid) throws CacheException;

	boolean existsObject(String className, Id id) throws CacheException;

	void deleteObject(Oid oid) throws CacheException;

	void deleteObject(String className, Id id) throws CacheException;

	void deleteObject(String className, Id id, int timeout) throws CacheException;

	/**
	 * Answers false when no object has the key.
	 */
	boolean deleteObject(String className, CandidateKey key) throws CacheException;

	Iterator openByQuery(String className, String query) throws CacheException;

	/**
	 * DetachedCacheManager binds the Java class name to both parameters of the statement it
	 * prepares here.
	 */
	PreparedStatement prepareStatement(String sql) throws CacheException;

	/**
	 * In the by-reference form below, byRefIndices {2} with three arguments gives two results: the
	 * return value, then the new value of argument 2.
	 */
	Dataholder runClassMethod(String className, String methodName, Dataholder[] args, int returnType)
		throws CacheException;

	/**
	 * byRefIndices holds the 1-based positions of by-reference arguments; the result holds the
	 * return value first and then their values in that order.
	 */
	Dataholder[] runClassMethod(String className, String methodName, int[] byRefIndices, Dataholder[] args,
		int returnType) throws CacheException;

	CacheClass getCacheClassIfLoaded(String className) throws CacheException;

	String getCacheClassName(String unqualified) throws CacheException;

	void addClass(CacheClass cacheClass, String elementClass) throws CacheException;

	void removeClass(String className);

	ReadOnlyDatabase getReadOnlyDatabase() throws CacheException;

	/**
	 * JBindDatabase keeps one read-only view per lazy flag, both on the same adapter.
	 */
	SysDatabase getLightDatabase() throws CacheException;

	int getReflectionVersion() throws CacheException;

	ClassLoader getClassLoader();

	String getConnectionString();

	ConnectionInfo getConnectionInfo();

	DetachedObjectsManager getDetachedObjectsManager();

	boolean hasObjectMapper();

	/**
	 * ExternalObjectProvider answers null here when the database has no object mapper.
	 */
	Object getExternalObject(Object handle);

	boolean addListener(EventListener listener);

	boolean removeListener(EventListener listener);

	CacheReader getReader(CacheObject stream) throws CacheException;

	CacheWriter getWriter(CacheObject stream) throws CacheException;

	CacheInputStream getInputStream(CacheObject stream) throws CacheException;

	CacheOutputStream getOutputStream(CacheObject stream) throws CacheException;

	/**
	 * The replies of this call and the next are the buffers that processObjectBuffer reads class
	 * names from.
	 */
	Object getObjectListBuffer(int oref, int index, int size) throws CacheException;

	Object getObjectArrayBuffer(int oref, String key, int size, int forward) throws CacheException;

	/**
	 * Takes on the client the objects whose orefs (plain ints) the list orefsToOpen holds; their
	 * class names are in buffer, the reply of getObjectListBuffer or getObjectArrayBuffer.
	 */
	void processObjectBuffer(Object orefsToOpen, Object buffer, CacheServerSensitive owner) throws CacheException;

	/**
	 * JBindDatabase adds the oref to the set it keeps for the object, and reply processing
	 * notifies the object through that map.
	 */
	void registerSensitiveObject(CacheServerSensitive object, int oref) throws CacheException;

	/**
	 * JBindDatabase answers true only when the object was registered.
	 */
	boolean unRegisterSensitiveObject(CacheServerSensitive object) throws CacheException;
}
