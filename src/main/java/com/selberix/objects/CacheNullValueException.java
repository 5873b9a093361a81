package com.selberix.objects;

/**
 * A null value was read where a primitive was asked for.
 */
public class CacheNullValueException extends CacheException {

	public CacheNullValueException(String message) {
		super(message);
	}
}
