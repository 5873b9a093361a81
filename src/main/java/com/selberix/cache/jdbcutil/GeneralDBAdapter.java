package com.selberix.cache.jdbcutil;

import com.selberix.objects.CacheServerException;

/**
 * Calls common to every adapter over a JDBC connection: counting rows, closing, and the server
 * call profile.
 */
public interface GeneralDBAdapter {

    public int countElements(String table, String condition) throws CacheServerException;

    public void close(boolean closeConnection) throws CacheServerException;

    public long getServerTime();

    public int getNumberServerCalls();

    public long getServerTime(int profile);

    public int getNumberServerCalls(int profile);

    public void resetProfile(int profile);

    public void setProfileOn(int profile);

    public void setProfileOff(int profile);
}
