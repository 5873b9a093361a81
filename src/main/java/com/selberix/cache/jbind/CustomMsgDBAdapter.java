package com.selberix.cache.jbind;

import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.SysList;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

/**
 * Sends the binding's own messages (not SQL) on a server connection, on one statement id of its
 * own, and profiles each under its code.
 */
public class CustomMsgDBAdapter extends JDBCAdapter {

	private int mStatementId;

	public CustomMsgDBAdapter(Connection connection) throws CacheException {
		super(serverConnection(connection));
		mStatementId = cacheConnection().newStatementId();
	}

	private static CacheConnection serverConnection(Connection connection) throws CacheException {
		CacheConnection conn = getCacheConnection(connection);
		if (conn == null)
			throw new CacheException("Connection is not a CacheConnection.");
		return conn;
	}

	public CacheConnection getCacheConnection() {
		return cacheConnection();
	}

	/**
	 * One message: the body holds args in order (a SysList as a nested list, null as undefined).
	 * Returns the reply body as a list of its own; an error reply is a CacheServerException.
	 */
	public Object send(int code, Object[] args) throws CacheException {
		long start = System.currentTimeMillis();
		CacheConnection conn = cacheConnection();
		SysList res;
		try {
			synchronized (conn.messageCount) {
				SysList out = conn.beginMessage(mStatementId, code);
				for (int i = 0; i < args.length; i++) {
					if (args[i] == null)
						out.setUndefined();
					else if (args[i] instanceof SysList)
						out.set((SysList) args[i]);
					else
						out.setObject(args[i]);
				}
				SysList in = conn.sendAndRead(mStatementId);
				res = new SysList(in.getData());
				res.setConnectionInfo(mConnectionInfo);
			}
		} catch (SQLException e) {
			throw new CacheServerException(e, "Server call " + code + " failed");
		}
		updateProfiler(start, (new Date()).getTime(), "MSG_" + code);
		return res;
	}

	/**
	 * Asks the server for the DDL of a table in another database's dialect. Reply: the number of
	 * lines, then the lines (a null line separates statements).
	 */
	public Object exportDDL(Object typeMap, Object tableInfo, Object dbType) throws CacheException {
		return send(CacheConnection.CM_EXPORT_DDL, new Object[] {typeMap, tableInfo, dbType});
	}
}
