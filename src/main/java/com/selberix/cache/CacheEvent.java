package com.selberix.cache;

import java.util.EventObject;

/**
 * Tells a CacheEventListener set as an object's user data what happened to the object: 100 when
 * it was discarded, 200 when it was closed by force.
 */
public class CacheEvent extends EventObject {
	private int mState;

	public CacheEvent(int state, CacheObject source) {
		super(source);
		mState = state;
	}

	public int getState() {
		return mState;
	}
}
