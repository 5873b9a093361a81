package com.selberix.cache.quick;

/**
 * Inserts batches of rows given as SysLists (object count, then per object its column count and
 * values) without reading back their ids: at once (doIt) or in the background (doConcurrently).
 */
public abstract class QuickBulkInsertWorker {

	public abstract void doIt(String schema, String table, Object wire) throws Exception;

	public abstract void doConcurrently(String schema, String table, Object wire) throws Exception;

	/** Throws the failure of the last background batch, if any. */
	public abstract void checkForException() throws Exception;
}
