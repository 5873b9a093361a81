/*
 * Implements the JTA TransactionManager with a ThreadLocal that holds the calling thread's
 * CacheTransaction. begin fills it; commit, rollback and setRollbackOnly read it through
 * required(). suspend and resume detach a transaction from a thread and attach it to another. The
 * timeout is one value for the whole manager, and begin pushes it to the thread's resources before
 * the transaction exists.
 */
package com.selberix.transaction;

import java.util.ArrayList;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * Associates one CacheTransaction with each thread. begin() creates it under a new CacheXid and
 * enlists the resources of the thread's ExecutionContext; commit and rollback go through the
 * transaction, which checks its state, and end the association when they succeed.
 */
public class CacheTransactionManager implements TransactionManager
{
    /**
     * Each thread sees only its own transaction, so one manager serves many threads. Null means
     * the thread has none.
     */
    private final ThreadLocal current = new ThreadLocal ();
    /**
     * Unlike current, this value is shared by all threads. It is read only in begin and stays 0
     * until setTransactionTimeout changes it.
     */
    private int timeout = 0;

    public void begin () throws NotSupportedException, SystemException
    {
        // Nesting is refused before any resource is touched, so the running transaction and the
        // resource timeouts stay as they were.
        if (current.get () != null)
            throw new NotSupportedException ("Nested transactions are not supported");
        ArrayList res = ExecutionContext.getResources ();
        for (int i = 0; i < res.size (); i++)
        {
            // If a resource rejects the timeout, begin aborts with only that exception's message.
            // Resources earlier in the list keep the new timeout, and no transaction is created.
            try
            {
                ((XAResource) res.get (i)).setTransactionTimeout (timeout);
            }
            catch (Exception x)
            {
                throw new SystemException (x.getMessage ());
            }
        }
        CacheTransaction tx = new CacheTransaction (this, new CacheXid ());
        // The association is made before start, so getTransaction on this thread already returns
        // the transaction while start runs.
        current.set (tx);
        tx.start ();
    }

    /**
     * The shared guard for commit, rollback and setRollbackOnly. With no transaction on the
     * thread, they throw IllegalStateException instead of working on null.
     */
    private CacheTransaction required () throws IllegalStateException
    {
        CacheTransaction tx = (CacheTransaction) current.get ();
        if (tx == null)
            throw new IllegalStateException ("No transaction is associated with the current thread");
        return tx;
    }

    public void commit ()
        throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
               SecurityException, IllegalStateException, SystemException
    {
        CacheTransaction tx = required ();
        try
        {
            tx.commit ();
        }
        catch (RollbackException x)
        {
            // A commit that ended in rollback still frees the thread for a new begin. Heuristic
            // and system failures skip both clearing lines, so the thread can still call rollback
            // or getStatus on that transaction.
            current.set (null);
            throw x;
        }
        current.set (null);
    }

    public void rollback () throws IllegalStateException, SecurityException, SystemException
    {
        // The association ends only when rollback returns normally; if rollback throws, the
        // transaction stays current.
        required ().rollback ();
        current.set (null);
    }

    public void setRollbackOnly () throws IllegalStateException, SystemException
    {
        required ().setRollbackOnly ();
    }

    public int getStatus () throws SystemException
    {
        // Goes through getTransaction, so a thread with no transaction gets STATUS_NO_TRANSACTION
        // instead of an exception.
        Transaction tx = getTransaction ();
        return tx == null ? Status.STATUS_NO_TRANSACTION : tx.getStatus ();
    }

    public Transaction getTransaction () throws SystemException
    {
        return (Transaction) current.get ();
    }

    /** The timeout each resource gets when a transaction begins. */
    public void setTransactionTimeout (int seconds) throws SystemException
    {
        // Takes effect at the next begin on any thread. A running transaction keeps the timeout
        // its resources got when it began.
        timeout = seconds;
    }

    public Transaction suspend () throws SystemException
    {
        // With no transaction this returns null and changes nothing; otherwise the thread is left
        // free for begin or resume.
        Transaction tx = getTransaction ();
        current.set (null);
        return tx;
    }

    public void resume (Transaction tx) throws InvalidTransactionException, IllegalStateException, SystemException
    {
        // The type check comes first, so a null transaction fails with InvalidTransactionException
        // even on a thread that already has one.
        if (!(tx instanceof CacheTransaction))
            throw new InvalidTransactionException ("Not a transaction of this manager: " + tx);
        if (current.get () != null)
            throw new IllegalStateException ("The current thread already has a transaction");
        current.set (tx);
    }
}
