package com.selberix.cache;

import java.util.EventObject;

/**
 * Tells a CacheEventListener set as an object's user data that the object was discarded or
 * closed by force.
 */
public class CacheEvent extends EventObject {
	public CacheEvent(int state, CacheObject source) {
		super(source);
	}
}
