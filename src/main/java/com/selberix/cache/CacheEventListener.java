/*
 * Callback told through a CacheEvent that its object was discarded or closed by force.
 */
package com.selberix.cache;

import com.selberix.objects.CacheException;

import java.util.EventListener;

public interface CacheEventListener extends EventListener {
	void handleEvent(CacheEvent event) throws CacheException;
}
