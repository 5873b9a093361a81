package com.selberix.objects;

import com.selberix.cache.Dataholder;
import com.selberix.objects.reflect.CacheQueryDefinition;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A class query of the server, run through its stored procedure with the arguments given.
 */
public class CacheQuery {
	private Database mDB;
	private String mProcName;
	private int mMaxParams;
	private int mMinParams;

	/**
	 * maxParams is the number of the query's parameters, minParams how many of them a call must
	 * give at least.
	 */
	public CacheQuery(Database db, String procName, int maxParams, int minParams) {
		mDB = db;
		mProcName = procName;
		mMaxParams = maxParams;
		mMinParams = minParams;
	}

	public CacheQuery(Database db, CacheQueryDefinition query) throws CacheException {
		this(db, query.getProcName(), query.getNumberOfParameters(), 0);
	}

	/**
	 * Runs the query with args (null for none) and returns its rows. The statement is closed with
	 * the result set's statement.
	 */
	public ResultSet execute(Object[] args) throws CacheException {
		int n = args == null ? 0 : args.length;
		if (n < mMinParams || n > mMaxParams) {
			throw new CacheException("Query " + mProcName + " takes " + mMinParams + " to " + mMaxParams
					+ " arguments, not " + n);
		}
		CallableStatement statement = mDB.prepareCall("{" + Dataholder.makeQueryStatement(mProcName, n) + "}");
		try {
			for (int i = 0; i < n; i++) {
				statement.setObject(i + 1, args[i]);
			}
			return statement.executeQuery();
		} catch (SQLException e) {
			try {
				statement.close();
			} catch (SQLException closeError) {
				// the original error is the one reported
			}
			throw new CacheServerException(e, "Failed to run query " + mProcName);
		}
	}
}
