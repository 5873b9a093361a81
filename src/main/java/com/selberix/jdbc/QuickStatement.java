package com.selberix.jdbc;

import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.objects.CacheException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The light binding's messages on one server-side statement of a CacheConnection. Every request
 * is one message whose body holds the arguments in the order of the method's parameters (lists
 * as nested lists, null as undefined); the reply body is the result.
 */
public class QuickStatement {

	/**
	 * Marks a column whose value is left as it is on save; it is sent as undefined.
	 */
	public static final Object UNCHANGED_OBJECT = new Object() {
		public String toString() {
			return "UNCHANGED";
		}
	};

	private CacheConnection mConn;
	private int mId;
	private boolean mClosed = false;

	QuickStatement(CacheConnection conn) {
		mConn = conn;
		mId = conn.newStatementId();
	}

	/**
	 * Sends one message with the arguments and returns its reply body as a list of its own.
	 */
	private SysList call(int code, Object[] args) throws SQLException {
		if (mClosed)
			throw new SQLException("QuickStatement is closed");
		synchronized (mConn.messageCount) {
			SysList out = mConn.beginMessage(mId, code);
			for (int i = 0; i < args.length; i++) {
				Object a = args[i];
				if (a == null || a == UNCHANGED_OBJECT)
					out.setUndefined();
				else if (a instanceof SysList)
					out.set((SysList) a);
				else
					out.setObject(a);
			}
			SysList in = mConn.sendAndRead(mId);
			SysList res = new SysList(in.getData());
			res.setConnectionInfo(mConn.getConnectionInfo());
			return res;
		}
	}

	private static Integer i(int v) {
		return new Integer(v);
	}

	/**
	 * The first item of the reply, as an Integer for an INTEGER id type; null when undefined.
	 */
	private static Object id(SysList r, int type) throws SQLException {
		if (r.isEnd() || r.isUndefined())
			return null;
		if (type == Types.INTEGER)
			return new Integer(r.getInt());
		return r.getObject();
	}

	private static Object row(SysList r) {
		return r.isEnd() ? null : r;
	}

	/**
	 * The row: the column values in column order (column 1 the id); null when there is no row.
	 */
	public Object load(String schema, String table, Object id, int impl) throws SQLException {
		return row(call(CacheConnection.QS_LOAD, new Object[] {schema, table, id, i(impl)}));
	}

	public Object loadByPk(String schema, String table, Object pk, int impl) throws SQLException {
		return row(call(CacheConnection.QS_LOAD_BY_PK, new Object[] {schema, table, pk, i(impl)}));
	}

	/**
	 * Null when no row has the key.
	 */
	public Object findRowIdByPrimaryKey(String schema, String table, Object pk, int idType)
		throws SQLException {
		return id(call(CacheConnection.QS_FIND_BY_PK, new Object[] {schema, table, pk, i(idType)}), idType);
	}

	public Object findRowIdByConstraint(String schema, String table, String constraint, Object key,
		int idType) throws SQLException {
		return id(call(CacheConnection.QS_FIND_BY_CONSTRAINT,
			new Object[] {schema, table, constraint, key, i(idType)}), idType);
	}

	/**
	 * Reply: one row (as load gives it) per id of idList.
	 */
	public Object bulkLoad(String schema, String table, Object idList, int impl) throws SQLException {
		return call(CacheConnection.QS_BULK_LOAD, new Object[] {schema, table, idList, i(impl)});
	}

	/**
	 * values: the column count, then the column values. Returns the new row id, an Integer when
	 * idType is INTEGER.
	 */
	public Object create(String schema, String table, int idType, Object values, int noLock)
		throws SQLException {
		return id(call(CacheConnection.QS_CREATE, new Object[] {schema, table, i(idType), values, i(noLock)}), idType);
	}

	public void store(String schema, String table, Object id, Object values, int noLock)
		throws SQLException {
		call(CacheConnection.QS_STORE, new Object[] {schema, table, id, values, i(noLock)});
	}

	public void remove(String schema, String table, Object id, int impl) throws SQLException {
		call(CacheConnection.QS_REMOVE, new Object[] {schema, table, id, i(impl)});
	}

	public void removeByPk(String schema, String table, Object pk, int impl) throws SQLException {
		call(CacheConnection.QS_REMOVE_BY_PK, new Object[] {schema, table, pk, i(impl)});
	}

	/**
	 * objects: the object count, then per object its column count and values. Reply: the new id
	 * of each object in order.
	 */
	public Object bulkCreate(String schema, String table, int impl, Object objects, int noLock)
		throws SQLException {
		return call(CacheConnection.QS_BULK_CREATE, new Object[] {schema, table, i(impl), objects, i(noLock)});
	}

	/**
	 * objects: the object count, then per object its id, column count and values. Reply: one
	 * status item per object (negative = failed).
	 */
	public Object bulkStore(String schema, String table, Object objects, int noLock) throws SQLException {
		return call(CacheConnection.QS_BULK_STORE, new Object[] {schema, table, objects, i(noLock)});
	}

	/**
	 * objects: the object count, then per object its primary key list, column count and values.
	 * Reply: per object the id (preceded by an undefined item when the id column is not INTEGER).
	 */
	public Object bulkSaveByPK(String schema, String table, Object objects, int noLock)
		throws SQLException {
		return call(CacheConnection.QS_BULK_SAVE_BY_PK, new Object[] {schema, table, objects, i(noLock)});
	}

	public void removeChildTable(String schema, String table, Object parentId, int noLock)
		throws SQLException {
		call(CacheConnection.QS_CHILD_REMOVE, new Object[] {schema, table, parentId, i(noLock)});
	}

	/**
	 * values: the child row (key and element columns). Returns the reply's first item.
	 */
	public Object childTableRowInsert(String schema, String table, int noLock, Object parentId,
		Object values, int elementStoredType) throws SQLException {
		SysList r = call(CacheConnection.QS_CHILD_INSERT,
			new Object[] {schema, table, i(noLock), parentId, values, i(elementStoredType)});
		return r.isEnd() ? null : r.getObject();
	}

	/**
	 * Kinds of child table elements: 0 data type, 1 reference (id), 2 serial (a nested list: class
	 * name and element columns).
	 */
	private SysList childTable(String schema, String table, Object id, int impl, int kind,
		boolean keyed, int keyType, int elementStoredType, int collection) throws SQLException {
		return call(CacheConnection.QS_CHILD_LOAD, new Object[] {schema, table, id, i(impl), i(kind),
			i(keyed ? 1 : 0), i(keyType), i(elementStoredType), i(collection)});
	}

	private static ArrayList toList(SysList r, boolean serial) throws SQLException {
		ArrayList l = new ArrayList();
		while (!r.isEnd())
			l.add(serial ? (Object) r.getList() : r.getObject());
		return l;
	}

	private static HashMap toMap(SysList r, boolean serial) throws SQLException {
		HashMap m = new HashMap();
		while (!r.isEnd()) {
			Object key = r.getObject();
			m.put(key, serial ? (Object) r.getList() : r.getObject());
		}
		return m;
	}

	public ArrayList getListOfDatatypesAsChildTable(String schema, String table, Object id, int impl,
		int elementStoredType, int collection) throws SQLException {
		return toList(childTable(schema, table, id, impl, 0, false, 0, elementStoredType, collection), false);
	}

	public ArrayList getListOfReferencesAsChildTable(String schema, String table, Object id, int impl,
		int elementStoredType, int collection) throws SQLException {
		return toList(childTable(schema, table, id, impl, 1, false, 0, elementStoredType, collection), false);
	}

	public ArrayList getListOfSerialsAsChildTable(String schema, String table, Object id, int impl,
		int collection) throws SQLException {
		return toList(childTable(schema, table, id, impl, 2, false, 0, 0, collection), true);
	}

	public HashMap getArrayOfDatatypesAsChildTable(String schema, String table, Object id, int impl,
		int keyType, int elementStoredType, int collection) throws SQLException {
		return toMap(childTable(schema, table, id, impl, 0, true, keyType, elementStoredType, collection), false);
	}

	public HashMap getArrayOfReferencesAsChildTable(String schema, String table, Object id, int impl,
		int keyType, int elementStoredType, int collection) throws SQLException {
		return toMap(childTable(schema, table, id, impl, 1, true, keyType, elementStoredType, collection), false);
	}

	public HashMap getArrayOfSerialsAsChildTable(String schema, String table, Object id, int impl,
		int keyType, int collection) throws SQLException {
		return toMap(childTable(schema, table, id, impl, 2, true, keyType, 0, collection), true);
	}

	/**
	 * Query kinds: 1 named query (a = its name), 2 SQL (a = the text), 3 conditions b on class a.
	 * The first request gives a, b and the arguments; later ones (all null) fetch the next batch.
	 * Reply: up to count records, each a class name, a value count n and the n values of its row;
	 * an undefined item ends the result.
	 */
	public Object query(int kind, String a, String b, int count, Object args) throws SQLException {
		return call(CacheConnection.QS_QUERY, new Object[] {i(kind), a, b, i(count), args});
	}

	/**
	 * The whole stream, read into memory, is the handle that setStream sends.
	 */
	public Object wrapBinaryStream(InputStream in) throws SQLException {
		try {
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				bytes.write(buf, 0, n);
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new SQLException("Failed to read stream: " + e.getMessage());
		}
	}

	public Object wrapReader(Reader in) throws SQLException {
		try {
			StringBuffer sb = new StringBuffer();
			char[] buf = new char[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				sb.append(buf, 0, n);
			return sb.toString();
		} catch (IOException e) {
			throw new SQLException("Failed to read stream: " + e.getMessage());
		}
	}

	/**
	 * Stores the data as a new server stream; returns its id for the stream column.
	 */
	public Object setStream(Object handle) throws SQLException {
		return call(CacheConnection.QS_SET_STREAM, new Object[] {handle}).getObject();
	}

	public Object setReader(Object handle) throws SQLException {
		return call(CacheConnection.QS_SET_READER, new Object[] {handle}).getObject();
	}

	private static byte[] streamId(Object id) throws SQLException {
		if (id instanceof byte[])
			return (byte[]) id;
		try {
			return String.valueOf(id).getBytes("ISO8859_1");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new SQLException(e.getMessage());
		}
	}

	public CacheInputStream getBinaryStream(Object id) throws SQLException {
		return new CacheInputStream(mConn, streamId(id), 0);
	}

	public CacheReader getReader(Object id) throws SQLException {
		return new CacheReader(mConn, streamId(id), 0);
	}

	public synchronized void close() throws SQLException {
		if (mClosed)
			return;
		call(CacheConnection.QS_CLOSE, new Object[0]);
		mClosed = true;
	}

	/**
	 * Reads the next item of a row as the Java type of the JDBC type; an undefined item is null.
	 */
	public static Object getObject(Object list, int jdbcType) throws SQLException {
		SysList l = (SysList) list;
		if (l.isUndefined()) {
			l.getObject();
			return null;
		}
		switch (jdbcType) {
			case Types.BIT:
			case Types.BOOLEAN:
				return l.getInt() != 0 ? Boolean.TRUE : Boolean.FALSE;
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				return new Integer(l.getInt());
			case Types.BIGINT:
				return new Long(l.getLong());
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
				return new Double(l.getDouble());
			case Types.NUMERIC:
			case Types.DECIMAL:
				return new java.math.BigDecimal(l.getString());
			case Types.DATE:
				return java.sql.Date.valueOf(l.getString());
			case Types.TIME:
				return java.sql.Time.valueOf(l.getString());
			case Types.TIMESTAMP:
				return java.sql.Timestamp.valueOf(l.getString());
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return l.getBytes();
			default:
				return l.getString();
		}
	}

	/**
	 * The next item is a nested list of elements of the JDBC type.
	 */
	public static ArrayList getArrayList(Object list, int jdbcType) throws SQLException {
		SysList inner = ((SysList) list).getList();
		ArrayList res = new ArrayList();
		while (inner != null && !inner.isEnd())
			res.add(getObject(inner, jdbcType));
		return res;
	}

	/**
	 * The next item is a nested list of key, element pairs.
	 */
	public static HashMap getHashMap(Object list, int jdbcType) throws SQLException {
		SysList inner = ((SysList) list).getList();
		HashMap res = new HashMap();
		while (inner != null && !inner.isEnd()) {
			String key = inner.getString();
			res.put(key, getObject(inner, jdbcType));
		}
		return res;
	}

	/**
	 * Rows for one bulk insert, filled by generated code: each record is written to list (column
	 * count, then values) and ended by flushRecord.
	 */
	public static class Batch {
		public Object list;
		private SysList mRecords;
		private int mCount = 0;
		private ConnectionInfo mInfo;

		public Batch(ConnectionInfo info) {
			mInfo = info;
			list = new SysList(info);
			mRecords = new SysList(info);
		}

		public boolean getIsUnicode() {
			return mInfo.isUnicodeServer;
		}

		public String getLocale() {
			return mInfo.serverLocale;
		}

		public void flushRecord() {
			mRecords.append((SysList) list);
			((SysList) list).clear();
			mCount++;
		}

		/**
		 * Creates all records in one request and returns the list of new ids.
		 */
		public static Object execute(String schema, String table, int idType, Object batch,
			Connection con, int noLock) throws SQLException {
			CacheConnection c;
			try {
				c = JDBCAdapter.getCacheConnection(con);
			} catch (CacheException e) {
				throw new SQLException(e.getMessage());
			}
			if (c == null)
				throw new SQLException("Connection is not a CacheConnection.");
			Batch b = (Batch) batch;
			SysList all = new SysList(b.mInfo);
			all.set(b.mCount);
			all.append(b.mRecords);
			QuickStatement qs = c.createQuickStatement();
			try {
				return qs.bulkCreate(schema, table, 4, all, noLock);
			} finally {
				qs.close();
			}
		}
	}
}
