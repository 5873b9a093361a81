package com.selberix.transaction.xa;

import com.selberix.jdbc.CacheConnection;

import java.sql.SQLException;
import java.util.HashMap;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/*
 * This class implements the javax.transaction.xa.XAResource interface
 * This interface is part of a standard for distributed/global transactions.
 * See the specification that comes with the Java Transaction Service
 */

public class CacheXAResource implements XAResource
{
    /**
     * Every XA method dereferences conn, so it must have been obtained in the constructor.
     */
    private CacheConnection conn;

    private Xid currentXid;   // the current xid as passed to start
    private int timeout;

    private HashMap xidToConnectionMap;  // Map from xid to a connection (never read)

    XAConnection xacon;
    String user, password;

    public CacheXAResource(XAConnection con, String user, String password)
    {
        xacon = con;
        currentXid = null;
        this.user = user;
        this.password = password;

        xidToConnectionMap = new HashMap();

        // Retrieve the underlying physical jdbc connection; we need to 
        // examine it in order to communicate with the server in a vendor-specific way.
        try
        {
            // Any failure here, including a null connection, makes construction fail.
            conn = (CacheConnection) con.getConnection();
            if (conn == null)
                throw new XAException("Physical connection closed!");
        }
        catch (Exception x)
        {
            throw new IllegalStateException("Physical connection unavailable", x);
        }
    }


   /**
   * Commit the work done on behalf of a transaction branch.
   *
   * <p>The resource manager implements the work performed on the resource as 
   * one or more transaction branches. Each such branch is uniquely identified 
   * by a Xid. Transactional work may be done on behalf of a transaction branch 
   * for one or more operations on the resource. A transaction branch is
   * terminated in one of two ways:
   *
   * <br>Through a call to end(Xid xid,int flag) with a flag set to 
   * TMSUCCESS, TMFAIL, or TMSUSPEND. 
   * <br>If end(xid,TMSUSPEND) was called, then a subsequent call to 
   * end(xid,TMRESUME) resumes the branch.
   * <br>Through a call to commit(Xid xid,boolean onePhase))
   * <br>Through a call to rollback(Xid xid).
   *
   * @param xid A global transaction identifier.
   * @param onePhase Whether a one-phase commit is requested; only logged.
   * @exception XAException An error has occurred. Possible exception values 
   *                        are described in the javax.transaction.xa.XAException class.
   */

    public final void commit(Xid xid, boolean onePhase) throws XAException
    {
        // Logging happens only when the connection has a log file.
        if (conn.logFile != null)
            conn.logFile.logApi("XA commit xid = " + xid.toString() + " onePhase = " + onePhase);

        // Xids are compared by reference, so a different Xid object with the same content also
        // logs this warning. The check never blocks the call.
        if (currentXid != xid && conn.logFile != null)
        {
            conn.logFile.logApi("Warning: interleaved/nested xids - old Xid: " + currentXid + " new Xid: " + xid);
        }

        try {
            // The server identifies the branch by xid.toString(), not by format id or byte arrays.
            // onePhase is only logged and not sent.
            int message = conn.sendXAMessage(conn.XA_COMMIT, xid.toString());

            // Any nonzero reply fails the commit; a transport error becomes a generic
            // "Communication link failure" with the SQLException message dropped.
            if (message != 0)
                throw new XAException("XA Commit returned: " + message);

            xidToConnectionMap.remove(xid);
        }
        catch (SQLException e)
        {
            throw new XAException("Communication link failure");
        }
    }


    /**
    * Ends the work performed on behalf of a transaction branch. The resource manager
    * disassociates the XA resource from the transaction branch specified and let the
    * transaction be completed.
    *
    * <p>If TMSUSPEND is specified in the flags, the transaction branch is temporarily
    * suspended in an incomplete state. The transaction is in a suspended state and 
    * must be resumed via the start method with TMRESUME specified.
    *
    * <p>If TMFAIL is specified, the portion of work has failed. The resource manager
    * may mark the transaction as rollback only.
    *
    * <p>If TMSUCCESS is specified, the portion of work has completed successfully.
    *
    * @param flag One of TMSUSPEND, TMFAIL, or TMSUCCESS. TMSUSPEND and TMFAIL must
    *              be one of the values passed to a previous start(Xid xid, int flags) call. 
    * @exception XAException An error has occurred.
    */

    public final void end(Xid xid, int flag) throws XAException 
    {
            if (conn.logFile != null)
                conn.logFile.logApi("XA end xid = " + xid.toString() + " flags = " + flag);

        if (currentXid != xid && conn.logFile != null)
        {
            conn.logFile.logApi("Warning: interleaved/nested xids - old Xid: " + currentXid + " new Xid: " + xid);
        }

        try {
            // flag is only logged; the server receives just the xid text for end, so suspend, fail
            // and success are not told apart there.
            int message = conn.sendXAMessage(conn.XA_END, xid.toString());

            if (message != 0)
                throw new XAException("XA End returned: " + message);
        }
        catch (SQLException e)
        {
            throw new XAException("Communication link failure");
        }

    }


    /**
    * Tells the resource manager to forget about a heuristically completed transaction 
    * branch.
    *
    * @param xid A global transaction identifier
    * @exception XAException An error has occurred.
    */
    public final void forget(Xid xid) throws XAException 
    {
            if (conn.logFile != null)
                conn.logFile.logApi("XA forget xid = " + xid.toString());

        if (currentXid != xid && conn.logFile != null)
        {
            conn.logFile.logApi("Warning: interleaved/nested xids - old Xid: " + currentXid + " new Xid: " + xid);
        }

        try {
            int message = conn.sendXAMessage(conn.XA_FORGET, xid.toString());

            if (message != 0)
                throw new XAException("XA Forget returned: " + message);

            xidToConnectionMap.remove(xid);
        }
        catch (SQLException e)
        {
            throw new XAException("Communication link failure");
        }

    }


    /**
    * Get the current transaction timeout value set for this XAResource instance.
    *
    * <p>If XAResource.setTransactionTimeout was not used to change the value, 
    * this method returns 0. 
    *
    * @return The transaction timeout value in seconds.
    * @exception XAException An error has occurred.
    */
    public final int getTransactionTimeout () throws XAException
    {
        // Defaults to 0 and is never sent to the server.
        return timeout;
    }


   /**
    * This method is called to determine if the resource manager instance represented
    * by the target object is the same as the resouce manager instance represented
    * by the parameter XAResource. Only the very same object counts as the same
    * resource manager instance.
    *
    * @param xares An XAResource object whose resource manager instance is to be compared
    *              with the resource manager instance of the target object.
    * @return True if it's the same resource manager instance, otherwise false.
    * @exception XAException An error has occurred.
    */
    public final boolean isSameRM (XAResource xares) throws XAException
    {
        // Identity comparison: two resources on the same server and connection are still different
        // resource managers.
        return (this == xares);
    }

    /**
    * Ask the resource manager to prepare for a transaction commit of the transaction
    * specified in xid.
    * 
    * @param xid A global transaction identifier to be prepared.
    * @return XA_OK
    *
    * @exception XAException If the communication with the server fails or the server
    *                        does not prepare the branch.
    */

    public final int prepare(Xid xid) throws XAException
    {
        if (conn.logFile != null)
            conn.logFile.logApi("XA prepare xid = " + xid.toString());

        if (currentXid != xid && conn.logFile != null)
        {
            conn.logFile.logApi("Warning: interleaved/nested xids - old Xid: " + currentXid + " new Xid: " + xid);
        }

        try {
            // Any nonzero reply fails the prepare.
            int message = conn.sendXAMessage(conn.XA_PREPARE, xid.toString());

            if (message != 0)
                throw new XAException("XA Prepare returned: " + message);
        }
        catch (SQLException e)
        {
            throw new XAException("Communication link failure");
        }

        return XAResource.XA_OK;
    }

    /**
    * Sends a recover request to the resource manager.
    *
    * @param flags TMSTARTRSCAN, TMENDRSCAN, or TMRSCAN
    * @return always null
    * @exception XAException An error has occurred.
    */

    public final Xid[] recover(int flags) throws XAException
    {
        if (conn.logFile != null)
            conn.logFile.logApi("XA recover flag = " + flags);

        try {
            // No xid is sent and flags are only logged. Recovery never returns in-doubt xids, even
            // when the server replies 0.
            int message = conn.sendXAMessage(conn.XA_RECOVER, null);

            if (message != 0)
                throw new XAException("XA Recover returned: " + message);
        }
        catch (SQLException e)
        {
            throw new XAException("Communication link failure");
        }

        return null;
    }


    /**
    * Inform the resource manager to roll back work done on behalf of a transaction
    * branch
    *
    * @param xid A global transaction identifier.
    * @exception XAException An error has occurred.
    */

    public final void rollback(Xid xid) throws XAException
    {
        if (conn.logFile != null)
            conn.logFile.logApi("XA rollback xid = " + xid.toString());

        if (currentXid != xid && conn.logFile != null)
        {
            conn.logFile.logApi("Warning: interleaved/nested xids - old Xid: " + currentXid + " new Xid: " + xid);
        }

        try {
            int message = conn.sendXAMessage(conn.XA_ROLLBACK, xid.toString());

            if (message != 0)
                throw new XAException("XA Rollback returned: " + message);

            xidToConnectionMap.remove(xid);
        }
        catch (SQLException e)
        {
            throw new XAException("Communication link failure");
        }

    }


    /**
    * Set the current transaction timeout value for this XAResource instance.
    * The value is only stored and returned by getTransactionTimeout.
    *
    * @param seconds The transaction timeout value in seconds.
    * @return Always true.
    * @exception XAException An error has occurred.
    */
    public final boolean setTransactionTimeout (int seconds) throws XAException
    {
        // Any value, including negative ones, is accepted and stored.
        timeout = seconds;
        return true;
    }


    /**
    * Tell resource manager to start or resume work done on behalf of a transaction
    * branch.
    *
    * @param xid A global transaction identifier.
    * @param flags One of TMNOFLAGS, TMJOIN, or TMRESUME.
    * @exception XAException An error has occurred.
    */
    public final void start(Xid xid, int flags) throws XAException
    {
        if (conn.logFile != null)
            conn.logFile.logApi("XA start xid = " + xid.toString() + " flags = " + flags);

        // keep state about the transaction for the generated connection
        currentXid = xid;   // keep track of the current xid

        try {
            // flags is only logged; TMNOFLAGS, TMJOIN and TMRESUME all send the same start
            // message.
            int message = conn.sendXAMessage(conn.XA_START, xid.toString());

            if (message != 0)
                throw new XAException("XA Start returned: " + message);

            // Keep a map of xids to JDBC connections
            xidToConnectionMap.put(xid, conn);
        }
        catch (SQLException e)
        {
            throw new XAException("Communication link failure");
        }
    }
}
