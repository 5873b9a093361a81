package com.selberix.cache;

import com.selberix.objects.CacheException;

/**
 * A database that keeps its open objects in a map by oref and counts the server's references
 * to them (the full binding).
 */
public interface DatabaseWithReferenceMap {
	/** The object's local count reached zero; it stays in the map until it is closed. */
	void objectDiscarded(int oref) throws CacheException;

	/** A discarded object is used again. */
	void objectReinstated(int oref, AbstractCacheObject object) throws CacheException;

	void removeObjectFromMap(int oref) throws CacheException;

	void decreaseServerReferenceCount(int oref, int count) throws CacheException;

	/** Releases an oref that ensureInMap found already in the map. */
	void releaseEnsuredFromMap(int oref) throws CacheException;

	void setInAttachMode(boolean attachMode);
}
