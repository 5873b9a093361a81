/*
 * Sends bulk inserts for a table to the database adapter, either on the caller's thread through
 * doIt or on one long-lived daemon helper thread through doConcurrently. The helper takes one
 * batch at a time: submit waits while the busy flag is set, then stores the batch and sets the
 * flag, and run processes the batch, clears the flag and wakes every waiter. An error from a batch
 * is kept on the helper and thrown by the next doConcurrently or checkForException call, each of
 * which first waits for the running batch to end.
 */
package com.selberix.cache.quick;

import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheServerException;

public class QuickBulkInsertWorkerPT extends QuickBulkInsertWorker
{
	private DBAdapter mDBAdapter;
	private Worker mWorker;
	private String mDBProcess;
	private int mNoLock;
	
	public QuickBulkInsertWorkerPT(LightDatabase db, int noLock)
	{
		mDBAdapter = db.myAdapter();
		mDBProcess = db.getServerInfo().processNumberString;
		mNoLock = noLock;
	}
	
	public void doIt(String code, String shortTableName, Object wire) throws CacheServerException
	{
		mDBAdapter.bulkCreateNoIds(code, shortTableName, 4, wire, mNoLock);
	}
	
	public synchronized void doConcurrently(String code, String shortTableName,
			Object wire) throws Exception
	{
		// The helper is created on the first concurrent call, and because the method is
		// synchronized only one helper thread is ever started per instance.
		if(mWorker == null)
		{
			mWorker = new Worker();
	        mWorker.start();
		}
		// This blocks until the running batch ends, so at most one batch is in flight, and that
		// batch's error is thrown instead of submitting the new one.
		Exception ex = mWorker.getException();
		if(ex != null) throw ex;
		mWorker.submit(code, shortTableName, wire);
	}

	public void checkForException() throws Exception
	{
		if(mWorker == null) return;
		Exception ex = mWorker.getException();
		if(ex != null) throw ex;
	}
	
	private class Worker extends Thread
	{
		private String schema;
		private String table;
		private Object wire;
		private Exception mException;
        private boolean isBusy;

		private Worker()
		{
			super("Bulk Insert Worker - " + mDBProcess);
			setDaemon(true);
			isBusy = false;
		}

		public synchronized void submit(String code, String shortTableName, Object wire) throws InterruptedException
		{
			while(isBusy) wait();
			setData(code, shortTableName, wire);
            isBusy = true;
            notify();
		}
		
		public void setData(String code, String shortTableName, Object wire)
		{
			schema = code;
			table = shortTableName;
			this.wire = SysListProxy.createSysList(
					SysListProxy.getBinaryData(wire),
					true,
					SysListProxy.getConnectionInfo(wire));
			mException = null;
		}

		public Exception getException()
		{
			synchronized (this)
			{
				while(isBusy)
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						// An interrupt during the wait is returned as the error itself.
						return e;
					}
				}
			}
			return mException;
		}
		
		public void run()
		{
			while(true)
			{
				synchronized (this)
				{
					while(!isBusy)
					{
						try
						{
							wait();
						}
						catch(InterruptedException iex)
						{
							mException = iex;
							return;
						}
					}
					
					process();
					notifyAll();
				}
			}
		}
		
		private void process()
		{
			try
			{
				doIt(schema, table, wire);
			}
			catch(Exception cex)
			{
				mException = cex;
			}
			finally
			{
				// Cleared even when doIt fails so waiters can go on.
				isBusy = false;
			}
		}
	}
}
