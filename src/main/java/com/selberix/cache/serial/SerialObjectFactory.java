/*
 * Builds and caches SerialCacheClass instances by name from the layouts that mMDF supplies, and
 * turns serialized bytes into SerialMetadataObject instances through those classes.
 * deserializeObject wraps the bytes in a list decoded with the shared mConnectionInfo, fetches the
 * class and lets the new object read its fields. SerialField.readValue calls back into
 * deserializeObject for nested serial values and into newCollection for collections, so one call
 * may build a tree of objects, each taking the next oref from one counter. setMetadataFactory has
 * to be called before any class or the static dictionary is read, since those reads go straight to
 * mMDF.
 */
package com.selberix.cache.serial;

import com.privitec.runtime.DetachedObjectsManager;
import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.jbind.ReadOnlyDatabase;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheInputStream;
import com.selberix.objects.CacheOutputStream;
import com.selberix.objects.CacheReader;
import com.selberix.objects.CacheServerSensitive;
import com.selberix.objects.CacheWriter;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.DatabaseUtilities;
import com.selberix.objects.Id;
import com.selberix.objects.ObjectServerInfo;
import com.selberix.objects.Oid;
import com.selberix.objects.StatusCode;
import com.selberix.objects.reflect.CacheClass;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The database of metadata objects read without a server: each class is a SerialCacheClass built
 * from the serial layout that the metadata factory gives for it, and each object is decoded from
 * its serialized form by that layout. It holds no connection of its own; everything it reads comes
 * through the metadata factory. What needs a server (opening, saving or deleting stored objects,
 * running methods, streams, queries) fails with a CacheException.
 */
public class SerialObjectFactory implements SysDatabase {

	/**
	 * Used only in the text of noServer's exceptions and returned by getConnectionString.
	 */
	private String mConnectionString;
	/**
	 * The single ConnectionInfo used to decode every list this database creates, both layouts and
	 * serialized objects.
	 */
	private ConnectionInfo mConnectionInfo = new ConnectionInfo();
	private SerialMetadataFactory mMDF;
	/**
	 * Class name to CacheClass; read and written only inside synchronized methods.
	 */
	private Map mClasses = new HashMap();
	/**
	 * Java class name to class name, filled only by addClass and cleared by close.
	 */
	private Map mReverseClassMap = new HashMap();
	private ClassLoader mClassLoader;
	/**
	 * Last oref handed out; nextOref pre-increments, so the first object gets 1.
	 */
	private int mLastOref = 0;
	/**
	 * Set false only by close and reported by isOpen.
	 */
	private boolean mOpen = true;
	private boolean mDefaultLockMode;

	/**
	 * connectionString names the database the metadata comes from; the static dictionary is shared
	 * by the factories of one connection string.
	 */
	public SerialObjectFactory(String connectionString) {
		mConnectionString = connectionString;
	}

	public void setMetadataFactory(SerialMetadataFactory mdf) {
		mMDF = mdf;
	}

	public String getConnectionString() {
		return mConnectionString;
	}

	public List getStaticDictionary() throws CacheException {
		try {
			byte[] data = mMDF.getStaticDictionary();
			// A missing dictionary is an error, unlike an empty one, which gives an empty list.
			if(data == null){
				throw new CacheException("Static dictionary not found");
			}
			Object list = SysListProxy.createSysList(data, mConnectionInfo);
			List result = new ArrayList();
			// Each item is read as a string until the list runs out.
			while(!SysListProxy.atEnd(list)){
				result.add(SysListProxy.getString(list));
			}
			return result;
		} catch(SQLException e){
			throw new CacheException(e, "Failed to read static dictionary");
		}
	}

	/**
	 * Classes are built once from their serial layout and kept by name.
	 */
	public synchronized CacheClass getCacheClass(String name) throws CacheException {
		// A cached class is returned without touching mMDF.
		CacheClass cls = (CacheClass)mClasses.get(name);
		if(cls != null){
			return cls;
		}
		try {
			byte[] layout = mMDF.getSerialInfo(name);
			if(layout == null){
				throw new CacheException("Serial layout of class " + name + " not found");
			}
			cls = new SerialCacheClass(name, this, new FullSerialStorageInfo(layout, mConnectionInfo));
		} catch(SQLException e){
			throw new CacheException(e, "Failed to read serial layout of class " + name);
		}
		// The class is cached only after it is built, so a missing or unreadable layout leaves no
		// entry and the next call tries again; holding the lock keeps two threads from building
		// the same class.
		mClasses.put(name, cls);
		return cls;
	}

	public synchronized CacheClass getCacheClassIfLoaded(String name) {
		return (CacheClass)mClasses.get(name);
	}

	/**
	 * A class added here replaces any cached one of the same name; with a null javaClass no
	 * reverse entry is made.
	 */
	public synchronized void addClass(CacheClass cls, String javaClass) {
		mClasses.put(cls.getName(), cls);
		if(javaClass != null){
			mReverseClassMap.put(javaClass, cls.getName());
		}
	}

	public synchronized void removeClass(String className) {
		// Only the class map entry goes; the next getCacheClass rebuilds the class from its
		// layout.
		mClasses.remove(className);
	}

	/**
	 * The server class registered for a Java class name, or null.
	 */
	public synchronized String getCacheClassName(String javaClass) {
		return (String)mReverseClassMap.get(javaClass);
	}

	public CacheObject deserializeObject(String className, byte[] data) throws CacheException {
		return deserializeObject(className, SysListProxy.createSysList(data, mConnectionInfo));
	}

	public CacheObject deserializeObject(String className, Object list) throws CacheException {
		// The cast means a class registered through addClass must be a SerialCacheClass for its
		// objects to be decoded.
		SerialCacheClass cls = (SerialCacheClass)getCacheClass(className);
		// Each decoded object, nested ones included, takes a fresh oref.
		return new SerialMetadataObject(this, cls, list, nextOref());
	}

	/**
	 * A new object of a serial class with every value unset.
	 */
	public CacheObject newCacheObject(String className) throws CacheException {
		// An empty list is at its end at once, so every field's readValue returns null.
		return deserializeObject(className, SysListProxy.createSysList(mConnectionInfo));
	}

	public CacheObject newCacheObject(String className, String initValue) throws CacheException {
		// An empty string is treated like null, so only a non-empty argument is rejected.
		if(initValue != null && initValue.length() > 0){
			throw new CacheException("Constructor with argument is not supported for class " + className);
		}
		return newCacheObject(className);
	}

	public CacheObject newClientObject(String className) throws CacheException {
		return newCacheObject(className);
	}

	CacheObject newCollection(String typeName, Object collection) {
		// Collections share the oref counter with serial objects.
		return new SerialMetadataObject(this, typeName, collection, nextOref());
	}

	/**
	 * Synchronized on its own because deserializeObject and newCollection are not, so concurrent
	 * decodes still get distinct orefs.
	 */
	private synchronized int nextOref() {
		return ++mLastOref;
	}

	/**
	 * Without an explicit loader, this class's own loader is used.
	 */
	public ClassLoader getClassLoader() {
		return mClassLoader != null ? mClassLoader : getClass().getClassLoader();
	}

	public void setClassLoader(ClassLoader loader) {
		mClassLoader = loader;
	}

	public ConnectionInfo getConnectionInfo() {
		return mConnectionInfo;
	}

	/**
	 * An error status throws, with its code and text.
	 */
	public int parseStatus(StatusCode sc) throws CacheException {
		// For an error status the exception carries the code both in its text and as its error
		// code; otherwise the code is returned.
		if(sc.isError()){
			throw new CacheException("Code: " + sc.getCode() + "; Text: " + sc.getText(), sc.getCode());
		}
		return sc.getCode();
	}

	public int parseStatus(Dataholder status) throws CacheException {
		return parseStatus(status.getStatusCode());
	}

	public boolean isLightConnection() {
		return false;
	}

	public boolean hasObjectMapper() {
		return false;
	}

	public Object getExternalObject(Object handle) {
		return null;
	}

	/**
	 * There is no server, so neither its description nor detached objects exist.
	 */
	public ObjectServerInfo getServerInfo() {
		return null;
	}

	public DetachedObjectsManager getDetachedObjectsManager() {
		return null;
	}

	public DatabaseUtilities utilities() {
		// A new utilities object is built on each call.
		return new DatabaseUtilities(this);
	}

	public boolean addListener(EventListener listener) {
		return false;
	}

	public boolean removeListener(EventListener listener) {
		return false;
	}

	/**
	 * No server events reach this database, so there is nothing to register for.
	 */
	public void registerSensitiveObject(CacheServerSensitive object, int oref) {
	}

	public boolean unRegisterSensitiveObject(CacheServerSensitive object) {
		return false;
	}

	public boolean ensureInMap(int oref, String className) {
		return false;
	}

	/**
	 * Serial values are not stored on their own, so none exists by oid.
	 */
	public boolean existsObject(Oid oid) {
		return false;
	}

	public boolean existsObject(String className, Id id) throws CacheException {
		// Builds the oid only to reach the oid form, which is false for any input.
		return existsObject(new Oid(id, className));
	}

	/**
	 * Returns the exception rather than throwing it, so each caller throws it itself.
	 */
	private CacheException noServer(String what) {
		return new CacheException(what + " needs a server; the serial metadata database of "
			+ mConnectionString + " has none");
	}

	public CacheObject openCacheObject(String className, byte[] oid) throws CacheException {
		throw noServer("Opening an object of class " + className);
	}

	public CacheObject openCacheObject(String className, byte[] oid, int concurrency) throws CacheException {
		// Concurrency and timeout play no part; each open overload that takes a class name,
		// openByKey and getCacheObjectUnsafe included, ends in the byte[] form, which throws.
		return openCacheObject(className, oid);
	}

	public CacheObject openCacheObject(String className, byte[] oid, int concurrency, int timeout) throws CacheException {
		return openCacheObject(className, oid);
	}

	public CacheObject openCacheObject(Oid oid, int concurrency, int timeout) throws CacheException {
		throw noServer("Opening an object by oid");
	}

	public CacheObject openCacheObject(String className, String id) throws CacheException {
		// The string id is dropped; a null byte[] only selects the overload that throws.
		return openCacheObject(className, (byte[])null);
	}

	public CacheObject openCacheObject(String className, String id, int concurrency) throws CacheException {
		return openCacheObject(className, (byte[])null);
	}

	public CacheObject openCacheObject(String className, String id, int concurrency, int timeout) throws CacheException {
		return openCacheObject(className, (byte[])null);
	}

	public CacheObject openByKey(String className, CandidateKey key, int timeout) throws CacheException {
		return openCacheObject(className, (byte[])null);
	}

	public CacheObject getCacheObjectUnsafe(String className, int oref) throws CacheException {
		return openCacheObject(className, (byte[])null);
	}

	public void deleteObject(Oid oid) throws CacheException {
		throw noServer("Deleting an object");
	}

	public void deleteObject(String className, Id id) throws CacheException {
		// A null oid is passed only to reach the oid form, which throws before using it.
		deleteObject(null);
	}

	public void deleteObject(String className, Id id, int timeout) throws CacheException {
		deleteObject(null);
	}

	public boolean deleteObject(String className, CandidateKey key) throws CacheException {
		throw noServer("Deleting an object");
	}

	public Iterator openByQuery(String className, String query) throws CacheException {
		throw noServer("A query");
	}

	public void createObjects(String className, Collection objects) throws CacheException {
		throw noServer("Saving objects");
	}

	public void saveObjects(String className, Collection objects) throws CacheException {
		// Goes through createObjects, so it throws the same message.
		createObjects(className, objects);
	}

	public Dataholder runClassMethod(String className, String methodName, Dataholder[] args, int returnType)
			throws CacheException {
		throw noServer("Method " + className + "." + methodName);
	}

	public Dataholder[] runClassMethod(String className, String methodName, int[] byRefIndices, Dataholder[] args,
			int returnType) throws CacheException {
		throw noServer("Method " + className + "." + methodName);
	}

	public ReadOnlyDatabase getReadOnlyDatabase() throws CacheException {
		throw noServer("A read-only connection");
	}

	public SysDatabase getLightDatabase() throws CacheException {
		throw noServer("A light connection");
	}

	public int getReflectionVersion() throws CacheException {
		throw noServer("The reflection version");
	}

	public CacheReader getReader(CacheObject stream) throws CacheException {
		throw noServer("A stream");
	}

	public CacheWriter getWriter(CacheObject stream) throws CacheException {
		throw noServer("A stream");
	}

	public CacheInputStream getInputStream(CacheObject stream) throws CacheException {
		throw noServer("A stream");
	}

	public CacheOutputStream getOutputStream(CacheObject stream) throws CacheException {
		throw noServer("A stream");
	}

	public Object getObjectListBuffer(int oref, int index, int size) throws CacheException {
		throw noServer("A collection buffer");
	}

	public Object getObjectArrayBuffer(int oref, String key, int size, int forward) throws CacheException {
		throw noServer("A collection buffer");
	}

	public void processObjectBuffer(Object orefsToOpen, Object buffer, CacheServerSensitive owner) throws CacheException {
		throw noServer("A collection buffer");
	}

	/**
	 * Forgets the classes read so far. The objects are plain values, so nothing is held open and
	 * the returned map of open objects is empty.
	 */
	public synchronized Map close() {
		// The class maps are emptied, so a later getCacheClass reads each layout from mMDF again.
		mOpen = false;
		mClasses.clear();
		mReverseClassMap.clear();
		return new HashMap();
	}

	public void closeAllObjects() {
	}

	public boolean isOpen() {
		return mOpen;
	}

	public boolean getDefaultLockMode() {
		return mDefaultLockMode;
	}

	public void setDefaultLockMode(boolean lockOn) {
		mDefaultLockMode = lockOn;
	}

	/**
	 * No transaction is ever open here.
	 */
	public int transactionLevel(boolean strict) {
		return 0;
	}

	public void transactionStart() throws CacheException {
		throw noServer("A transaction");
	}

	public void transactionCommit() throws CacheException {
		// Commit and rollback both go through transactionStart, so their exception text names a
		// transaction.
		transactionStart();
	}

	public void transactionRollback() throws CacheException {
		transactionStart();
	}

	public Iterator openByQuery(String query, Object[] args) throws CacheException {
		// The null class name only selects the overload; the args are dropped before it throws.
		return openByQuery(null, query);
	}

	public Iterator openByQuery(String className, String query, Object[] args) throws CacheException {
		return openByQuery(className, query);
	}

	public Statement createStatement() throws CacheException {
		throw noServer("An SQL statement");
	}

	public PreparedStatement prepareStatement(String sql) throws CacheException {
		throw noServer("An SQL statement");
	}

	public CallableStatement prepareCall(String sql) throws CacheException {
		throw noServer("An SQL statement");
	}

	/**
	 * No server calls are made, so the profile stays empty.
	 */
	public void setProfileOn(int mode) {
	}

	public void setProfileOff(int mode) {
	}

	public void resetProfile(int mode) {
	}

	public long getServerTime(int mode) {
		return 0;
	}

	public int getNumberOfServerCalls(int mode) {
		return 0;
	}

	public Map getSentMessages(int minBytes) {
		// A new empty map on each call.
		return new HashMap();
	}
}
