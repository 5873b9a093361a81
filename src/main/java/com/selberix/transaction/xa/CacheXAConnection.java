package com.selberix.transaction.xa;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.CacheDataSource;
import com.selberix.jdbc.CachePooledConnection;
import com.selberix.transaction.ExecutionContext;

/**
 * An XA connection over one CacheConnection, handed out as a pooled connection is: the user's
 * close() gives it back and tells the listeners. Its XA resource joins the ExecutionContext of
 * the thread that takes it, so transactions begun on that thread enlist it.
 */
public class CacheXAConnection implements XAConnection
{
    private CacheConnection connection;
    private String user;
    private String password;
    private CachePooledConnection pooled;
    private CacheXAResource resource;
    /** The ExecutionContext lists the resource joined, left at close on whatever thread. */
    private ArrayList contexts = new ArrayList ();
    private ArrayList listeners = new ArrayList ();
    private ArrayList statementListeners = new ArrayList ();

    public CacheXAConnection (CacheDataSource ds, String user, String password) throws SQLException
    {
        pooled = new CachePooledConnection (ds, user, password);
        pooled.addConnectionEventListener (new ConnectionEventListener ()
        {
            public void connectionClosed (ConnectionEvent e)
            {
                fireConnectionClosed ();
            }

            public void connectionErrorOccurred (ConnectionEvent e)
            {
            }
        });
        connection = (CacheConnection) pooled.getConnection ();
        this.user = user;
        this.password = password;
    }

    public Connection getConnection () throws SQLException
    {
        if (connection == null)
            throw new SQLException ("XA connection closed", "08003");
        return pooled.getConnection ();
    }

    public synchronized XAResource getXAResource () throws SQLException
    {
        getConnection ();
        if (resource == null)
            resource = new CacheXAResource (this, user, password);
        ExecutionContext.addResource (resource);
        contexts.add (ExecutionContext.getResources ());
        return resource;
    }

    public void close () throws SQLException
    {
        if (connection == null)
            return;
        for (int i = 0; i < contexts.size (); i++)
            ((ArrayList) contexts.get (i)).remove (resource);
        pooled.close ();
        connection = null;
        fireConnectionClosed ();
    }

    private void fireConnectionClosed ()
    {
        ConnectionEvent event = new ConnectionEvent (this);
        Object[] l = listeners.toArray ();
        for (int i = 0; i < l.length; i++)
            ((ConnectionEventListener) l[i]).connectionClosed (event);
    }

    public void addConnectionEventListener (ConnectionEventListener listener)
    {
        listeners.add (listener);
    }

    public void removeConnectionEventListener (ConnectionEventListener listener)
    {
        listeners.remove (listener);
    }

    // Statements are not pooled, so no statement event is ever sent.
    public void addStatementEventListener (StatementEventListener listener)
    {
        statementListeners.add (listener);
    }

    public void removeStatementEventListener (StatementEventListener listener)
    {
        statementListeners.remove (listener);
    }
}
