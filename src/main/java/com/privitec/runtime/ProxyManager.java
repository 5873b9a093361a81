package com.privitec.runtime;

import com.selberix.cache.DatabaseWithReferenceMap;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Logger;
import com.selberix.objects.reflect.CacheClass;
import com.privitec.ExtentManager;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProxyManager {

	static boolean ENABLE_CACHE_ASSERTIONS = false;
	
	protected Database mDB;
	protected Database mFullDB;
	private CachePOJOExtentManager mExtentManager;
	
	protected Persistent findProxy(Object pojo, boolean recurse) throws Exception {
		// A Persistent is already its own proxy.
		if (pojo instanceof Persistent)
			return (Persistent)pojo;
		return manager().findProxy(pojo, recurse);
	}

  /**
   * Reattaches all objects in the current cache of detached objects.
   * 
   * @return the persistent objects representing the reattached pojos.
   * @throws Exception
   */
	public Collection attachAll() throws Exception {
		return attachAll(manager().currentCache());
	}
	
	protected Collection attachAll(Collection toReattach) throws Exception {
		final Map alreadyRecreatedFromCache = new HashMap();
		final DetachedObjectsManager cache = this.manager();
		final ObjectCopierFromPojo copier = new ObjectCopierFromPojo(this.manager(), this.getClassLoader(), alreadyRecreatedFromCache, true);
		// Attach all pojos to new persistent objects.
		for (final Object pojo : toReattach)
			// Objects may be encountered more than once in the attach
			// map if paths crossed. However we only attach each object once.
			if (!alreadyRecreatedFromCache.containsKey(pojo))
				synchronized(cache) {
					// Always lock the detached-objects manager before mDB, in the same order as
					// attachInternal, so that two threads attaching at once cannot deadlock.
					synchronized(mDB) {
						attachInternalNoSync(pojo, copier);
					}
				}
		// The method continues by returning all the persistent objects which represent the pojos.
		return alreadyRecreatedFromCache.values();
	}
	
	protected void refreshAll(boolean recurse) throws Exception {
		final Collection collectPojos = this.manager().currentCache();
		final Map alreadyRefreshed = new HashMap();
	
		for (Iterator iter = collectPojos.iterator(); iter.hasNext(); ) {
			final Object pojo = iter.next();
			// copyTo adds every pojo it refreshes to alreadyRefreshed, so an object shared by
			// several cached pojos is reloaded only once.
			if (alreadyRefreshed.containsKey(pojo)) continue;
			try {
				// Find parallel persistent objects.
				final Persistent persObj = findProxy(pojo, true);
				// A pojo with no matching persistent object is left in the cache untouched.
				if (persObj == null) continue;
				
				// Refresh the cloned object and copy content into cached pojo.
				persObj._reload();
				persObj.copyTo(pojo, alreadyRefreshed, recurse);
			}
			catch (CacheException ce) {
				// On error 5809 the cached pojo is removed.
				if (ce.getCode() == 5809)
					iter.remove();
				// Otherwise throw the exception as is.
				else throw ce;
			}
		}
	}
	
	protected Persistent attachInternal(Object pojo, boolean mergeChangesOnly, boolean createIfMissing) throws Exception {
		return attachInternal(pojo, mergeChangesOnly, null, createIfMissing, false);
	}

	protected Persistent attachInternal(final Object pojo, boolean mergeChangesOnly, final Map alreadyRecreatedFromCache, boolean createIfMissing, boolean lockCheckProhibited) throws Exception {
		// Same lock order as attachAll, the manager first and then mDB.
		synchronized(manager()) {
			synchronized(mDB) {
				return attachInternalNoSync(pojo, mergeChangesOnly, alreadyRecreatedFromCache, createIfMissing, lockCheckProhibited);
			}
		}
	}
	
	/**
	 * @param pojo
	 * @param mergeChangesOnly If true, only merge changes, don't recreate object from the
	 *             cache, if present.
	 * @param alreadyRecreatedFromCache contains all pojo objects that were recreated from 
	 *             cache as part of current attach operation, or null if not currently in attach
	 * @param createIfMissing if true, a new persistent object is created when none is found
	 *             for the pojo; otherwise null is returned
	 * @param lockCheckProhibited 
	 * @return the persistent object attached to the pojo
	 * @throws CacheException
	 */
	private Persistent attachInternalNoSync(final Object pojo, boolean mergeChangesOnly, final Map alreadyRecreatedFromCache, 
			boolean createIfMissing, boolean lockCheckProhibited) throws Exception {
		// Attach mode is switched on only for the duration of this call and is reset in the
		// finally block, even when the copy throws.
		if (mDB instanceof DatabaseWithReferenceMap)
			((DatabaseWithReferenceMap)mDB).setInAttachMode(true);
		try {
			// Find parallel persistent object.
			Persistent persObj = findProxy(pojo, false);
			if (persObj == null) {
				if (createIfMissing) {
					final CacheClass pojoImpl = findImplementation(pojo.getClass());
					persObj = (Persistent)pojoImpl.newInstance((String)null);
				}
				else
					return null;
			}
			
			// An unswizzled shadow is not copied from. If the proxy was just created, it comes
			// back as a new, empty instance.
			if (ObjectFactory.isUnswizzledShadow(pojo))
				return persObj;
	
			try {
				// Merge cloned object and pojo.
				final Map map = persObj.attach(pojo, mergeChangesOnly, lockCheckProhibited);
				// Retain information of object which were recreated from cache as part 
				// of this attach operation.
				if (alreadyRecreatedFromCache != null) {
					// The keys are pojos, so a later containsKey(pojo) check will skip these
					// objects.
					alreadyRecreatedFromCache.putAll(map);
				}
				return persObj;
			}
			catch (CacheException ce) {
				// A CacheException is rethrown unchanged. Only other exceptions are wrapped, with
				// the class name and id added.
				throw ce;
			}
			catch (Exception e) {
				if (Logger.debugOn()) e.printStackTrace(Logger.out);
				throw new CacheException(e, new StringBuffer()
						.append("Failed to copy from instance of ").append(pojo.getClass().getName())
						.append(" with id ").append(persObj.getId())
						.toString());
			}
		}
		finally {
			if (mDB instanceof DatabaseWithReferenceMap)
				((DatabaseWithReferenceMap)mDB).setInAttachMode(false);
		}
	}

	private Persistent attachInternalNoSync(final Object pojo, ObjectCopierFromPojo copier) throws Exception {
		// Same as the method above, except that a missing proxy is always created and the copier
		// records the attached objects.
		if (mDB instanceof DatabaseWithReferenceMap)
			((DatabaseWithReferenceMap)mDB).setInAttachMode(true);
		Persistent persObj;
		try {
			// Find parallel persistent object.
			persObj = findProxy(pojo, false);
			if (persObj == null) {
				final CacheClass pojoImpl = findImplementation(pojo.getClass());
				persObj = (Persistent)pojoImpl.newInstance((String)null);
			}
			
			if (ObjectFactory.isUnswizzledShadow(pojo))
				return persObj;
	
			try {
				// Merge cloned object and pojo.
				persObj.attach(pojo, copier);
			}
			catch (CacheException ce) {
				// A CacheException is rethrown unchanged rather than wrapped again.
				throw ce;
			}
			catch (Exception e) {
				if (Logger.debugOn()) e.printStackTrace(Logger.out);
				throw new CacheException(e, new StringBuffer()
						.append("Failed to copy from instance of ").append(pojo.getClass().getName())
						.append(" with id ").append(persObj.getId())
						.toString());
			}
		}
		finally {
			if (mDB instanceof DatabaseWithReferenceMap)
				((DatabaseWithReferenceMap)mDB).setInAttachMode(false);
		}
		return persObj;
	}

	/**
	 * Finds the <code>CacheClass</code> implementation for the specified class. 
	 * @param cls
	 * @return the Cache class implementing <code>cls</code>
	 * @throws CacheException if data could not be generated for <code>cls</code>
	 */
	public CacheClass findImplementation(Class cls) throws ClassNotFoundException, CacheException {
		// The class is mapped through ObjectFactory.getOriginalClass before the lookup.
		final Class cls2 = ObjectFactory.getOriginalClass(cls);
		return manager().findImplementation(cls2);
	}

	/**
	 * Finds the implementation for the specified Java class, and
	 * returns the Cache class name. 
	 * 
	 * @param cls
	 * @return the Cache class name
	 * @throws CacheException if data could not be generated for <code>cls</code>
	 */
	protected String findImplementationName(Class cls) throws ClassNotFoundException, CacheException, SQLException {
		final Class cls2 = ObjectFactory.getOriginalClass(cls);
		return findImplementationName(cls2.getName());
	}

	/**
	 * Finds the implementation for the specified Java 
	 * class name, and returns the Cache class name. 
	 * 
	 * @param className
	 * @return the Cache class name
	 * @throws CacheException if data could not be generated for <code>className</code>
	 */
	protected String findImplementationName(String className) throws ClassNotFoundException, CacheException, SQLException {
		return manager().findCacheClassNameForPOJO(className);
	}
	
	/**
	 * Accepts "Class:Property{...[value]...}". For example, "Sample.Person:NameIdx{[Smith]}" gives
	 * the property "NameIdx" and the value "Smith". If there is no ':', '{' or '}', the whole
	 * string becomes the value of the best candidate key.
	 */
	static protected CandidateKey parseKeyString(CacheClass impl, String stringRepresentation) throws CacheException {
		final int equals = stringRepresentation.indexOf(':');
		if (equals < 0) return createCandidateKey(impl, stringRepresentation);
		final int bracket = stringRepresentation.indexOf('{');
		if (bracket < 0) return createCandidateKey(impl, stringRepresentation);
		final int bracket2 = stringRepresentation.indexOf('}');
		if (bracket2 < 0) return createCandidateKey(impl, stringRepresentation);
		final String className = stringRepresentation.substring(0, equals).trim();
		// The class name before ':' must match impl.getName() exactly after trimming.
		if (!impl.getName().equals(className))
			throw new CacheException(new StringBuffer()
				.append("Given key value is for class ").append(className)
				.append(". Must be for class ").append(impl.getName()).toString());
		final String keyProperty = stringRepresentation.substring(equals + 1, bracket).trim();
		final int squareBracket = stringRepresentation.indexOf('[');
		final int squareBracket2 = stringRepresentation.indexOf(']');
		if (squareBracket < 0 || squareBracket2 < 0)
			throw new CacheException(new StringBuffer()
				.append("Key string: ").append(stringRepresentation)
				.append(" contains no value").toString());
		// Only the text between the first '[' and the first ']' is used. Nothing is unescaped.
		final String value = stringRepresentation.substring(squareBracket + 1, squareBracket2);
		final CandidateKey key = impl.createKey(keyProperty,value);
		return key;
	}

	static protected CandidateKey createCandidateKey(CacheClass impl, String stringRep) throws CacheException {
		final CandidateKey key = impl.createBestCandidateKey();
		key.set(stringRep);
		return key;
	}

	/**
	 * Finds the current database manager.
	 */
	protected DetachedObjectsManager manager() {
		// The assertion flag is applied again on every call, so changes to ENABLE_CACHE_ASSERTIONS
		// take effect on the next lookup.
		DetachedObjectsManager m = (((SysDatabase)mDB).getDetachedObjectsManager());
		m.enableAsertions(ENABLE_CACHE_ASSERTIONS);
		return m;
	}
	
	/**
	 * Finds an <code>CacheClass</code> implementation for the specified Java 
	 * class name.
	 * 
	 * @param className The name of the POJO for which an implementation class is to be found.
	 * @return the Cache class implementing the POJO
	 * @throws CacheException if data could not be generated for <code>className</code>
	 */
	protected CacheClass findCacheClassForPOJO(String className) throws Exception {
		return manager().findCacheClassForPOJO(className);
	}

	/**
	 * Find the primary key for the given cache class. The key is returned as is if it
	 * already is a <code>CandidateKey</code>; otherwise it is parsed from the given object,
	 * whose elements are joined with commas if it is an array.
	 * 
	 * @param keyOrKeyRoot PK of the object to find
	 * @param impl The implementation of the object that is to be retrieved.
	 * @return the candidate key
	 */
	static protected CandidateKey findPrimaryKey(Object keyOrKeyRoot, CacheClass impl) throws CacheException {
		if (keyOrKeyRoot instanceof CandidateKey)
			return (CandidateKey)keyOrKeyRoot;
		// Array elements are joined with commas, so {12, "A"} becomes "12,A". An empty array fails
		// at Array.get(…, 0).
		if (keyOrKeyRoot.getClass().isArray()) {
			final int loopEnd = Array.getLength(keyOrKeyRoot);
			String keyPiece = Array.get(keyOrKeyRoot, 0).toString();
			for (int i = 1; i < loopEnd; i++)
				keyPiece = new StringBuffer().append(keyPiece).append(",").append(Array.get(keyOrKeyRoot, i).toString()).toString();
			return parseKeyString(impl, keyPiece);
		}
		return parseKeyString(impl, keyOrKeyRoot.toString());
	}
	

	/**
	 * @return the "full" (i.e., non-<i>Light</i>) database instance to operate on
	 */
	public Database getFullDatabase() throws Exception {
		// The full database is created once and then reused.
		if (this.mFullDB == null) {
			this.mFullDB = this.mDB;
			if (this.mFullDB.isLightConnection()) {
				// The full database is built on the same JDBC connection as the light one.
				this.mFullDB = CacheDatabase.getDatabase(this.mFullDB.createStatement().getConnection());
				// If the light database is inside a transaction and the full one is not, a
				// transaction is started on the full one.
				if (this.mDB.transactionLevel(false) > 0 && this.mFullDB.transactionLevel(true) <= 0)
					this.mFullDB.transactionStart();
			}
		}
		return this.mFullDB;
	}
	
	/**
	 * Delete the persistent definition of a given class.
	 * 
	 * @param className Class whose definition is to be removed.
	 */
	protected void deleteClassDefinition(String className) throws Exception {
		// The class is dropped from the manager before its definition is deleted from the
		// database.
		this.manager().removeClass(className);
		this.getFullDatabase().utilities().deleteClassDefintion(className);
	}

	/**
	 * Return an ExtentManager to manage POJOs that acts as a proxy for Cache class extents.
	 * It can be used to find the POJO object corresponding to a primary key, or to iterate
	 * through an extent.
	 */
	public ExtentManager extentManager() {
		// Created on first use and reused after that.
		if (mExtentManager == null)
			mExtentManager = new CachePOJOExtentManager(this);
		return mExtentManager;
	}
	
	/**
	 * Remove all objects loaded by this entity manager from memory.
	 */
	public void purgeEverything() throws Exception {
		// A null mDB means this manager has been closed.
		if (mDB == null)
			throw new IllegalStateException("Object/Entity Manager is Closed.");
		// The pojo cache is cleared first, then all objects held by mDB are closed.
		manager().clear();
		// Close all current Java objects and free memory they occupy.
		mDB.closeAllObjects();
	}

	/**
	 * Returns the id of the given pojo.
	 * 
	 * @param pojo
	 * @return the id of the pojo, or null if <code>pojo</code> is null
	 */
	public Serializable getId(Object pojo) throws Exception {
		if (pojo == null)
			return null;
		return manager().getId(pojo);
	}
	
	/**
	 * Remove the given POJO from the current cache of POJO objects.
	 * <p>
	 * @param pojo The pojo to remove.
	 */
	public void purgeFromMemory(Object pojo) throws Exception {
		// Remove pojo from the DB's cache of POJOs.
		this.manager().purge(pojo);
	}

	public void removeFromDatabase(Class objImplClass, Object pk) throws Exception {
		if (mDB == null)
			throw new IllegalStateException("Object Manager is Closed.");
		if (pk == null)
			throw new NullPointerException("Object to delete can not be null");
		final CacheClass rootClass = findImplementation(objImplClass);
		// A pk that is an instance of objImplClass is treated as a pojo and its id is used.
		// Anything else is converted with PojoOperations.toId.
		final Id pkToUse = objImplClass.isAssignableFrom(pk.getClass()) ? (Id)this.getId(pk) : PojoOperations.toId(pk);
		rootClass.deleteObject(pkToUse);
	}

	protected ClassLoader getClassLoader() {
		return ((SysDatabase)mDB).getClassLoader();
	}
}
