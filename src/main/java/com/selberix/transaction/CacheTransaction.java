/*
 * A JTA transaction that binds a list of XA resources to one xid. start() enlists the execution
 * context's resources and enlistResource adds more. commit or rollback drives each enlisted
 * resource with the xid, but only when called on the manager's current transaction. The status
 * field moves from ACTIVE to COMMITTED, ROLLEDBACK or MARKED_ROLLBACK, and the resource list is
 * cleared once commit or rollback finishes without error.
 */
package com.selberix.transaction;

import java.util.ArrayList;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class CacheTransaction implements Transaction
{
    /**
     * Static, so every new transaction replaces the manager that all instances use in their
     * current-transaction checks.
     */
    private static TransactionManager transactionManager;
    private ArrayList resources;
    private Xid xid;
    private int status;

    /**
     * Begins ACTIVE with no resources; the caller must invoke start() to enlist the context's
     * resources.
     */
    CacheTransaction (TransactionManager txMgr, Xid xid)
    {
        transactionManager = txMgr;
        this.xid = xid;
        resources = new ArrayList();
        status = Status.STATUS_ACTIVE;
    }

    public final void commit ()
        throws RollbackException, HeuristicMixedException, HeuristicRollbackException, 
               SecurityException, IllegalStateException, SystemException
    {
        if (this != transactionManager.getTransaction ())
            throw new SystemException ("Can commit only the transaction associated with the current thread");
        // Only ACTIVE passes, so after setRollbackOnly() commit throws and rollback is the only
        // way to finish.
        if (status != Status.STATUS_ACTIVE || status == Status.STATUS_COMMITTING)
        {
            throw new SystemException ("Invalid transaction status: " + status);
        }
        // Each resource gets a one-phase commit in enlistment order with no prepare step; the
        // first failure stops the loop, earlier resources stay committed, and status and list are
        // left unchanged.
        for (int i = 0; i < resources.size (); i++)
        {
            try
            {
                ((XAResource) resources.get (i)).commit (xid, true);
            }
            catch (Exception x)
            {
                throw new HeuristicMixedException ("Could not commit across all resources");
            }
        }
        status = Status.STATUS_COMMITTED;
        resources.clear (); 
    }

    public final void rollback ()
        throws IllegalStateException, SecurityException, SystemException
    {
        if (this != transactionManager.getTransaction ())
            throw new SystemException ("Can rollback only the transaction associated with the current thread");
        // Only an ACTIVE transaction or one marked by setRollbackOnly() can be rolled back.
        if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK)
        {
            throw new SystemException ("Invalid transaction status: " + status);
        }
        // A failing resource ends the loop the same way: earlier resources are already rolled
        // back, while status and list stay as they were.
        for (int i = 0; i < resources.size (); i++)
        {
            try
            {
                ((XAResource) resources.get (i)).rollback (xid);
            }
            catch (Exception x)
            {
                throw new SystemException ("Could not rollback across all resources");
            }
        }
        status = Status.STATUS_ROLLEDBACK;
        resources.clear (); 
    }

    public final void setRollbackOnly ()
        throws IllegalStateException, SystemException
    {
        // No status check: this overwrites any status, even COMMITTED.
        status = Status.STATUS_MARKED_ROLLBACK;
    }

    public final int getStatus ()
        throws SystemException
    {
        return status;
    }

    public final boolean delistResource (XAResource res, int flag)
        throws IllegalStateException, SystemException
    {
        // The flag is ignored and end() is not called on the resource; removal uses equals, and
        // true is returned even when the resource was never enlisted.
        resources.remove (res);
        return true;
    }

    public final boolean enlistResource (XAResource res)
        throws RollbackException, IllegalStateException, SystemException
    {
        // The resource is added only after start() succeeds.
        try
        {
            res.start (xid, XAResource.TMNOFLAGS);
            resources.add (res);
        }
        catch (Exception x)
        {
            throw new SystemException (x.getMessage ());
        }
        return true;
    }

    public final void registerSynchronization (Synchronization sync)
        throws RollbackException, IllegalStateException, SystemException
        {
        throw new SystemException ("Not supported");
        }

    protected final void start ()
        throws SystemException
    {
        // Enlists every resource from the execution context under this xid. The first failure
        // stops the loop, and resources already started stay enlisted; the failed one does not.
        ArrayList res = ExecutionContext.getResources ();
        for (int i = 0; i < res.size (); i++)
        {
            try
            {
                XAResource xaRes = (XAResource) res.get (i);
                xaRes.start (xid, XAResource.TMNOFLAGS);
                resources.add (xaRes);
            }
            catch (Exception x)
            {
                throw new SystemException (x.getMessage ());
            }
        }
    }
}
