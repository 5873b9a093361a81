/*
 * Sends bulk inserts to the database adapter, either directly through doIt or on a new thread for
 * each batch through doConcurrently. Before a new batch starts, the previous thread is joined, so
 * only one batch runs at a time. A CacheServerException from a batch is held in a shared field and
 * thrown once, then cleared, by the next doConcurrently or checkForException call.
 */
package com.selberix.cache.quick;

import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheServerException;

public class QuickBulkInsertWorkerTPW extends QuickBulkInsertWorker
{
	private DBAdapter mDBAdapter;
	private CacheServerException mException;
	private int mNoLock;
	private Thread workThread;

	public QuickBulkInsertWorkerTPW(DBAdapter db, int noLock)
	{
		mDBAdapter = db;
		mNoLock = noLock;
	}

	public void doIt(String code, String shortTableName, Object wire) throws CacheServerException
	{
		mDBAdapter.bulkCreateNoIds(code, shortTableName, 4, wire, mNoLock);
	}

	public void doConcurrently(String code, String shortTableName, Object wire)
			throws CacheServerException, InterruptedException
	{
		// A failure from the previous batch that checkForException has not yet reported is
		// thrown here before the next Worker is created.
		if(workThread != null) workThread.join();
		if(mException != null)
		{
			CacheServerException ex = mException;
			mException = null;
			throw ex;
		}
		Worker w = new Worker(code, shortTableName, wire);
		workThread = new Thread(w, "Bulk Insert Worker");
		workThread.start();
	}

	public void checkForException() throws Exception
	{
		// Joining the last thread waits for its batch and makes the error it stored visible here.
		if(workThread != null) workThread.join();
		if(mException != null)
		{
			CacheServerException ex = mException;
			mException = null;
			throw ex;
		}
	}

	private class Worker implements Runnable
	{
		private String schema;
		private String table;
		private Object wire;

		private Worker(String code, String shortTableName, Object strm)
		{
			schema = code;
			table = shortTableName;
			// The wire is rebuilt from its binary data and connection info on the caller's thread,
			// when the batch is created.
			wire = SysListProxy.createSysList(
					SysListProxy.getBinaryData(strm),
					true,
					SysListProxy.getConnectionInfo(strm));
			mException = null;
		}

		public void run()
		{
			try
			{
				doIt(schema, table, wire);
			}
			catch(CacheServerException ex)
			{
				mException = ex;
			}
		}
	}
}
