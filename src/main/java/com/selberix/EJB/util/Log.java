package com.selberix.EJB.util;

/**
 * Error log of the EJB wrappers: standard error.
 */
public class Log {

	public static void logerror(String msg) {
		System.err.println("[EJB] ERROR: " + msg);
	}
}
