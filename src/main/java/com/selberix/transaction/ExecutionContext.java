package com.selberix.transaction;

import java.util.ArrayList;

import javax.transaction.xa.XAResource;

/**
 * The XA resources of each thread's work: a resource joins the context of the thread that takes
 * it from its XA connection, and a transaction begun on that thread enlists them all.
 */
public final class ExecutionContext
{
    private static final ThreadLocal resources = new ThreadLocal ()
    {
        protected Object initialValue ()
        {
            return new ArrayList ();
        }
    };

    public static ArrayList getResources ()
    {
        return (ArrayList) resources.get ();
    }

    public static void addResource (XAResource res)
    {
        if (!getResources ().contains (res))
            getResources ().add (res);
    }
}
