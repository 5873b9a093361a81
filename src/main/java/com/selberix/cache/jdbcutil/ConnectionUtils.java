package com.selberix.cache.jdbcutil;

import com.selberix.cache.SysDatabase;
import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.CacheDriver;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.Logger;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Static helpers shared by the databases for opening, closing and configuring their connection.
 */
public class ConnectionUtils {

    public static final String URL_PREFIX = "jdbc:Cache://";

    /**
     * A jdbc URL is returned as it is. A location "host[port]:NAMESPACE" becomes
     * "jdbc:Cache://host:port/NAMESPACE"; without "[port]" the port is 1972.
     */
    public static String createURLString(String location) throws CacheException {
        if (location.startsWith("jdbc:"))
            return location;
        int colon = location.lastIndexOf(':');
        if (colon < 0)
            throw new CacheException("Invalid database location: " + location);
        String host = location.substring(0, colon);
        String namespace = location.substring(colon + 1);
        String port = "1972";
        int br = host.indexOf('[');
        if (br >= 0) {
            int end = host.indexOf(']', br);
            if (end < 0)
                throw new CacheException("Invalid database location: " + location);
            port = host.substring(br + 1, end);
            host = host.substring(0, br);
        }
        return URL_PREFIX + host + ":" + port + "/" + namespace;
    }

    public static CacheConnection staticInitConnection(String url, String user, String password)
        throws CacheException {
        CacheConnection conn;
        try {
            Class.forName(CacheDriver.class.getName());
            conn = JDBCAdapter.getCacheConnection(DriverManager.getConnection(url, user, password));
        } catch (ClassNotFoundException e) {
            throw new CacheException(e.getMessage());
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to connect to " + url);
        }
        if (conn == null)
            throw new CacheException("Not a server connection: " + url);
        return conn;
    }

    /**
     * The client object cache is on (1) unless the system property com.selberix.cache_type is
     * "0" or "NONE".
     */
    public static int determineCacheType() {
        String s = System.getProperty("com.selberix.cache_type");
        if (s != null && (s.equals("0") || s.equalsIgnoreCase("NONE")))
            return 0;
        return 1;
    }

    /**
     * On when the system property com.selberix.assert_zobjval is "true".
     */
    public static boolean determineAssertZobjVal() {
        return "true".equalsIgnoreCase(System.getProperty("com.selberix.assert_zobjval"));
    }

    /**
     * True when the last handle of the database is closed, so that it must be torn down.
     */
    public static boolean processCloseDatabase(SysDatabase db, int refCount, String process) {
        if (refCount > 0) {
            if (Logger.debugOn())
                Logger.out.println("Decreased ref count for Database " + process + " it is now " + refCount);
            return false;
        }
        if (Logger.debugOn())
            Logger.out.println("Closing Database " + process);
        return true;
    }

    /**
     * A failure while closing after the connection went away is only reported, never thrown.
     */
    public static void processErrorOnConnectionClose(Exception e, SysDatabase db, String process) {
        if (Logger.debugOn()) {
            Logger.out.println(process + ": failed to close " + db + " after its connection was closed");
            e.printStackTrace(Logger.out);
        }
    }
}
