/*
 * Defines the single-row, bulk, child-table and stream calls that the light binding's storage goes
 * through, each addressed by schema and table name. Single-row calls take a lock argument and,
 * where they read or build objects, the class definition; bulk calls take neither a class
 * definition nor CacheException, throwing CacheServerException instead. Stream values are wrapped
 * per owning object, and clearStreamHandler releases them; QuickPersistentObject calls it on
 * cleanup and ignores its failures except for debug output.
 */
package com.selberix.cache.quick;

import com.selberix.cache.jdbcutil.GeneralDBAdapter;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.CandidateKey;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * How a LightDatabase reads and writes rows: over the server's own messages (QuickDBAdapter) or
 * plain SQL on another database (ThirdPartyDBAdapter). Rows and lists of rows are SysLists.
 */
public interface DBAdapter extends GeneralDBAdapter {

	Connection getConnection();

	Object load(String schema, String table, Object id, int lock, TableBasedClass tdef) throws CacheException;

	Object loadByKey(String schema, String table, CandidateKey key, int lock, TableBasedClass tdef)
		throws CacheException;

	Object existsForKey(String schema, String table, CandidateKey key) throws CacheException;

	boolean deleteByKey(String schema, String table, CandidateKey key, int lock, TableBasedClass tdef)
		throws CacheException;

	Object bulkLoad(String schema, String table, Object ids, int lock) throws CacheServerException;

	Object create(String schema, String table, int idType, Object values, int noLock, TableBasedClass tdef)
		throws CacheException;

	void store(String schema, String table, Object id, Object values, int noLock, TableBasedClass tdef)
		throws CacheException;

	void remove(String schema, String table, Object id, int lock) throws CacheException;

	/**
	 * Returns a result for the created rows, unlike bulkCreateNoIds, which returns nothing.
	 */
	Object bulkCreate(String schema, String table, int impl, Object objects, int noLock)
		throws CacheServerException;

	void bulkCreateNoIds(String schema, String table, int impl, Object objects, int noLock)
		throws CacheServerException;

	void bulkStore(String schema, String table, Object objects, int noLock) throws CacheServerException;

	/**
	 * Returns the rows of the child table for the given parent id as a list; getArrayAsChildTable
	 * returns them as a map.
	 */
	ArrayList getListAsChildTable(String schema, String table, Object id, int lock, int elementType,
		int collection, int childTableType) throws CacheException;

	HashMap getArrayAsChildTable(String schema, String table, Object id, int lock, int elementType,
		int collection, int childTableType) throws CacheException;

	void childTableRowRemove(String schema, String table, Object parentId, int noLock) throws CacheException;

	Object childTableRowInsert(String schema, String table, int noLock, Object parentId, Object row,
		int elementType) throws CacheException;

	Object wrapBinaryStream(InputStream in, QuickCacheObject owner) throws CacheException;

	Object wrapCharacterStream(Reader in, QuickCacheObject owner) throws CacheException;

	/**
	 * Reads by stored id and throws SQLException, unlike the wrap methods, which take a stream and
	 * its owner.
	 */
	InputStream getBinaryStream(Object id) throws SQLException;

	Reader getReader(Object id) throws SQLException;

	void clearStreamHandler(QuickCacheObject owner) throws CacheException;
}
