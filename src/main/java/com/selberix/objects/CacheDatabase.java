package com.selberix.objects;

import com.selberix.cache.jbind.JBindDatabase;
import com.selberix.cache.jdbcutil.ConnectionUtils;
import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.cache.quick.LightDatabase;
import com.selberix.cache.quick.QuickDatabase;
import com.selberix.jdbc.CacheConnection;

import java.sql.Connection;

/**
 * Opens databases: the full binding (server objects by oref) or the light binding (objects as SQL
 * rows, also over a third-party JDBC database).
 */
public class CacheDatabase {

	/**
	 * The full binding over a connection of its own, closed with the database.
	 */
	public static Database getDatabase(String url, String user, String password) throws CacheException {
		CacheConnection conn = ConnectionUtils.staticInitConnection(
			ConnectionUtils.createURLString(url), user, password);
		try {
			JBindDatabase db = JBindDatabase.getDatabase(conn);
			db.setConnectionOwner(true);
			return db;
		} catch (Throwable e) {
			try {
				conn.close();
			} catch (Exception ignored) {
			}
			throw e;
		}
	}

	/**
	 * The full binding over the given server connection (or one wrapping it); one database per
	 * connection.
	 */
	public static Database getDatabase(Connection connection) throws CacheException {
		CacheConnection conn = JDBCAdapter.getCacheConnection(connection);
		if (conn == null)
			throw new CacheException("Connection is not a CacheConnection.");
		return JBindDatabase.getDatabase(conn);
	}

	public static Database getLightDatabase(String url, String user, String password) throws CacheException {
		return new QuickDatabase(url, user, password);
	}

	/**
	 * QuickDatabase over a server connection, ThirdPartyDatabase over any other.
	 */
	public static Database getLightDatabase(Connection connection) throws CacheException {
		return LightDatabase.getDatabase(connection);
	}
}
