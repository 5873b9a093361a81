package com.selberix.objects;

import java.io.PrintWriter;

/**
 * Debug output of the bindings. The switches are read once from system properties:
 * com.selberix.debug (general), com.selberix.debug.cache (object cache updates),
 * com.selberix.debug.reference_count (level of reference count tracing, 0 = off) and
 * com.selberix.debug.transaction_state (transaction levels around light binding calls).
 */
public final class Logger {

	public static PrintWriter out = new PrintWriter(System.out, true);

	private static final boolean DEBUG = Boolean.getBoolean("com.selberix.debug");
	private static final boolean DEBUG_CACHE = Boolean.getBoolean("com.selberix.debug.cache");
	private static final int DEBUG_REFERENCE_COUNT = Integer.getInteger("com.selberix.debug.reference_count", 0).intValue();
	private static final boolean LOG_TRANSACTION_STATE = Boolean.getBoolean("com.selberix.debug.transaction_state");

	public static boolean debugOn() {
		return DEBUG;
	}

	public static boolean getDebugCache() {
		return DEBUG_CACHE;
	}

	public static int getDebugReferenceCountLevel() {
		return DEBUG_REFERENCE_COUNT;
	}

	public static boolean logTransactionState() {
		return LOG_TRANSACTION_STATE;
	}
}
