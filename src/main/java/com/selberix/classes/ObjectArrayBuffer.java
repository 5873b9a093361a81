package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.DatabaseWithReferenceMap;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheNullValueException;
import com.selberix.objects.InvalidClassException;
import com.selberix.objects.Logger;
import com.selberix.objects.SystemError;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Version for handling Object arrays or OREF.
 *
 */
class ObjectArrayBuffer extends ArrayBuffer {

	/**
	 * Maps each non-zero oref of the current batch to its class name. getFromDataholder reads it,
	 * and it is emptied together with the oref sets, so a name only outlives its batch when no
	 * oref set is left to clear.
	 */
	private Map mClassBuffer = null;
	/**
	 * Orefs written out for the server in this batch that no Java value has yet been built for.
	 * Each one gets its server reference count decreased by exactly one on the next clear.
	 */
	private Set mUnusedOrefs = null;
	
	/**
	 * Orefs that were already in the database map or already locked here. They are released from
	 * the map only when a clear runs with evict true.
	 */
	private Set mLockedOrefs = null;
	
	ObjectArrayBuffer(SysArrayOfObjects array, int bufferSize)
			throws CacheException {
		super(array, bufferSize);

		mUnusedOrefs = new HashSet();
		mLockedOrefs = new HashSet();
		mClassBuffer = new TreeMap();
	}

	ObjectArrayBuffer(SysArrayOfObjects array) throws CacheException {
		super(array);

		mUnusedOrefs = new HashSet();
		mLockedOrefs = new HashSet();
		mClassBuffer = new TreeMap();
	}

	/**
	 * Fetches one element with a server GetAt call. A type of 1026 carries the object directly;
	 * otherwise the value is an oref, and a null oref yields null.
	 */
	protected Object dbGetAt(String index) throws CacheException {
		Dataholder arg[] = new Dataholder[1];
		arg[0] = new Dataholder(index);
		Dataholder res = mArray.runInstanceMethod("GetAt", arg, 1);
		CacheObject obj = null;
		// 1026 marks an object value in the dataholder
		if (res.getType() == 1026) {
			obj = res.getCacheObject();
		}
		else {
			Integer oref = res.getInteger();
			if (oref == null) {
				return null;
			}
			int orefV = oref.intValue();
			// The temporary handle is made under RegisteredObject's class name, not the element's
			// own class.
			String className = RegisteredObject.getCacheClassName();
			// create temp instance to let java call methods
			obj = mArray.getDatabase().getCacheObjectUnsafe(
						className, orefV);
		}
		if (obj == null) {
			return null;
		}
		return obj.newJavaInstance(true);
	}
	
	/**
	 * Build data for object lite buffer.
	 * 
	 * @remark: DO NOT push data removers to the top handlers of the stack, as
	 *          the data may be transmitted to Cache server at any moment.
	 */
	protected Object getArrayBuffer(String index, int forward)
			throws CacheException {

		// Settles the previous batch before fetching, so the sets and the class map only ever
		// describe one batch.
		clearUnusedOrefs(true);

		SysDatabase db = mArray.getDatabase();
		Object out = db.getObjectArrayBuffer(mArray.getOref(), index,
				mBufferSize, forward);

		Object sysList2 = null, lastIdPtr = null;
		try {
			sysList2 = SysListProxy.createSysList(db
					.getConnectionInfo());
			
			lastIdPtr = processArrayBuffer(db, out, sysList2);
		}
		catch (SQLException se) {
			throw new SystemError(se, "Failed to process received array object buffer");
		}

		// Runs after processArrayBuffer has filled sysList2. It also runs when the reply was
		// empty, and then gets an empty list.
		db.processObjectBuffer(sysList2, out, this);

		return lastIdPtr;
	}

	/*
	 * Iterate through the OREFs in the buffer data and get the cache objects
	 * from the db map. If it is not available add the OREF to the out list.
	 * Otherwise, skip over it.
	 * 
	 * @return ptr to index of last fetched oref
	 */
	private Object processArrayBuffer(SysDatabase db, Object data, Object out)
			throws CacheException, SQLException {

		Object sysList1 = SysListProxy.getSysList(data);
		if (SysListProxy.atEnd(sysList1) == true) {
			// nothing returned from the cache server (maybe index exceeded limit.)
			return null;
		}
		
		Object lastIdPtr, orefDataBuffer;
		// The reply holds two parallel lists: index/oref pairs after one leading element, and one
		// class name per pair.
		lastIdPtr = SysListProxy.getSysList(sysList1);
		orefDataBuffer = SysListProxy.getSysList(sysList1);

		SysListProxy.getInteger(lastIdPtr); // skip the leading element
		while (true) {
			if (SysListProxy.atEnd(lastIdPtr)) {
				break;
			} // all done	

			// each entry is an index followed by its oref; the index is skipped
			SysListProxy.getString(lastIdPtr); 
			int oref = SysListProxy.getInteger(lastIdPtr);
			// The class name is read before the zero check so that both lists advance together. A
			// zero oref still consumes its name entry.
			String className = SysListProxy.getString(orefDataBuffer);

			
			// A zero oref enters no set and no class-map entry, and its class name may be null.
			if (oref == 0) {
				continue;
			}

			if (className == null) {
				throw new InvalidClassException("Class can not be null");
			}

			Integer iOref = new Integer(oref);
			boolean wasContained;
			
			// if this object is already in the buffer - do not add it  to and 
			// parse the buffer data, just increase the completion refcount
			// otherwise add it to the buffer of the objects to be legalized on the server side
			wasContained = mLockedOrefs.contains(iOref); 
			if (!wasContained) {
				// otherwise try to get it from local cache.
				wasContained = db.ensureInMap(oref, className);
			}

			// An oref already locked by this buffer is not passed to ensureInMap again.
			if (!wasContained) {

				// register the oref as unused and send it to the server once
				if (mUnusedOrefs.add(iOref)) {
					SysListProxy.setInteger(out, oref);
				}
				
				if (Logger.getDebugReferenceCountLevel() > 0)
					Logger.out.println("Array Buffer: Added oref = " + oref);
			} else {
				mLockedOrefs.add(iOref);

				if (Logger.getDebugReferenceCountLevel() > 0)
					Logger.out.println("Array Buffer: Skipped oref = " + oref);
			}
			// we are storing class name by oref - just in case there will be hole 
			// inside the array content.
			mClassBuffer.put(new Integer(oref), className);
		}

		return lastIdPtr;

	}

	/**
	 * Without evict, unused references are still decreased, but locked orefs are only forgotten,
	 * not released from the map.
	 */
	public void onDatabaseDestroy() throws CacheException {
		clearUnusedOrefs(false);
		super.onDatabaseDestroy();

	}

	public void invalidateCache(boolean evict) throws CacheException {
		// removing the orefs that were added because of missed oref ids.
		
		// this decreases the refcount on the server,
		// so our next loadBuffer call will pick up from where we left off
		// because we must free one ore more references to the objects in order
		// to receive some more.
		clearUnusedOrefs(evict);
		super.invalidateCache(evict);
	}

	private void clearUnusedOrefs(boolean evict) throws CacheException {

		if (mUnusedOrefs.isEmpty() && mLockedOrefs.isEmpty()) {

			if (Logger.getDebugReferenceCountLevel() > 1)
				Logger.out.println("Array Buffer: no orefs to remove.");

			return;
		}

		DatabaseWithReferenceMap db = (DatabaseWithReferenceMap) mArray.getDatabase();
		Iterator iter = mUnusedOrefs.iterator();
		while (iter.hasNext()) {
			Integer value = (Integer) iter.next();
			if (Logger.getDebugReferenceCountLevel() > 0)
				Logger.out.println("Array Buffer: Removed oref = " + value);
			
			db.decreaseServerReferenceCount(value, 1);
		}

		// locked buffer should be removed when the 'close' is invoked.
		if (evict) {
			iter = mLockedOrefs.iterator();
			while (iter.hasNext()) {
				int value = ((Integer) iter.next()).intValue();
				if (Logger.getDebugReferenceCountLevel() > 1)
					Logger.out.println("Array Buffer: Releasing oref = " + value);
				// Each release is made while holding the database monitor; the decreases above are
				// not.
				synchronized (db) {
					db.releaseEnsuredFromMap(value);
				}					
			}
		}

		// remove all orefs regardless if they were really unused.
		mLockedOrefs.clear();
		mUnusedOrefs.clear();
		mClassBuffer.clear();
	}

	/**
	 * A null value in the dataholder yields null instead of an exception.
	 */
	protected Object getFromDataholder(Dataholder dh) throws CacheException {
		
		int orefV = 0;
		try {
			orefV = dh.getIntValue();
		} catch (CacheNullValueException e) {
			return null;
		}

		Integer value = new Integer(orefV);
		// Once a value is built for this oref, a later clear no longer decreases its server count.
		mUnusedOrefs.remove(value);

		String className = (String) mClassBuffer.get(new Integer(orefV));
		// The oref must have come through processArrayBuffer since the last clear; otherwise there
		// is no name to build it with.
		if (className == null) {
			throw new InvalidClassException("Class name is null for oref "
					+ orefV + " Array: " + mArray);
		}

		SysDatabase mDb = mArray.getDatabase();
		CacheObject obj = mDb.getCacheObjectUnsafe(className, orefV);
		obj.setCacheClass(mDb.getCacheClass(className));
		// create temp instance to let java call
		// methods
		ObjectHandle instance = (ObjectHandle) obj.newJavaInstance(true);
		
		return instance;
	}

	public void close(boolean evict) throws CacheException {
		// remove the underlying structure.
		invalidateCache(evict); 
		super.close(evict);
	}
	
	protected void finalize() throws Throwable {
		// locked resources should be dropped when destructor is called. 
		close(true);
		super.finalize();
	}
}
