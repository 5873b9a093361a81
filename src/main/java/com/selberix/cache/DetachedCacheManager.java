package com.selberix.cache;

import com.selberix.cache.quick.ThirdPartyDatabase;
import com.selberix.cache.serial.CacheMetadataFactory;
import com.selberix.classes.CacheRootObject;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;

import java.io.PrintStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps the detached POJOs of a database with the persistent objects they were copied from or
 * attached to, by POJO and by the object's class and id. With the weak cache type (32) the
 * POJOs are held weakly; the strong type (16) keeps them until purged.
 */
public class DetachedCacheManager {
	public static final int CACHE_STRONG = 16;
	public static final int CACHE_WEAK = 32;

	protected Database mDB;
	private int mCacheType = CACHE_STRONG;
	/** POJO to its Persistent. */
	private Map mProxies;
	/** "class:id" to POJO. */
	private Map mPojos;
	private Map mDirty = new IdentityHashMap();
	/** Oids of light objects closed with every field read. */
	private Set mCleanStates = new HashSet();
	private boolean mAssertions;
	/** Java class name to server class name. */
	private Map mClassNames = new HashMap();

	protected DetachedCacheManager(Database db) {
		mDB = db;
		mProxies = newProxyMap();
		mPojos = newPojoMap();
	}

	private Map newProxyMap() {
		return mCacheType == CACHE_WEAK ? (Map) new WeakHashMap() : new IdentityHashMap();
	}

	private Map newPojoMap() {
		return mCacheType == CACHE_WEAK ? WeakValuesHashMap.create(isProfileOn()) : new HashMap();
	}

	protected boolean isProfileOn() {
		return false;
	}

	public int getCacheType() {
		return mCacheType;
	}

	/**
	 * Switches between the strong and the weak cache, keeping what is registered.
	 */
	public synchronized void setCacheType(int type) {
		if (type == mCacheType)
			return;
		mCacheType = type;
		Map proxies = newProxyMap();
		proxies.putAll(mProxies);
		mProxies = proxies;
		Map pojos = newPojoMap();
		Iterator it = mPojos.keySet().iterator();
		while (it.hasNext()) {
			Object k = it.next();
			Object pojo = mPojos.get(k);
			if (pojo != null)
				pojos.put(k, pojo);
		}
		mPojos = pojos;
	}

	/**
	 * Ties pojo to its object; backer is a Persistent or the binding's CacheObject.
	 */
	public synchronized void register(Object backer, Object pojo) throws CacheException {
		Persistent proxy = backer instanceof CacheObject
			? (Persistent) ((CacheObject) backer).newJavaInstance()
			: (Persistent) backer;
		if (mAssertions) {
			Object old = mProxies.get(pojo);
			if (old != null && !old.equals(proxy))
				throw new SystemError("POJO " + pojo + " is already registered with " + old + ", not " + proxy);
		}
		mProxies.put(pojo, proxy);
		String key = key(proxy);
		if (key != null)
			mPojos.put(key, pojo);
	}

	private static String key(CacheRootObject proxy) throws CacheException {
		Id id = proxy.getProxy().getId();
		return id == null ? null : proxy.getCacheClass().getName() + ':' + id;
	}

	public synchronized Persistent findProxyInMemory(Object pojo) {
		return (Persistent) mProxies.get(pojo);
	}

	public synchronized Id findIdInMemory(Object pojo) throws CacheException {
		Persistent proxy = findProxyInMemory(pojo);
		return proxy == null ? null : proxy.getId();
	}

	/**
	 * The POJO registered for the object with proxy's class and id; unless idOnly, also one
	 * registered for this very handle before it had an id.
	 */
	public synchronized Object findPOJO(CacheRootObject proxy, boolean idOnly) throws CacheException {
		String key = key(proxy);
		Object pojo = key == null ? null : mPojos.get(key);
		if (pojo != null || idOnly)
			return pojo;
		Iterator it = mProxies.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			if (e.getValue() == proxy)
				return e.getKey();
		}
		return null;
	}

	public synchronized void purge(Object pojo) throws CacheException {
		Persistent proxy = (Persistent) mProxies.remove(pojo);
		if (proxy != null)
			purge(pojo, proxy);
		mDirty.remove(pojo);
	}

	/**
	 * Drops pojo and the id entry of its object.
	 */
	public synchronized void purge(Object pojo, Object backer) throws CacheException {
		mProxies.remove(pojo);
		mDirty.remove(pojo);
		String key = backer instanceof CacheRootObject ? key((CacheRootObject) backer) : null;
		if (key != null && mPojos.get(key) == pojo)
			mPojos.remove(key);
	}

	/**
	 * The POJOs registered now, as a copy (callers register while they iterate): of the copies of
	 * one object only the one registered last, so older copies are not saved over it. Removing
	 * one from it (an iterator's remove) purges that POJO.
	 */
	public synchronized Collection currentCache() throws CacheException {
		final List pojos = new ArrayList();
		Iterator it = mProxies.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			String key = key((Persistent) e.getValue());
			if (key == null || mPojos.get(key) == e.getKey())
				pojos.add(e.getKey());
		}
		return new AbstractList() {
			public Object get(int i) {
				return pojos.get(i);
			}

			public int size() {
				return pojos.size();
			}

			public Object remove(int i) {
				Object pojo = pojos.remove(i);
				try {
					purge(pojo);
				} catch (CacheException e) {
					throw new RuntimeException(e);
				}
				return pojo;
			}
		};
	}

	public synchronized void clear() {
		mProxies.clear();
		mPojos.clear();
		mDirty.clear();
		mCleanStates.clear();
	}

	/** Drops everything when the database closes. */
	public void close() {
		clear();
	}

	/** With assertions on, registering a POJO again with another object throws. */
	public void enableAsertions(boolean enable) {
		mAssertions = enable;
	}

	/**
	 * The number of POJOs held; for the weak cache, after letting the garbage collector clear
	 * unreferenced ones for up to timeoutTime milliseconds.
	 */
	public synchronized int getMemoryCacheSize(int timeoutTime) {
		if (mCacheType == CACHE_WEAK) {
			long end = System.currentTimeMillis() + timeoutTime;
			int size;
			do {
				size = mProxies.size();
				System.gc();
				try {
					wait(10);
				} catch (InterruptedException e) {
					break;
				}
			} while (mProxies.size() < size && System.currentTimeMillis() < end);
		}
		return mProxies.size();
	}

	/** Records that the light object oid was closed with every field read. */
	public synchronized void saveCleanState(Oid oid) {
		mCleanStates.add(oid);
	}

	public synchronized boolean isCleanState(Oid oid) {
		return mCleanStates.contains(oid);
	}

	/**
	 * Forgets the server class className: its Java class mappings and its POJOs.
	 */
	public synchronized void removeClass(String className) throws CacheException {
		mClassNames.values().removeAll(Collections.singleton(className));
		removeProxies(className, null);
	}

	/**
	 * Forgets every POJO of the object of className with id, once that object is deleted.
	 */
	public synchronized void purge(String className, Id id) throws CacheException {
		removeProxies(className, id);
	}

	/** Drops the POJOs of className's objects, of the one with id only where id is given. */
	private void removeProxies(String className, Id id) throws CacheException {
		Iterator it = mProxies.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			Persistent proxy = (Persistent) e.getValue();
			String key = key(proxy);
			if (proxy.getCacheClass().getName().equals(className)
				&& (id == null || (className + ':' + id).equals(key))) {
				if (key != null)
					mPojos.remove(key);
				mDirty.remove(e.getKey());
				it.remove();
			}
		}
	}

	public synchronized void setDirty(Object pojo) {
		mDirty.put(pojo, pojo);
	}

	protected synchronized String getCacheClassNameFromMap(String javaClassName) {
		return (String) mClassNames.get(javaClassName);
	}

	protected synchronized void putCacheClassNameIntoMap(String javaClassName, String cacheClassName) {
		mClassNames.put(javaClassName, cacheClassName);
	}

	/**
	 * The server class whose Java client name is javaClassName, or null.
	 */
	public String findCacheClassNameForPOJO(String javaClassName) throws CacheException, SQLException {
		String name = getCacheClassNameFromMap(javaClassName);
		if (name != null)
			return name;
		// a third-party database keeps its metadata in its CACHE_SYS tables
		PreparedStatement ps = ((SysDatabase) mDB).prepareStatement(mDB instanceof ThirdPartyDatabase
			? ((ThirdPartyDatabase) mDB).getCacheClassForJavaClassSQL() : CacheMetadataFactory.getCacheClassForJavaClassSQL());
		try {
			ps.setString(1, javaClassName);
			ps.setString(2, javaClassName);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
				name = rs.getString(1);
			rs.close();
		} finally {
			ps.close();
		}
		if (name != null)
			putCacheClassNameIntoMap(javaClassName, name);
		return name;
	}

	/**
	 * The server class for a Java class name, or for a server class name itself.
	 */
	public CacheClass findCacheClassForPOJO(String name) throws CacheException, SQLException {
		String cacheClassName = findCacheClassNameForPOJO(name);
		return mDB.getCacheClass(cacheClassName == null ? name : cacheClassName);
	}

	public synchronized void reportWeakStatistics(PrintStream out) {
		if (mCacheType == CACHE_WEAK)
			mPojos.put(WeakValuesHashMap.REPORT, out);
		else
			out.println("Strong client cache: " + mProxies.size() + " objects");
	}
}
