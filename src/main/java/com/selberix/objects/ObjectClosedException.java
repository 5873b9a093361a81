package com.selberix.objects;

import com.selberix.cache.CacheObject;

/**
 * Access to a server object that was already closed.
 */
public class ObjectClosedException extends CacheException {

	public ObjectClosedException(CacheObject object, int oref) {
		super("Object " + object.getTypeName() + " with oref " + oref + " is closed");
	}

	public ObjectClosedException(CacheObject object, String message) {
		super(message + ": " + object.getTypeName());
	}
}
