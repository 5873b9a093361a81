package com.privitec.runtime.dynamic;

import com.selberix.classes.CacheRootObject;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheException;
import com.selberix.objects.Id;
import com.privitec.ObjectManagerFactory;
import com.privitec.runtime.CacheObjectManager;

public class ReconnectableProxy extends Proxy {
	
	private ObjectManagerFactory mFactory;
	private Id mId;
	private String mClassName;

	/**
	 * Create a reconnectable dynamic-proxy instance for 
	 * <code>object</code>.
	 * 
	 * @param object the object to proxy
	 * @param factory the {@link ObjectManagerFactory} to use to reconnect to the DB
	 * @throws CacheException
	 */
	protected ReconnectableProxy(CacheRootObject object, ObjectManagerFactory factory) throws CacheException {
		super(object);
		mFactory = factory;
		// The class name and id are kept so the object can be reopened by a fresh manager after
		// its database closes.
		mClassName = object.getProxy().getCacheClass().getName();
		mId = ((Persistent)object).getId();
	}
	
	/**
	 * Returns true if the object is usable, and false if the factory is not open.
	 */
	protected boolean handleDatabaseClosed(Object state) throws Exception {
		// No need to do anything if we're loaded
		if (isLoaded())
			return true;
		
		// Let's see if the factory is back online
		if (!mFactory.isOpen()) {
			return false;
		}
		
		// Reopen, swap out the underlying proxy implementation, then load
		CacheObjectManager manager = (CacheObjectManager)mFactory.createObjectManager();
		try {
			// The newly opened object replaces the proxy target before load reads from it.
			replaceStaticProxy(manager.open(mClassName, mId));
			load(state);
		} finally {
			// Let's close our new manager. We don't want an open ObjectManager lying around
			manager.close();
		}
		
		// We successfully re-opened and loaded -- keep going
		return true;
	}
	
}
