/*
 * Wraps one server-side object, identified by an oref within a SysDatabase, and runs its server
 * methods through runInstanceMethod. A local reference count, mCount, tracks client use. When it
 * falls to zero, decreaseCount reports the object as discarded to the database's reference map but
 * keeps the oref. A later increaseCount from the thread that holds the object's lock reinstates
 * it. Closing saves the oref in mOrefBeforeClose and puts the CLOSED_OREF sentinel in mRef, after
 * which most accessors throw ObjectClosedException. State changes reach a listener only when the
 * user data is a CacheEventListener.
 */
package com.selberix.cache;

import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Logger;
import com.selberix.objects.ObjectClosedException;
import com.selberix.objects.Oid;
import com.selberix.objects.ReferenceCountingException;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;

import java.util.HashSet;
import java.util.Set;

/**
 * Abstract class - From this class <i>all</i> other Cache entities inherit.
 * Not intended to be instantiated directly by <i>Cache Data Objects</i> end users.
 * 
 */

public abstract class AbstractCacheObject implements CacheObject {
	protected String mTypeName;
	/**
	 * Sentinel kept in mRef while the object is closed; getOref, isClosed and the count methods
	 * all compare against it.
	 */
	static final int CLOSED_OREF = -123;
	private int mRef = CLOSED_OREF;
	protected SysDatabase mDB;
	private boolean mAssertNotClosed = false;
	protected int mServerSideReferences = 0;
	protected CacheClass mCacheClass = null;
	
	private Object mUserData = null;
	private Set mLockedThreads;
	
	/**
	 * Oref saved by setOrefClosed so exceptions and getOrefForced can still report it after
	 * closing; zero or less means the object was never opened and closed.
	 */
	private int mOrefBeforeClose = 0;
	/**
	 * Starts at -1 to mean never counted: the first increaseCountSynchronized turns -1 into 0 and
	 * then increments it, so a fresh object goes -1, 0, 1.
	 */
	private int mCount = -1;
	/**
	 * When true, increaseCountSynchronized reopens a closed object under its saved oref instead of
	 * throwing.
	 */
	private boolean mClosedAtOnce = false;

	protected int mState;

	protected AbstractCacheObject(Database database, String typeName, int oref) {
		mDB = (SysDatabase) database;
		mTypeName = typeName;
		mRef = oref;
		mLockedThreads = new HashSet();
	}

	public CacheObject getMe() {
		return this;
	}

	/**
	 * Returns class name of Cache object
	 */
	public String getTypeName() {
		return mTypeName;
	}

	/**
	 * Returns a SysDatabase object corresponding to this Cache object.
	 */
	public SysDatabase getDatabase() {
		return mDB;
	}

	/**
	 * Returns an Oref associated with the Cache object.
	 * @throws ObjectClosedException if object is closed
	 */
	public final int getOref() throws ObjectClosedException {
		if (mRef == CLOSED_OREF) {
			throw new ObjectClosedException(this, mOrefBeforeClose);
		}
		return mRef;
	}

	/**
	 * Returns an Oref associated with the Cache object, also for closed objects.
	 * @throws ObjectClosedException if object was never opened
	 */
	protected final int getOrefForced() throws ObjectClosedException {
		// After close this returns the saved oref, so a closed object that once had an oref can
		// still be addressed; it throws only if no positive oref was ever saved.
		if (mRef == CLOSED_OREF) {
			if(mOrefBeforeClose<=0)
				throw new ObjectClosedException(
					this,
					"Attempt to access object that was never opened"
			);
			return mOrefBeforeClose;
		} else {
			return mRef;
		}
	}


	private Id getIdInternal() throws CacheException {
		Dataholder ret = runInstanceMethod(
			"%Id",
			new Dataholder[] {},
			0
		);
		return new Id(ret.getString());
	}

	protected Oid getOidInternal() throws CacheException {
		Dataholder c = runInstanceMethod(
			"%Oid",
			new Dataholder[] {},
			0
		);
		return new Oid(c.getBinary());
	}

	public int save(boolean forced) throws CacheException {
		Dataholder ret = runInstanceMethod(
			"%Save",
			new Dataholder[] { new Dataholder(forced)},
			0
		);
		return mDB.parseStatus(ret);
	}

	public int saveRequiredFields() throws CacheException {
		return save(false);
	}

	public Object getSerialState(Object output) throws CacheException {
		throw new CacheException(
			"Object of class "
				+ getCacheClass().getName()
				+ " is not serializable."
		);
	}

	public Dataholder runInstanceMethod(
		String methodName,
		Dataholder[] arguments,
		int flags) throws CacheException {
		// Calls the array-returning overload with an empty int array and keeps only the first
		// result.
		return runInstanceMethod(methodName, new int[0], arguments, flags)[0];
	}

	public void increaseReferenceCount() throws CacheException {
		mServerSideReferences++;
		if (Logger.getDebugReferenceCountLevel() > 0) {
			Logger.out.println(
				"ref count for oref "
					+ getOref()
					+ " now is "
					+ mServerSideReferences
			);
		}
	}

	public void decreaseReferenceCount() throws CacheException {
		mServerSideReferences--;
		if (Logger.getDebugReferenceCountLevel() > 0) {
			Logger.out.println(
				"ref count for oref "
					+ getOref()
					+ " now is "
					+ mServerSideReferences
			);
		}
	}

	public Object newJavaInstance() throws CacheException {
		return newJavaInstance(false);
	}

	public Object newJavaInstance(boolean bindVariables) throws CacheException {
		return getCacheClass().newInstance(this, bindVariables);
	}

	public CacheClass getCacheClass() throws CacheException {
		// Resolved lazily: the first call asks the server for its class name with argument true,
		// caches the CacheClass and also overwrites mTypeName, so getTypeName then reports the
		// server's class.
		if (mCacheClass == null) {
			String cacheClassName =
				runInstanceMethod(
					"%ClassName",
					new Dataholder[] {
						new Dataholder(true )},
					0
				).getString();
			mCacheClass = mDB.getCacheClass(cacheClassName);
			mTypeName = cacheClassName;
		}
		return mCacheClass;
	}

	public void setCacheClass(CacheClass cl) throws CacheException {
		// A different non-null class can never replace one already set. Passing null clears the
		// class but leaves mTypeName unchanged, and passing an equal class is allowed.
		if ((mCacheClass != null)
			&& (cl != null)
			&& !mCacheClass.equals(cl)) {
			throw new SystemError(
				"Attempt to replace CacheClass mCacheClass="
					+ mCacheClass.getName()
					+ " with cl="
					+ cl.getName()
			);
		} else {
			mCacheClass = cl;
			if (cl != null) {
				mTypeName = mCacheClass.getName();
			}
		}
	}

	public boolean equals(Object o) {
		try {
			// Equality depends only on the oref, so two wrappers of the same server object are
			// equal; a non-CacheObject argument yields false through the ClassCastException.
			return getOref() == ((CacheObject) o).getOref();
		} catch (ClassCastException e) {
			return false;
		} catch (CacheException e) {
			return false;
		}
	}

	public int hashCode() {
		int k = 0;
		int m = mRef > 0 ? 0 : mRef;
		k = getDatabase().hashCode();
		k = k >> 16;
		k += m << 16;
		return k;
	}

	protected void finalize() throws Throwable {
	}

	public void forceClose() throws CacheException {
		if (Logger.getDebugReferenceCountLevel() > 0) {
			Logger.out.println(
				"Forcibly closed Oref " + getOref() + ": " + mCount
			);
		}

		// close runs first, then event 200 is sent, and removeFromMap comes last because it reads
		// getOref before marking the oref closed.
		close();
		sendEvent(200);
		removeFromMap();
	}

	public void increaseCount() throws CacheException {
		// This method is not quite obvious. It is complicated in attempt
		// to reduce time spent in synchronized block, since this block
		// does not call any cache server, it just should not block each
		// other
		// mDB is syncronized to prevent any kind of conflicts with
		// cache communication (since close() does that)

		if (mCount == 0) {
			synchronized (mDB) { // here we may switch values of mCount only
				increaseCountSynchronized();
			}
		} else if (mCount == 0) {
			increaseCount(); // switching out of 0 only
		} else {
			// here we just increase mCount, no reliance on Cache server
			// at all
			increaseCountSynchronized();
		}
	}

	public synchronized void increaseCountSynchronized() throws CacheException {
		// There are three starting cases: closed (reopen only if mClosedAtOnce, else throw), zero
		// (the caller's thread must hold the lock, then the map is told the object is reinstated),
		// and -1 (first use, set to 0). In every non-throwing path the count ends one higher.
		if (mRef == CLOSED_OREF) {
			if (mClosedAtOnce) {
				mCount = 0;
				mClosedAtOnce = false;
				mRef = mOrefBeforeClose;
				mOrefBeforeClose = 0;
			} else {
				throw new ObjectClosedException(this, mOrefBeforeClose);
			}
		} else if (mCount == 0) {
			if (!isLockedByMe()) {
				throw new SystemError(
					"Discarded obj is not locked: " + mRef
				);
			}
			DatabaseWithReferenceMap dbwm = (DatabaseWithReferenceMap) mDB;
			if (Logger.getDebugReferenceCountLevel() > 2) {
				Logger.out.println(getOref() + ": " + this + "");
			}
			dbwm.objectReinstated(mRef, this);
		} else if (mCount == -1) {
			mCount = 0;
		}
		// Releases the calling thread's lock entry taken by lock(); if that thread held none,
		// remove just returns false.
		unlock();
		mCount++;

		if (Logger.getDebugReferenceCountLevel() > 2) {
			Logger.out.println(
				"Increase local count for "
					+ getOref()
					+ ": "
					+ mCount
			);
		}
	}

	public void decreaseCount() throws CacheException {
		synchronized (mDB) {
			decreaseCountSynchronized();
		}
	}

	public synchronized void decreaseCountSynchronized()
		throws CacheException {
		if (mRef == CLOSED_OREF) {
			throw new ObjectClosedException(this, mOrefBeforeClose);
		}
		// Lowering a count of 0 or -1 is refused, so the count never goes negative through this
		// method.
		if (mCount <= 0) {
			throw new ReferenceCountingException(
				"Attempt to decrease zero reference count for oref "
					+ mRef
			);
		}
		mCount--;
		if (Logger.getDebugReferenceCountLevel() > 2) {
			Logger.out.println(
				"Decrease local count for "
					+ getOref()
					+ ": "
					+ mCount
			);
		}
		// At zero the object is only reported discarded and event 100 is sent; mRef stays open, so
		// increaseCount can still reinstate it. With the assertion flag set the exception is
		// thrown after the count has already reached zero.
		if (mCount == 0) {
			if (mAssertNotClosed) {
				String msg =
					("Object with oref "
						+ mRef
						+ " registered for assertion and is being closed");
				CacheException e = new CacheException(msg);
				e.printStackTrace();
				if (Logger.getDebugReferenceCountLevel() > 2) {
					e.printStackTrace(Logger.out);
				}
				throw e;
			}
			DatabaseWithReferenceMap dbwm = (DatabaseWithReferenceMap) mDB;
			if (Logger.getDebugReferenceCountLevel() > 2) {
				Logger.out.println(getOref() + ": " + this + "");
			}
			dbwm.objectDiscarded(getOref());
			sendEvent(100);
		} else {
			// A count that stays positive only produces a stack trace for flagged objects, and
			// only when debug level exceeds 2; it never throws.
			if (mAssertNotClosed && Logger.getDebugReferenceCountLevel() > 2) {
				String msg =
					("Object with oref "
						+ mRef
						+ " registered for assertion. "
						+ "Its reference count was decreased.");
				CacheException e = new CacheException(msg);
				e.printStackTrace(Logger.out);
			}
		}
	}

	public void assertNotClosed(boolean assertNotClosed)
		throws CacheException {
		if (isClosed()) {
			throw new ObjectClosedException(this, mOrefBeforeClose);
		}
		mAssertNotClosed = assertNotClosed;
	}

	/**
	 * Unlike decreaseCount, reaching zero here closes the object and removes it from the map at
	 * once, and the assertion flag is not checked.
	 */
	public void decreaseCountImmediately() throws CacheException {
		synchronized (mDB) {
			if (mRef == CLOSED_OREF) {
				throw new ObjectClosedException(this, mOrefBeforeClose);
			}
			if (mCount <= 0) {
				throw new ReferenceCountingException(
					"Attempt to decrease zero reference count for oref "
						+ mRef
				);
			}
			synchronized (this) {
				mCount--;
			}
			if (Logger.getDebugReferenceCountLevel() > 2) {
				Logger.out.println(
					"Decrease local count for "
						+ getOref()
						+ ": "
						+ mCount
				);
			}
			// close must run before removeFromMap, since removeFromMap reads the oref and then
			// sets it to the sentinel.
			if (mCount == 0) {
				if (Logger.getDebugReferenceCountLevel() > 2) {
					Logger.out.println(getOref() + ": " + this + "");
				}
				close();
				removeFromMap();
			}
		}
	}

	protected void sendEvent(int state) throws CacheException {
		// Events are dispatched only when the user data is a listener; any other user data is
		// ignored here.
		if (mUserData instanceof CacheEventListener) {
			CacheEventListener listener = (CacheEventListener) mUserData;
			CacheEvent event = new CacheEvent(state, this);
			listener.handleEvent(event);
		}
	}

	protected abstract void close() throws CacheException;

	protected void removeFromMap() throws CacheException {
		((DatabaseWithReferenceMap) mDB).removeObjectFromMap(
			getOref());
		// Must follow the map removal: once the oref is closed, getOref would throw.
		setOrefClosed();
	}

	void setOrefClosed() {
		mOrefBeforeClose = mRef;
		mRef = CLOSED_OREF;
	}

	public Id getId() throws CacheException {
		return getOid().getId();
	}

	public boolean isClosed() {
		return mRef == CLOSED_OREF;
	}

	protected boolean lock() {
		synchronized (mLockedThreads) {
			// Each thread holds at most one entry because the set ignores duplicates; add returns
			// false if the current thread already held the lock.
			return mLockedThreads.add(Thread.currentThread());
		}
	}

	public boolean unlock() {
		synchronized (mLockedThreads) {
			return mLockedThreads.remove(Thread.currentThread());
		}
	}

	public boolean isLocked() {
		// True if any thread holds the lock, not just the caller; isLockedByMe checks only the
		// current thread.
		return !mLockedThreads.isEmpty();
	}

	public boolean isLockedByMe() {
		return mLockedThreads.contains(Thread.currentThread());
	}

	public void setUserData(Object userData) {
		mUserData = userData;
	}

	public Object getUserData() {
		return mUserData;
	}

	public String toString() {
		// Built from mRef directly, so a closed object shows the sentinel -123 instead of
		// throwing.
		return super.toString() + '[' + String.valueOf(mRef) + ']';
	}

	public String toOrefString() throws CacheException {
		// May call the server on first use, because getCacheClass resolves the class lazily.
		return String.valueOf(mRef) + '@' + getCacheClass().getName();
	}

	/**
	 * Forcefully set bit which shows that this PO obj has fields unread
	 * yet
	 */
	public void setStateReadDirty() {
		mState |= 0xff01;
	}

	public Object getPojo() {
		return null;
	}

	public void setPojo(Object pojo) {
	}
	
	public int getState() {
		return mState;
	}

	public void clearReadState() {
		// Clears only the low four bits of mState; bits set elsewhere, such as by
		// setStateReadDirty, stay set.
		mState &= ~0xF;
	}
}
