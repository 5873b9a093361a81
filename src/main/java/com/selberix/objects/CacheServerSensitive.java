package com.selberix.objects;

import java.util.Set;

/**
 * An object that keeps data of server objects and is told when they may have changed, so that it
 * drops what it holds (the object collection buffers).
 */
public interface CacheServerSensitive {

	/**
	 * changed holds the orefs (Integer) that changed during a server call. Returns false when the
	 * object no longer wants to be told.
	 */
	boolean onServerCall(Set changed) throws CacheException;

	/** Drops the data held; evict also gives back what was taken from the server. */
	void invalidateCache(boolean evict) throws CacheException;

	/** The database is closing: the server objects are gone. */
	void onDatabaseDestroy() throws CacheException;
}
