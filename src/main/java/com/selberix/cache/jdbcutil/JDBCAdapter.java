/*
 * Adapts a server connection (a CacheConnection) for the databases. It can fill a server
 * description from the JDBC metadata and ask for the reflection version through a stored procedure
 * call. It also runs ad hoc queries. The version call is prepared once on first use and kept in a
 * field, so the two synchronized version methods share it and must not interleave.
 */
package com.selberix.cache.jdbcutil;

import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.ObjectServerInfo;
import com.selberix.objects.SystemError;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Adapter over a connection to the server itself (a CacheConnection).
 */
public class JDBCAdapter extends RDBMSAdapter {

    /**
     * The single placeholder is the procedure's return value, which becomes out parameter 1, read
     * as an INTEGER.
     */
    static final String REFLECTION_VERSION_SP = "{?=call %Library.CPPStoredProc_GetReflectionVersion()}";

    protected ConnectionInfo mConnectionInfo;

    /**
     * Null until the first runReflectionVersionSP, then reused for every later call on this
     * adapter.
     */
    private CallableStatement mVersionCall;

    public JDBCAdapter(CacheConnection conn) throws CacheException {
        super(conn);
        mConnectionInfo = conn.getConnectionInfo();
    }

    /**
     * The connection itself when it is a CacheConnection, else the one it wraps, else null.
     */
    public static CacheConnection getCacheConnection(Connection conn) throws CacheServerException {
        // A null connection falls through the cast and comes back as null, the same result as a
        // connection with no server connection behind it.
        if (conn == null || conn instanceof CacheConnection)
            return (CacheConnection) conn;
        try {
            // Asking isWrapperFor first keeps unwrap from being called on a wrapper that cannot
            // supply a CacheConnection.
            if (conn.isWrapperFor(CacheConnection.class))
                return conn.unwrap(CacheConnection.class);
            // The last fallback is the connection that the metadata reports, which for a wrapping
            // connection may be the inner one.
            Connection inner = conn.getMetaData().getConnection();
            if (inner instanceof CacheConnection)
                return (CacheConnection) inner;
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to get server connection");
        }
        return null;
    }

    protected CacheConnection cacheConnection() {
        return (CacheConnection) mConnection;
    }

    /**
     * Fills the server description from the connection: job id, versions, URL and namespace.
     */
    public void setupServerInfo(ObjectServerInfo info) throws CacheException {
        try {
            DatabaseMetaData md = mConnection.getMetaData();
            info.processNumberString = cacheConnection().getCacheJobID();
            info.cacheSystemVersion = md.getDatabaseProductName() + " " + md.getDatabaseProductVersion();
            info.cacheObjectVersion = md.getDatabaseProductVersion();
            info.protocolServerVersion = String.valueOf(cacheConnection().getProtocolVersion());
            info.protocolClientVersion = md.getDriverVersion();
            info.connectionInfo = md.getURL();
            info.namespace = mConnection.getCatalog();
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to read server information");
        }
    }

    /**
     * The version of the server's class metadata (reflection) layouts.
     */
    public synchronized int getReflectionVersion() throws CacheServerException, SystemError {
        // The out parameter holds the value from this execution, so the call must run before
        // getInt reads it.
        runReflectionVersionSP();
        try {
            return mVersionCall.getInt(1);
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to read reflection version");
        }
    }

    /**
     * One short server round trip; also used to check that the connection works.
     */
    public synchronized void runReflectionVersionSP() throws CacheServerException, SystemError {
        // The call is prepared lazily. Synchronization stops two threads from preparing it twice
        // or from reading each other's result.
        if (mVersionCall == null) {
            mVersionCall = prepareCall(mConnection, REFLECTION_VERSION_SP);
            try {
                mVersionCall.registerOutParameter(1, Types.INTEGER);
            } catch (SQLException e) {
                throw new SystemError(e, "Failed to register output parameter");
            }
        }
        execute(mVersionCall, REFLECTION_VERSION_SP);
    }

    public ResultSet getCacheResultSet(String query) throws CacheException {
        Statement stmt = null;
        try {
            stmt = mConnection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            // The statement closes itself once the caller closes the returned ResultSet, so the
            // caller owns closing it.
            stmt.closeOnCompletion();
            return rs;
        } catch (SQLException e) {
            // On failure the statement is closed here because no ResultSet reaches the caller. A
            // close error is ignored so the original query error is the one thrown.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ignored) {
                }
            }
            throw new CacheServerException(e, "Failed to execute query: " + query);
        }
    }
}
