package com.selberix.objects;

import com.selberix.cache.Dataholder;
import com.selberix.objects.reflect.CacheClass;

import java.sql.CallableStatement;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * A connection to the server as the object bindings and the tools use it. The full binding, the
 * light binding and the light binding over a third-party database implement it.
 */
public interface Database {

	/** Return kinds of property reads and method calls: a primitive value, a resolved object, or none. */
	int RET_PRIM = 0;
	int RET_OBJECT = 1;
	int RET_NONE = 2;

	/** Closes the database, or drops one of its references while others remain; returns its object cache. */
	Map close() throws CacheException;

	void closeAllObjects() throws CacheException;

	boolean isOpen();

	boolean isLightConnection();

	ObjectServerInfo getServerInfo();

	DatabaseUtilities utilities();

	void setClassLoader(ClassLoader loader);

	CacheClass getCacheClass(String className) throws CacheException;

	Iterator openByQuery(String query, Object[] args) throws CacheException;

	Iterator openByQuery(String className, String query) throws CacheException;

	Iterator openByQuery(String className, String query, Object[] args) throws CacheException;

	void createObjects(String className, Collection objects) throws CacheException;

	void saveObjects(String className, Collection objects) throws CacheException;

	int parseStatus(Dataholder status) throws CacheException;

	int parseStatus(StatusCode status) throws CacheException;

	Statement createStatement() throws CacheException;

	CallableStatement prepareCall(String sql) throws CacheException;

	void transactionStart() throws CacheException;

	void transactionCommit() throws CacheException;

	void transactionRollback() throws CacheException;

	int transactionLevel(boolean strict) throws CacheException;

	boolean getDefaultLockMode();

	void setDefaultLockMode(boolean lockOn);

	void setProfileOn(int mode);

	void setProfileOff(int mode);

	void resetProfile(int mode) throws CacheException;

	long getServerTime(int mode);

	int getNumberOfServerCalls(int mode);

	Map getSentMessages(int minBytes);
}
