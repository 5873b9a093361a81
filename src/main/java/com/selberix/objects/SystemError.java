package com.selberix.objects;

/**
 * An internal error of the client: a state that should not occur.
 */
public class SystemError extends CacheException {

	public SystemError(String message) {
		super(message);
	}

	public SystemError(Throwable cause, String message) {
		super(cause, message);
	}
}
