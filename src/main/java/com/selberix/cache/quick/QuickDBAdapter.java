/*
 * Routes object persistence calls (load, lookups by candidate key, delete, bulk create/store/save,
 * child-table reads and writes, and stream wrapping) through QuickStatement objects, turning each
 * SQLException into a CacheServerException or CacheException that names the schema, table, key or
 * id involved. One shared statement, mQS, is created in the constructor and serves almost every
 * call. Stream wrapping may instead use a per-owner statement, chosen once from the server version
 * and kept in an identity map until clearStreamHandler closes it. Most operations take a start
 * time and finish with afterMessage, which feeds the profiler and may log the transaction level.
 * Bulk create and save-by-PK copy the server reply while synchronized on mQS.
 */
package com.selberix.cache.quick;

import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.CacheInputStream;
import com.selberix.jdbc.CacheReader;
import com.selberix.jdbc.QuickStatement;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Logger;
import com.selberix.objects.ObjectServerInfo;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * mConnection, mConnectionInfo, mProfileFlag, mNumCalls, mNumCallsArray and updateProfiler are not
 * declared here and are inherited.
 */
public class QuickDBAdapter extends JDBCAdapter implements DBAdapter {
	private ObjectServerInfo mServerInfo;
	/**
	 * Null means the server version has not yet been checked; useSeparateStreamQS fills it on
	 * first use and reuses it afterwards.
	 */
	private Boolean mUseSeparateStreamQS = null;
	private QuickStatement mQS;
	/**
	 * An IdentityHashMap matches owners by reference, so two distinct owners that compare equal
	 * still get separate statements.
	 */
	private Map mStreamHandlers;
	
	public QuickDBAdapter(CacheConnection conn, ObjectServerInfo si) throws CacheException {
		super(conn);
		mConnectionInfo = conn.getConnectionInfo();
		mServerInfo = si;
		try {
			// If the shared statement cannot be created, construction fails, so every adapter that
			// exists has a non-null mQS.
			mQS = conn.createQuickStatement();
		} catch (SQLException e) {
			throw new CacheServerException(e, "Failed to initialize QuickStatement");
		}
		mStreamHandlers = new IdentityHashMap(); // key=streamOwner:value=QuickStatement

	}
	
	/**
	 * Unlike the other operations, this runs on the statement the caller passes in, not on mQS.
	 */
	public Object queryLoad(QuickStatement qs, int reqType, String query, String schema, int flags, Object paramList) throws CacheServerException {		
		long startTime = System.currentTimeMillis();
		Object result;
		try {
			result = qs.query(reqType, query, schema, flags, paramList);
		} catch (SQLException e) {
			throw new CacheServerException(e, "Failed to load objects of class "+schema+" by query \"" + query+"\"");
		}
		afterMessage("QUERY_LOAD", startTime, (new Date()).getTime());
		return result;
	}

	public Object load(String schema, String table, Object id, int impl, TableBasedClass tdef) throws CacheServerException {
		long startTime = System.currentTimeMillis();
		Object result;
		try {
			result = mQS.load(schema, table, id, impl);
		} catch (SQLException e) {
			throw new CacheServerException(e, "Failed to fetch row in table "+schema+"."+table+" with id "+ id);
		}
		afterMessage("LOAD", startTime, (new Date()).getTime());
		return result;
	}

	public Object loadByKey(String schema, String table, CandidateKey key, int impl, TableBasedClass tdef) throws CacheException {
		// Id keys are sent to load, so their timing is recorded under LOAD rather than
		// LOAD_BY_KEY.
		if (key.isIdKey()) {
			return load(schema, table, key.toIdValue(), impl, tdef);
		}
		// Zero when no profile flags are set, which skips the per-profile counting loops.
		int nprofiles = mProfileFlag != null ? mProfileFlag.length : 0;
        
		long startTime = System.currentTimeMillis();
		Object result;
		try {
            if (key.isPrimaryKey())
        		result = mQS.loadByPk(schema, table, key.toSysList(), impl);
            else {
        		// A non-primary key takes two server calls, first finding the row id through the
        		// named constraint and then loading it. The second call is why mNumCalls and every
        		// active profile counter go up by one more here.
        		Object rowid = mQS.findRowIdByConstraint(schema, table, key.getSQLName(), key.toSysList(), Types.VARCHAR);
        		// No matching row returns null straight away, so nothing is profiled or logged for
        		// the miss.
        		if (rowid == null) return null;
        		result = mQS.load(schema, table, rowid, impl);
        		mNumCalls++;
    			for (int i=0; i<nprofiles; i++) if (mProfileFlag[i]) mNumCallsArray[i]++;
        	}
		} catch (SQLException e) {
			throw new CacheServerException(e, "Failed to fetch row in table "+schema+"."+table+" with primary key "+ key.toString());
		}
		afterMessage("LOAD_BY_KEY", startTime, (new Date()).getTime());
		return result;
	}

	/**
	 * A primary key is deleted in one call. Any other key is first resolved to a row id and then
	 * removed, and it counts as an extra call just as in loadByKey.
	 */
	public boolean deleteByKey(String schema, String table, CandidateKey key, int impl, TableBasedClass tdef) throws CacheException {
		int nprofiles = mProfileFlag != null ? mProfileFlag.length : 0;
        
		long startTime = System.currentTimeMillis();
		try {
            if (key.isPrimaryKey())
                mQS.removeByPk(schema, table, key.toSysList(), impl);
            else {
			    Object rowid = mQS.findRowIdByConstraint(schema, table, key.getSQLName(), key.toSysList(), Types.VARCHAR);
			    // A miss returns false before afterMessage, so unmatched deletes are not profiled.
			    if (rowid == null) return false;
			    mQS.remove(schema, table, rowid, impl);
        		mNumCalls++;
			    for (int i=0; i<nprofiles; i++) if (mProfileFlag[i]) mNumCallsArray[i]++;
            }
		} catch (SQLException e) {
			throw new CacheServerException(e, "Failed to delete row in table "+schema+"."+table+" with primary key "+ key.toString());
		}
		afterMessage("DELETE_BY_KEY", startTime, (new Date()).getTime());
		// Success is reported as true; a non-primary key matching no row gives false, and other
		// failures come only as exceptions.
		return true;
	}

	/**
	 * Returns the row id found by the primary-key or constraint finder. Unlike loadByKey, id keys
	 * get no special path and go through the primary-key finder or the constraint finder like any
	 * other key.
	 */
	public Object existsForKey(String schema, String table, CandidateKey key) throws CacheException {
		long startTime = System.currentTimeMillis();
		Object result = null;
		try {
            if (key.isPrimaryKey())
        		result = mQS.findRowIdByPrimaryKey(schema, table, key.toSysList(), Types.VARCHAR);
            else
        		result = mQS.findRowIdByConstraint(schema, table, key.getSQLName(), key.toSysList(), Types.VARCHAR);
		} catch (SQLException e) {
			throw new CacheServerException(e, "Failed to find row in table "+schema+"."+table+" with primary key "+key.toString());
		}
		afterMessage("EXISTS_FOR_KEY", startTime, (new Date()).getTime());
		return result;
	}

	public Object bulkLoad(String schema, String table, Object idList, int impl) throws CacheServerException {
		long startTime = System.currentTimeMillis();
		Object result;
		try {
			result = mQS.bulkLoad(schema, table, idList, impl);
		} catch (SQLException e) {
			throw new CacheServerException(e, "Failed to fetch rows in table "+schema+"."+table);
		}
		afterMessage("BULK_LOAD", startTime, (new Date()).getTime());
		return result;
	}

	public ArrayList getListAsChildTable(String parentClassName, String elementClassName, Object id, int impl, int elementStoredType, int collection,int childTableType) throws CacheException {		
		long startTime = System.currentTimeMillis();
		ArrayList result = null;
		try {
			// The code picks the server list call: 256 gives datatype elements, 4608 gives
			// reference elements and 8704 gives serial elements, which take no elementStoredType.
			// Any other code throws CacheException before any server call or profiling.
			switch(childTableType){
				case 256:
						result = mQS.getListOfDatatypesAsChildTable(parentClassName, elementClassName, id, impl, elementStoredType, collection);
						break;
				case 4608:
						result = mQS.getListOfReferencesAsChildTable(parentClassName, elementClassName, id, impl, elementStoredType, collection);
						break;
				case 8704:
					result = mQS.getListOfSerialsAsChildTable(parentClassName, elementClassName, id, impl, collection);
					break;
				default:
					throw new CacheException("Type not supported: "+childTableType);			
			}
		} catch (SQLException e) {
			throw new CacheServerException(e, "Failed to load child table "+elementClassName);
		}
		afterMessage("GET_CHILD_TABLE", startTime, (new Date()).getTime());				
		return result;
	}
	
	public HashMap getArrayAsChildTable(String parentClassName, String elementClassName, Object id, int impl, int elementStoredType, int collection,int childTableType) throws CacheException {		
		long startTime = System.currentTimeMillis();
		HashMap result = null;		
		
		try {
			// Same three codes as getListAsChildTable, but the array variants return a HashMap and
			// always pass Types.VARCHAR as the extra type argument.
			switch(childTableType){
				case 256:
					result = mQS.getArrayOfDatatypesAsChildTable(parentClassName, elementClassName, id, impl, Types.VARCHAR, elementStoredType, collection);
					break;
				case 4608:
					result = mQS.getArrayOfReferencesAsChildTable(parentClassName, elementClassName, id, impl, Types.VARCHAR, elementStoredType, collection);
					break;
				case 8704:
					result = mQS.getArrayOfSerialsAsChildTable(parentClassName, elementClassName, id, impl, Types.VARCHAR, collection);
					break;
				default:		
					throw new CacheException("Type not supported: "+childTableType);		
			
			}
			
		} catch (SQLException e) {
			throw new CacheServerException(e, "Failed to load child table "+elementClassName);
		}
		afterMessage("GET_CHILD_TABLE", startTime, (new Date()).getTime());
		return result;
	}

	
	public Object bulkCreate(String schema, String table, int impl, Object objectList, int noLock) throws CacheServerException {
		long startTime = System.currentTimeMillis(); 
		Object result = null;
		Object oResult;
		try {
			// copy the reply list while holding the lock on mQS
			synchronized(mQS) {
				oResult = mQS.bulkCreate(schema, table, impl, objectList, noLock);
				// The reply is copied into a new SysList from its binary data and connection info,
				// and the copy is returned, not the reply itself.
				result = SysListProxy.createSysList(SysListProxy.getBinaryData(oResult), 
						true, SysListProxy.getConnectionInfo(oResult));
			}
		} catch (SQLException e) {
			throw new CacheServerException(e, "Creating of objects failed.");
		}
		afterMessage("BULK_CREATE", startTime, (new Date()).getTime());
		return result;
	}

	public void bulkCreateNoIds(String schema, String table, int impl, Object objectList, int noLock) throws CacheServerException {
		long startTime = System.currentTimeMillis(); 
		try {
			// The lock keeps this request from interleaving with the other blocks in this class
			// that synchronize on mQS (bulkCreate and bulkSaveByPK), even though the reply is
			// dropped.
			synchronized(mQS) {
				mQS.bulkCreate(schema, table, impl, objectList, noLock);
			}
		} catch (SQLException e) {
			throw new CacheServerException(e, "Creating of objects failed.");
		}
		afterMessage("BULK_CREATE", startTime, (new Date()).getTime());
	}

	public void bulkStore(String schema, String table, Object objectList, int noLock) throws CacheServerException {
		long startTime = System.currentTimeMillis(); 
		Object res;
		try {
			res = mQS.bulkStore(schema, table, objectList, noLock);
		} catch (SQLException e) {
			throw new CacheServerException(e, "Creating of objects failed");
		}
		// The timing is recorded before the reply is checked, so a reply that later raises an
		// error is still profiled.
		afterMessage("BULK_STORE", startTime, (new Date()).getTime());
		// One-based position of the current reply item, used in the error text. For example, a
		// negative third item reports object # 3.
		int i = 1;
		while(!SysListProxy.atEnd(res)) {
			int num = 0;
			Object itm = null;
			Object item = null;
			try {
				itm = SysListProxy.getWrappedItem(res);
				num = SysListProxy.getInteger(itm);
			} catch(SQLException e) {
				 // An item that cannot be read as an integer is rewound and read as an object. If
				 // that works, num stays 0 and the item counts as success. Only an unreadable item
				 // raises an exception.
				 try{
					if (itm != null) {
						SysListProxy.rewind(itm);
						item = SysListProxy.getObject(itm);
					}
				} catch (SQLException ee) {}
				
				if (item == null)
					throw new CacheServerException(e, "Invalid response from BULK STORE request.");
			}			
			// Any negative status aborts at the first bad item, and later items are not examined.
			if (num < 0) {
				throw new CacheServerException("Unidentified error occured storing object # " + i + " in store list");
			}			
			i++;
		}
	}
	
	public Object bulkSaveByPK(String schema, String table, Object objectList, int noLock) throws CacheServerException {
		long startTime = System.currentTimeMillis(); 
		Object result = null;
		Object oResult;
		try {
			// copy the reply list while holding the lock on mQS
			synchronized(mQS) {
				// Same reply-copy pattern as bulkCreate, so the returned list stays usable after
				// mQS handles other requests.
				oResult = mQS.bulkSaveByPK(schema, table, objectList, noLock);
				result = SysListProxy.createSysList(SysListProxy.getBinaryData(oResult), 
						true, SysListProxy.getConnectionInfo(oResult));
			}
		} catch (SQLException e) {
			throw new CacheServerException(e, "Creating of objects failed");
		}
		afterMessage("BULK_SAVE_BY_PK", startTime, (new Date()).getTime());		
		return result;
	}
	
	public Object create(String schema, String table, int impl, Object oid, int noLock, TableBasedClass tdef) throws CacheServerException {
		long startTime = System.currentTimeMillis();
		Object result;
		try {
			result = mQS.create(schema, table, impl, oid, noLock);
		} catch (SQLException e) {
			throw new CacheServerException(e, "Failed to create an object in table "+schema+"."+table);
		}
		afterMessage("CREATE", startTime,  (new Date()).getTime());
		return result;
	}

	public void childTableRowRemove(String parentTable, String parentField, Object parentId, int impl) throws CacheServerException {
		long startTime = System.currentTimeMillis();
		try {
			mQS.removeChildTable(parentTable, parentField, parentId, impl);
		} catch (SQLException e) {
			throw new CacheServerException(e, "Failed to remove objects from table "+parentTable+"."+parentField+" where parent id = "+parentId);
		}
		afterMessage("REMOVE_FROM_CHILD_TABLE", startTime, (new Date()).getTime());
	}

	public Object childTableRowInsert(String parentTable, String parentField, int impl, Object parentId, Object id, int elementStoredType) throws CacheServerException {
		long startTime = System.currentTimeMillis();
		Object result;
		try {
			result = mQS.childTableRowInsert(parentTable, parentField, impl, parentId, id, elementStoredType);
		} catch (SQLException e) {
			throw new CacheServerException(e, "Failed to create an object in table "+parentTable+"."+parentField);
		}
		afterMessage("INSERT_INTO_CHILD_TABLE", startTime, (new Date()).getTime());
		return result;
	}

	public void store(String schema, String table, Object id, Object oid, int noLock, TableBasedClass tdef) throws CacheServerException {
		long startTime = System.currentTimeMillis();
		try {
			mQS.store(schema, table, id, oid, noLock);
		} catch (SQLException e) {
			throw new CacheServerException(e, "Failed to update an object in table "+schema+"."+table);
		}
		afterMessage("STORE", startTime, (new Date()).getTime());
	}

	public Object wrapBinaryStream(InputStream reader, QuickCacheObject owner) throws CacheException {
		// A null stream returns null without touching a statement or the profiler.
		// wrapCharacterStream has no such check.
		if (reader == null) return null;
		long startTime = System.currentTimeMillis();
		Object result;
		try {
			QuickStatement qs = getStreamHandler(owner);
			Object h = qs.wrapBinaryStream(reader);
			// Both the wrap and the set call go to the same handler, so the returned value belongs
			// to the statement chosen for this owner.
			result = qs.setStream(h);
		} catch (SQLException e) {
			throw new CacheException(e, "Failed to wrap binary stream");
		}
		afterMessage("SET_BINARY_STREAM", startTime, (new Date()).getTime());
		return result;
	}

	public Object wrapCharacterStream(Reader reader, QuickCacheObject owner) throws CacheException {
		long startTime = System.currentTimeMillis();
		Object result;
		try {
			QuickStatement qs = getStreamHandler(owner);
			Object h = qs.wrapReader(reader);
			result = qs.setReader(h);
		} catch (SQLException e) {
			throw new CacheException(e, "Failed to wrap reader");
		}
		afterMessage("SET_READER", startTime, (new Date()).getTime());
		return result;
	}

	/**
	 * With a shared statement, every owner's stream goes through mQS. Otherwise each owner gets
	 * its own statement, created on first use and kept until clearStreamHandler. Lookup is by the
	 * owner instance, whose id may be assigned in between.
	 */
	private QuickStatement getStreamHandler(QuickCacheObject owner) throws SQLException {
		if (!useSeparateStreamQS()) {
			return mQS;
		}
		
		QuickStatement qs = (QuickStatement)mStreamHandlers.get(owner);
		if (qs == null) {
			// The statement comes from the inherited connection cast to CacheConnection. A failure
			// here surfaces as SQLException and is wrapped by the wrap methods.
			qs = ((CacheConnection)mConnection).createQuickStatement();
			mStreamHandlers.put(owner, qs);
		}
		return qs;
	}

	/**
	 * Owners served by the shared mQS have no map entry, so this never closes mQS. If close
	 * throws, the entry stays in the map and a later call tries again.
	 */
	public void clearStreamHandler(QuickCacheObject owner) throws CacheException {
		QuickStatement qs = (QuickStatement)mStreamHandlers.get(owner);
		if (qs != null) {
			try {
				qs.close();
			} catch (SQLException e) {
				throw new CacheException(e);
			}
			mStreamHandlers.remove(owner);
		}
	}

	public InputStream getBinaryStream(Object id) throws SQLException {
		long startTime = System.currentTimeMillis();
		// Reads always use mQS, not a per-owner handler, and SQLException reaches the caller
		// unwrapped.
		CacheInputStream result = mQS.getBinaryStream(id);
		afterMessage("GET_BINARY_STREAM", startTime, (new Date()).getTime());
		return result;
	}

	public Reader getReader(Object id) throws SQLException {
		long startTime = System.currentTimeMillis();
		CacheReader result = mQS.getReader(id);
		afterMessage("GET_READER", startTime, (new Date()).getTime());
		return result;
	}

	public void remove(String schema, String table, Object id, int impl) throws CacheServerException {
		long startTime = System.currentTimeMillis();
		try {
			mQS.remove(schema, table, id, impl);
		} catch (SQLException e) {
			throw new CacheServerException(e, "Failed to delete object from table "+schema+'.'+table+" with id: "+id);
		}
		afterMessage("REMOVE", startTime, (new Date()).getTime() );
	}

	public Connection getConnection() {
		return mConnection;
	}

	/**
	 * Two adapters are equal when their shared statements are equal, whatever their stream
	 * handlers or server info.
	 */
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (!(obj instanceof QuickDBAdapter)) return false;
		QuickDBAdapter qdb = (QuickDBAdapter)obj;
		return mQS.equals(qdb.mQS);
	}

	private boolean useSeparateStreamQS() {
		// Worked cases: major 2006 gives false and 2008 gives true. For 2007, minor 2 gives true,
		// and minor 1 gives true only when the build exceeds 306 (307 true, 306 false). The build
		// test also applies when minor is 0.
		if (mUseSeparateStreamQS == null) {
			// servers newer than 2007.1 build 306 get a dedicated quick statement per stream owner
			if (mServerInfo.getMajorObjectVersion() < 2007) {
				mUseSeparateStreamQS = new Boolean(false);
			} else if (mServerInfo.getMajorObjectVersion() > 2007) {
				mUseSeparateStreamQS = new Boolean(true);
			} else {
				if (mServerInfo.getMinorObjectVersion() > 1) {
					mUseSeparateStreamQS = new Boolean(true);
				} else {
					if (mServerInfo.getMinorObjectBuildNumber() > 306) {
						mUseSeparateStreamQS = new Boolean(true);
					} else {
						mUseSeparateStreamQS = new Boolean(false);
					}
				}
			}
		}
		return mUseSeparateStreamQS.booleanValue();
	}
	
	private void afterMessage(String msg, long start, long end) {
		// The profiler is updated before logging, so a logging failure cannot skip profiling.
		updateProfiler(start, end, msg);
		log(msg);
	}
	
	private void log(String msg) {
		// Logging happens only when transaction-state logging is enabled, and only for connections
		// with protocol version 41 or higher.
		if (Logger.logTransactionState()) {
			CacheConnection con = (CacheConnection)mConnection;
			if (con.getProtocolVersion() < 41) return;
			int tlevel;
			try {
				// The level is written as 1 inside a transaction and 0 outside. If the check
				// fails, the stack trace is printed only in debug mode and no line is logged.
				tlevel = con.inTransaction() ? 1 : 0;
			} catch (SQLException e) {
				if (Logger.debugOn()) e.printStackTrace(Logger.out);
				return;
			}
			Logger.out.println("After Message " + msg + " $tlevel = " + tlevel);
		}
	}
}
