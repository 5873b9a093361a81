package com.selberix.objects;

/**
 * A failure reported by the server or by the JDBC connection to it.
 */
public class CacheServerException extends CacheException {

	public CacheServerException(String message) {
		super(message);
	}

	public CacheServerException(String message, int code) {
		super(message, code);
	}

	public CacheServerException(Throwable cause) {
		super(cause);
	}

	public CacheServerException(Throwable cause, String message) {
		super(cause, message);
	}
}
