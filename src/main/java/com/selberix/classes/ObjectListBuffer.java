package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.DatabaseWithReferenceMap;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheNullValueException;
import com.selberix.objects.Logger;
import com.selberix.objects.SystemError;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Version for handling Object lists or OREF.
 *
 */

class ObjectListBuffer extends ListBuffer {

	/**
	 * Unlike the array buffer, this holds the raw class-name list of the latest batch. _getAt
	 * reads it by position, and it is replaced only when a non-empty batch arrives.
	 */
	private Object mClassBuffer = null;
	/**
	 * Orefs written out for the server that no Java value has been built for yet. Each is
	 * decreased once on clear.
	 */
	private Set mUnusedOrefs = null;
	
	/**
	 * Orefs already in the database map; they are released only when a clear runs with evict true.
	 */
	private Set mLockedOrefs = null;
	
	ObjectListBuffer(SysListOfObjects list, int bufferSize)
			throws CacheException {
		super(list, bufferSize);

		mUnusedOrefs = new HashSet();
		mLockedOrefs = new HashSet();
	}

	ObjectListBuffer(SysListOfObjects list) throws CacheException {
		super(list);

		mUnusedOrefs = new HashSet();
		mLockedOrefs = new HashSet();
	}

	/**
	 * Provides the object buffer for a list.
	 *
	 * @remark: DO NOT push data removers to the top handlers of the stack, as
	 *          the data may be transmitted to Cache server at any moment.
	 */
	protected Object getListBuffer(int index, int size)
			throws CacheException {

		// Settles the previous batch before the next fetch, so the sets describe only the batch
		// being read.
		clearUnusedOrefs(true);

		SysDatabase db = mList.getDatabase();
		Object out = db.getObjectListBuffer(mList.getOref(), index,
				size);

		Object sysList2 = null, lastIdPtr = null;
		try {
			sysList2 = SysListProxy.createSysList(db.getConnectionInfo());
			lastIdPtr = processListBuffer(db, out, sysList2);
		}
		catch (SQLException se) {
			throw new SystemError(se, "Failed to process received list object buffer");
		}

		// Must follow processListBuffer, which fills sysList2 with the orefs to send.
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
	private Object processListBuffer(SysDatabase db, Object data, Object out)
			throws CacheException, SQLException {

		Object sysList1 = SysListProxy.getSysList(data);
		if (SysListProxy.atEnd(sysList1) == true) {
			return null;
		}

		Object lastIdPtr;
		lastIdPtr = SysListProxy.getSysList(sysList1);
		mClassBuffer = SysListProxy.getSysList(sysList1);

		boolean wasContained = false;
		while (true) {
			if (SysListProxy.atEnd(lastIdPtr)) {
				break;
			} // all done	
			// Here the oref list has no leading element and no index per entry; every element is
			// an oref.
			int oref = SysListProxy.getInteger(lastIdPtr);

			// Read before the zero check so that the class list stays aligned with the oref list.
			String className = SysListProxy.getString(mClassBuffer);

			if (oref == 0) {
				continue;
			}

			Integer iOref = new Integer(oref);
			// if this object is already in the buffer - do not add it  to and 
			// parse the buffer data, just increase the completion refcount
			// otherwise add it to the buffer of the objects to be legalized on the server side
			wasContained = mLockedOrefs.contains(iOref);
			if (!wasContained) {
				wasContained = db.ensureInMap(oref, className);
			}

			if (!wasContained) {
				//
				// phase 1 - add new obj refs to unused list
				//

				if (mUnusedOrefs.add(iOref)) {
					SysListProxy.setInteger(out, oref);
				}
								
				if (Logger.getDebugReferenceCountLevel() > 0)
					Logger.out.println("List Buffer: Added oref = " + oref);
			} else {
				mLockedOrefs.add(iOref);

				if (Logger.getDebugReferenceCountLevel() > 0)
					Logger.out.println("List Buffer: Skipped oref = " + oref);
			}
		}

		return lastIdPtr;

	}

	/**
	 * Server fallback with the same rules as the array buffer: type 1026 is an object, a null oref
	 * yields null, and the handle uses RegisteredObject's class name.
	 */
	public Object dbGetAt(Integer index) throws CacheException {
		Dataholder arg[] = new Dataholder[1];
		arg[0] = new Dataholder(index);
		Dataholder res = mList.runInstanceMethod("GetAt", arg, 1);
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
			String className = RegisteredObject.getCacheClassName();
			// create temp instance to let java call methods
			obj = mList.getDatabase().getCacheObjectUnsafe(
						className, orefV);
		}
		if (obj == null) {
			return null;
		}
		return obj.newJavaInstance(true);
	}
	
	public Object _getAt(Integer index) throws CacheException {
		if ((index == null) || (index.intValue() < 0) || index.intValue() > count())
			throw new ArrayIndexOutOfBoundsException("Invalid index " + 
					index + " of List " + mList.getOref());

		ListBuffer.DataWithIndex dwi = getAt(index.intValue()); 
		Dataholder dh = dwi.data;
		if (dh == null) {
			// With nothing buffered for this index, the element is fetched from the server.
			return dbGetAt(index);
		}
				
		try {
			int orefV = dh.getIntValue();
			Integer value = new Integer(orefV);
			// Keeps a later clear from decreasing this oref's server count.
			mUnusedOrefs.remove(value);

			// Positions are offset by one, so dwi.index 3 reads class entry 2.
			String className = SysListProxy.getString(mClassBuffer, dwi.index - 1);

			SysDatabase mDb = mList.getDatabase();
			CacheObject obj = mDb.getCacheObjectUnsafe(className, orefV);
			obj.setCacheClass(mDb.getCacheClass(className));
			// create temp instance to let java call
			// methods
			return obj.newJavaInstance(true);
		}
		catch (CacheNullValueException nve) {
			return null;
		} 
		catch (SQLException se) {
			throw new SystemError(se, "Failed to process received array object buffer");
		}
		
	}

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

		/**
		 * The whole clear runs under the database monitor, whereas the array buffer locks only
		 * each release.
		 */
		private void clearUnusedOrefs(boolean evict) 
			throws CacheException 
	{
		synchronized (mList.getDatabase()) {
			clearUnusedOrefsUnSync(evict);
		}
	}
	
	/**
	 * Callers must already hold the database monitor.
	 */
	private void clearUnusedOrefsUnSync(boolean evict)
			throws CacheException {

		if (mUnusedOrefs.isEmpty() && mLockedOrefs.isEmpty()) {

			if (Logger.getDebugReferenceCountLevel() > 1)
				Logger.out.println("List Buffer: no orefs to remove.");

			return;
		}

		DatabaseWithReferenceMap db = (DatabaseWithReferenceMap) mList
				.getDatabase();

		Iterator iter = mUnusedOrefs.iterator();
		while (iter.hasNext()) {
			Integer value = (Integer) iter.next();
			if (Logger.getDebugReferenceCountLevel() > 0)
				Logger.out.println("List Buffer: Removed oref = " + value);

			db.decreaseServerReferenceCount(value, 1);
		}

		// locked buffer should be removed when the 'close' is invoked.
		if (evict) {
			iter = mLockedOrefs.iterator();
			while (iter.hasNext()) {
				int value = ((Integer) iter.next()).intValue();
				if (Logger.getDebugReferenceCountLevel() > 1)
					Logger.out.println("List Buffer: Releasing oref = " + value);

				db.releaseEnsuredFromMap(value);
			}
		}
			
			// remove all orefs regardless if they were really unused.
			mLockedOrefs.clear();
			mUnusedOrefs.clear();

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
