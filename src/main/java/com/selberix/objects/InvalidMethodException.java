package com.selberix.objects;

/**
 * A method that the server class does not have, or whose Java projection does not match it.
 */
public class InvalidMethodException extends InvalidClassException {

	public InvalidMethodException(Database db, String className, String methodName, String message) {
		super(db, className, message);
	}
}
