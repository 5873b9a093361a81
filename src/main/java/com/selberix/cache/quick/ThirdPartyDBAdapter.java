/*
 * Stores and fetches table-backed objects in an external SQL database over one JDBC connection. It
 * turns the row lists used by the cache layer into prepared INSERT, UPDATE, SELECT and DELETE
 * statements, and turns result sets back into row lists. Statements are built from class metadata
 * on first use and kept in per-operation maps for the life of the adapter, so later calls on the
 * same table or key reuse them. The product type read from the connection at construction picks
 * the SQL dialect: whether ids come from a sequence, are left out of inserts or are read back as
 * generated keys, and whether statements target views or base tables. Child-table methods store
 * and load collection elements by parent id. The bulk methods unpack a counted list and pass each
 * entry to the single-object methods.
 */
package com.selberix.cache.quick;

import com.selberix.cache.jdbcutil.RDBMSAdapter;
import com.selberix.cache.util.ConnectionAnalyzer;
import com.selberix.classes.Persistent;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is specific implementation of {@link DBAdapter} which is used when third-party database
 * is used for storage instead of Cache.
 */
public class ThirdPartyDBAdapter extends RDBMSAdapter implements DBAdapter {



	/**
	 * Passed to every system list this class creates: loaded rows, serial child rows, returned id
	 * lists and the per-entry copies made by nextRow.
	 */
	private static final ConnectionInfo DEFAULT_CONNECTION_INFO = new ConnectionInfo(true, true, null);

	/**
	 * Supplies class metadata, base-table names and sequence names while statements are built.
	 */
	private ThirdPartyDatabase mDB;
	/**
	 * Read once from the connection. Both the private predicates near the end and several direct
	 * comparisons with 3 and 4 branch on it.
	 */
	private int mProductType;

	/**
	 * Keyed by "schema.table_IDKey" for loads by id, or by "schema.table_" plus the candidate
	 * key's SQL name for loads by key. For example, "S.Person_IDKey".
	 */
	private Map mLoadStatements;
	/**
	 * Values are StatementInfo rather than bare statements: each pairs the insert with the
	 * position of its id out parameter. Keyed by "schema.table".
	 */
	private Map mCreateStatements;
	/**
	 * Allocated only when useSequnce is true, and every access to it is guarded by the same check.
	 */
	private Map mBulkCreateStatements;
	/**
	 * Keyed by the full UPDATE text, because the SET clause depends on which columns a given row
	 * defines.
	 */
	private Map mStoreStatements;

	/**
	 * Keyed by "schema.table" for deletes by id, and by that name plus "_" and the key's SQL name
	 * for deletes by candidate key.
	 */
	private Map mDeleteStatements;
	/**
	 * Holds SELECTs of the id column by candidate key, keyed the same way as the key-based
	 * deletes.
	 */
	private Map mExistsStatements;

	/**
	 * The three child-table maps are keyed by the child table's "schema.table".
	 */
	private Map mDeleteChildStatements;
	private Map mInsertChildStatements;
	private Map mLoadChildStatements;

	/**
	 * Static, so it is shared by all instances and fetched by reflection only once.
	 */
	private static Blob oracleEmptyBlob = null;

	/**
	 * Set together with ORACLE_DURATION by initOracleBlobFactory.
	 */
	private static Method createOracleTempBlob = null;

	private static Integer ORACLE_DURATION= null;

	/**
	 * The statement maps start empty and fill lazily. The connection must be usable here because
	 * its product type is read during construction.
	 */
	public ThirdPartyDBAdapter(ThirdPartyDatabase db, Connection connection)
			throws SQLException, CacheException {
		super(connection);

		mDB = db;
		mProductType = ConnectionAnalyzer.getProductType(getConnection());
		mLoadStatements = new HashMap();
		mCreateStatements = new HashMap();
		mStoreStatements = new HashMap();
		if (useSequnce()) {
			mBulkCreateStatements = new HashMap();
		}

		mDeleteStatements = new HashMap();
		mExistsStatements = new HashMap();

		mDeleteChildStatements = new HashMap();
		mInsertChildStatements = new HashMap();
		mLoadChildStatements = new HashMap();
	}

	public Object load(String schema, String tableName, Object id,
			int unused, TableBasedClass tbc) throws CacheException {
		// A null key name makes the private overload look up and bind by id.
		return load(schema, tableName, id, tbc, null);
	}

	/**
	 * Load the object.
	 *
	 * @param schema
	 *            schema
	 * @param tableName
	 *            SQL table name
	 * @param id
	 *            object id or candidate key representing id
	 * @param tbc
	 *            class metadata
	 * @param keyName
	 *            SQL name of the candidate key, or <code>null</code> to load by id
	 * @return the object as system list
	 * @throws CacheException
	 */
	private Object load(String schema, String tableName, Object id,
			TableBasedClass tbc, String keyName) throws CacheException {

		// This dotted name serves both as the table name in SQL text and as the prefix of the
		// cache key.
		String className = schema + '.' + tableName;
		PreparedStatement ps;
		SQLColumn[] columns;
		ResultSet rs = null;

		try {
			// The cache key must match the one the prepare methods store under.
			// prepareLoadStatementByKey rebuilds it from the key metadata's SQL name, which
			// loadByKey also passes here.
			StringBuffer buff = new StringBuffer(className);
			if (keyName != null) {
				buff.append('_').append(keyName);
			} else {
				buff.append("_IDKey");
			}
			ps = (PreparedStatement) mLoadStatements.get(buff.toString());
			columns = tbc.getSQLTableMetadata().getColumns();

			if (ps == null) {
				if (keyName != null) {
					ps = prepareLoadStatementByKey(className, keyName, tbc, columns);
				} else {
					ps = prepareLoadStatementById(className, tbc, columns);
				}
			}

			// Binding must match the prepared condition. A candidate key binds its own columns
			// starting at index 1; an id binds a single value.
			if (keyName != null) {
				CandidateKey ck = (CandidateKey) id;
				ck.toStatement(ps, 1);
			} else {
				ps.setObject(1, id);
			}

			rs = ps.executeQuery();
			// Only the first matching row is used. When no row matches, a CacheServerException is
			// thrown instead of returning null.
			if (rs.next()) {
				return getRow(rs, columns);
			} else {
				throw new CacheServerException("Object to load not found: "
						+ schema + "." + tableName + " by " + id.toString(), 5809);
			}
		} catch (SQLException e) {
			throw new CacheException(e, "Failed to open object " + schema + "."
					+ tableName + " by " + id);
		} finally {
			// The result set is closed on every path, while the cached statement stays open for
			// reuse.
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				throw new CacheServerException(e, "Error closing result set after opening object "
						+ schema + "." + tableName + " by " + id);
			}
		}
	}

	@Override
	public  Object loadByKey(String schemaName, String name,
			CandidateKey ck, int rsv, TableBasedClass tb) throws CacheException {
		// The key's SQL name selects the cached statement and also names the key metadata used
		// when preparing it.
		return load(schemaName, name, ck, tb, ck.getSQLName());
	}

	@Override
	public void clearStreamHandler(QuickCacheObject row) throws CacheException {
		// can be safely ignored
	}

	/**
	 * Appends one value per metadata column, in metadata order. Collection columns are read as raw
	 * bytes through getBytes and all others as JDBC objects, each by the column's own number.
	 */
	protected Object getRow(ResultSet rs, SQLColumn[] columns)
			throws SQLException {
		Object row = SysListProxy.createSysList(DEFAULT_CONNECTION_INFO);

		for (int i = 0; i < columns.length; i++) {
			SQLColumn col = columns[i];
			if (col.isCollection()) {
				byte[] bytes = getBytes(rs, col.getNumber());
				SysListProxy.setByte(row, bytes);
			} else {
				Object object = rs.getObject(col.getNumber());
				SysListProxy.setObject(row, object);
			}
		}
		return row;
	}

	private byte[] getBytes(ResultSet rs, int col_num) throws SQLException {
		// For product type 3, bytes are read through a Blob. A null Blob yields null; otherwise
		// the whole length is copied from position 1, which is the first byte in JDBC Blob
		// numbering, with the length cast to int.
		if (mProductType != 3) {
			return rs.getBytes(col_num);
		}

		Blob blob =  rs.getBlob(col_num);
		if (blob == null) {
			return null;
		}
		return blob.getBytes(1, (int)blob.length());
	}

	/**
	 * Counterpart of getBytes for binding. Under product type 3, each call creates a new temporary
	 * Blob and fills it from position 1, and a null array binds the shared empty Blob instead.
	 */
	private void setBytes(PreparedStatement ps, int col_num, byte[] bytes)
			throws SQLException, CacheException {
		if (mProductType != 3) {
			ps.setBytes(col_num, bytes);
			return;
		}

		if (bytes == null) {
			ps.setBlob(col_num, getEmptyOracleBlob());
			return;
		}

		Blob blob = getTempOracleBlob();
		blob.setBytes(1, bytes);
		ps.setBlob(col_num, blob);
	}

	/**
	 * Builds the WHERE text for a candidate key with one placeholder per column, in column order,
	 * so CandidateKey.toStatement must bind in that same order. For example, columns A and B give
	 * "A = ? AND B = ? ", and a key with no columns gives an empty string.
	 */
	private static String prepareCondition(CandidateKeyInfo ck)
			throws CacheException {
		SQLColumn[] columns = ck.getColumns();
		String condition = "";

		for (int i = 0; i < columns.length; i++) {
			if (i == 0) {
				condition = condition + columns[i].getName() + " = ? ";
			} else {
				condition = condition + "AND " + columns[i].getName()
						+ " = ? ";
			}
		}
		return condition;
	}

	private PreparedStatement prepareLoadStatementById(String className,
			TableBasedClass tbc, SQLColumn[] columns) throws SQLException, CacheException {
		// The condition uses the SQL column of the class's id field. The cache key suffix "_IDKey"
		// matches the lookup in load.
		String idColumnName = tbc.getIdField().getSQLColumn().getName();
		return prepareLoadStatement(className, columns, idColumnName + " = ?", className + "_IDKey");
	}

	private PreparedStatement prepareLoadStatementByKey(String className,
			String keyName, TableBasedClass tbc, SQLColumn[] columns) throws SQLException, CacheException {
		CandidateKeyInfo ck = tbc.getSQLTableMetadata().getCandidateKey(keyName);
		// A key name unknown to the table metadata raises CacheException before anything is
		// prepared.
		if (ck == null) {

			throw new CacheException("No Primary Key is available for class " + tbc.getName());
		}
		return prepareLoadStatement(className, columns, prepareCondition(ck), className + "_" + ck.getSQLName());
	}

	/**
	 * Selects every column, unqualified and in metadata order, which is the order getRow reads
	 * them in. The statement is cached under the given key before it is returned.
	 */
	private PreparedStatement prepareLoadStatement(String className,
			SQLColumn[] columns, String condition, String key) throws SQLException, CacheException {
		String colList = createColumnList(columns, false, false);
		String stat = "select " + colList + " from " + className + " where " + condition;
		PreparedStatement ps = getConnection().prepareStatement(stat);
		mLoadStatements.put(key, ps);
		return ps;
	}

	/**
	 * Builds and caches the INSERT for "schema.table". Under product type 3 the id comes from the
	 * class's sequence, under type 4 the id column is left out, and otherwise the id gets a
	 * placeholder and generated keys are requested.
	 */
	private PreparedStatement prepareCreateStatement(String key, TableBasedClass tbc,
		SQLColumn[] columns, boolean bulk) throws SQLException, CacheException {

		String newObjectStat;
		String insertStat = "insert into ";

		// With updatable views, the insert targets the view with plain column names. Otherwise it
		// targets the base table with names qualified by columnName.
		if (supportsUpdatebleViews()) {
			newObjectStat = insertStat + key + " ("
					+ createColumnList(columns, false, true) + ") ";
		} else {
			newObjectStat = insertStat + mDB.getBaseTable(key) + " ("
					+ createColumnList(columns, true, true) + ") ";
		}

		String createStat = newObjectStat + " values (";
		// col_count counts placeholders only. Sequence values and skipped id columns add none.
		int col_count = 0;
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].isRowIdColumn()) {
				if (skipIdFromInsert()) {
                    continue;
                }

				// Under useSequnce, a class with no sequence name is an error; the code does not
				// fall back to a placeholder.
				if (useSequnce()) {
					String name = mDB.getSequence(tbc.getName());
					if (name != null) {
						createStat += name + ".NEXTVAL, ";
						continue;
					} else {
                        throw new CacheException("Sequence name for class "
                            + tbc.getName() + " not found");
					}
				}
			}

			if (col_count == 0) {
				createStat = createStat + "?";
			} else {
				createStat = createStat + ", ?";
			}
			col_count++;
		}

		createStat = createStat + ")";
		// Example under product type 3, with columns id, a, b and sequence S: the values become
		// (S.NEXTVAL, ?, ?), so col_count ends the loop at 2. This step makes it 3, the position
		// of the INTO ? parameter that prepareInsertForOracle appends.
		col_count++; // index of the out parameter returning the generated id

		String idColName = tbc.getIdField().getSQLColumn().getName();
		PreparedStatement ps = null;
		// The kind of statement must match how create later reads the id: a callable with an out
		// parameter, an insert followed by an identity SELECT, or a statement asked for generated
		// keys.
		if (mProductType == 3) {
			ps = prepareInsertForOracle(createStat, col_count, idColName, bulk);
		} else if (mProductType == 4) {
			ps = prepareInsertForMSSql(createStat);
		}else {
			ps = getConnection().prepareStatement(createStat, Statement.RETURN_GENERATED_KEYS);
		}
		putCreateStatement(key, ps, new Integer(col_count), bulk);
		return ps;

	}

	private PreparedStatement prepareInsertForOracle(String createStat, int col_count, String idColName,
			boolean bulk) throws SQLException{
		String stat;
		// A bulk insert has no returning clause and registers no out parameter, so no id can be
		// read from it. The placeholder positions are otherwise the same.
		if(bulk) {
			stat = createStat;
		} else {
			// The insert is wrapped in an anonymous begin/end block so its returning clause can
			// deliver the new id into the out parameter at position col_count.
			stat = "begin " + createStat + " returning " + idColName
					+ " INTO ?; end;";
		}
		CallableStatement cs = getConnection().prepareCall(stat);
		if (!bulk) {
			cs.registerOutParameter(col_count, Types.INTEGER);
		}
		return cs;
	}

	/**
	 * The appended SELECT means execution yields the insert's update count first and then a
	 * one-row result whose ID column holds the identity. Both create and
	 * getAutoGeneratedIdForMSSql rely on that order.
	 */
	private PreparedStatement prepareInsertForMSSql(String createStat) throws SQLException {
		// This is added for sqserver - after insert I want
		// to retrieve the last id that was generated.
		String sql = createStat + ";SELECT @@IDENTITY as ID";
		return getConnection().prepareStatement(sql);
	}

	/**
	 * updt_stat carries the " set ..." clause built by store. The id placeholder is appended last,
	 * so store binds the id after all SET values.
	 */
	private PreparedStatement prepareStoreStatement(TableBasedClass tbc, String updt_stat)
	throws SQLException {
		String storeObjectString = "update ";
		String className = tbc.getFullSQLTableName();
		String storeStat;
		if (supportsUpdatebleViews()) {
			storeStat = storeObjectString + className;
		} else {
			storeStat = storeObjectString + mDB.getBaseTable(className);
		}

		storeStat = storeStat + updt_stat;
		String idColName = tbc.getIdField().getSQLColumn().getName();
		storeStat = storeStat + " where " + idColName + " = ? ";
		// Caching by full text means rows defining different column sets get separate statements,
		// while rows with the same set share one.
		PreparedStatement ps = (PreparedStatement) mStoreStatements.get(storeStat);
		if (ps == null) {

			ps = getConnection().prepareStatement(storeStat);
			mStoreStatements.put(storeStat, ps);
		}
		return ps;
	}

	/**
	 * Binds the row through setCreateParameters, runs the insert and requires exactly one affected
	 * row. It then reads the new id in the way that matches how the statement was prepared.
	 */
	public Object create(String schema, String tableName, int unused, Object row, int codeMode, TableBasedClass tbc)
			throws CacheException {
		try {
			StatementInfo stmtInfo = setCreateParameters(schema, tableName, row, tbc, false);
			PreparedStatement ps = (PreparedStatement)stmtInfo.statement;
			int res;
			if (mProductType == 4) {
				// The first result should be the insert's update count. If a result set came
				// first, res stays 0 and the check below throws.
				boolean isResultACount = !ps.execute(); // execute() returns true if it is a ResultSet
				if (isResultACount) {
					res = ps.getUpdateCount();
				} else {
					res = 0;
				}
			} else {
				res = ps.executeUpdate();
			}
			if (res != 1) {
				throw new CacheException("Failed to create an object in table "
						+ schema + "." + tableName);
			}
			// When the class has an id key field, no generated id is read and null is returned.
			if (tbc.getIdKeyField() != null) {
                return null;
            }
			if (mProductType == 3) {
				return getAutoGeneratedIdForOracle(ps, stmtInfo.outParameterIndex);
			}

			if (mProductType == 4) {
				return getAutoGeneratedIdForMSSql(ps);
			}
			return getAutoGeneratedId(ps);
		} catch (SQLException e) {
			throw new CacheException(e, "Failed to create an object in table "
					+ schema + "." + tableName);
		}
	}

	/**
	 * Binds one row and queues it with addBatch; nothing reaches the database until
	 * executeBatchCreate runs. Under useSequnce this uses the bulk statement, which has no
	 * returning clause.
	 */
	public void addToCreateBatch(String schema, String tableName,
			Object row, TableBasedClass tbc)
			throws CacheException {
		try {
			StatementInfo info = setCreateParameters(schema, tableName, row, tbc, true);
			PreparedStatement ps = (PreparedStatement)info.statement;
			ps.addBatch();
		} catch (SQLException e) {
			throw new CacheException(e, "Failed to create an object in table "
					+ schema + "." + tableName);
		}
	}

	/**
	 * addToCreateBatch must have run first for the same schema and table, because the statement is
	 * only looked up here, never prepared.
	 */
	public void executeBatchCreate(String schema, String tableName)
			throws CacheException {
		String className = schema + '.' + tableName;
		// Under useSequnce, the bulk map holds the batch statement. Otherwise bulk and single
		// creates share one statement per table.
		Map statements = useSequnce() ? mBulkCreateStatements : mCreateStatements;
		StatementInfo sti = (StatementInfo) statements.get(className);
		try {
			PreparedStatement ps = (PreparedStatement)sti.statement;
			ps.executeBatch();
		} catch (SQLException e) {
			throw new CacheException(e, "Failed to create multiple objects in table "
					+ schema + "." + tableName);
		}
	}

	private StatementInfo setCreateParameters(String schema, String tableName,
			Object row, TableBasedClass tbc, boolean bulk) throws SQLException, CacheException {
		String className = schema + '.' + tableName;
		SQLColumn[] columns = tbc.getSQLTableMetadata().getColumns();
		StatementInfo stmtInfo;

		if (bulk && useSequnce()) {
			stmtInfo = (StatementInfo)mBulkCreateStatements.get(className);
		} else {
			stmtInfo = (StatementInfo)mCreateStatements.get(className);
		}
		// On a miss, the statement is prepared and stored by putCreateStatement, then fetched
		// again from the same map so that its out parameter index comes with it.
		if (stmtInfo == null) {
			prepareCreateStatement(className, tbc, columns, bulk);
			if (bulk && useSequnce()) {
				stmtInfo = (StatementInfo)mBulkCreateStatements.get(className);
			} else {
				stmtInfo = (StatementInfo)mCreateStatements.get(className);
			}
		}
		PreparedStatement ps = (PreparedStatement)stmtInfo.statement;
		SysListProxy.rewind(row);
		int idx = 1;
		int id = 0;
		// The id placeholder exists only when the id is neither left out (type 4) nor taken from a
		// sequence (type 3). In that case it is bound to 0.
		if (!skipIdFromInsert() && !useSequnce()) {
			ps.setInt(idx++, id);
		}
		// The row begins with its value count. The values then pair with metadata columns starting
		// at index 1, after the id column; for example, a count of 2 binds columns 1 and 2.
		int num_of_el = SysListProxy.getInteger(row);
		int col_indx = 1;
		for (; !SysListProxy.atEnd(row) && col_indx <= num_of_el; ++col_indx) {
			if (columns[col_indx].isXClassName()) {
				String s = SysListProxy.getString(row);
				// A null class-name value is written as the class name between tildes. For
				// example, a class named Sample.Person gives ~Sample.Person~.
				if (s == null) {
                    s = "~" + tbc.getName() + "~";
                }
				ps.setString(idx++, s);
			} else {
				setParameter(columns[col_indx], row, ps, idx++);
			}
		}
		return stmtInfo;
	}

	/**
	 * Reads the first generated key. A statement that produced none raises SystemError.
	 */
	private static Object getAutoGeneratedId(PreparedStatement ps) throws SQLException,
			CacheException {
		ResultSet rs = ps.getGeneratedKeys();
		if (rs.next()) {
            return rs.getObject(1);
        }
		throw new SystemError("No id was assigned.");
	}

	/**
	 * Reads the id as an int from the out parameter whose position was stored in StatementInfo.
	 */
	private static Object getAutoGeneratedIdForOracle(PreparedStatement ps,
            Object outParameterIndex) throws SQLException {

		CallableStatement cs = (CallableStatement) ps;
        Integer id = new Integer(cs.getInt(((Integer)outParameterIndex).intValue()));
		return id;
	}

	/**
	 * Moves past the insert's update count to the SELECT result and reads its ID column from the
	 * first row.
	 */
	private static Object getAutoGeneratedIdForMSSql(PreparedStatement ps) throws SQLException {

        ps.getMoreResults();
        ResultSet rs = ps.getResultSet();
        rs.next();
        int id = rs.getInt("ID");
        return new Integer(id);
    }

	/**
	 * Makes two passes over the row. The first builds the SET clause from defined values; the
	 * second binds those values in the same order. Both passes must skip the same columns, or
	 * placeholders and values fall out of step.
	 */
	public void store(String schema, String tableName, Object id,
			Object row, int unused, TableBasedClass tbc) throws CacheException {
		try {
			SQLColumn[] columns = tbc.getSQLTableMetadata().getColumns();

			String updt_stat = " set ";
			SysListProxy.rewind(row);
			int upd_columns = 0;
			int num_of_el = SysListProxy.getInteger(row);

			/*
			 * Build the SET clause only for the columns whose values are defined
			 * in the row; undefined values are skipped and their columns are
			 * remembered so the second pass does not bind them.
			 */
			int col_indx = 1;
			// Indexed like columns, so entry 0, the id column, is never set.
			boolean[] updt_cols = new boolean[columns.length];
			for (; !SysListProxy.atEnd(row) && col_indx <= num_of_el; ++col_indx) {
				SQLColumn col = columns[col_indx];
				if (SysListProxy.isUndefined(row)) {
					SysListProxy.skip(row, 1);
					updt_cols[col_indx] = false;
					continue;
				}
				Object o = SysListProxy.getObject(row);
				if (upd_columns++ != 0) {
					updt_stat = updt_stat + ", ";
				}
				// Without updatable views the base table is updated, so the qualified name from
				// columnName is needed.
				String colName = supportsUpdatebleViews() ? col.getName() : columnName(col);
				// The version column is written as _Version, the same renaming createColumnList
				// applies.
				if (col.isVersionColumn()) {
					colName = "_Version";
					new Long(((Number)o).longValue() + 1);
				}
				updt_stat = updt_stat + colName + " = ? ";
				updt_cols[col_indx] = true;
			}

			PreparedStatement ps = prepareStoreStatement(tbc, updt_stat);

			// second run to set prepared statement with values
			SysListProxy.rewind(row);
			int idx = 1;
			num_of_el = SysListProxy.getInteger(row);
			col_indx = 1;

			for (; !SysListProxy.atEnd(row) && col_indx <= num_of_el; ++col_indx) {
				SQLColumn col = columns[col_indx];
				if (!updt_cols[col_indx]) {
					// A skipped column still advances the row cursor, which keeps later values
					// aligned with their columns.
					SysListProxy.getObject(row);
					continue;
				} else if (col.isVersionColumn()) {
					// The version is bumped on write: a row holding 7 stores 8.
					long verionInc = SysListProxy.getLong(row) + 1;
					ps.setLong(idx++, verionInc);
				} else {
					setParameter(col, row, ps, idx++);
				}

			}

			// The id fills the WHERE placeholder after the last SET value and is bound as a
			// string.
			ps.setString(idx, id.toString());
			int res = ps.executeUpdate();
			// An update that touches no row, or more than one, is reported as a failure.
			if (res != 1) {
				throw new CacheException(
						"Failed to update an object in table " + schema + "." + tableName
								+ " with id = " + id);
			}
		} catch (SQLException e) {
			throw new CacheException(e,
					"Failed to update an object in table " + schema + "."
							+ tableName + " with id = " + id);
		}
	}

	/**
	 * Reads exactly one value from the row and binds it, choosing the setter from the column's
	 * flags or the suffix of its type name. Callers advance their own parameter index.
	 */
	private void setParameter(SQLColumn col, Object row, PreparedStatement ps, int idx)
			throws SQLException, CacheException {
		if (col.isForEmbeddedObject()) {
			// Embedded-object columns consume their value but are bound as SQL NULL.
			SysListProxy.getObject(row);
			ps.setNull(idx++, Types.BINARY);
		} else if (col.getTypeName().endsWith("Date")) {
			Date d = SysListProxy.getSQLDate(row);
			ps.setDate(idx++, d);
		} else if (col.getTypeName().endsWith("Time")) {
			Time t = SysListProxy.getSQLTime(row);
			ps.setTime(idx++, t);
		} else if (col.getTypeName().endsWith("Timestamp")) {
			Timestamp t = SysListProxy.getSQLTimestamp(row);
			ps.setTimestamp(idx++, t);
		} else if (col.getTypeName().endsWith("Integer")) {
			// treated as long unless the CacheField says the java type
			// is neither long nor Long.
			boolean isLong = true;
			CacheField cf = col.getField();
			// For example, a field whose Java type name is "int" binds with setInt, while "long",
			// "java.lang.Long" or a column with no field binds with setLong.
			if (cf != null) {
				String tName = cf.getJavaTypeName();
				if (Long.class.getName().equals(tName)
						|| Long.TYPE.getName().equals(tName)) {
					isLong = true;
				} else {
					isLong = false;
				}
			}
			if (isLong) {
				Long l = SysListProxy.getLongWrapper(row);
				if (l == null) {
					ps.setNull(idx++, Types.INTEGER);
				} else {
					ps.setLong(idx++, l.longValue());
				}
			} else {
				Integer i = SysListProxy.getIntegerWrapper(row);
				if (i == null) {
					ps.setNull(idx++, Types.INTEGER);
				} else {
					ps.setInt(idx++, i.intValue());
				}
			}
		} else if (col.isCollection()) {
			// Collection values travel as bytes, and a null array becomes SQL NULL before setBytes
			// is reached.
			byte[] bytes = SysListProxy.getByte(row);
			if (bytes == null) {
				ps.setNull(idx++, Types.BINARY);
			} else {
				setBytes(ps, idx++, bytes);
			}
        } else {
			// Every other type is bound as text, with null becoming a VARCHAR NULL.
			String str = SysListProxy.getString(row);
			if (str == null) {
				ps.setNull(idx++, Types.VARCHAR);
			} else {
				ps.setString(idx++, str);
			}
		}
	}

	/**
	 * Create comma-separated list of column names for SQL statement. If
	 * <code>skipIdFromInsert</code> returns <code>true</code> id column will be skipped
	 * for INSERT statements.
	 * This is useful for Microsoft SQL Server which does not allow the id column
	 * to be inserted.
	 * <code>qualifiedNames</code> parameter (if set to <code>true</code>) leads to
	 * using fully qualified column names (this is required for reusable tables in
	 * Third-party DBMS when updateable views are not supported).
	 *
	 * @param columns
	 *            an SQL table structure.
	 * @param qualifiedNames
	 *            if <code>true</code> fully qualified column names will be used.
	 * @param forInsert
	 *            if <code>true</code> skip idField for INSERT statment.
	 * @return String with SQL-formatted list of column names
	 * @throws CacheException
	 */
	private String createColumnList(SQLColumn[] columns, boolean qualifiedNames,
            boolean forInsert) throws CacheException {
		// Starting from null makes the first name appear bare and prefixes later names with a
		// comma. If every column is skipped, the result stays null.
		String columnList = null;

		boolean skipId = forInsert ? skipIdFromInsert() : false;
        for (int i = 0; i < columns.length; i++) {
			SQLColumn column = columns[i];
			/*
			 * For Microsoft SQL Server we have to skip id column for Insert as
			 * it is not allowed for Idenity column to provide values.
			 */
            if (skipId && column.isRowIdColumn()) {
                continue;
            }
            String colName = qualifiedNames ? columnName(column)
                    : column.getName();
            // The renamed version column matches the name store writes to.
            if ("%Version".equals(colName)) {
                colName = "_Version";
            }
			if (columnList == null) {
                columnList = colName;
			} else {
                columnList = columnList + ", " + colName;
			}
		}
		return columnList;
	}


    /**
     * Returns the bare name for id, hidden and inherited columns, and for classes with no
     * persistent superclass other than the Persistent base class. Otherwise it prefixes the
     * containing class's SQL table name, so table Employee and column Salary give Employee_Salary.
     */
    private static String columnName(SQLColumn col) throws CacheException {

        String colName = col.getName();
        if (col.isRowIdColumn() || col.isHidden()) {
            return colName;
        }
        if (col.isDefinedInSuper()) {
            return colName;
        }
        CacheClass cc = col.getContainingClass();
        if (cc.getSuperclass() == null) {
            return colName;
        }

        /*
         * Now check that superclass is persistent and is not the
         * Persistent base class itself.
         */
        CacheClass superclass = cc.getSuperclass();
        if (superclass == null || !superclass.isPersistent()
                || Persistent.getCacheClassName().equals(superclass.getName())) {
            return colName;
        }
        colName = cc.getSQLTableName() + "_" + colName;
        return colName;

    }


	/**
	 * Reads the static empty_lob value of oracle.sql.BLOB by reflection once and caches it for all
	 * instances. A missing driver class surfaces as a CacheException.
	 */
	private static final Blob getEmptyOracleBlob() throws CacheException {
		if (oracleEmptyBlob == null) {
			try {
				Class c = Class.forName("oracle.sql.BLOB");
				Field f = c.getField("empty_lob");
				oracleEmptyBlob = (Blob)f.get(null);
			} catch (ClassNotFoundException e) {
                throw new CacheException(e, "Oracle Driver not found.");
			} catch (NoSuchFieldException e) {
				throw new CacheException(e, "Empty Blob for Oracle not found.");
			} catch (IllegalAccessException e) {
				throw new CacheException(e, "Empty Blob for Oracle not accessible.");
			}
		}
		return oracleEmptyBlob;
	}

	private final Blob getTempOracleBlob() throws CacheException {
		// Returns null for any product type other than 3.
		if (mProductType != 3) {
            return null;
        }

		// Only the method field is checked, but initOracleBlobFactory sets both static fields in
		// the same call.
		if (createOracleTempBlob == null) {
			initOracleBlobFactory();
		}
		try {
			// Each call creates a new temporary Blob through the cached createTemporary method,
			// passing this connection, Boolean.FALSE and the duration read by
			// initOracleBlobFactory.
			return (Blob)createOracleTempBlob.invoke(null,
					new Object[] {getConnection(), Boolean.FALSE, ORACLE_DURATION});
		} catch (InvocationTargetException e) {
            // The driver's own exception is unwrapped so that the reported cause is the actual
            // failure.
            throw new CacheException(e.getTargetException(), "Error creating temporary Blob for Oracle.");
		} catch (IllegalAccessException e) {
			throw new CacheException(e, "Empty Blob for Oracle not accessible.");
		}
	}

	private static void initOracleBlobFactory() throws CacheException {
		try {
			Class c = Class.forName("oracle.sql.BLOB");
			Field f = c.getField("DURATION_SESSION");
			ORACLE_DURATION = (Integer)f.get(null);

			createOracleTempBlob = c.getMethod(
					"createTemporary", new Class[] {Connection.class, boolean.class, int.class});
		} catch (ClassNotFoundException e) {
            throw new CacheException(e, "Oracle Driver not found.");
		} catch (NoSuchFieldException e) {
			throw new CacheException(e, "Blob for Oracle not found.");
		} catch (IllegalAccessException e) {
			throw new CacheException(e, "Empty Blob for Oracle not accessible.");
		} catch (NoSuchMethodException e) {
			throw new CacheException(e, "Temp Blob for Oracle not found.");
		}
	}

	/*
	 * Below are implementation of collection caching.
	 */
	public void childTableRowRemove(String schema, String tableName, Object id, int unused)
	throws CacheException {
		// Deletes every child row whose first column equals the parent id, using the statement
		// cached per table.
		String className = schema + '.' + tableName;
		PreparedStatement ps = (PreparedStatement) mDeleteChildStatements.get(className);
		try {
			if (ps == null) {
				ps = prepareDeleteChildStatement(className);
			}
			// All statements set object's id to first parameter
			ps.setObject(1, id);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new CacheServerException(e, "Failed to delete rows from child table "
					+ className + " with parent id = " + id);
		}
	}

	public Object childTableRowInsert(String schema, String tableName, int unused1, Object id,
			Object row, int unused2) throws CacheException {
		String className = schema + '.' + tableName;
		// In the child table metadata, column 0 holds the parent id, column 1 holds the compound
		// key and the element's values start at column 2.
		SQLColumn[] columns = mDB.getCacheClass(null, className)
				.getSQLTableMetadata().getColumns();
		PreparedStatement ps = (PreparedStatement) mInsertChildStatements.get(className);
		try {
			if (ps == null) {
				ps = prepareInsertChildStatement(className);
			}
			ps.setObject(1, id);
			SysListProxy.rewind(row);
			int num_of_cols = SysListProxy.getInteger(row);
			String key = null;

			// Row values map to columns from index 2 and to parameters from 3, because parameters
			// 1 and 2 hold the parent id and the compound key, which are bound around the loop.
			int col_indx = 2, idx = 3;
			for (; !SysListProxy.atEnd(row) && ((col_indx - 2) < num_of_cols); ++col_indx) {
				SQLColumn col = columns[col_indx];
				if ("element_key".equals(col.getName())) {
					key = SysListProxy.getString(row);
					ps.setString(idx++, key);
				} else {
					setParameter(columns[col_indx], row, ps, idx++);
				}
			}
			// Bound after the loop because the element key is read from the row inside it. For
			// example, parent 12 with element key "a" gives "12||a".
			ps.setString(2, id.toString() + "||" + key);

			ps.executeUpdate();
			return null;
		} catch (SQLException e) {
			throw new CacheServerException(e, "Failed to insert rows into child table "
					+ className + " with parent id = " + id);
		}
	}

	private PreparedStatement prepareDeleteChildStatement(String className)
			throws SQLException, CacheException {

		SQLColumn[] columns = mDB.getCacheClass(null, className).getSQLTableMetadata().getColumns();
		// Column 0 of the child table is taken as the parent id column.
		String parentIdColumn = columns[0].getName();

		String stat = "delete from " + className + " where " + parentIdColumn + " = ?";
		PreparedStatement ps = getConnection().prepareStatement(stat);
		mDeleteChildStatements.put(className, ps);
		return ps;
	}

	private PreparedStatement prepareDeleteStatementById(String className)
			throws SQLException, CacheException {
		TableBasedClass cacheClass = (TableBasedClass) mDB.getCacheClassByTableName(className);
		SQLColumn[] columns = cacheClass.getSQLTableMetadata().getColumns();
		// Column 0 of the table's metadata is taken as the id column.
		String idColumn = columns[0].getName();

		return prepareDeleteStatement(className, className, idColumn + " = ?");
	}

	private PreparedStatement prepareDeleteStatementByKey(String className, CandidateKey ck)
			throws SQLException, CacheException {
		CandidateKeyInfo candidateKey = ck.getMetadata();
		String condition = prepareCondition(candidateKey);

		// The cache key matches the one deleteByKey looks up: "schema.table_" plus the key's SQL
		// name.
		return prepareDeleteStatement(className + "_" + candidateKey.getSQLName(), className, condition);
	}

	private PreparedStatement prepareDeleteStatement(String key,  String className, String condition)
			throws SQLException, CacheException {

		String stat = "delete from " + className + " where " + condition;
		PreparedStatement ps = getConnection().prepareStatement(stat);
		mDeleteStatements.put(key, ps);
		return ps;
	}

	private PreparedStatement prepareExistsStatementByKey(String className, CandidateKey ck)
			throws SQLException, CacheException {
		CandidateKeyInfo candidateKey = ck.getMetadata();
		String condition = prepareCondition(candidateKey);
		String key = className + "_" + candidateKey.getSQLName();
		TableBasedClass cacheClass = (TableBasedClass) mDB.getCacheClassByTableName(className);
		SQLColumn[] columns = cacheClass.getSQLTableMetadata().getColumns();
		String idColumn = columns[0].getName();

		// Only the id column is selected, so existsForKey can return it directly.
		String stat = "select " + idColumn +  " from " + className + " where " + condition;
		PreparedStatement ps = getConnection().prepareStatement(stat);
		mExistsStatements.put(key, ps);
		return ps;
	}

	/**
	 * Inserts into every child column in metadata order, which is the parameter order
	 * childTableRowInsert binds in.
	 */
	private PreparedStatement prepareInsertChildStatement(String className)
			throws SQLException, CacheException {

		SQLColumn[] columns = mDB.getCacheClass(null, className).getSQLTableMetadata().getColumns();
		String colList = null;
		String values = null;
		for (int i = 0; i < columns.length; i++) {
			String column = columns[i].getName();
			if (colList == null) {
				colList = column;
				values = "?";
			} else {
				colList = colList + ", " + column;
				values = values + ", ?";
			}
		}
		String stat = "insert into " + className + " (" + colList
				+ ") values (" + values + ")";
		PreparedStatement ps = getConnection().prepareStatement(stat);
		mInsertChildStatements.put(className, ps);
		return ps;
	}

	/**
	 * Keyed collections come back as a map from element key to value.
	 */
	public HashMap getArrayAsChildTable(String schema, String tableName,
			Object id, int unused1, int unused2, int unused3, int unused4)
			throws CacheException {
		HashMap hash = new HashMap();
		getCollectionAsChildTable(hash, true, schema, tableName, id);
		return hash;
	}

	/**
	 * Lists come back ordered by element key, and the keys themselves are dropped.
	 */
	public ArrayList getListAsChildTable(String schema, String tableName,
			Object id, int unused1, int unused2, int unused3, int unused4)
			throws CacheException {
		ArrayList al = new ArrayList();
		getCollectionAsChildTable(al, false, schema, tableName, id);
		return al;
	}

	private void getCollectionAsChildTable(Object coll, boolean isKeyed, String schema,
			String tableName, Object id) throws CacheException {
		String className = schema + '.' + tableName;
		TableBasedClass cacheClass = mDB.getCacheClass(null, className);
		SQLColumn[] columns = cacheClass.getSQLTableMetadata().getColumns();
		/*
		 * Element table can be of three types: serial, oref and datatype. For
		 * oref and datatype elements resulting object can be PUSHed as is from
		 * jdbc result set. In case of serial elements let's stored them in
		 * SysListProxy.
		 */
		boolean storeAsSysList;
		// Datatype and persistent elements are taken straight from the result set. Serial elements
		// are rebuilt as system lists, and any other kind is rejected.
		if (cacheClass.isDatatype() || cacheClass.isPersistent()) {
			storeAsSysList = false;
		} else if (cacheClass.isSerial()) {
			storeAsSysList = true;
		} else {
			throw new SystemError("Unknown type of element in table " + className);
		}

		ResultSet rs = null;
		try {
			rs = loadChildTable(className, columns, id, isKeyed);
			while (rs.next()) {
				addElement(coll, isKeyed, rs, storeAsSysList, columns);
			}
			rs.close();
		} catch (SQLException e) {
			throw new CacheException(e, "Failed to load child table " + className
					+ " with parent id = " + id);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				throw new CacheServerException(e, "Error closing result set after loading child table "
						+ className + " with parent id = " + id);
			}
		}
	}

	private ResultSet loadChildTable(String className, SQLColumn[] columns, Object parentId,
			boolean isKeyed) throws SQLException {
		// The statement is cached by class name alone, so the first call for a table decides
		// whether it carries the ORDER BY.
		PreparedStatement ps = (PreparedStatement) mLoadChildStatements.get(className);
		if (ps == null) {
			ps = prepareLoadChildStatement(className, columns, isKeyed);
		}
		ps.setObject(1, parentId);
		return ps.executeQuery();
	}

	private PreparedStatement prepareLoadChildStatement(String className, SQLColumn[] columns,
			boolean isKeyed) throws SQLException {
		// element_key is selected first so that addElement can read it as column 1, and it is not
		// repeated later in the list.
		String colList = "select element_key";
		for (int i = 1; i < columns.length; i++) { // skip parent's first (id) column
			SQLColumn col = columns[i];
			String colName = col.getName();
			// Columns for a serial field that are not from that field are left out.
			// getSerialChildRow applies the same filter, so its result positions match this select
			// list.
			if (col.isForSerialField() && !col.isFromSerialField()) {
				continue;
			}
			if (!"element_key".equals(colName)) {
				colList = colList + ", " + colName;
			}
		}
		String stat = colList + " from " + className + " where " + columns[0].getName() + " = ?";
		if (!isKeyed) {
			stat = stat + " order by element_key";
		}
		PreparedStatement ps = getConnection().prepareStatement(stat);
		mLoadChildStatements.put(className, ps);
		return ps;
	}

	private void addElement(Object coll, boolean isKeyed, ResultSet rs,
			boolean storeAsSysList, SQLColumn[] columns) throws SQLException {
		// Column 1 is the element key. For non-serial elements, the value is read from the third
		// selected column.
		Object key = rs.getObject(1);
		Object value;
		if (storeAsSysList) {
			value = getSerialChildRow(rs, key, isKeyed, columns);
		} else {
			value = rs.getObject(3);
		}
		if (isKeyed) {
			((Map) coll).put(key, value);
		} else {
			((List) coll).add(value);
		}
	}

	/**
	 * In case of serial elements store them in SysListProxy instead of list or
	 * dictionary.
	 *
	 * @param rs
	 *            result set
	 * @param key
	 *            element key
	 * @param isKeyed
	 *            if it is a dictionary add key at the begining of row.
	 * @param columns
	 * @return SysListProxy to store the row in.
	 * @throws SQLException
	 */
	private Object getSerialChildRow(ResultSet rs, Object key, boolean isKeyed,
			SQLColumn[] columns) throws SQLException {
		// The second selected column goes first as a string. The key follows it for dictionaries,
		// as addElement passes it.
		Object row = SysListProxy.createSysList(DEFAULT_CONNECTION_INFO);
		String classname = rs.getString(2);
		SysListProxy.setString(row, classname);
		if (isKeyed) {
			SysListProxy.setObject(row, key);
		}
		// serial element columns are placed after the fist two
		int col_indx = 3;
		for (int i = 2; i < columns.length; i++) { // skip the first two columns
			SQLColumn col = columns[i];
			if (col.isForSerialField() && !col.isFromSerialField()) {
				continue;
			}
			if ("element_key".equals(col.getName())) {
				continue;
			}
			if (col.isCollection()) {
				byte[] bytes = getBytes(rs, col_indx);
				SysListProxy.setByte(row, bytes);
			} else {
				Object ob = rs.getObject(col_indx);
				SysListProxy.setObject(row, ob);
			}
			col_indx++;
		}
		return row;
	}

	private final boolean supportsUpdatebleViews() {
		// Only product type 1 lacks updatable views. For that type, inserts and updates go to the
		// base table with qualified column names.
		return mProductType != 1;
	}

	/**
	 * SqlServer does not alowthe provide value for Identity column. But any
	 * other Database allows (the value is ignored) In this case we can omit the
	 * id column from Insert statement and bind all the column omiting the first
	 * column (Id is always first in generates SQL table).
	 *
	 * @return true is id column should be skiped. False otherwise.
	 */
	private final boolean skipIdFromInsert() {
		return mProductType == 4;
	}

	private final boolean useSequnce() {
		// Under product type 3, ids come from a per-class sequence and bulk inserts get their own
		// statement map.
		return mProductType == 3;
	}

	@Override
	public Object wrapCharacterStream(java.io.Reader reader,
			QuickCacheObject object) throws CacheException {
		// No stream wrapper is produced; null is returned.
		return null;
	}

	public void remove(String className, String name, Object id, int unused)
			throws CacheException {

		// Deletes by column 0 of the table metadata, using the statement cached under
		// "schema.table".
		String idPathString = className + '.' + name;
		PreparedStatement ps = (PreparedStatement) mDeleteStatements.get(idPathString);
		try {
			if (ps == null) {
				ps = prepareDeleteStatementById(idPathString);
			}
			// All statements set object's id to first parameter
			ps.setObject(1, id);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new CacheServerException(e, "Failed to delete rows from table "
					+ idPathString + " with id = " + id);
		}
	}

	public boolean deleteByKey(String className, String name, CandidateKey ck,
			int unused, TableBasedClass tbc) throws CacheException {
		if (ck.isIdKey()) {
			// An id key is handed to remove, which binds the key object itself as the id
			// parameter.
			remove(className, name, ck, unused);
			return true;
		}

		String idPathString = className + '.' + name;
		String key = idPathString + '_' + ck.getSQLName();
		PreparedStatement ps = (PreparedStatement) mDeleteStatements.get(key);
		try {
			if (ps == null) {
				ps = prepareDeleteStatementByKey(idPathString, ck);
			}
			ck.toStatement(ps, 1);
			ps.executeUpdate();
		} catch (SQLException e) {
            throw new CacheServerException(e, "Failed to delete rows from table " + idPathString
					+ " for key = " + ck);
		}
		// Returns true whenever no exception occurred; the number of deleted rows is not checked.
		return true;
	}

	@Override
	public Object existsForKey(String className, String name, CandidateKey ck) throws CacheException {
		String queryPathString  = className + '.' + name;
		String key = queryPathString + '_' + ck.getSQLName();
		PreparedStatement ps = (PreparedStatement) mExistsStatements.get(key);
		ResultSet res = null;
		try {
			if (ps == null) {
				ps = prepareExistsStatementByKey(queryPathString, ck);
			}
			ck.toStatement(ps, 1);
			res = ps.executeQuery();
			Object id = null;
			if (res.next())  {
				id = res.getObject(1);
			}
			res.close();
			return id;
		} catch (SQLException e) {
            throw new CacheServerException(e, "Failed to query table " + queryPathString
					+ " for key = " + ck);
        } finally {
			try {
				if (res != null) {
					res.close();
				}
			} catch (SQLException e) {
				throw new CacheServerException(e, "Error closing result set after querying table "
						+ queryPathString + " for key = " + ck);
			}
		}
	}

	/**
	 * Return JDBC {@link Connection} which is used by this class.
	 *
	 * @return jdbc connection to Third-party DB
	 */
	public Connection getConnection() {
		// mConnection is the connection handed to the superclass constructor.
		return mConnection;
	}

	/**
	 * Under useSequnce, bulk statements go to their own map so they do not replace the single-row
	 * insert that carries the returning clause.
	 */
	private void putCreateStatement(Object key, Object statement, Object outParameterIndex, boolean bulk) {
		if (bulk && useSequnce()) {
			mBulkCreateStatements.put(key, new StatementInfo(statement, outParameterIndex));
		} else {
			mCreateStatements.put(key, new StatementInfo(statement, outParameterIndex));
		}
	}

	/**
	 * Pairs a cached insert with the boxed position of its id out parameter. Only non-bulk creates
	 * under product type 3 read that position.
	 */
	private static class StatementInfo {

		public StatementInfo(Object statement, Object param) {
			this.statement = statement;
			this.outParameterIndex = param;
		}
		public Object statement;
		public Object outParameterIndex;
	}

	/**
	 * A binary stream column's value comes with its row: its bytes, or a Blob where the driver
	 * gives one.
	 */
	@Override public InputStream getBinaryStream(Object wrappedArrayOfBytes) throws SQLException {
		if (wrappedArrayOfBytes instanceof Blob) {
			return ((Blob) wrappedArrayOfBytes).getBinaryStream();
		}
		// Any other value is converted to bytes from its string form, using the platform default
		// charset.
		return new ByteArrayInputStream(wrappedArrayOfBytes instanceof byte[] ? (byte[]) wrappedArrayOfBytes
				: wrappedArrayOfBytes.toString().getBytes());
	}

	/**
	 * The list holds the object count, then each object's id followed by its row as store takes
	 * it. Each object that has a value to write is updated by store.
	 */
	@Override public void bulkStore(String schema, String tableName, Object id, int unused)
			throws CacheServerException {
		try {
			TableBasedClass tbc = (TableBasedClass) mDB.getCacheClassByTableName(schema + '.' + tableName);
			SysListProxy.rewind(id);
			for (int n = SysListProxy.getInteger(id); n > 0; n--) {
				// The id is read as a string and passed straight to store, which also binds it as
				// a string.
				String oid = SysListProxy.getString(id);
				Object row = nextRow(id);
				// Rows whose values are all undefined are skipped, because there would be nothing
				// to put in the SET clause.
				if (hasValues(row)) {
					store(schema, tableName, oid, row, unused, tbc);
				}
			}
		} catch (SQLException e) {
			// SQLException comes from reading the list itself. Both exception kinds are wrapped
			// with the table name.
			throw bulkFailure(e, schema, tableName);
		} catch (CacheException e) {
			throw bulkFailure(e, schema, tableName);
		}
	}

	/**
	 * The list holds the object count, then each object's row as create takes it. Each object is
	 * created by create, and the list of their new ids is returned in the same order.
	 */
	@Override public Object bulkCreate(String schema, String tableName, int unused, Object row, int codeMode)
			throws CacheServerException {
		try {
			TableBasedClass tbc = (TableBasedClass) mDB.getCacheClassByTableName(schema + '.' + tableName);
			Object ids = SysListProxy.createSysList(DEFAULT_CONNECTION_INFO);
			SysListProxy.rewind(row);
			for (int n = SysListProxy.getInteger(row); n > 0; n--) {
				// Each create returns the generated id, or null when the class has an id key
				// field, and either result is appended.
				SysListProxy.setObject(ids, create(schema, tableName, unused, nextRow(row), codeMode, tbc));
			}
			return ids;
		} catch (SQLException e) {
			throw bulkFailure(e, schema, tableName);
		} catch (CacheException e) {
			throw bulkFailure(e, schema, tableName);
		}
	}

	/**
	 * A character stream column's value comes with its row: its text, or a Clob where the driver
	 * gives one.
	 */
	@Override public Reader getReader(Object wrappedArrayOfBytes) throws SQLException {
		if (wrappedArrayOfBytes instanceof Clob) {
			return ((Clob) wrappedArrayOfBytes).getCharacterStream();
		}
		return new StringReader(wrappedArrayOfBytes.toString());
	}

	@Override public Object wrapBinaryStream(InputStream source, QuickCacheObject quickCacheObject)
			throws CacheException {
		throw new UnsupportedOperationException("Method wrapBinaryStream() is not implemented in class com.selberix.cache.quick.ThirdPartyDBAdapter");
	}

	/**
	 * The list holds the object count, then each object's row as create takes it. The rows go in
	 * one batch of inserts, and no ids are read back.
	 */
	@Override public void bulkCreateNoIds(String schema, String tableName, int unused, Object row, int codeMode)
			throws CacheServerException {
		try {
			// A concurrent insert's worker thread runs this while the caller holds the database's
			// lock, so a class already loaded is taken without it.
			TableBasedClass tbc = (TableBasedClass) mDB.getCacheClassIfLoadedByTable(schema + '.' + tableName);
			// The lookup that may need the lock runs only when the class has not been loaded yet.
			if (tbc == null) tbc = (TableBasedClass) mDB.getCacheClassByTableName(schema + '.' + tableName);
			SysListProxy.rewind(row);
			for (int n = SysListProxy.getInteger(row); n > 0; n--) {
				addToCreateBatch(schema, tableName, nextRow(row), tbc);
			}
			// All rows go into a single batch, which is executed once at the end.
			executeBatchCreate(schema, tableName);
		} catch (SQLException e) {
			throw bulkFailure(e, schema, tableName);
		} catch (CacheException e) {
			throw bulkFailure(e, schema, tableName);
		}
	}

	/**
	 * The list holds the id count, then the ids. Each object is loaded by load, and their rows
	 * are returned one after the other in the same order.
	 */
	@Override public Object bulkLoad(String schema, String tableName, Object id, int codeMode)
			throws CacheServerException {
		try {
			TableBasedClass tbc = (TableBasedClass) mDB.getCacheClassByTableName(schema + '.' + tableName);
			Object rows = SysListProxy.createSysList(DEFAULT_CONNECTION_INFO);
			SysListProxy.rewind(id);
			for (int n = SysListProxy.getInteger(id); n > 0; n--) {
				// Each id is loaded by id key. A missing object raises an exception and aborts the
				// whole bulk load.
				SysListProxy.concatenate(rows, load(schema, tableName, SysListProxy.getObject(id), tbc, null));
			}
			return rows;
		} catch (SQLException e) {
			throw bulkFailure(e, schema, tableName);
		} catch (CacheException e) {
			throw bulkFailure(e, schema, tableName);
		}
	}

	/**
	 * Copies the next object of a bulk list, its column count and that many values, into a row
	 * of its own.
	 */
	private static Object nextRow(Object rows) throws SQLException {
		// The bulk loops move the cursor only through this call, so each call must leave the list
		// positioned at the next entry's count.
		Object row = SysListProxy.createSysList(DEFAULT_CONNECTION_INFO);
		int count = SysListProxy.getInteger(rows);
		SysListProxy.setInteger(row, count);
		SysListProxy.concatenate(row, SysListProxy.getSubList(rows, count));
		return row;
	}

	/**
	 * False when every value of the row is undefined: nothing of the object changed.
	 */
	private static boolean hasValues(Object row) throws SQLException {
		// Rewinds the row and skips its count. A row with no values gives false.
		SysListProxy.rewind(row);
		SysListProxy.getInteger(row);
		while (!SysListProxy.atEnd(row)) {
			if (!SysListProxy.isUndefined(row)) {
				return true;
			}
			SysListProxy.skip(row, 1);
		}
		return false;
	}

	/**
	 * The exception is returned rather than thrown, so callers write throw bulkFailure(...) and
	 * each catch branch visibly ends there.
	 */
	private static CacheServerException bulkFailure(Exception e, String schema, String tableName) {
		return new CacheServerException(e, "Bulk operation failed on table " + schema + "." + tableName);
	}

}
