package com.selberix.cache;

import java.util.EventObject;

/**
 * Tells a CacheEventListener set as an object's user data that the object was discarded or
 * closed by force.
 */
public class CacheEvent extends EventObject {
	private final int state;

	public CacheEvent(int state, CacheObject source) {
		super(source);
		this.state = state;
	}

	public int getState() {
		return state;
	}
}
