package com.selberix.objects;

/**
 * Misuse of the reference count of a server object.
 */
public class ReferenceCountingException extends CacheException {

	public ReferenceCountingException(String message) {
		super(message);
	}
}
