/*
 * Connects the object layer to a server through a CacheConnection, wraps that connection in a
 * QuickDBAdapter during initialization, and registers itself with the connection until onClose
 * unregisters it. saveObjectsByPK packs the keys and changed values of many objects into one list
 * and sends one bulk save. It then writes the returned ids back into each object and into mPKIdMap
 * and installs a LoadInterceptor over them. The openByQuery overloads turn a query and its
 * arguments into a list and return a QueryIterator. That iterator fetches objects ten at a time
 * over one QuickStatement and builds each Java instance under the database lock.
 */
package com.selberix.cache.quick;

import com.selberix.cache.Dataholder;
import com.selberix.cache.jbind.ReadOnlyDatabase;
import com.selberix.cache.jdbcutil.ConnectionUtils;
import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.cache.serial.CacheMetadataFactory;
import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.CacheResultSet;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.QuickStatement;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Logger;
import com.selberix.objects.SystemError;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class QuickDatabase extends LightDatabase {
    
    /**
     * Builds the URL from location, opens a new connection that this database owns, and passes
     * that one connection as both the cache connection and the JDBC connection.
     */
    public QuickDatabase(String location, String user, String password) throws CacheException {
        mURL = ConnectionUtils.createURLString(location);
        CacheConnection conn = ConnectionUtils.staticInitConnection(mURL, user, password);
        amIConnectionOwner = true;
        initClientDatabase(conn, conn);
    }
        
    protected QuickDatabase(CacheConnection cc, Connection connection) throws CacheException { 
        super(cc, connection);
    }
        
    /**
     * A plain JDBC Connection is unwrapped to its CacheConnection through JDBCAdapter. The adapter
     * must exist before setupServerInfo fills mInfo, and mProcess is read only after that fill.
     * The registration made here is undone in onClose.
     */
    protected final void onInitDatabase(Connection conn) throws CacheException {
        CacheConnection cConn;
        if (conn instanceof CacheConnection) {
            cConn = (CacheConnection) conn;
        } else {
            cConn = JDBCAdapter.getCacheConnection(conn);
        }
        mAdapter = new QuickDBAdapter(cConn, mInfo);

        JDBCAdapter qda = (JDBCAdapter)myAdapter();
        qda.setupServerInfo(mInfo);
        mProcess = mInfo.processNumberString;
                
        cConn.registerDatabase().register(this);
        
        mReflectionVersion = qda.getReflectionVersion();
    }
    
    /**
     * The iterator returned reads each row through CacheResultSet.getWire, so rs must be a
     * CacheResultSet.
     */
    protected Iterator getResultSetIterator(ResultSet rs, TableBasedClass klass, int state) {
        return new CacheResultSetIterator(rs, klass, state);
    }
        
    private ReadOnlyDatabase mMetadataConnection = null;
    
    /**
     * The first call creates a ReadOnlyDatabase over this database's connection, caches it and
     * returns it. Later calls ask that cached instance for a read-only database instead of
     * creating another.
     */
    public ReadOnlyDatabase getReadOnlyDatabase() throws CacheException {
        if (mMetadataConnection == null) {
            mMetadataConnection = new ReadOnlyDatabase(myConnection(), this, true);
            return mMetadataConnection;
        } else {
            return mMetadataConnection.getReadOnlyDatabase();
        }
    }
    
    public JDBCAdapter getAdapter() {
        return (JDBCAdapter)myAdapter();
    }
        
    /**
     * Returns true only when the major object version is at most 5 and the minor version is below
     * 1. For example, 5.0 gives true, while 5.1 and 6.0 give false.
     */
    protected boolean commaSeparatedCollectionsInRS() {
        if (mInfo.getMajorObjectVersion() > 5) return false;
        if (mInfo.getMinorObjectVersion() >= 1) return false;        
                
        return true;
    }
    
    private ConnectionInfo mConnectionInfo = null;
    
    /**
     * Fetched from the connection on first use and reused afterwards.
     */
    public final ConnectionInfo getConnectionInfo() {
        if (mConnectionInfo == null) {
            mConnectionInfo = ((CacheConnection)myConnection()).getConnectionInfo();
        }
        return mConnectionInfo;
    }
    
    public String getCacheClassForJavaClassSQL() {
        return CacheMetadataFactory.getCacheClassForJavaClassSQL();
    }
    
    protected void onClose(){                                       
        ((CacheConnection)mAdapter.getConnection()).registerDatabase().unregister(this);
    }
    
    public int getReflectionVersion() {
        return mReflectionVersion;
    }
    
    private int mReflectionVersion;
    
    /**
     * Both factories build a QuickCacheClassNew. The last argument tells it whether the name is a
     * class name (false) or an SQL table name (true).
     */
    public TableBasedClass createQuickCacheClass(String className, boolean loadSubclasses) throws CacheException {
        return new QuickCacheClassNew(this, className, loadSubclasses, false);
    }
    
    public TableBasedClass createQuickCacheClassByTable(String tableName, boolean loadSubclasses) throws CacheException {
        return new QuickCacheClassNew(this, tableName, loadSubclasses, true);
    }


    /**
     * Builds the class for a collection's child table from the class of the element type. It
     * records that class in mClassMap under the child table name, so later lookups by that name
     * find it.
     */
    protected TableBasedClass createQuickCacheClass(ColumnBasedField collCbf) throws CacheException {
        QuickCacheClassNew parentCacheClass = (QuickCacheClassNew)getCacheClass(collCbf.getElementTypeName());
        ChidTableClass childClass = new ChidTableClass(this, parentCacheClass, collCbf.getChildTableMetadata(), 
                                                       collCbf.getCollectionType());          
        mClassMap.put(collCbf.getChildTableName(), childClass);
        return childClass;
    }
    
    //------------------------ bulk load and save ---------------------------
        
  
        public void saveObjectsByPK(String className,
                                                Map objsByPK, boolean ignoreConcurrency) throws CacheException {
            
            // objsByPK maps candidate keys to persistent objects
            
            invalidateLoadInterceptors(className);
            
            QuickPersistentObject obj;

            int len = objsByPK.size();
           
           
            if (Logger.getDebugCache()) {
                Logger.out.println("Saving " + len + " objects of type " + className 
                                   + " using PK");
            }
            
            // Argument layout sent to bulkSaveByPK: the count len, then one block per entry made
            // of its key list followed by whatever obj.save appended.
            Object argSysList = createSysList();
            try {
                SysListProxy.setInteger(argSysList, len);                
            } catch (SQLException e) {
                throw new SystemError(e, "Weird error: empty list is corrupted.");
            }
           
            int pos = 0;
            CandidateKey pk;
            int retCode;
            List secondSaves = new ArrayList();
            
            // Reused for every entry: cleared before each entry after the first, then filled with
            // the key and the object's values before being appended to argSysList.
            Object valuesSysList = SysListProxy.createSysList(getConnectionInfo());
            
            boolean changed[] = new boolean[len];
                    
            // All three passes in this method walk objsByPK in its own iteration order and index
            // changed[] by position. The map must therefore iterate in the same order each time
            // and must not change during the call.
            Iterator it = objsByPK.entrySet().iterator();
            
            while(it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                pk = (CandidateKey)entry.getKey();
                obj = (QuickPersistentObject)entry.getValue();
                                                                    
                if (pos > 0) SysListProxy.clearList(valuesSysList);
                
                try {
                    SysListProxy.setSysList(valuesSysList, pk.toSysList());
                } catch (SQLException e) {
                    throw new SystemError(e, "List is corrupted.");
                }
                
                // A key not seen before is recorded with UNKNOWN_ID until the bulk save returns
                // its real id.
                if (!mPKIdMap.containsKey(pk)) mPKIdMap.put(pk, UNKNOWN_ID);
                //save to list
                retCode = obj.save(valuesSysList, true, false, ignoreConcurrency);
                // Code 1 means values were written, 0 means there was nothing to save, and 2 means
                // values were written and the object is saved again after the bulk call. For three
                // entries returning 1, 0 and 2, changed becomes [true, false, true] and only the
                // third entry lands in secondSaves.
                switch(retCode) {
                case 1:
                    //fix up postsave promise after return
                    changed[pos] = true;
                    break;
                case 0:
                    //was not changed or saved, just ignore
                    break;
                case 2:
                    //fix up postsave promise after return
                    secondSaves.add(entry);
                    changed[pos] = true;
                    break;
                default:
                    throw new SystemError ("Unknown code from save.");   
                }
                    
                try {                   
                    SysListProxy.concatenate(argSysList, valuesSysList);
                } catch (SQLException e) {
                    throw new SystemError(e, "List is corrupted.");
                }
                
                if (Logger.getDebugCache()) Logger.out.println(pos + ": values: " + valuesSysList.toString());

                ++pos;
            }
           
                    
            // The class is looked up only after every object has been packed, so an unknown class
            // name fails after the per-object save calls have already run.
            TableBasedClass cc = (TableBasedClass)getCacheClass(className);
            if (cc == null) throw new CacheException("Cache class " + className + 
                                                     " does not exist");
            
            String schemaName = cc.getSchemaName();
            String tableName = cc.getSQLTableName();
            
            QuickDBAdapter qa = (QuickDBAdapter)myAdapter();
            Object resultSysList;

            // One round trip saves every object. The result list is read back below in the same
            // entry order as the argument blocks.
            resultSysList = qa.bulkSaveByPK(schemaName, tableName, argSysList, mNoLock);
            
            if (Logger.getDebugCache()) {
                Logger.out.println("Scheduling for second save: " + secondSaves.size() 
                                   + " objects");
            }
            
            // Second saves run only after the bulk call, one object at a time and not deep.
            for (int i=0; i < secondSaves.size(); ++i) {
                QuickPersistentObject po;
                po = (QuickPersistentObject)((Map.Entry)secondSaves.get(i)).getValue();
                po.save(false);
            }
                            

            ColumnBasedField idField = cc.getIdField();
            // An INTEGER id column selects the sparse path, where the result list goes to the
            // LoadInterceptor as returned. Otherwise the ids read here are copied into
            // returnSysList, which replaces the result list at the end.
            boolean sparseIds = idField.getSQLColumn().getJDBCType() == Types.INTEGER;
            Object id;
            Object returnSysList;
            returnSysList = SysListProxy.createSysList(SysListProxy.getConnectionInfo(resultSysList));

            int i=0;
            
            it = objsByPK.entrySet().iterator();
            
            while(it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                pk = (CandidateKey)entry.getKey();
                obj = (QuickPersistentObject)entry.getValue();
                
                //get id and set it to the object
                try {
                    if (!sparseIds && SysListProxy.getObject(resultSysList) != null) {
                        throw new SystemError("Null Expected");
                    }
                    id = SysListProxy.getObject(resultSysList);
                    if (!sparseIds) SysListProxy.setObject(returnSysList, id);
                } catch (SQLException e) {
                    throw new CacheServerException(e, "Invalid response from BULK SAVE BY PK "
                                                   + "request.");
                }
                // A negative numeric id marks a failed store for that key and aborts the whole
                // call. Ids already written to earlier objects and to mPKIdMap stay in place.
                if (id instanceof Number && ((Number)id).intValue() < 0) {
                    throw new CacheServerException("Unidentified error occured storing object "
                                                   + "with Priamry Key " + pk);
                }

                // The id goes both into the object's id field and into mPKIdMap, replacing
                // UNKNOWN_ID.
                obj.setProperty(idField, Dataholder.create(id), false, true); 

                mPKIdMap.put(pk, id);
                                           
                i++;
            }
            
            if (!sparseIds) resultSysList = returnSysList;
            
            // Interceptors for this class were invalidated at the start of the call. The new one
            // covers the len ids just saved.
            LoadInterceptor h = new LoadInterceptor(cc, len, resultSysList);
            addLoadInterceptor(h);
        
            
            //do post save fix up for all possible syntetic ids here
            pos = 0;
            Collection col = objsByPK.values();
            it = col.iterator();
            // afterSave runs only for entries whose code was 1 or 2, and only after every id has
            // been set, so each object sees its final id.
            while (it.hasNext()) {
                obj = (QuickPersistentObject)it.next();
                if(changed[pos]) {
                    obj.afterSave(null, true);
                }
                pos++;
            }            
        }
    
    /**
     * Without strict, the result is 0 when autocommit is on and 1 when it is off. With strict and
     * a protocol version of 41 or more, the connection's inTransaction overrides that value. For
     * example, autocommit off (1) with no open transaction gives 0, with a warning when debug is
     * on.
     */
    public int transactionLevel(boolean strict) throws CacheException {
        CacheConnection conn = (CacheConnection)myConnection();
        int txLevel;
        try {
            txLevel = (conn.getAutoCommit()) ? 0 : 1;
            if (!strict) return txLevel;
            if (conn.getProtocolVersion() < 41) return txLevel;
    
            int txLevelFromConnection = conn.inTransaction() ? 1 : 0;
            if (txLevelFromConnection != txLevel) {
                if (Logger.debugOn()) Logger.out.println("WARN: Transaction level changed from: " + txLevel + " to " + txLevelFromConnection);
                txLevel = txLevelFromConnection;
            }
            return txLevel;
        } catch (SQLException e) {
            throw new CacheException(e, "Failed to determine transaction level.");
        }
    }
    
    private class CacheResultSetIterator extends ResultSetIterator {
        public CacheResultSetIterator(ResultSet rs, TableBasedClass klass, int state) {
            super(rs, klass, state);
        }
        
        protected Object getWire() throws SQLException {
            return ((CacheResultSet)mRS).getWire();
        }
    }
       
    //execute query of the right format
    public Iterator openByQuery(String query, Object[] args) throws CacheException {
        // A null query is rejected before trimming.
        if (query == null) throw new NullPointerException("Query can not be null.");
    
       // Text that starts with SELECT after trimming and upper-casing runs as SQL, so " select *
       // from T" is SQL. Anything else is taken as the name of a named query.
       if (query.trim().toUpperCase().startsWith("SELECT") == false ) {
           //not a SELECT: named query
           return openByQuery(QTYPE_NAMED, null, query, args);
       }
       
       // For named and SQL queries, the query text travels in the insertableClassName position and
       // conditions are null.
       return openByQuery(QTYPE_SQL, null, query, args);
    }
    
    public Map getSentMessages(int minBytes) {
        return QuickDBAdapter.getMessagesSent(minBytes);
    }

    /**
     * Query kinds passed to queryLoad: a named query, full SQL text, or a conditions string for a
     * given class.
     */
    private static final int QTYPE_NAMED = 1;
    private static final int QTYPE_SQL = 2;
    private static final int QTYPE_SHORT = 3;
    
    public Iterator openByQuery(String conditions, String insertableClassName, Object[] args) throws CacheException {
        return openByQuery(QTYPE_SHORT, conditions, insertableClassName, args);
    }
    
    //execute query of the right format
    private Iterator openByQuery(int queryType, String conditions, String insertableClassName, Object[] args) throws CacheException {

        int arrayLen;
        // Argument list layout: the count, then each argument in order. Null args gives a list
        // holding just 0.
        Object queryArgsSysList = createSysList();
        try {
           
             arrayLen = (args == null) ? 0 : args.length;
             SysListProxy.setInteger(queryArgsSysList, arrayLen);
                
            for (int i=0; i< arrayLen; ++i) {
                SysListProxy.setObject(queryArgsSysList, args[i]);
            }
        } catch (SQLException e) {
            throw new CacheException("Failed to set parameters to query");
        }
        return new QueryIterator(queryType, conditions, insertableClassName, queryArgsSysList);
    }
    
    /**
     * Keeps one QuickStatement open for the whole iteration. The constructor sends the query with
     * its arguments and receives the first batch of up to OBJECT_COUNT objects. Later batches are
     * requested with null class, conditions and arguments, so the server continues from the
     * statement's state.
     */
    private class QueryIterator implements Iterator {
        private static final int OBJECT_COUNT = 10;
        
        final private int queryType;

        private QuickStatement mStatement;
                
        private Object wire;

        public QueryIterator(int queryType, String conditions, String insertableClassName, Object queryArgsSysList) throws CacheException {
            this.queryType = queryType;
            try {
                mStatement = ((CacheConnection) myConnection()).createQuickStatement();
            } catch (SQLException e) {
                throw new CacheServerException(e);
            }
            // A null class name is sent as an empty string.
            if (insertableClassName == null) insertableClassName = "";
            // If queryLoad throws, loaded stays false and the finally block closes the statement
            // before the exception leaves the constructor.
            boolean loaded = false;
            try {
                this.wire = qa().queryLoad(mStatement, queryType, insertableClassName, conditions, OBJECT_COUNT, queryArgsSysList);
                loaded = true;
            } finally {
                if (!loaded) close();
            }
        }

        private QuickDBAdapter qa() {
            return (QuickDBAdapter)myAdapter();
        }
        
        /**
         * When the current batch is used up, one more batch is fetched. An undefined wire, whether
         * just fetched or already held, ends the query: the statement is closed and false
         * returned. hasNext can therefore make a server round trip, and next calls it too.
         */
        public boolean hasNext() {
            if (SysListProxy.atEnd(wire)) {
                nextQuery();
                if (SysListProxy.isUndefined(wire)) {
                    close();
                    return false;
                }
            } else if (SysListProxy.isUndefined(wire)) {
                close();
                return false;
            }
            
            return true;
        }
        
        /**
         * A server error closes the statement and is rethrown as IllegalStateException, since
         * Iterator methods cannot throw checked exceptions.
         */
        private void nextQuery() {
           try {
               wire = qa().queryLoad(mStatement, queryType, null, null, OBJECT_COUNT, null);
              } catch (CacheServerException e) {
                 close();
                 if (Logger.debugOn()) e.printFullTrace(Logger.out);
                 throw new IllegalStateException("Failed to fetch more objects: " + e.getMessage());
              }
        }
        
        private void close() {
            try {
                mStatement.close();
            } catch (SQLException e1) {
                if (Logger.debugOn()) e1.printStackTrace();
            }           
        }

        /**
         * Each object on the wire is a class name, then an integer, then the property sublist
         * located with that integer. Building the Java instance holds the outer database's lock,
         * so only one thread at a time runs processOpenedObject on it. Any failure surfaces as
         * NoSuchElementException carrying the cause's message.
         */
        public Object next() {
            if (!hasNext()) throw new NoSuchElementException();
 
            try {
                String className = SysListProxy.getString(wire);
                if (className == null) throw new NoSuchElementException("Class Name of the next object is null!");
                
                int pos = SysListProxy.getInteger(wire);
                
                Object propSysList = SysListProxy.getSubList(wire, pos);
                
                Object ret;
                synchronized (QuickDatabase.this) {
                    ret = processOpenedObject(className, propSysList).newJavaInstance(true);
                }
                
                return ret;
                
            } catch (Exception e) {
                if (Logger.debugOn()) e.printStackTrace(Logger.out);
                throw new NoSuchElementException(e.getMessage());
            }
            
        }
        
        public void remove() {
            throw new UnsupportedOperationException(
                    "Method remove() is not implemented in class com.selberix.cache.quick.QuickDatabase.QueryIterator");
        }
    }
}
