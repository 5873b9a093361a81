package com.selberix.objects;

/**
 * A class that does not exist on the server, or whose Java projection does not match it.
 */
public class InvalidClassException extends CacheException {

	public InvalidClassException(String message) {
		super(message);
	}

	public InvalidClassException(Database db, String className, String message) {
		super(message);
	}
}
