/*
 * Wraps a JDBC connection to count rows and run callable statements and queries, timing each
 * server call in milliseconds into class-wide totals and into per-segment profile counters. The
 * segment arrays are sized once, by the first constructor, from the system property or the static
 * override, and every instance shares them under the class lock. A segment is switched on or off
 * by index, and while it is on, each timed call adds its count and elapsed time to it.
 * updateProfiler also tallies how often each message string was sent, per segment, and SQL
 * failures become CacheServerException with text built by sqlErrorText.
 */
package com.selberix.cache.jdbcutil;

import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class RDBMSAdapter implements GeneralDBAdapter {

    private final static int DEFAULT_NUMBER_OF_PROFILES = 2;

    /**
     * -1 means unset; determineNumberOfProfiles turns that into 2 when the system property is
     * absent, so setNumberOfProfiles before the first construction decides the array size only if
     * no property is set.
     */
    public static int NUMBER_OF_PROFILES = -1;

    /**
     * Totals across all instances and segments; they are updated only inside blocks that lock the
     * class.
     */
    protected static long mElapsedTime = 0;

    protected static int mNumCalls = 0;

    protected final Connection mConnection;

    protected Statement mCountCommand; // Command used to count Elements

    /**
     * The three profile arrays are indexed by segment number, share one length, and stay null
     * until the first constructor runs.
     */
    protected static long[] mElapsedTimeArray;

    protected static int[] mNumCallsArray;

    protected static boolean[] mProfileFlag;

    /**
     * One map per segment, from message string to an Integer send count; it is allocated lazily in
     * updateProfiler.
     */
    private static Map[] messagesSent;

    public RDBMSAdapter(Connection connection) throws CacheException {
        mConnection = connection;
        // Resolves this class's Class object through a static cache and uses it as the monitor,
        // the same one that execute, executeQuery and the static synchronized updateProfiler lock.
        Class class1;
        if (cachedRdbmsAdapterClass != null)
            class1 = cachedRdbmsAdapterClass;
        else
            class1 = cachedRdbmsAdapterClass = classForName("com.selberix.cache.jdbcutil.RDBMSAdapter");
        synchronized (class1) {
            // Only the first construction allocates, so later changes to the profile count never
            // resize the arrays.
            if (mProfileFlag == null) {
                int i = determineNumberOfProfiles();
                mElapsedTimeArray = new long[i];
                mProfileFlag = new boolean[i];
                mNumCallsArray = new int[i];
            }
        }
    }

    /**
     * The property wins over setNumberOfProfiles: property "5" stores and returns 5, while no
     * property with the value still -1 stores and returns 2.
     */
    protected static int determineNumberOfProfiles() throws CacheException {
        String s = System.getProperty("com.selberix.profile.segments");
        if (s == null) {
            if (NUMBER_OF_PROFILES < 0)
                NUMBER_OF_PROFILES = 2;
            return NUMBER_OF_PROFILES;
        }
        try {
            NUMBER_OF_PROFILES = Integer.parseInt(s);
        } catch (NumberFormatException numberformatexception) {
            throw new CacheException((new StringBuffer())
                    .append("Invalid number of profile segments specified in system properties: ").append(s).toString());
        }
        return NUMBER_OF_PROFILES;
    }

    public static void setNumberOfProfiles(int i) {
        NUMBER_OF_PROFILES = i;
    }

    /**
     * Same lookup, but an unparsable property yields 2 instead of an exception.
     */
    public static int getNumberOfProfiles() {
        try {
            determineNumberOfProfiles();
        } catch (CacheException _ex) {
            return 2;
        }
        return NUMBER_OF_PROFILES;
    }

    /**
     * Creates the single Statement that countElements reuses; a second call does nothing once it
     * exists.
     */
    private synchronized void initCountStatement() throws CacheServerException {
        if (mCountCommand != null)
            return;
        try {
            mCountCommand = mConnection.createStatement();
        } catch (SQLException sqlexception) {
            throw new CacheServerException(sqlexception, sqlErrorText(
                    "Failed to initilize connection to Cache Server", sqlexception));
        }
    }

    /**
     * Table s and condition s1 are pasted into the SQL verbatim, e.g. "ITEMS" and "ID > 5" give
     * "SELECT COUNT(*) FROM ITEMS WHERE ID > 5"; a query returning no row is reported as a
     * failure.
     */
    public synchronized int countElements(String s, String s1) throws CacheServerException {
        if (mCountCommand == null)
            initCountStatement();
        ResultSet resultset = null;
        try {
            String s2 = (new StringBuffer()).append("SELECT COUNT(*) FROM ").append(s).append(" WHERE ").append(s1)
                    .toString();
            resultset = mCountCommand.executeQuery(s2);
            if (resultset.next())
                return resultset.getInt(1);
            throw new CacheServerException((new StringBuffer()).append("Failed to count elements in ").append(s)
                    .append(" with condition ").append(s1).toString());
        } catch (SQLException sqlexception) {
            throw new CacheServerException(sqlexception, (new StringBuffer()).append("Failed to count elements in ")
                    .append(s).append(" with condition ").append(s1).toString());
        } finally {
            if (resultset != null)
                try {
                    resultset.close();
                } catch (SQLException sqlexception1) {
                    // An exception thrown here from finally replaces the count being returned or
                    // any exception already in flight.
                    throw new CacheServerException(sqlexception1,
                            (new StringBuffer()).append("Error closing result set after counting elements in ")
                                    .append(s).append(" with condition ").append(s1).toString());
                }
        }
    }

    protected synchronized void execute(CallableStatement callablestatement, String s) throws CacheServerException {
        // The segment count is read before timing; it is 0 while the arrays are unallocated, so
        // the loop below is skipped.
        int i = mProfileFlag == null ? 0 : mProfileFlag.length;
        long l = System.currentTimeMillis();
        try {
            callablestatement.execute();
        } catch (SQLException sqlexception) {
            throw new CacheServerException(sqlexception,
                    sqlErrorText((new StringBuffer()).append("Failed to execute ").append(s).toString(), sqlexception));
        }
        long l1 = System.currentTimeMillis();
        // The counters are static and shared by all instances, so the instance lock alone would
        // not protect them.
        synchronized (RDBMSAdapter.class) {
            mNumCalls++;
            mElapsedTime += l1 - l;
            for (int j = 0; j < i; j++)
                if (mProfileFlag[j]) {
                    mNumCallsArray[j]++;
                    // A call that starts at 1000 and ends at 1040 adds 40 ms to the totals and to
                    // each enabled segment.
                    mElapsedTimeArray[j] += l1 - l;
                }
        }

    }

    public static CallableStatement prepareCall(Connection connection, String s) throws CacheServerException {
        try {
            return connection.prepareCall(s);
        } catch (SQLException sqlexception) {
            throw new CacheServerException(sqlexception,
                    sqlErrorText((new StringBuffer()).append("Failed to prepare call: ").append(s).toString(),
                            sqlexception));
        }
    }

    /**
     * Walks the getNextException chain, appending one bracketed Message, Error code and SQL state
     * block per exception after the caller's text; two chained exceptions give two blocks.
     */
    public static String sqlErrorText(String s, SQLException sqlexception) {
        do {
            SQLException sqlexception1 = sqlexception.getNextException();
            String s1 = (new StringBuffer()).append(s).append("\n[Message: <").append(sqlexception.getMessage())
                    .append("> Error code: <").append(sqlexception.getErrorCode()).append("> SQL state: <")
                    .append(sqlexception.getSQLState()).append(">]").toString();
            if (sqlexception1 == null)
                return s1;
            s = s1;
            sqlexception = sqlexception1;
        } while (true);
    }

    public long getServerTime() {
        return mElapsedTime;
    }

    public int getNumberServerCalls() {
        return mNumCalls;
    }

    /**
     * Valid only after an instance has been constructed, and only for indexes below the segment
     * count.
     */
    public long getServerTime(int i) {
        return mElapsedTimeArray[i];
    }

    public int getNumberServerCalls(int i) {
        return mNumCallsArray[i];
    }

    /**
     * The array stays null until updateProfiler first runs.
     */
    public static Map getMessagesSent(int i) {
        return messagesSent[i];
    }

    public void resetProfile(int i) {
        mElapsedTimeArray[i] = 0L;
        mNumCallsArray[i] = 0;
        if (messagesSent != null && messagesSent[i] != null)
            messagesSent[i].clear();
    }

    public void setProfileOn(int i) {
        mProfileFlag[i] = true;
    }

    public void setProfileOff(int i) {
        mProfileFlag[i] = false;
    }

    /**
     * When flag is false, the connection stays open and remains the caller's to close.
     */
    public void close(boolean flag) throws CacheServerException {
        if (flag)
            try {
                mConnection.close();
            } catch (SQLException sqlexception) {
                throw new CacheServerException(sqlexception, "Failed to close prepared JDBC Connection");
            }
    }

    /**
     * A failing query propagates its SQLException before any counter changes; the caller must
     * close the returned ResultSet.
     */
    public static ResultSet executeQuery(PreparedStatement preparedstatement) throws SQLException {
        int i = mProfileFlag == null ? 0 : mProfileFlag.length;
        long l = System.currentTimeMillis();
        ResultSet resultset = preparedstatement.executeQuery();
        long l1 = System.currentTimeMillis();
        synchronized (RDBMSAdapter.class) {
            mNumCalls++;
            mElapsedTime += l1 - l;
            for (int j = 0; j < i; j++)
                if (mProfileFlag[j]) {
                    mNumCallsArray[j]++;
                    mElapsedTimeArray[j] += l1 - l;
                }
        }

        return resultset;
    }

    /**
     * The caller supplies the start time l and end time l1, so the time measured is whatever span
     * the caller chose.
     */
    protected static synchronized void updateProfiler(long l, long l1, String s) {
        int i = mProfileFlag == null ? 0 : mProfileFlag.length;
        mNumCalls++;
        mElapsedTime += l1 - l;
        // Allocated on first use, and again if the profile arrays have grown since then.
        if (messagesSent == null || messagesSent.length < i) {
            messagesSent = new Map[i];
            for (int j = 0; j < i; j++)
                messagesSent[j] = new HashMap();

        }
        for (int k = 0; k < i; k++)
            if (mProfileFlag[k]) {
                mNumCallsArray[k]++;
                mElapsedTimeArray[k] += l1 - l;
                Integer integer = (Integer) messagesSent[k].get(s);
                Integer integer1;
                // The count for s goes from absent to 1, or from n to n + 1.
                if (integer == null)
                    integer1 = new Integer(1);
                else
                    integer1 = new Integer(integer.intValue() + 1);
                messagesSent[k].put(s, integer1);
            }

    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that carries
     * the cause.
     */
    static Class classForName(String s) {
        Class class1;
        try {
            class1 = Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(classnotfoundexception);
        }
        return class1;
    }

    static Class cachedRdbmsAdapterClass;

}
