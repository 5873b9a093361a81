/*
 * Provides a database handle over a plain JDBC connection, where each persistent object is one
 * table row and each read or write goes through a DBAdapter that the subclass sets in
 * onInitDatabase. getDatabase keeps one instance per connection in a static registry and counts
 * handles, and close tears the instance down only when ConnectionUtils.processCloseDatabase allows
 * it. When caching is enabled, mCache maps each SQLRow (schema, table, id) to the single proxy for
 * that row, and mPKIdMap remembers candidate-key lookups, misses included. Bulk create and save
 * register LoadInterceptors, so the first later single load of one of those rows fetches all of
 * them in one bulk call. Subclasses supply the adapter, class metadata and result-set iteration.
 */
package com.selberix.cache.quick;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.ExternalObjectProvider;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.jdbcutil.ConnectionUtils;
import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.cache.jdbcutil.RDBMSAdapter;
import com.selberix.classes.ObjectHandle;
import com.selberix.classes.Persistent;
import com.selberix.classes.RegisteredObject;
import com.selberix.classes.SerialObject;
import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.ObjectFactory;
import com.selberix.jdbc.QuickStatement;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheInputStream;
import com.selberix.objects.CacheOutputStream;
import com.selberix.objects.CacheReader;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.CacheServerSensitive;
import com.selberix.objects.CacheWriter;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.DatabaseExistsException;
import com.selberix.objects.DatabaseUtilities;
import com.selberix.objects.Id;
import com.selberix.objects.InvalidClassException;
import com.selberix.objects.Logger;
import com.selberix.objects.ObjectServerInfo;
import com.selberix.objects.Oid;
import com.selberix.objects.POJOIterator;
import com.selberix.objects.StatusCode;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;
import com.privitec.Utilities;
import com.privitec.runtime.DetachedObjectsManager;

import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 Class LightDatabase. Light version of {@link SysDatabase} working over a
 standard JDBC connection, with objects stored as SQL table rows.
 Use {@link #getDatabase(Connection)} to get a Database handle.
 */
public abstract class LightDatabase
    extends ExternalObjectProvider
    implements SysDatabase, Mappings, ObjectFactory {
  /**
   * Sentinel stored in mPKIdMap for a candidate key known to have no row. It is compared by
   * identity, so openByKey fails and existsByKey answers null for that key without a round trip,
   * until the entry is removed or replaced by checkPkMappingOnCreate.
   */
  static protected final Id UNKNOWN_ID = new Id("UNKNOW_ID");
  /**
   * 0 means locking is on and 1 means no lock, as getDefaultLockMode and setDefaultLockMode
   * translate it. The int is passed unchanged as the lock argument of the adapter's create, store,
   * delete-by-key and child-table calls.
   */
  protected int mNoLock = 0;
  /**
   * Registry shared by all instances and created lazily in initClientDatabase as a synchronized
   * map. initClientDatabase registers each instance under its inner connection, getDatabase looks
   * instances up by the connection it is given, and close removes the entry under the adapter's
   * connection.
   */
  private static Map databases = null;

  /**
   * Identity cache from SQLRow to the one QuickPersistentObject proxy for that row. It is null
   * when ConnectionUtils.determineCacheType() returns 0; in that case every lookup below is
   * skipped and each open builds a new proxy.
   */
  private Map mCache;
  protected boolean amIConnectionOwner;
  /**
   * Must be set by the subclass in onInitDatabase. Other code reaches it through myAdapter(),
   * which refuses access once isConnectionOpen is false.
   */
  protected DBAdapter mAdapter;
  /**
   * Class name to TableBasedClass metadata. getCacheClass(String, String) also looks up entries
   * under a child table name, so both kinds of key live here.
   */
  protected Map mClassMap;
  protected Map mTableToClassMap;
  /**
   * Element class name to the name of the class it was added with in addClass, read back by
   * getCacheClassName.
   */
  private Map mReverseClassMap;
  protected Map mElementKeyMap;
  protected String mURL;

  private ClassLoader mClassLoader = null;
  protected ObjectServerInfo mInfo;
  protected String mProcess;
  /**
   * Counts the handles sharing this instance. It is 1 after initClientDatabase, getDatabase adds
   * one for each reuse, and close subtracts one before asking ConnectionUtils whether to tear
   * down.
   */
  private int mRefCount = 0;
  /**
   * True from initClientDatabase until close. myAdapter() throws while it is false, and isOpen
   * also requires the low-level connection to be open.
   */
  private boolean isConnectionOpen = false;
  private DetachedObjectsManager mDetachedbjectsManager;
  private Boolean mLazyCollections = null;
  /**
   * When true, newCacheObject and newQuickPersistentObject build POJO-backed persistent proxies
   * instead of array-backed ones.
   */
  private boolean mBackWithPOJO = false;
  /**
   * This is a map from key to id symbolizing Existance
   */
  protected Map mPKIdMap;
  /**
   * Largest number of objects sent in one bulk create or save call. Larger collections are split
   * into chunks of this size, and a value of 0 or below sends everything in a single call.
   */
  private int mMaxBatchSize = 1024;
  /**
   * Created lazily by getBulkInserter and checked by checkBulkInserter.
   */
  private QuickBulkInsertWorker mQuickBulkInsertWorker;


  protected LightDatabase() {
  }

  /**
   * Used when this instance does not own the connection, so amIConnectionOwner starts false. The
   * URL is read before initialization so that getConnectionString works, and a metadata failure is
   * reported as a CacheServerException.
   */
  protected LightDatabase(final Connection anOuterConnection,
                          final Connection anInnerConnection) throws CacheException {
    amIConnectionOwner = false;
    try {
      mURL = anOuterConnection.getMetaData().getURL();
    } catch (SQLException e) {
      throw new CacheServerException(e, "Can not determine Connection URL");
    }
    initClientDatabase(anOuterConnection, anInnerConnection);
  }

  protected void initClientDatabase(final Connection anOuterConnection,
                                    final Connection anInnerConnection) throws CacheException {
    // The class-wide lock lets only one thread create the shared registry, even when two
    // connections initialize at the same time.
    synchronized (LightDatabase.class) {
      if (databases == null) {
        databases = Collections.synchronizedMap(new HashMap());
      }
    }
    // Holding the registry lock across the duplicate check and the final put keeps two instances
    // from being registered for the same inner connection.
    synchronized (databases) {
      if (databases.containsKey(anInnerConnection)) {
        try {
          // The job id of a CacheConnection goes into the exception, so the caller can see which
          // process already holds the connection. "0" is used for any other connection and when
          // reading the id fails.
          String process = "0";
          if (anOuterConnection instanceof CacheConnection) {
            process = ((CacheConnection) anOuterConnection).getCacheJobID();
          }
          throw new DatabaseExistsException(process);
        } catch (SQLException e) {
          throw new DatabaseExistsException("0");
        }
      }
      // Set before onInitDatabase and myConnection() run, because myAdapter() throws while this
      // flag is false.
      isConnectionOpen = true;
      mClassMap = new HashMap();
      mTableToClassMap = new HashMap();
      mReverseClassMap = new HashMap();
      mElementKeyMap = new HashMap();
      mInfo = new ObjectServerInfo();

      // Subclass hook. It has to set mAdapter, since the autocommit call just below reaches the
      // connection through mAdapter.
      onInitDatabase(anOuterConnection);

      try {
        // Every instance starts in autocommit mode. transactionStart turns it off, and
        // transactionCommit and transactionRollback turn it back on.
        myConnection().setAutoCommit(true);
      } catch (SQLException e) {
        throw new SystemError(e, "Failed to set autocommit to true.");
      }
      // A cache type of 0 leaves both mCache and mPKIdMap null, which disables proxy reuse and
      // key-to-id memoization throughout the class.
      if (ConnectionUtils.determineCacheType() != 0) {
        mCache = new HashMap();
        mPKIdMap = new HashMap();
      }
      databases.put(anInnerConnection, this);
      // The handle being constructed counts as the first reference.
      mRefCount++;
    }
  }

  /**
   * True means locking is on, which is stored as mNoLock == 0.
   */
  public boolean getDefaultLockMode() {
    return mNoLock == 0;
  }

  public void setDefaultLockMode(final boolean aLockOn) {
    mNoLock = aLockOn ? 0 : 1;
  }

  public Utilities xmlUtils() {
    throw new UnsupportedOperationException("Method xmlUtils() is not implemented in Light Java Binding. Please use Jalapeno Object Manager");
  }

  protected abstract void onInitDatabase(final Connection anOuterConnection) throws CacheException;

  /**
   * Returns the registered instance and adds a reference, or builds a new one. It locks on the
   * connection object so that calls for the same connection run one at a time. A new instance is
   * built when there is no registry or entry, or when onTheSameConnection reports a different
   * process. For example, an entry made for job "12" while the connection now reports job "15"
   * yields a fresh instance.
   */
  public static LightDatabase getDatabase(final Connection anOuterConnection)
      throws CacheException {
    synchronized (anOuterConnection) {
      if (databases == null || !databases.containsKey(anOuterConnection)) {
        return createDatabase(anOuterConnection);
      }
      final LightDatabase database = (QuickDatabase) databases.get(anOuterConnection);
      if (!onTheSameConnection(database, anOuterConnection)) {
        return createDatabase(anOuterConnection);
      }
      // Each returned handle must be matched by one close; otherwise the count never reaches the
      // point where close tears down.
      database.mRefCount++;
      if (Logger.debugOn()) {
        Logger.out.println("Increased ref count for Database " + database.mProcess
                           + " it is now " + database.mRefCount);
      }
      return database;
    }
  }

  /**
   * A connection whose product name is "Cache" is first unwrapped to its CacheConnection. Any
   * connection that is still not a CacheConnection counts as matching. A CacheConnection matches
   * only when its job id equals the instance's mProcess. An SQLException here is reported as use
   * of a closed connection.
   */
  private static boolean onTheSameConnection(final LightDatabase database,
                                             final Connection anOuterConnection)
      throws CacheException {
    try {
      Connection realConnection = anOuterConnection;
      if (!(realConnection instanceof CacheConnection)) {
        if ("Cache".equalsIgnoreCase(realConnection.getMetaData().getDatabaseProductName())) {
          realConnection = JDBCAdapter.getCacheConnection(anOuterConnection);
        }
      }
      if (!(realConnection instanceof CacheConnection)) {
        return true;
      }
      if (!((CacheConnection) realConnection).getCacheJobID().equals(database.mProcess)) {
        return false;
      }
      return true;
    } catch (SQLException e) {
      throw new CacheException(e, "Attempt to use closed connection to construct Database");
    }
  }

  /**
   * Picks the implementation. A CacheConnection gets a QuickDatabase that uses it as both inner
   * and outer connection. A connection whose product name is "Cache" (in any case) is unwrapped
   * for the inner side and kept as the outer side. Every other product gets a ThirdPartyDatabase.
   */
  private static LightDatabase createDatabase(final Connection anOuterConnection)
      throws CacheException {
    if (anOuterConnection instanceof CacheConnection) {
      return new QuickDatabase((CacheConnection) anOuterConnection,
                               anOuterConnection);
    }
    String dbType;
    try {
      dbType = anOuterConnection.getMetaData().getDatabaseProductName();
    } catch (SQLException e) {
      throw new CacheException("Can not determine Database Product.");
    }
    if ("Cache".equalsIgnoreCase(dbType)) {
      final CacheConnection realConnection = JDBCAdapter.getCacheConnection(anOuterConnection);
      return new QuickDatabase(realConnection, anOuterConnection);
    }
    return new ThirdPartyDatabase(anOuterConnection);
  }

  /**
   * mPKIdMap is consulted first. A remembered id opens through openCacheObject by id string, and
   * UNKNOWN_ID fails at once with code 5809. Otherwise the row is loaded by key, and the result is
   * remembered: UNKNOWN_ID on a miss, the id string on a hit. A positive aLockTimeout asks the
   * adapter to wait (no-wait 0); zero or negative gives no-wait 1.
   */
  public CacheObject openByKey(final String aClass, final CandidateKey aCandidateKey,
                               final int aLockTimeout) throws CacheException {
    if (mPKIdMap != null) {
      Object id = mPKIdMap.get(aCandidateKey);
      if (id != null) {
        if (id == UNKNOWN_ID) {
          throw new CacheException("Failed to open object of class " + aClass
                                   + " with primary key " + aCandidateKey.toString(), 5809);
        }
        if (Logger.debugOn()) {
          System.out.println("OpenByKey: Using cached id: " + aCandidateKey + " -> " + id);
        }
        return openCacheObject(aClass, id.toString());
      }
    }
    final TableBasedClass aCacheClass = (TableBasedClass) getCacheClass(aClass);
    final String aSchema = aCacheClass.getSchemaName();
    final String aTable = aCacheClass.getSQLTableName();
    final int aNoWait = (aLockTimeout > 0) ? 0 : 1;
    if (Logger.debugOn()) {
      Logger.out.println("Opening by key: " + aCandidateKey);
    }
    final Object aRS = myAdapter().loadByKey(aSchema, aTable, aCandidateKey,
                                             aNoWait, aCacheClass);
    if (aRS == null) {
      if (mPKIdMap != null) {
        mPKIdMap.put(aCandidateKey, UNKNOWN_ID);
      }
      throw new CacheException("Failed to open object of class " + aCacheClass.getName()
                               + " with primary key " + aCandidateKey.toString(), 5809);
    }
    // Column indexes are 1-based while SysListProxy reads are 0-based, hence the -1; an id in
    // column 1 is read from element 0. The list is rewound first so the read starts at its
    // beginning.
    final int idcol = aCacheClass.getIdField().getColumnIndexForGet();
    String id = null;
    try {
      SysListProxy.rewind(aRS);
      id = SysListProxy.getString(aRS, idcol - 1);
    } catch (SQLException e) {
      throw new CacheException(e, "Failed to determine id of opened object");
    }
    // This SQLRow equals the key the other open paths use for the same class and id, so a proxy
    // already cached for the row is returned instead of a second one.
    final SQLRow idRow = new SQLRow(id, aCacheClass);
    QuickPersistentObject aCurrentObject = null;
    if (mCache != null) {
      aCurrentObject = (QuickPersistentObject) mCache.get(idRow);
    }
    if (aCurrentObject == null) {
      aCurrentObject = createCacheObject(aRS, aCacheClass, null, aCacheClass.getName(), id,
                                         aNoWait, 7502);
    }
    if (mPKIdMap != null) {
      mPKIdMap.put(aCandidateKey, id);
    }
    return aCurrentObject;
  }

  /**
   * Memoized existence test that returns the id or null. With aFlagLockNotRelevant false, only the
   * map is consulted, and a key not in it answers null without a query. With it true, the adapter
   * is asked and the answer is remembered as the id or as UNKNOWN_ID.
   */
  public Object existsByKey(final TableBasedClass aCacheClass, final CandidateKey aCandidateKey,
                            final boolean aFlagLockNotRelevant) throws CacheException {
    if (mPKIdMap != null) {
      Object id = mPKIdMap.get(aCandidateKey);
      if (id != null) {
        if (id == UNKNOWN_ID) {
          return null;
        }
        return id;
      }
    }
    if (!aFlagLockNotRelevant) {
      return null;
    }
    final String aSchema = aCacheClass.getSchemaName();
    final String aTable = aCacheClass.getSQLTableName();
    if (Logger.debugOn()) {
      Logger.out.println("Exists for key: " + aCandidateKey);
    }
    final Object anID = myAdapter().existsForKey(aSchema, aTable, aCandidateKey);
    if (mPKIdMap != null) {
      if (anID == null) {
        mPKIdMap.put(aCandidateKey, UNKNOWN_ID);
      } else {
        mPKIdMap.put(aCandidateKey, anID);
      }
    }
    return anID;
  }

  /**
   * Serves runClassMethod names ending in "Exists". It returns two holders, the found flag first
   * and then the id, which is null when the key has no row.
   */
  private Dataholder[] existsByKey(final String aClass, final String aMethodName, final Dataholder[] anArgs)
      throws CacheException {
    final TableBasedClass aCacheClass = (TableBasedClass) getCacheClass(aClass);
    final CandidateKey aCandidateKey = keyFromMethod(aMethodName, "Exists", aCacheClass, anArgs);
    final Object anID = existsByKey(aCacheClass, aCandidateKey, true);
    return new Dataholder[]{new Dataholder(anID != null), Dataholder.create(anID)};
  }

  /**
   * Serves runClassMethod names ending in "Open". The timeout of -1 makes the load a no-wait one.
   */
  private Dataholder[] openByKey(final String aClass, final String aMethodName, final Dataholder[] anArgs)
      throws CacheException {
    final TableBasedClass aCacheClass = (TableBasedClass) getCacheClass(aClass);
    final CandidateKey aCandidateKey = keyFromMethod(aMethodName, "Open", aCacheClass, anArgs);
    final CacheObject aResult = openByKey(aClass, aCandidateKey, -1);
    return new Dataholder[]{new Dataholder(aResult)};
  }

  /**
   * Serves runClassMethod names ending in "Delete". The key's mPKIdMap entry is dropped before the
   * delete, so a later lookup cannot reuse the old id. The holder returned always contains 1, and
   * mNoLock is passed as the lock argument.
   */
  private Dataholder[] deleteByKey(final String aClass, final String aMethodName, final Dataholder[] anArgs)
      throws CacheException {
    final TableBasedClass aCacheClass = (TableBasedClass) getCacheClass(aClass);
    final CandidateKey aCandidateKey = keyFromMethod(aMethodName, "Delete", aCacheClass, anArgs);
    final String aSchema = aCacheClass.getSchemaName();
    final String aTable = aCacheClass.getSQLTableName();
    if (Logger.debugOn()) {
      Logger.out.println("Delete for key: " + aCandidateKey);
    }
    checkPkMappingOnDelete(aCandidateKey);
    myAdapter().deleteByKey(aSchema, aTable, aCandidateKey,
                            mNoLock, aCacheClass);
    return new Dataholder[]{new Dataholder(1)};
  }

  /**
   * The key name is the method name up to the last occurrence of the suffix; "ByNameOpen" with
   * suffix "Open" gives key "ByName". Arguments are copied as strings into key positions in order;
   * arguments past the key length are ignored, and fewer arguments leave the remaining positions
   * unset.
   */
  private static CandidateKey keyFromMethod(final String aMethodName, final String aSuffix,
                                            final TableBasedClass aCacheClass, final Dataholder[] anArgs)
      throws CacheException {
    final CandidateKey aCandidateKey = aCacheClass.createKey(aMethodName.substring(0,
                                                                                   aMethodName.lastIndexOf(aSuffix)));
    final int aKeyLength = aCandidateKey.getLength();
    for (int i = 0; i < anArgs.length; i++) {
      if (i < aKeyLength) {
        aCandidateKey.set(i, anArgs[i].getString());
      }
    }
    return aCandidateKey;
  }

  /**
   * The fixed timeout of 0 always produces no-wait 1. Only the mPKIdMap entry for the key is
   * dropped before the adapter deletes the row, and the adapter's boolean is returned.
   */
  public boolean deleteObject(final String aClass, final CandidateKey aCandidateKey)
      throws CacheException {
    final int aLockTimeout = 0;
    final TableBasedClass aCacheClass = (TableBasedClass) getCacheClass(aClass);
    final String aSchema = aCacheClass.getSchemaName();
    final String aTable = aCacheClass.getSQLTableName();
    final int aNoWait = (aLockTimeout > 0) ? 0 : 1;
    checkPkMappingOnDelete(aCandidateKey);
    return myAdapter().deleteByKey(aSchema, aTable, aCandidateKey,
                                   aNoWait, aCacheClass);
  }

  /**
   * Created on first request and bound to this instance. getDetachedObjectsManagerIfExists never
   * creates one, so the close and lookup paths can test for it without side effects.
   */
  public DetachedObjectsManager getDetachedObjectsManager() {
    if (mDetachedbjectsManager == null) {
      mDetachedbjectsManager = DetachedObjectsManager.createDetachedObjectsManager(this);
    }
    return mDetachedbjectsManager;
  }

  protected DetachedObjectsManager getDetachedObjectsManagerIfExists() {
    return mDetachedbjectsManager;
  }

  /**
   * Only non-positive timeouts are accepted; the lock mode is passed on unchanged.
   */
  public CacheObject openCacheObject(final String aClass, final byte[] aBinaryOid,
                                     final int aLockMode, final int aLockTimeout)
      throws CacheException {
    if (aLockTimeout <= 0) {
      return openCacheObject(aClass, aBinaryOid, aLockMode);
    } else {
      throw new CacheException("Timeout is not supported in this implementation of Database interface.");
    }
  }

  public CacheObject openCacheObject(final String aClass, final byte[] aBinaryOid)
      throws CacheException {
    // A lock mode of -1 leads openObjectByRow to no-wait 1.
    return openCacheObject(aClass, aBinaryOid, -1);
  }

  /**
   * The Oid's class name selects the table and its id selects the row; a positive timeout is
   * rejected before any lookup.
   */
  public CacheObject openCacheObject(final Oid anOid, final int aLockMode,
                                     final int aLockTimeout) throws CacheException {
    if (aLockTimeout > 0) {
      throw new CacheException("Timeout is not supported in this implementation of Database interface.");
    }
    final SQLRow aRow = new SQLRow(this, anOid);
    return openObjectByRow(aRow, aLockMode, null);
  }

  public CacheObject openCacheObject(final String aClass, final String an25String)
      throws CacheException {
    final SQLRow aRow = new SQLRow(this, an25String, aClass);
    return openObjectByRow(aRow, -1, aClass);
  }

  public CacheObject openCacheObject(final String aClass, final String an25String,
                                     final int aLockMode)
      throws CacheException {
    final SQLRow aRow = new SQLRow(this, an25String, aClass);
    return openObjectByRow(aRow, aLockMode, aClass);
  }

  public CacheObject openCacheObject(final String aClass, final String an25String,
                                     final int aLockMode, final int aLockTimeout)
      throws CacheException {
    final SQLRow aRow = new SQLRow(this, an25String, aClass);
    if (aLockTimeout > 0) {
      throw new CacheException("Timeout is not supported in this implementation of Database interface.");
    }
    return openObjectByRow(aRow, aLockMode, aClass);
  }

  /**
   * Serial classes have no row of their own, so the bytes are deserialized into an embedded object
   * instead of being loaded. Otherwise the SQLRow constructor reads the id, and possibly a class
   * name, out of the bytes; a class name found there replaces the one passed in.
   */
  public CacheObject openCacheObject(final String aClass, final byte[] aBinaryOid,
                                     final int aLockMode) throws CacheException {
    if (((TableBasedClass) getCacheClass(aClass)).isSerial()) {
      return deserializeObject(aClass, aBinaryOid);
    }
    final SQLRow aRow;
    if (aClass != null) {
      final CacheClass aCacheClass = getCacheClass(aClass);
      if (aCacheClass == null) {
        throw new InvalidClassException("Cacahe class " + aClass + " does not exist");
      }
      aRow = new SQLRow(aBinaryOid, aCacheClass, this);
    } else {
      aRow = new SQLRow(aBinaryOid, null, this);
    }
    return openObjectByRow(aRow, aLockMode, aClass);
  }

  /**
   * A cached proxy is returned whatever the lock mode. The class to load comes from the row when
   * no SQL class is given, or when the given class starts with "%" and the row knows its class. A
   * lock mode of 0 or below becomes no-wait 1, anything positive becomes 0.
   */
  private CacheObject openObjectByRow(final SQLRow aRow, final int aLockMode, final String aSQLClass)
      throws CacheException {
    QuickPersistentObject aCurrentObject = null;
    if (mCache != null) {
      aCurrentObject = (QuickPersistentObject) mCache.get(aRow);
    }
    if (aCurrentObject != null) {
      return aCurrentObject;
    }

    String aRealClass = aSQLClass;
    if ((aSQLClass == null) || (aSQLClass.startsWith("%") && aRow.getClassName() != null)) {
      aRealClass = aRow.getClassName();
    }
    final int aNoWait = aLockMode <= 0 ? 1 : 0;
    final TableBasedClass aCacheClass = (TableBasedClass) getCacheClass(aRealClass);
    final Object aRS = loadObject(aRow, aNoWait, aCacheClass, false);
    return createCacheObject(aRS, aCacheClass, aRow, aRealClass, null, aNoWait, 7502);
  }


  /**
   * Synchronized so that the cache checks and inserts made while building one proxy do not
   * interleave with other synchronized proxy creation on this instance. The stored class name is
   * parsed from the wire data. When it differs from the requested class, the row is re-keyed under
   * the actual class, a proxy cached for it is returned, or else the row is reloaded with that
   * class's columns. The proxy is then built, cached and given any saved clean state.
   */
  private synchronized QuickPersistentObject createCacheObject(Object wire, TableBasedClass aCacheClass,
                                               SQLRow aRow, final String aSQLClass,
                                               String id, final int aNoWait, final int aStatus)
      throws CacheException {
    if (Logger.getDebugCache()) {
      Logger.out.println("Recieved data for object: " + wire);
    }
    String actualClass = parseClassName(aCacheClass, wire);
    if (actualClass != null && !actualClass.equals(aSQLClass)) {
      if (id == null) {
        // Callers that pass no id pass the row instead, so the id is taken from it before the row
        // is replaced.
        id = aRow.getId();
      }
      aRow = new SQLRow(this, id, actualClass);
      if (Logger.debugOn()) {
        System.out.println("Reloading object because it is instance of subclass: " + actualClass
                           + ", ID = " + id);
      }
      QuickPersistentObject aCO = null;
      if (mCache != null) {
        aCO = (QuickPersistentObject) mCache.get(aRow);
      }
      if (aCO != null) {
        if (Logger.debugOn()) {
          System.out.println("Using Cached instance");
        }
        return aCO;
      }
      aCacheClass = (TableBasedClass) getCacheClass(actualClass);
      wire = loadObject(aRow, aNoWait, aCacheClass, false);
    }
    final QuickPersistentObject aCurrentObject = newQuickPersistentObject(aCacheClass, wire, aStatus);
    // addToMap throws IllegalStateException if a different proxy is already stored under this row.
    addToMap(aCurrentObject, aRow, aSQLClass, id);
    checkObjectCleanState(aCurrentObject);
    return aCurrentObject;
  }


  /**
   * Takes a row already fetched as wire data, reads its id, and returns the proxy cached for that
   * id or builds, caches and returns a new one. Unlike createCacheObject, it does not read the
   * stored class name, so the proxy is built for aClass as given.
   */
  protected QuickPersistentObject processOpenedObject(String aClass, Object wire)
      throws CacheException {
    if (Logger.getDebugCache()) {
      Logger.out.println("Recieved data for object: [" + aClass + "] " + wire);
    }

    final TableBasedClass aCacheClass = (TableBasedClass) getCacheClass(aClass);
    final int idcol = aCacheClass.getIdField().getColumnIndexForGet();
    String id = null;
    try {
      id = SysListProxy.getString(wire, idcol - 1);
    } catch (SQLException e) {
      throw new CacheException(e, "Failed to determine id of opened object");
    }
    final SQLRow idRow = new SQLRow(id, aCacheClass);
    QuickPersistentObject aCurrentObject = null;
    if (mCache != null) {
      aCurrentObject = (QuickPersistentObject) mCache.get(idRow);
    }
    if (aCurrentObject != null) {
      return aCurrentObject;
    }
    aCurrentObject = newQuickPersistentObject(aCacheClass, wire, 7502);
    addToMap(aCurrentObject, idRow, aClass, id);
    checkObjectCleanState(aCurrentObject);
    return aCurrentObject;

  }

  /**
   * If the detached objects manager has recorded this oid as clean (closeObject(Object,
   * QuickCacheObject) stores that), the new proxy's read state is cleared.
   */
  private void checkObjectCleanState(final CacheObject aCurrentObject) throws CacheException {
    if (mDetachedbjectsManager != null) {
      final Oid oid = aCurrentObject.getOid();
      if (mDetachedbjectsManager.isCleanState(oid)) {
        aCurrentObject.clearReadState();
      }
    }
  }

  /**
   * Add an entry to the cache.
   * Throws an IllegalStateException if the cache already contains an entry with a different value for the key.
   * If this happens, the object is erroneously in the cache twice.
   * <p/>
   * If called with a null row, a new one will be created.
   */
  protected void addToMap(final QuickPersistentObject aCurrentObject, SQLRow aRow, String aClass,
                          String id) throws CacheException {
    if (mCache == null) {
      return;
    }
    if (aRow == null) {
      aRow = new SQLRow(this, id, aClass);
    }

    // put returns the old mapping; adding the same proxy again is allowed and only a different
    // proxy fails.
    final Object previous = mCache.put(aRow, aCurrentObject);
    if (previous != null) {
      if (previous != aCurrentObject) {
        throw new IllegalStateException("Replacing an object in Cache!");
      }
    }
  }

  /**
   * Removes by class and id; this does nothing when caching is disabled.
   */
  protected void removeFromMap(String aClass, String id) throws CacheException {
    if (mCache == null) {
      return;
    }
    final SQLRow idRow = new SQLRow(this, id, aClass);
    mCache.remove(idRow);
  }

  protected String getColumnSQL(final TableBasedClass aCacheClass)
      throws CacheException {
    return aCacheClass.getColumnsSQL();
  }

  /**
   * Builds "select <columns> from <quoted table>" and appends " where " plus aQuery as given,
   * unless aQuery is null or blank. For example, "Age > 30" gives "select ... from T where Age >
   * 30".
   */
  public Iterator openByQuery(final String aClass, final String aQuery)
      throws CacheException {
    final TableBasedClass aCacheClass = (TableBasedClass) getCacheClass(aClass);
    final String aTable = aCacheClass.getFullSQLTableNameQuoted();
    String sql = "select " + getColumnSQL(aCacheClass)
                 + " from " + aTable;
    if (aQuery != null && aQuery.trim().length() > 0) {
      sql = sql + " where " + aQuery;
    }
    return openByQuery(sql, aCacheClass, null);
  }

  /**
   * Same SQL building; args are bound in order to the '?' markers of aQuery.
   */
  public Iterator openByQuery(final String aClass, final String aQuery, final Object[] args)
      throws CacheException {
    final TableBasedClass aCacheClass = (TableBasedClass) getCacheClass(aClass);
    final String aTable = aCacheClass.getFullSQLTableNameQuoted();
    String sql = "select " + getColumnSQL(aCacheClass)
                 + " from " + aTable;
    if (aQuery != null && aQuery.trim().length() > 0) {
      sql = sql + " where " + aQuery;
    }
    return openByQuery(sql, aCacheClass, args);
  }

  /**
   * The adapter receives the table name and the query text unchanged.
   */
  protected int countObjects(final String aClass, final String aQuery) throws CacheException {
    final TableBasedClass aCacheClass = (TableBasedClass) getCacheClass(aClass);
    final String aTable = aCacheClass.getFullSQLTableNameQuoted();
    return myAdapter().countElements(aTable, aQuery);
  }

  /**
   * The SQL executed is whatever the buffer holds after SQLParser.forBulkLoad returns, and the
   * class it reports decides how rows become proxies.
   */
  public Iterator openByQuery(final String aQuery) throws CacheException {
    final StringBuffer aUnquoted = new StringBuffer(aQuery);
    final TableBasedClass aCacheClass = (TableBasedClass) SQLParser.forBulkLoad(aUnquoted,
                                                                                this, null);
    return openByQuery(aUnquoted.toString(), aCacheClass, null);
  }

  public Iterator openByQuery(final String aQuery, final Object[] args)
      throws CacheException {
    final StringBuffer aUnquoted = new StringBuffer(aQuery);
    final TableBasedClass aCacheClass = (TableBasedClass) SQLParser.forBulkLoad(aUnquoted,
                                                                                this, null);
    return openByQuery(aUnquoted.toString(), aCacheClass, args);
  }

  /**
   * The adjustSQL hook runs first. idcol becomes 0-based for SysListProxy reads. On success the
   * statement stays open: the iterator closes it with its result set when exhausted, or earlier
   * through closeStatement(Iterator).
   */
  private Iterator openByQuery(final String aQuery, final TableBasedClass aCacheClass,
                               final Object[] args)
      throws CacheException {
    final String aSQL = adjustSQL(aCacheClass, aQuery);
    final int idcol = aCacheClass.getIdField().getColumnIndexForGet() - 1;
    if (Logger.getDebugCache()) {
      Logger.out.println("Opening by query: " + aSQL);
    }
    try {
      final PreparedStatement pStmt = getStatementForOpen(aSQL);
      final ResultSet aRS;
      try {
        if (args != null) {
          for (int i = 0; i < args.length; i++) {
            // Null arguments are bound as VARCHAR nulls, because setObject with null gives the
            // driver no type.
            if (args[i] == null) {
              pStmt.setNull(i + 1, Types.VARCHAR);
            } else {
              pStmt.setObject(i + 1, args[i]);
            }
          }
        }
        aRS = RDBMSAdapter.executeQuery(pStmt);
      } catch (SQLException e) {
        // A failure to close is ignored so that the original SQLException is the one reported.
        try {
          pStmt.close();
        } catch (SQLException ignored) {
          // the original failure is reported below
        }
        throw e;
      }
      return getResultSetIterator(aRS, aCacheClass, idcol);
    } catch (SQLException e) {
      throw new CacheServerException(e, "Failed to open objects of class " + aCacheClass.getName()
                                   + " by query: " + aSQL);
    }
  }

  /**
   * Lookup only; it never loads. Returns null when the row is not cached or caching is disabled.
   */
  public CacheObject getProxyFromCache(final CacheClass aCacheClass, final String anID) {
    if (mCache == null) {
      return null;
    }
    final SQLRow id = new SQLRow(anID, aCacheClass);
    return (CacheObject) mCache.get(id);
  }

  /**
   * Hook for subclasses to rewrite query SQL; the base version returns it unchanged.
   */
  protected String adjustSQL(final TableBasedClass aCacheClass, final String aSQL)
      throws CacheException {
    return aSQL;
  }

  /**
   * The iterator reads each row's id from 0-based list position idcol.
   */
  protected abstract Iterator getResultSetIterator(ResultSet aRS,
                                                   final TableBasedClass aCacheClass,
                                                   final int idcol)
      throws CacheException;

  /**
   * The caller owns and must close the returned statement.
   */
  private PreparedStatement getStatementForOpen(final String aQuery)
      throws SQLException {
    return myConnection().prepareStatement(aQuery);

  }

  /**
   * Output holds cached objects first, as new Java instances, followed by the loaded rows in the
   * order the adapter returns them. When every id is cached, no query is sent. A lock mode of 0 or
   * below gives no-wait 1.
   */
  public Collection openObjects(final String aClass, final Collection someIDs, final int aLockMode)
      throws CacheException {
    final List output = new ArrayList(someIDs.size());
    final Object anInput = createSysList();
    try {
      final Object aRequest = prepareForBulkLoad(output, anInput, aClass, someIDs);
      if (aRequest == null) {
        return output;
      }
      int aLockType = aLockMode <= 0 ? 1 : 0;
      final Object result = bulkLoad(aClass, aRequest, aLockType);
      postBulkLoad(output, aRequest, result, aClass, aLockType);
    } catch (SQLException e) {
      throw new CacheException(e, "Error opening a set of object of class " + aClass);
    }
    return output;

  }

  /**
   * Adds already cached objects to the output and builds the request list (count followed by ids)
   * for the rest.
   *
   * @return the request list, or null if there is nothing left to load
   */
  private Object prepareForBulkLoad(final List output, final Object anInput, final String aClass, final Collection someIDs)
      throws CacheException, SQLException {
    // With caching: for ids [5, 7, 9] where 7 is cached, output gets 7's instance and the request
    // becomes [2, "5", "9"]. Non-string ids are turned into strings with toString first.
    if (mCache != null) {
      int aNumToOpen = 0;
      for (Object id : someIDs) {
        if (!(id instanceof String)) {
          id = id.toString();
        }
        final SQLRow aRow = new SQLRow(this, (String) id, aClass);
        final Object o = mCache.get(aRow);
        if (o != null) {
          output.add(((CacheObject) o).newJavaInstance());
        } else {
          SysListProxy.setString(anInput, (String) id);
          aNumToOpen++;
        }
      }
      if (aNumToOpen == 0) {
        return null;
      }
      // The count has to come before the ids, so a new list is started with the count and the
      // collected ids are appended to it.
      final Object aCountedInput = SysListProxy.createSysList(getConnectionInfo());
      SysListProxy.setInteger(aCountedInput, aNumToOpen);
      SysListProxy.concatenate(aCountedInput, anInput);
      return aCountedInput;
    } else {
      // Without caching every id is requested, count first, and the ids are added as the objects
      // given.
      SysListProxy.setInteger(anInput, someIDs.size());
      for (final Object o : someIDs) {
        SysListProxy.setObject(anInput, o);
      }
    }
    return anInput;
  }

  /**
   * anInput is rewound so the first read returns the count; each later getString consumes the next
   * id, pairing ids with result rows by position. Each result row is cut as
   * getNumberOfColumnsForGet elements. A row count different from the requested count raises
   * SystemError after all returned rows have been turned into proxies.
   */
  private void postBulkLoad(final List output, final Object anInput, final Object result, final String aClass,
                            final int aNoWait)
      throws CacheException, SQLException {
    SysListProxy.rewind(anInput);
    final int aRequested = SysListProxy.getInteger(anInput);
    int aLoaded = 0;
    final TableBasedClass aCacheClass = (TableBasedClass) getCacheClass(aClass);
    while (!SysListProxy.atEnd(result)) {
      final Object oneRow = SysListProxy.getSubList(result, aCacheClass.getNumberOfColumnsForGet());
      final CacheObject proxy = createCacheObject(oneRow, aCacheClass, null, aClass, SysListProxy.getString(anInput), aNoWait, 7502);
      output.add(proxy.newJavaInstance());
      aLoaded++;
    }
    if (aLoaded != aRequested) {
      throw new SystemError("Only " + aLoaded + " out of " + aRequested + " objects were opened.");
    }
  }

  /**
   * Reads the stored class value and returns the '~'-separated segment before the last '~'. For
   * "~A.B~A.B.C~", the last '~' is at 10, the prefix is "~A.B~A.B.C", and the result is "A.B.C". A
   * null column gives null, which means no class check.
   */
  private static String parseClassName(final TableBasedClass aCacheClass, final Object aWire)
      throws CacheException {
    final int aClassNameCol = aCacheClass.getXClassNameColumn();
    String className = null;
    try {
      SysListProxy.rewind(aWire);
      className = SysListProxy.getString(aWire, aClassNameCol - 1);
    } catch (SQLException e) {
      throw new CacheException(e, "Failed to determine real class of opened object");
    }
    if (className == null) {
      return null;
    }
    // the class name is the '~'-separated segment before the last '~'
    final int aLastTilde = className.lastIndexOf('~');
    final String aPrefix = className.substring(0, aLastTilde);
    return aPrefix.substring(aPrefix.lastIndexOf('~') + 1, aLastTilde);
  }

  /**
   * Load interceptors are asked first and the first non-null answer wins. Otherwise the row is
   * loaded with no-wait 1, with the skip flag set so the interceptors are not asked a second time.
   */
  protected Object loadObject(final String anID, final TableBasedClass aCacheClass)
      throws CacheException {
    if (mLoadInterceptors != null) {
      for (final LoadInterceptor interceptor : (Set<LoadInterceptor>) mLoadInterceptors) {
        final Object result = interceptor.process(aCacheClass, anID);
        if (result != null) {
          return result;
        }
      }
    }
    final SQLRow aRow = new SQLRow(anID, aCacheClass);
    return loadObject(aRow, 1, aCacheClass, true);
  }

  /**
   * Without the skip flag, interceptors are consulted here too. A null from the adapter becomes a
   * CacheException with code 5809.
   */
  private Object loadObject(final SQLRow aRow, final int aNoWait, final TableBasedClass aCacheClass, final boolean aFlagSkipIntercept)
      throws CacheException {
    if (!aFlagSkipIntercept && mLoadInterceptors != null) {
      for (final LoadInterceptor interceptor : (Set<LoadInterceptor>) mLoadInterceptors) {
        final Object result = interceptor.process(aCacheClass, aRow.getId());
        if (result != null) {
          return result;
        }
      }
    }
    final Object aRS = myAdapter().load(aRow.schema, aRow.table, aRow.getId(),
                                        aNoWait, aCacheClass);
    if (aRS == null) {
      throw new CacheException("Failed to open object of class " + aRow.getClassName()
                               + " with id " + aRow.getId(), 5809);
    }
    return aRS;
  }

  /**
   * anInput is the counted request list built by prepareForBulkLoad.
   */
  private Object bulkLoad(final String aClass, final Object anInput, final int aNoWait)
      throws CacheException {
    final CacheClass aCacheClass = getCacheClass(aClass);
    if (aCacheClass == null) {
      throw new CacheException("Cache class " + aClass + " does not exist");
    }
    final SQLRow aRow = new SQLRow(aCacheClass);
    final Object aRS = myAdapter().bulkLoad(aRow.schema, aRow.table,
                                            anInput, aNoWait);
    if (aRS == null) {
      throw new CacheException("Failed to open set of objects of class " + aRow.getClassName(), 5809);
    }
    return aRS;
  }


  /**
   * Verification runs at most once per class, under the class object's monitor, so concurrent
   * first uses do not both verify.
   */
  public CacheObject newCacheObject(final String aClass)
      throws CacheException {
    final TableBasedClass aCacheClass = (TableBasedClass) getCacheClass(aClass);
    synchronized (aCacheClass) {
      if (!aCacheClass.isVerified()) {
        aCacheClass.verifyClass();
      }
    }
    if (aCacheClass.isPersistent()) {
      if (mBackWithPOJO) {
        return QuickPersistentObject.createPojoBackedObject(aCacheClass, null);
      }
      return QuickPersistentObject.createArrayBackedObject(aCacheClass);
    }
    // Non-persistent classes get an embedded proxy, backed by SerialStorage when the class has
    // serial storage.
    if (aCacheClass.hasSerialStorage()) {
      final SerialStorage store = new SerialStorage(aCacheClass, null);
      return new QuickEmbeddedObject(store);
    }
    return new QuickEmbeddedObject(aCacheClass);
  }

  private QuickPersistentObject newQuickPersistentObject(TableBasedClass aCacheClass, Object wire,
                                                         final int aStatus) throws CacheException {
    if (mBackWithPOJO) {
      return QuickPersistentObject.createPojoBackedObject(aCacheClass, wire, aStatus);
    }
    return QuickPersistentObject.createArrayBackedObject(aCacheClass, wire, aStatus);
  }

  /**
   * The bytes are wrapped as a SysList bound to this instance's connection info.
   */
  public CacheObject deserializeObject(final String aClass, final byte[] aBinaryOid)
      throws CacheException {
    return deserializeObject(aClass, SysListProxy.createSysList(aBinaryOid, getConnectionInfo()));
  }

  public CacheObject deserializeObject(final String aClass, final Object aData)
      throws CacheException {
    final SerialStorage store = new SerialStorage(this, aClass, aData);
    return new QuickEmbeddedObject(store);
  }

  /**
   * A null or exhausted list gives null. A CacheException keeps only its message in the
   * SQLException.
   */
  public Object deserialize(final Object aData) throws SQLException {
    try {
      if (aData == null || SysListProxy.atEnd(aData)) {
        return null;
      }
      return deserializeObject(null, aData).newJavaInstance();
    } catch (final CacheException e) {
      throw new SQLException(e.getMessage());
    }
  }

  public CacheObject newClientObject(final String aClass)
      throws CacheException {
    return newCacheObject(aClass);
  }

  /**
   * Constructor arguments are only accepted when null or empty.
   */
  public CacheObject newCacheObject(final String aClass, final String anArgs)
      throws CacheException {
    if (anArgs == null || anArgs.length() == 0) {
      return newCacheObject(aClass);
    }
    throw new CacheException("Constructor with argument is not  supported in Light mode.");
  }

  /**
   * SQLRow(String) splits the class name at its last dot to get schema and table; mNoLock and
   * aLockMode both go to the adapter.
   */
  protected ArrayList getListOfReferencesAsChildTable(final String className, final Object anOref,
                                                      final int aCollkey, final int aCollectionType, final int aLockMode)
      throws CacheException {
    final SQLRow aRow = new SQLRow(className);
    return myAdapter().getListAsChildTable(aRow.schema, aRow.table, anOref, aCollkey, aCollectionType,
                                           mNoLock, aLockMode);
  }

  protected HashMap getArrayOfReferencesAsChildTable(final String className, final Object anOref,
                                                     final int aCollkey, final int aCollectionType, final int aLockMode) throws CacheException {
    final SQLRow aRow = new SQLRow(className);
    return myAdapter().getArrayAsChildTable(aRow.schema, aRow.table, anOref, aCollkey, aCollectionType,
                                            mNoLock, aLockMode);
  }

  public void createObjects(final String aClass, final Collection someObjects)
      throws CacheException {
    createObjects(aClass, someObjects, false);
  }

  /**
   * For example, with mMaxBatchSize 1024, 2500 objects are sent in three calls of 1024, 1024 and
   * 452. The batch list is reused and cleared after each call.
   */
  public void createObjects(final String aClass, final Collection someObjects, final boolean aForceSave)
      throws CacheException {
    final int aCollectionSize = someObjects.size();
    if (Logger.getDebugCache()) {
      Logger.out.println("Creating " + aCollectionSize + " objects of type " + aClass);
    }
    if (mMaxBatchSize > 0 && aCollectionSize > mMaxBatchSize) {
      int aBatchNo = 1;
      int aCounter = 0;
      final Iterator iterator = someObjects.iterator();
      ArrayList someBatch = new ArrayList(mMaxBatchSize);
      while (iterator.hasNext()) {
        for (aCounter = 0; iterator.hasNext() && aCounter < mMaxBatchSize; aCounter++) {
          someBatch.add(iterator.next());
        }
        if (Logger.getDebugCache()) {
          Logger.out.println(">>> Batch # " + aBatchNo + ": " + aCounter + " objects");
        }
        createObjects(aClass, someBatch, aCounter, aForceSave);
        someBatch.clear();
        aBatchNo++;
      }
    } else {
      createObjects(aClass, someObjects, aCollectionSize, aForceSave);
    }
  }

  /**
   * The request is a count followed by one concatenated row per object. Status 0 or 1 needs
   * nothing more, status 2 queues the object for a second save after all ids are known, and any
   * other status fails. The shared row list is cleared before reuse from the second object on.
   */
  private void createObjects(final String aClass, final Collection someObjects, final int aCollectionSize, final boolean aForceSave)
      throws CacheException {
    final Object anInput = createSysList();
    try {
      SysListProxy.setInteger(anInput, aCollectionSize);
    } catch (SQLException e) {
      throw new SystemError(e, "Weird error: empty list is corrupted.");
    }
    int progressCounter = 0;
    List forSecondSave = new ArrayList(); //can not call save() in the middle of iteration
    final Object row = createSysList();
    for (final Object o : someObjects) {
      QuickPersistentObject ro = null;
      if (o instanceof QuickPersistentObject) {
        ro = (QuickPersistentObject) o;
      } else {
        //assume a Java Persistent
        ro = (QuickPersistentObject) ((Persistent) o).getProxy();
      }
      if (progressCounter > 0) {
        SysListProxy.clearList(row);
      }
      final int aStatus = ro.save(row, true, false, aForceSave);
      switch (aStatus) {
        case 0:
        case 1:
          break;
        case 2:
          forSecondSave.add(o);
          break;
        default:
          throw new SystemError("Unknown code from save.");
      }
      try {
        SysListProxy.concatenate(anInput, row);
      } catch (SQLException e) {
        throw new SystemError(e, "Data is corrupted.");
      }
      if (Logger.getDebugCache()) {
        Logger.out.println(progressCounter + ": values: " + row.toString());
      }
      progressCounter++;
    }
    final TableBasedClass aCacheClass = (TableBasedClass) getCacheClass(aClass);
    final SQLRow aRow = new SQLRow(aCacheClass);
    // The adapter returns the new ids in the same order the rows were appended. The loop reads
    // them one by one and pairs them with objects by iterating the same collection again, so its
    // iteration order must not change in between.
    final Object oids = myAdapter().bulkCreate(aRow.schema, aRow.table, 4, anInput, mNoLock);
    final ColumnBasedField idField = aCacheClass.getIdField();
    int aCreated = 0;
    for (Iterator it = someObjects.iterator(); it.hasNext();) {
      Object oid = null;
      try {
        oid = SysListProxy.getObject(oids);
      } catch (SQLException e) {
        throw new CacheException(e, "Only " + aCreated + " objects were created successfully.");
      }
      QuickPersistentObject ro = null;
      final Object next = it.next();
      if (next instanceof QuickPersistentObject) {
        ro = (QuickPersistentObject) next;
      } else {
        ro = (QuickPersistentObject) ((Persistent) next).getProxy();
      }
      ro.setProperty(idField, Dataholder.create(oid), false, true);
      if (mPKIdMap != null) {
        checkPkMappingOnCreate(aCacheClass, ro, oid);
      }
      aCreated++;
    }
    if (Logger.getDebugCache()) {
      Logger.out.println("Scheduling for second save: " + forSecondSave.size() + " objects");
    }
    // From here, the first single load of one of these new rows fetches all of them in one bulk
    // call. When forSecondSave is non-empty, the saveObjects call below drops this class's
    // interceptors again, this one included.
    addLoadInterceptor(new LoadInterceptor(aCacheClass, aCollectionSize, oids));
    if (!forSecondSave.isEmpty()) {
      saveObjects(aClass, forSecondSave);
    }
    for (final Object o : someObjects) {
      QuickPersistentObject ro = null;
      if (o instanceof QuickPersistentObject) {
        ro = (QuickPersistentObject) o;
      } else {
        //assume a Java Persistent
        ro = (QuickPersistentObject) ((Persistent) o).getProxy();
      }
      // Every object gets afterSave, including those saved a second time.
      ro.afterSave(null, true);
    }
  }

  /**
   * The worker is created once and keeps the mNoLock value current at that moment; a later
   * setDefaultLockMode does not reach it.
   */
  public synchronized QuickBulkInsertWorker getBulkInserter() {
    if (mQuickBulkInsertWorker == null) {
      mQuickBulkInsertWorker = new QuickBulkInsertWorkerPT(this, mNoLock);
    }
    return mQuickBulkInsertWorker;
  }

  /**
   * Does nothing when no worker has been created.
   */
  public void checkBulkInserter() throws Exception {
    if (mQuickBulkInsertWorker != null) {
      mQuickBulkInsertWorker.checkForException();
    }
  }

  public void saveObjects(final String aClass, final Collection someObjects)
      throws CacheException {
    saveObjects(aClass, someObjects, true);
  }

  /**
   * With the flag set, this class's interceptors are dropped before writing, so no later load of
   * the class is served from bulk data fetched before this save. Batching works as in
   * createObjects.
   */
  public void saveObjects(final String aClass, final Collection someObjects, final boolean aFlagInvalidateSkipIntercepts)
      throws CacheException {
    if (aFlagInvalidateSkipIntercepts) {
      invalidateLoadInterceptors(aClass);
    }
    final int aCollectionSize = someObjects.size();
    if (Logger.getDebugCache()) {
      Logger.out.println("Saving " + aCollectionSize + " objects of type " + aClass);
    }
    int aCounter = 0;
    if (mMaxBatchSize > 0 && aCollectionSize > mMaxBatchSize) {
      int aBatchNo = 1;
      final Iterator iterator = someObjects.iterator();
      ArrayList someBatch = new ArrayList(mMaxBatchSize);
      while (iterator.hasNext()) {
        for (aCounter = 0; iterator.hasNext() && aCounter < mMaxBatchSize; aCounter++) {
          someBatch.add(iterator.next());
        }
        if (Logger.getDebugCache()) {
          Logger.out.println(">>> Batch # " + aBatchNo + ": " + aCounter + " objects");
        }
        saveObjects(aClass, someBatch, aCounter);
        someBatch.clear();
        aBatchNo++;
      }
    } else {
      saveObjects(aClass, someObjects, aCollectionSize);
    }
  }

  /**
   * Each row starts with the object's id string, and save then appends the values. Status 0 needs
   * no follow-up, 1 marks the object for afterSave, and 2 also queues an individual save(false)
   * after the bulk store. commitFlags is indexed by iteration position, so both loops over
   * someObjects must see the same order.
   */
  private void saveObjects(final String aClass, final Collection someObjects, final int aCollectionSize)
      throws CacheException {
    final Object anInput = createSysList();
    try {
      SysListProxy.setInteger(anInput, aCollectionSize);
    } catch (SQLException e) {
      throw new SystemError(e, "Weird error: empty list is corrupted.");
    }
    int progressCounter = 0;
    final List forSecondSave = new ArrayList(); //can not call save() in the middle of iteration
    final Object row = SysListProxy.createSysList(getConnectionInfo());
    final boolean[] commitFlags = new boolean[aCollectionSize];
    // Collects the saved ids so the interceptor added below can bulk-load these rows on demand.
    Object someIDs = SysListProxy.createSysList(getConnectionInfo()); //used for LoadInterceptor
    for (final Object o : someObjects) {
      QuickPersistentObject ro;
      if (o instanceof QuickPersistentObject) {
        ro = (QuickPersistentObject) o;
      } else {
        ro = (QuickPersistentObject) ((Persistent) o).getProxy();
      }
      if (progressCounter > 0) {
        SysListProxy.clearList(row);
      }
      try {
        final String idStr = ro.getId().toString();
        SysListProxy.setString(row, idStr);
        SysListProxy.setString(someIDs, idStr);
      } catch (SQLException e) {
        throw new SystemError(e, "List is corrupted.");
      }
      final int aStatus = ro.save(row, true, false, false);
      switch (aStatus) {
        case 0:
          break;
        case 2:
          forSecondSave.add(o);
          // falls through: the object is committed as well
        case 1:
          commitFlags[progressCounter] = true;
          break;
        default:
          throw new SystemError("Unknown code from save.");
      }
      try {
        SysListProxy.concatenate(anInput, row);
      } catch (SQLException e) {
        throw new SystemError(e, "List is corrupted.");
      }
      if (Logger.getDebugCache()) {
        Logger.out.println(progressCounter + ": values: " + row.toString());
      }
      progressCounter++;
    }
    final TableBasedClass aCacheClass = (TableBasedClass) getCacheClass(aClass);
    if (aCacheClass == null) {
      throw new CacheException("Cache class " + aClass + " does not exist");
    }
    final SQLRow aRow = new SQLRow(aCacheClass);

    myAdapter().bulkStore(aRow.schema, aRow.table, anInput, mNoLock);

    if (Logger.getDebugCache()) {
      Logger.out.println("Scheduling for second save: " + forSecondSave.size() + " objects");
    }
    for (final Object o1 : forSecondSave) {
      QuickPersistentObject ro;
      if (o1 instanceof QuickPersistentObject) {
        ro = (QuickPersistentObject) o1;
      } else {
        ro = (QuickPersistentObject) ((Persistent) o1).getProxy();
      }
      ro.save(false);
    }
    addLoadInterceptor(new LoadInterceptor(aCacheClass, aCollectionSize, someIDs));
    progressCounter = 0;
    for (final Object o : someObjects) {
      QuickPersistentObject ro;
      if (o instanceof QuickPersistentObject) {
        ro = (QuickPersistentObject) o;
      } else {
        ro = (QuickPersistentObject) ((Persistent) o).getProxy();
      }
      if (commitFlags[progressCounter]) {
        ro.afterSave(null, true);
      }
      progressCounter++;
    }
  }

  /**
   * All interceptors are dropped, then each cached proxy whose state has every bit of 0xff10 set
   * is saved. This does nothing when caching is disabled.
   */
  public synchronized void saveAllObjects() throws CacheException {
    if (mCache == null) {
      return;
    }
    if (Logger.getDebugCache()) {
      Logger.out.println(">>> Saving all modified objects.");
    }
    mLoadInterceptors = null;
    final Collection collection = mCache.values();
    for (final Object aCollection : collection) {
      final QuickPersistentObject ro = (QuickPersistentObject) aCollection;
      if ((ro.getState() & 0xff10) == 0xff10) {
        ro.save(true);
      }
    }
    if (Logger.getDebugCache()) {
      Logger.out.println("<<< Finished saving all modified objects.");
    }
  }

  /**
   * The adapter creates the row, using the id field's JDBC type for the returned id. When it
   * returns no id and the class has an id key field, that property's value stands in as the
   * result. The result is recorded through checkPkMappingOnCreate.
   */
  protected Object create(final TableBasedClass aCacheClass, final Object aPayload,
                          QuickPersistentObject po)
      throws CacheException {
    final SQLRow aRow = new SQLRow(aCacheClass);
    if (Logger.getDebugCache()) {
      Logger.out.println("Creating object of type " + aCacheClass.getName());
      Logger.out.println("Values: " + aPayload.toString());
    }
    final int aType = aCacheClass.getIdField().getJDBCType();
    final Object oid = myAdapter().create(aRow.schema, aRow.table,
                                          aType, aPayload, mNoLock, aCacheClass);
    Object pkval = oid;
    if (aCacheClass.getIdKeyField() != null && oid == null) {
      pkval = po.getProperty(aCacheClass.getIdKeyField());
    }

    if (mPKIdMap != null) {
      checkPkMappingOnCreate(aCacheClass, po, pkval);
    }
    return pkval;
  }

  /**
   * Skipped when the class has no best candidate key or has an id placeholder. The key is filled
   * from the proxy's values, and the entry is replaced only when it holds UNKNOWN_ID: a key
   * earlier found missing now maps to the new id, while a key never looked up stays absent.
   */
  private void checkPkMappingOnCreate(TableBasedClass aCacheClass, QuickPersistentObject po,
                                      final Object oid) throws CacheException {
    if (aCacheClass.getBestCandidateKey() == null) {
      return;
    }
    if (aCacheClass.getIdPlaceholder() != null) {
      return;
    }
    final CandidateKey candidateKey = aCacheClass.createBestCandidateKey();
    po.setKeyValues(candidateKey);
    if (mPKIdMap.get(candidateKey) == UNKNOWN_ID) {
      mPKIdMap.put(candidateKey, oid);
    }
  }

  /**
   * Builds the best candidate key from the proxy's current values so that the matching mPKIdMap
   * entry can be dropped.
   */
  private void checkPkMappingOnDelete(final TableBasedClass aCacheClass, QuickPersistentObject po)
      throws CacheException {
    if (aCacheClass.getBestCandidateKey() == null) {
      return;
    }
    final CandidateKey candidateKey = aCacheClass.createBestCandidateKey();
    po.setKeyValues(candidateKey);
    checkPkMappingOnDelete(candidateKey);
  }

  private void checkPkMappingOnDelete(final CandidateKey candidateKey) throws CacheException {
    if (mPKIdMap != null) {
      mPKIdMap.remove(candidateKey);
    }
  }

  /**
   * Child rows use a VARCHAR index type, and the adapter's result is taken as the new id string.
   */
  protected String createChild(final CacheClass aCacheClass, final Object aPayload,
                               final Object aParentID, final QuickPersistentObject ro)
      throws CacheException {
    final SQLRow aRow = new SQLRow(aCacheClass);
    final String id = (String) saveChildRow(aRow, aPayload, Types.VARCHAR, aParentID);
    if (mPKIdMap != null) {
      checkPkMappingOnCreate((TableBasedClass) aCacheClass, ro, id);
    }
    return id;
  }

  protected void save(final Oid anOref, final Object values) throws CacheException {
    // Interceptors for the class are dropped before the update, so later loads read the updated
    // row rather than bulk data fetched earlier.
    invalidateLoadInterceptors(anOref.getClassName());
    final SQLRow aRow = new SQLRow(this, anOref);
    if (Logger.getDebugCache()) {
      Logger.out.print("Updating object of type " + aRow.getClassName());
      Logger.out.println("; id: " + aRow.getId());
      Logger.out.println("Values: " + values.toString());
    }
    myAdapter().store(aRow.schema, aRow.table, aRow.getId(),
                      values, mNoLock,
                      (TableBasedClass) getCacheClass(aRow.getClassName()));
  }

  /**
   * Replaces all child rows of the parent: the old ones are removed, then each element is inserted
   * under a 1-based integer key, so [a, b, c] gets keys 1, 2 and 3.
   */
  protected void saveChildList(final String className, final String anId, final List theElements,
                               final boolean aSaveChaperones) throws CacheException {
    final SQLRow aRow = new SQLRow(className);
    myAdapter().childTableRowRemove(aRow.schema, aRow.table, anId, mNoLock);
    final int keytype = getKeyColumn(className);
    int count = 0;
    for (final Object o : theElements) {
      saveValueAsChild(aRow, anId, Types.INTEGER, keytype, new Integer(++count), o,
                       aSaveChaperones, true);
    }
  }

  public boolean isLightConnection() {
    return true;
  }

  /**
   * Same replace-all as saveChildList, but keyed by the map's keys as VARCHAR, in entrySet order.
   */
  protected void saveChildArray(final String className, final String anId, final Map theElements,
                                final boolean aSaveSequentialData) throws CacheException {
    final SQLRow aRow = new SQLRow(className);
    myAdapter().childTableRowRemove(aRow.schema, aRow.table, anId, mNoLock);
    final int keytype = getKeyColumn(className);
    for (final Object o : theElements.entrySet()) {
      final Map.Entry me = (Map.Entry) o;
      saveValueAsChild(aRow, anId, Types.VARCHAR, keytype, me.getKey(), me.getValue(),
                       aSaveSequentialData, false);
    }
  }

  /**
   * -1 when the class is not registered. Callers put the key first when this is 0 and the value
   * first otherwise.
   */
  protected int getKeyColumn(final String className) throws CacheException {
    final TableBasedClass aCacheClass = (TableBasedClass) mClassMap.get(className);
    if (aCacheClass == null) {
      return -1;
    }
    return aCacheClass.getKeyColumn();
  }

  /**
   * Persistent values are stored as references and RegisteredObjects as serial columns; anything
   * else is stored as a plain datatype. Persistent is tested first. SQLExceptions from filling
   * lists become SystemError.
   */
  private void saveValueAsChild(final SQLRow aRow, final String anId, final int anIndexType, final int keytype,
                                final Object key, final Object value,
                                final boolean aSaveSequentialData, final boolean aFlagIgnoreList)
      throws CacheException {
    try {
      if (value instanceof Persistent) {
        savePersistentAsChild(aRow, anId, anIndexType, keytype, key, (Persistent) value,
                              aSaveSequentialData);

      } else if (value instanceof RegisteredObject) {
        saveSerialAsChild(aRow, anId, anIndexType, keytype, key, (RegisteredObject) value,
                          aSaveSequentialData, aFlagIgnoreList);
      } else {
        saveDatatypeAsChild(aRow, anId, anIndexType, keytype, key, value);
      }

    } catch (SQLException e) {
      throw new SystemError(e, "Failed to stuff values to SysList");
    }
  }

  /**
   * Builds one child row from the serial object's properties. With 7 cached elements, aPropsNumber
   * is 5, and slots 0 and 1 hold the key in the order keytype picks. Each property goes to slot
   * getColumnIndexForSet() - 2, and slots left as UNCHANGED_OBJECT are written as undefined.
   */
  private void saveSerialAsChild(final SQLRow aRow, final String anId, final int anIndexType, final int keytype,
                                 final Object key, final RegisteredObject value,
                                 final boolean aSaveSequentialData, final boolean aFlagIgnoreList)
      throws CacheException, SQLException {
    // Metadata is looked up under the row's "schema.table" string, not under the class name.
    final TableBasedClass aCacheClass = getCacheClass(value.getCacheClass().getName(), aRow.toString());
    final int aDummy = 2;
    final int aPropsNumber = aCacheClass.getNumberOfCachedElements() - aDummy;
    final Vector aSaveList = new Vector(aPropsNumber);
    aSaveList.setSize(aPropsNumber);
    for (int i = 1; i < aPropsNumber; i++) {
      aSaveList.set(i, QuickStatement.UNCHANGED_OBJECT);
    }
    // Too few slots makes the key assignment throw; the SystemError then carries the key, row, key
    // type, key column and slot count for diagnosis.
    try {
      if (keytype == 0) {
        aSaveList.set(0, key);
        aSaveList.set(1, QuickStatement.UNCHANGED_OBJECT);
      } else {
        aSaveList.set(0, QuickStatement.UNCHANGED_OBJECT);
        aSaveList.set(1, key);
      }
    } catch (Exception e) {
      throw new SystemError(e, "Failed to save child object of class " + aCacheClass.getName()
                            + " with key " + key + " row " + aRow.toString()
                            + " (key type: " + anIndexType + " key column: " + keytype
                            + " n = " + aPropsNumber + ")");
    }

    final QuickCacheObject object = (QuickCacheObject) value.getProxy();
    Iterator iterator = null;
    if (object instanceof QuickEmbeddedObject) {
      iterator = ((QuickEmbeddedObject) object).getAllProperties();
    } else if (object instanceof QuickPersistentObject) {
      iterator = ((QuickPersistentObject) object).getAllProperties();
    } else {
      throw new CacheException("Unsupported type for serial object in child table "
                               + aRow.schema + "." + aRow.table + ": " + object.getClass().getName());
    }
    while (iterator.hasNext()) {
      final Map.Entry me = (Map.Entry) iterator.next();
      final ColumnBasedField aProp = (ColumnBasedField) aCacheClass
          .getField((String) me.getKey());
      if (aProp == null) {
        //skip properties without a matching field in the class metadata
        continue;
      }
      final int column = aProp.getColumnIndexForSet() - aDummy;
      // When aFlagIgnoreList is set, slots 0 and 1 are skipped so that properties cannot overwrite
      // the key slots.
      if (aFlagIgnoreList && column < 2) {
        continue;
      }
      // Null values and empty Dataholders leave their slot unchanged, so they are written as
      // undefined rather than as null.
      Object v = object.valueToSave(aProp, me.getValue(), aSaveSequentialData);
      if (v instanceof Dataholder) {
        if (((Dataholder) v).getObject() == null) {
          v = null;
        }
      }
      if (v != null) {
        aSaveList.set(column, v);
      }
    }
    final Object anInput = SysListProxy.createSysList(getConnectionInfo());
    SysListProxy.setInteger(anInput, aPropsNumber);
    for (int i = 0; i < aPropsNumber; i++) {
      if (aSaveList.get(i).equals(QuickStatement.UNCHANGED_OBJECT)) {
        SysListProxy.setUndefined(anInput);
      } else {
        SysListProxy.setObject(anInput, aSaveList.get(i));
      }
    }
    saveChildRow(aRow, anId, anIndexType, anInput);
  }

  protected TableBasedClass getCacheClass(final String aClassName,
                                          final String aChildTableName)
      throws CacheException {
    TableBasedClass aCacheClass;
    aCacheClass = (TableBasedClass) mClassMap.get(aChildTableName);
    if (aCacheClass == null) {
      throw new SystemError("Metadata for class " + aClassName + " and child table " + aChildTableName
                            + " was not registered.");
    }
    return aCacheClass;
  }

  protected boolean isClassRegistered(final String aClassName) {
    return mClassMap.get(aClassName) != null;
  }

  /**
   * The referenced object is saved first if it has no id yet, and saved again only when
   * aSaveSequentialData is set. The row is the key and the id string, ordered by keytype.
   */
  private void savePersistentAsChild(final SQLRow aRow, final String anId, final int anIndexType, final int keytype, final Object key,
                                     final Persistent value, final boolean aSaveSequentialData)
      throws CacheException, SQLException {
    Id aPersistentID = value.getId();
    if (aPersistentID == null) {
      value.save(aSaveSequentialData);
      aPersistentID = value.getId();
    } else {
      if (aSaveSequentialData) {
        value.save(aSaveSequentialData);
      }
    }
    final Object anInput = SysListProxy.createSysList(getConnectionInfo());
    SysListProxy.setInteger(anInput, 2);
    if (keytype == 0) {
      SysListProxy.setObject(anInput, key);
      SysListProxy.setString(anInput, aPersistentID.toString());
    } else {
      SysListProxy.setString(anInput, aPersistentID.toString());
      SysListProxy.setObject(anInput, key);
    }
    saveChildRow(aRow, anId, anIndexType, anInput);
  }

  /**
   * Returns whatever the adapter's insert returns; createChild uses it as the new id.
   */
  private Object saveChildRow(final SQLRow aRow, final Object anOref, final int anIndexType,
                              final Object anInput)
      throws CacheException {
    if (Logger.getDebugCache()) {
      Logger.out.print("Updating child object of type " + aRow.getClassName());
      Logger.out.println("; parent id: " + anOref);
      Logger.out.println("values: " + anInput.toString());
    }
    return myAdapter().childTableRowInsert(aRow.schema, aRow.table,
                                           anIndexType, anOref,
                                           anInput, mNoLock);
  }

  /**
   * Same two-element layout as savePersistentAsChild, with the raw value in place of an id.
   */
  private void saveDatatypeAsChild(final SQLRow aRow, final String anId, final int anIndexType, final int keytype, final Object key,
                                   final Object value)
      throws CacheException, SQLException {
    final Object anInput = SysListProxy.createSysList(getConnectionInfo());
    SysListProxy.setInteger(anInput, 2);
    if (keytype == 0) {
      SysListProxy.setObject(anInput, key);
      SysListProxy.setObject(anInput, value);
    } else {
      SysListProxy.setObject(anInput, value);
      SysListProxy.setObject(anInput, key);
    }
    saveChildRow(aRow, anId, anIndexType, anInput);
  }

  /**
   * Null elements are kept as null. An element whose database is not equal to this one, with
   * equality decided by the adapters, is rejected. Elements are saved when forced or when they
   * have no id yet, so that each has an id to store.
   */
  protected Object wrapRefList(final List value, final boolean aForceChecksAndSaveChapereones) throws CacheException {
    final List oidCollection = new ArrayList(value.size());
    for (final Object aValue : value) {
      final Persistent elementObject = (Persistent) aValue;
      if (elementObject == null) {
        oidCollection.add(null);
        continue;
      }
      if (!this.equals(elementObject.getDatabase())) {
        throw new CacheException("Attempt to save persistent " + elementObject + " object from another database: "
                                 + elementObject.getDatabase() + " in " + this.toString());
      }
      Id aPersistentID = elementObject.getId();
      if (aForceChecksAndSaveChapereones || aPersistentID == null) {
        elementObject.save();
        aPersistentID = elementObject.getId();
      }
      oidCollection.add(aPersistentID.toString());
    }
    try {
      return SysListProxy.wrapListOfReferences(oidCollection, getConnectionInfo());
    } catch (SQLException e) {
      throw new CacheException(e, "Failed to wrap list of references");
    }
  }

  /**
   * Each element's serialize() result is stored in list order.
   */
  protected Object wrapSerialList(final List value) throws CacheException {
    final List serialCollection = new ArrayList(value.size());
    for (final Object aValue : value) {
      final SerialObject elementObject = (SerialObject) aValue;
      serialCollection.add(elementObject.serialize());
    }
    try {
      return SysListProxy.wrapListOfDatatypes(serialCollection, getConnectionInfo());
    } catch (SQLException e) {
      throw new CacheException(e, "Failed to wrap list of serial objects");
    }
  }

  /**
   * Collections and arrays of any component type are accepted; anything else throws
   * ClassCastException, which is outside the SQLException catch.
   */
  protected Object wrapPrimList(final Object value) throws CacheException {
    try {
      if (value instanceof Collection) {
        return SysListProxy.wrapCollectionOfDatatypes((Collection) value, getConnectionInfo());
      }
      if (value.getClass().isArray()) {
        return SysListProxy.wrapArrayOfDatatypes(value, getConnectionInfo());
      }
      throw new ClassCastException("Class " + value.getClass().getName()
                                   + "is neither collection nor an array");
    } catch (SQLException e) {
      throw new CacheException(e, "Failed to wrap list of datatypes");
    }
  }

  /**
   * Same rules as wrapRefList, keyed by the map's keys; a null value is not handled separately
   * here.
   */
  protected Object wrapRefArray(final Map value, final boolean aForceChecksAndSaveChapereones) throws CacheException {
    final Map oidCollection = new HashMap(value.size());
    for (final Object o : value.entrySet()) {
      final Map.Entry element = (Map.Entry) o;
      final Persistent elementObject = (Persistent) element.getValue();
      if (!this.equals(elementObject.getDatabase())) {
        throw new CacheException("Attempt to save persistent " + elementObject + " object from another database: "
                                 + elementObject.getDatabase() + " in " + this.toString());
      }
      Id aPersistentID = elementObject.getId();
      if (aForceChecksAndSaveChapereones || aPersistentID == null) {
        elementObject.save();
        aPersistentID = elementObject.getId();
      }
      oidCollection.put(element.getKey(), aPersistentID.toString());
    }
    try {
      return SysListProxy.wrapMapOfReferences(oidCollection, getConnectionInfo());
    } catch (SQLException e) {
      throw new CacheException(e, "Failed to wrap array of references");
    }
  }

  protected Object wrapPrimArray(final Map value) throws CacheException {
    try {
      return SysListProxy.wrapMapOfDatatypes(value, getConnectionInfo());
    } catch (SQLException e) {
      throw new CacheException(e, "Failed to wrap list of references");
    }
  }

  protected Object wrapSerialArray(final Map value) throws CacheException {
    final Map serialCollection = new HashMap(value.size());

    for (final Object o : value.entrySet()) {
      final Map.Entry element = (Map.Entry) o;
      final SerialObject elementObject = (SerialObject) element.getValue();
      serialCollection.put(element.getKey(), elementObject.serialize());
    }
    try {
      return SysListProxy.wrapMapOfDatatypes(serialCollection, getConnectionInfo());
    } catch (SQLException e) {
      throw new CacheException(e, "Failed to wrap list of references");
    }
  }

  protected Object wrapBinaryStream(final InputStream data, final QuickCacheObject aCacheObject)
      throws CacheException {
    return myAdapter().wrapBinaryStream(data, aCacheObject);
  }

  protected Object wrapCharacterStream(final Reader data, final QuickCacheObject aCacheObject)
      throws CacheException {
    return myAdapter().wrapCharacterStream(data, aCacheObject);
  }

  protected InputStream getJDBCBinaryStream(final Object o) throws SQLException {
    return myAdapter().getBinaryStream(o);
  }

  protected Reader getJDBCCharacterStream(final Object o) throws SQLException {
    return myAdapter().getReader(o);
  }


  public void deleteObject(final Oid anOref) throws CacheException {
    // A timeout of -1 gives a no-wait delete.
    deleteObject(anOref, -1);
  }

  public void deleteObject(final Oid anOref, final int aLockTimeout) throws CacheException {
    final SQLRow aRow = new SQLRow(this, anOref);
    deleteObject(aRow, aLockTimeout, anOref.getClassName());
  }

  public void deleteObject(final String aClass, final Id anId) throws CacheException {
    deleteObject(aClass, anId, -1);
  }

  public void deleteObject(final String aClass, final Id anId, final int aLockTimeout) throws CacheException {
    final SQLRow aRow = new SQLRow(this, anId.toString(), aClass);
    deleteObject(aRow, aLockTimeout, aClass);
  }

  /**
   * A cached instance is notified, its key mapping dropped and it leaves mCache; the class's load
   * interceptors are dropped too, then the row is removed. A positive timeout waits for the lock
   * (0); otherwise the delete does not wait (1).
   */
  private synchronized void deleteObject(final SQLRow aRow, final int aLockTimeout,
                                         final String aClass) throws CacheException {
    QuickPersistentObject aCO = null;
    if (mCache != null) {
      aCO = (QuickPersistentObject) mCache.get(aRow);
    }
    if (aCO != null) {
      aCO.objectDeleted();
      checkPkMappingOnDelete((TableBasedClass) getCacheClass(aClass), aCO);
      mCache.remove(aRow);
    }
    invalidateLoadInterceptors(aClass);
    // A positive timeout asks the adapter to wait for the lock (0); zero or negative gives 1.
    final int aLockType = aLockTimeout > 0 ? 0 : 1;
    myAdapter().remove(aRow.schema, aRow.table, aRow.getId(), aLockType);
  }

  public CacheObject getCacheObjectUnsafe(final java.lang.String aClass, final int anId)
      throws CacheException {
    throw new SystemError("This method never should have been called "
                          + " in this implementation of Database");
  }

  public boolean ensureInMap(final int anId, final String aClass)
      throws CacheException {
    throw new SystemError("This method never should have been called "
                          + " in this implementation of Database");
  }

  public void releaseFromMap(final int anId)
      throws CacheException {
    throw new SystemError("This method never should have been called "
                          + " in this implementation of Database");
  }

  /**
   * 0 means caching is disabled and 1 means enabled, matching whether mCache exists.
   */
  public int getCacheType()
      throws CacheException {
    if (mCache == null) {
      return 0;
    }
    return 1;
  }

  /**
   * Dispatches on the method name's suffix to the key-based exists, open and delete helpers; args
   * and aLockTimeout are not used. Any other name fails.
   */
  public Dataholder[] runClassMethod(final String aClass, final String aMethodName,
                                     final int[] args,
                                     final Dataholder[] methodArgs, final int aLockTimeout)
      throws CacheException {
    if (aMethodName.endsWith("Exists")) {
      return existsByKey(aClass, aMethodName, methodArgs);
    }
    if (aMethodName.endsWith("Open")) {
      return openByKey(aClass, aMethodName, methodArgs);
    }
    if (aMethodName.endsWith("Delete")) {
      return deleteByKey(aClass, aMethodName, methodArgs);
    }
    throw new CacheException("Not supported feature. Use full Database implementation.");
  }

  /**
   * Returns only the first holder, which for "Exists" is the found flag.
   */
  public Dataholder runClassMethod(final String aClass, final String aMethodName,
                                   final Dataholder[] methodArgs, final int aLockTimeout)
      throws CacheException {
    if (aMethodName.endsWith("Exists")) {
      return existsByKey(aClass, aMethodName, methodArgs)[0];
    }
    if (aMethodName.endsWith("Open")) {
      return openByKey(aClass, aMethodName, methodArgs)[0];
    }
    if (aMethodName.endsWith("Delete")) {
      return deleteByKey(aClass, aMethodName, methodArgs)[0];
    }
    throw new CacheException("Not supported feature. Use full Database implementation.");
  }


  public void closeObject(final int anOref) throws CacheException {

  }

  /**
   * A cached proxy that is not closed is invalidated but stays in the cache. rowByZRef returns
   * null when caching is disabled, so mCache is never read as null here.
   */
  public void releaseObject(final Object anIOR)
      throws CacheException {
    final SQLRow aRow = rowByZRef(anIOR);
    if (aRow == null) {
      return;
    }
    final QuickPersistentObject aCurrentObject = (QuickPersistentObject) mCache.get(aRow);
    if (aCurrentObject != null && !aCurrentObject.isClosed()) {
      aCurrentObject.invalidate(null, true, true);
    }
  }

  /**
   * The cached proxy is removed and cleaned up; a reference with no row does nothing.
   */
  public void closeObject(final Object anIOR)
      throws CacheException {

    final SQLRow aRow = rowByZRef(anIOR);
    if (aRow == null) {
      return;
    }
    final Object aCurrentObject = mCache.remove(aRow);
    if (aCurrentObject != null && aCurrentObject instanceof QuickPersistentObject) {
      ((QuickPersistentObject) aCurrentObject).cleanup();
    }
  }

  /**
   * A proxy whose state has its low four bits clear is recorded as clean first, so a later reopen
   * can restore that through checkObjectCleanState. The stale proxy is cleaned up before the
   * identity check; if it is not the cached one, the exception is thrown and the cached entry
   * stays.
   */
  protected void closeObject(final Object anIOR, final QuickCacheObject aStaleObject) throws CacheException {
    if (mDetachedbjectsManager != null) {
      if ((aStaleObject.getState() & 0xf) == 0) {
        mDetachedbjectsManager.saveCleanState(aStaleObject.getOid());
      }
    }
    final SQLRow aRow = rowByZRef(anIOR);
    if (aRow == null) {
      return;
    }
    final Object aCurrentObject = mCache.get(aRow);
    if (aCurrentObject == null) {
      return;
    }
    aStaleObject.cleanup();
    if (aStaleObject != aCurrentObject) {
      throw new IllegalStateException("Object was replaced");
    }
    mCache.remove(aRow);
  }

  /**
   * Returns the cached proxy, or null if none. The reference itself comes back when no row can be
   * formed, that is, when caching is off or a ZRef has no id.
   */
  public Object isInCache(final Object anIOR) throws CacheException {
    final SQLRow aRow = rowByZRef(anIOR);
    if (aRow == null) {
      return anIOR;
    }
    final Object aCurrentObject = mCache.get(aRow);
    return aCurrentObject;
  }

  public synchronized void setCacheObjectReadDirty(final Oid anOref) throws CacheException {
    if (mCache == null) {
      return;
    }
    final SQLRow aRow = new SQLRow(this, anOref);
    final CacheObject aCurrentObject = (CacheObject) mCache.get(aRow);
    if (aCurrentObject == null) {
      return;
    }
    aCurrentObject.setStateReadDirty();
    return;
  }

  /**
   * Oids map to rows directly, and ZRefs through their id string and class name. A ZRef without an
   * id, or disabled caching, gives null; any other reference type throws.
   */
  private SQLRow rowByZRef(final Object anIOR) throws CacheException {
    if (mCache == null) {
      return null;
    }
    final SQLRow aRow;

    if (anIOR instanceof Oid) {
      final Oid anOref = (Oid) anIOR;
      aRow = new SQLRow(this, anOref);
    } else if (anIOR instanceof QuickCacheObject.ZRef) {
      final QuickCacheObject.ZRef expref = (QuickCacheObject.ZRef) anIOR;
      final String anID = expref.getIdString();
      if (anID == null) {
        return null;
      }
      aRow = new SQLRow(this, anID, expref.getClassName());
    } else {
      throw new CacheException("Unknown type of Internal Object reference: "
                               + anIOR.getClass().getName());
    }
    return aRow;
  }

  public CacheInputStream getInputStream(final int anOref) throws CacheException {
    throw new CacheException("Not yet implemented feature.");
  }

  public CacheReader getReader(final int anOref) throws CacheException {
    throw new CacheException("Not yet implemented feature.");
  }

  public CacheOutputStream getOutputStream(final int anOref) throws CacheException {
    throw new CacheException("Not yet implemented feature.");
  }

  public CacheWriter getWriter(final int anOref) throws CacheException {
    throw new CacheException("Not yet implemented feature.");
  }

  public CacheInputStream getInputStream(final CacheObject aObject) throws CacheException {
    // The object must be a QuickStreamObject; the reader and writer variants below require a
    // QuickReaderObject.
    return ((QuickStreamObject) aObject).getIn();
  }

  public CacheReader getReader(final CacheObject aObject) throws CacheException {
    return ((QuickReaderObject) aObject).getIn();
  }

  public CacheOutputStream getOutputStream(final CacheObject aObject) throws CacheException {
    return ((QuickStreamObject) aObject).getOut();
  }

  public CacheWriter getWriter(final CacheObject aObject) throws CacheException {
    return ((QuickReaderObject) aObject).getOut();
  }

  /**
   * Only a JDBCAdapter can run the query; every other adapter fails.
   */
  public ResultSet getCacheResultSet(final String query) throws CacheException {
    if (myAdapter() instanceof JDBCAdapter) {
      return ((JDBCAdapter) myAdapter()).getCacheResultSet(query);
    }
    throw new CacheException("Getting ResultSet by oref is not supported in this mode.");
  }

  public boolean existsObject(final Oid anOref) throws CacheException {
    final SQLRow aRow = new SQLRow(this, anOref);
    return existsObject(aRow);
  }

  public boolean existsObject(final String aClass, final Id anId) throws CacheException {
    final SQLRow aRow = new SQLRow(this, anId.toString(), aClass);
    return existsObject(aRow);
  }

  /**
   * Counts rows in "schema.table" with the id. 1 means it exists and 0 means it does not; any
   * other count raises SystemError.
   */
  private boolean existsObject(final SQLRow aRow) throws CacheException {
    try {
      final String aTable = aRow.schema + '.' + aRow.table;
      final int aNumFound = countRowsWithId(aTable, aRow.getId());
      if (aNumFound == 1) {
        return true;
      } else if (aNumFound == 0) {
        return false;
      }
      throw new SystemError("Unknown error checking object existence");
    } catch (CacheServerException e) {
      throw new CacheException(e, "Failed to check for object existence: table: "
                                  + aRow.schema + '.' + aRow.table + "; id: " + aRow.getId());
    }
  }

  /**
   * The id column is named ID in the SQL. The statement and result set are closed in finally
   * blocks, even on failure.
   */
  private int countRowsWithId(final String aTable, final String anId)
      throws CacheServerException {
    final String aSQL = "select count(*) from " + aTable + " where ID = ?";
    try {
      final PreparedStatement pStmt = myConnection().prepareStatement(aSQL);
      try {
        pStmt.setString(1, anId);
        final ResultSet aRS = pStmt.executeQuery();
        try {
          return aRS.next() ? aRS.getInt(1) : 0;
        } finally {
          aRS.close();
        }
      } finally {
        pStmt.close();
      }
    } catch (SQLException e) {
      throw new CacheServerException(e, "Failed to count rows: " + aSQL);
    }
  }

  public Statement createStatement() throws CacheException {
    try {
      return myConnection().createStatement();
    } catch (SQLException e) {
      throw new CacheServerException(e, "Failed to create SQL statement.");
    }
  }

  public PreparedStatement prepareStatement(final String aSQL)
      throws CacheException {
    try {
      return myConnection().prepareStatement(aSQL);
    } catch (SQLException e) {
      throw new CacheServerException(e, "Failed to prepare SQL statement: " + aSQL);
    }
  }

  public CallableStatement prepareCall(final String aSQL)
      throws CacheException {
    return RDBMSAdapter.prepareCall(myConnection(), aSQL);
  }

  /**
   * A missing adapter or connection counts as closed.
   */
  public boolean isLowLevelConnectionClosed() throws CacheException {
    try {
      return mAdapter == null || mAdapter.getConnection() == null || mAdapter.getConnection().isClosed();
    } catch (SQLException e) {
      throw new CacheException(e, "Failed to check whether connection is closed.");
    }
  }

  /**
   * Any failure to check is reported as not open.
   */
  public boolean isOpen() {
    try {
      return isConnectionOpen && !isLowLevelConnectionClosed();
    } catch (CacheException e) {
      return false;
    }
  }

  public Object getListBuffer(final int anOref, final int aPackageSize, final int aNodeLoadDepth)
      throws CacheException {
    throw new CacheException("Not yet implemented feature.");
  }

  public Object getArrayBuffer(final int anOref, final String aKeyname, final int aPackageSize,
                               final int aNodeLoadDepth)
      throws CacheException {
    throw new CacheException("Not yet implemented feature.");
  }


  public Object getObjectListBuffer(final int anOref, final int aPackageSize,
                                    final int aNodeLoadDepth)
      throws CacheException {
    throw new CacheException("Not yet implemented feature.");
  }

  public Object getObjectArrayBuffer(final int anOref, final String aKeyname,
                                     final int aPackageSize, final int aNodeLoadDepth)
      throws CacheException {
    throw new CacheException("Not yet implemented feature.");
  }

  public void registerSensitiveObject(final CacheServerSensitive anObject) {
    throw new UnsupportedOperationException("Not supported feature. "
                                            + "Use full Database implementation.");
  }

  public void registerSensitiveObject(final CacheServerSensitive anObject,
                                      final Set someProperties)
      throws CacheException {
    throw new CacheException("Not supported feature. "
                             + "Use full Database implementation.");
  }

  public void registerSensitiveObject(final CacheServerSensitive anObject,
                                      final ObjectHandle aBuffer)
      throws CacheException {
    throw new CacheException("Not supported feature. "
                             + "Use full Database implementation.");
  }

  public void registerSensitiveObject(final CacheServerSensitive anObject, final int anOref)
      throws CacheException {
    throw new CacheException("Not supported feature. "
                             + "Use full Database implementation.");
  }

  public boolean unRegisterSensitiveObject(final CacheServerSensitive anObject)
      throws CacheException {
    throw new CacheException("Not supported feature. "
                             + "Use full Database implementation.");
  }

  public void processObjectBuffer(final Object aBuffer, final Object aMapping,
                                  final CacheServerSensitive anObject)
      throws CacheException {
    throw new CacheException("Not supported feature. "
                             + "Use full Database implementation.");
  }

  public void decreaseServerReferenceCount(final int anOref, final int aLockMode)
      throws CacheException {
    throw new CacheException("Not supported feature. "
                             + "Use full Database implementation.");
  }

  /**
   * The count is forced to zero so that close tears down whatever handles remain; errors go to
   * ConnectionUtils rather than to the event source.
   */
  public void onConnectionClosed() {
    if (Logger.debugOn()) {
      Logger.out.println(mProcess + ": " + this.toString() + ": Connection closed event received.");
    }
    try {
      mRefCount = 0;
      close();
    } catch (Exception e) {
      ConnectionUtils.processErrorOnConnectionClose(e, this, mProcess);
    }
  }

  /**
   * Returns a TreeMap copy ordered by SQLRow.compareTo (class name, then id), or an empty map when
   * caching is disabled.
   */
  public Map getCache() {
    return mCache == null ? new TreeMap() : new TreeMap(mCache);
  }

  public void setConnectionOwner(final boolean aFlag) {
    amIConnectionOwner = aFlag;
  }

  /**
   * When ConnectionUtils says other handles remain, only a copy of the cache is returned. Full
   * teardown closes the detached manager and clears all objects, runs onClose, resets autocommit
   * on connections it does not own, then closes the adapter and unregisters. Autocommit is reset
   * before isConnectionOpen is cleared, because myConnection() throws afterwards; the code after
   * that point uses mAdapter directly for the same reason. The map returned at the end is the
   * cache as closeAllObjects left it, which is empty when caching was enabled.
   */
  public Map close() throws CacheException {
    mRefCount--;
    if (!ConnectionUtils.processCloseDatabase(this, mRefCount, mProcess)) {
      return mCache == null ? new TreeMap() : new TreeMap(mCache);
    }
    if (!isConnectionOpen) {
      throw new CacheException("Attempt to close already closed Database " + this.toString());
    }
    if (mDetachedbjectsManager != null) {
      mDetachedbjectsManager.close();
    }
    closeAllObjects(false);
    onClose();
    if (!amIConnectionOwner) {
      try {
        myConnection().setAutoCommit(true);
      } catch (SQLException e) {
        throw new CacheException(e, "Could not reset autocommit");
      }
    }
    isConnectionOpen = false;
    mAdapter.close(amIConnectionOwner);
    databases.remove(mAdapter.getConnection());
    return mCache;
  }

  protected abstract void onClose();

  /**
   * mCache and mPKIdMap are set to null while proxies are cleaned up. A cleanup that calls back
   * into addToMap, removeFromMap or the rowByZRef-based methods then finds no cache and returns
   * without touching the map being iterated. Both maps are cleared and put back afterwards, and
   * all interceptors are dropped.
   */
  public synchronized void closeAllObjects(final boolean aFlagReloadClasses) {
    if (mDetachedbjectsManager != null) {
      mDetachedbjectsManager.clear();
    }
    if (this.mCache == null) {
      return;
    }
    final Map oldCache = this.mCache;
    this.mCache = null;
    final Map oldPkMap = this.mPKIdMap;
    mPKIdMap = null;
    final Collection values = oldCache.values();
    for (Object oref : values) {
      if (oref != null && oref instanceof QuickPersistentObject) {
        ((QuickPersistentObject) oref).cleanup();
      }
    }
    oldCache.clear();
    this.mCache = oldCache;
    mPKIdMap = oldPkMap;
    if (mPKIdMap != null) {
      mPKIdMap.clear();
    }
    if (mLoadInterceptors != null) {
      mLoadInterceptors.clear();
      mLoadInterceptors = null;
    }
  }

  public void closeAllObjects() throws CacheException {
    closeAllObjects(false);
  }

  public void flush() {
  }

  public void setProfileOn(final int aMode) {
    myAdapter().setProfileOn(aMode);
  }

  public void resetProfile(final int aMode) throws CacheException {
    myAdapter().resetProfile(aMode);
  }

  public void setProfileOff(final int aMode) {
    myAdapter().setProfileOff(aMode);
  }

  public int getNumberOfOpenObjects() {
    if (mCache != null) {
      return mCache.size();
    }
    return 0;
  }

  public long getServerTime() {
    return myAdapter().getServerTime();
  }

  public int getNumberOfServerCalls() {
    return myAdapter().getNumberServerCalls();
  }

  public long getServerTime(final int aMode) {
    return myAdapter().getServerTime(aMode);
  }

  public int getNumberOfServerCalls(final int aMode) {
    return myAdapter().getNumberServerCalls(aMode);
  }

  public Map getSentMessages(final int aMode) {
    throw new UnsupportedOperationException("Method getSentMessages() is not implemented in class com.selberix.cache.quick.LightDatabase");
  }

  public void printStatistics(final java.io.PrintStream aStream) {
    System.out.println("Not yet implemented feature.");
  }


  public void printStatistics() {
    printStatistics(System.out);
  }

  /**
   * Returns a clone, so callers cannot change mInfo; null if cloning is unsupported.
   */
  public ObjectServerInfo getServerInfo() {
    try {
      return (ObjectServerInfo) mInfo.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  /**
   * A non-error status returns its code; an error status returns 0 without throwing.
   */
  public int parseStatus(final StatusCode aStatus) throws CacheException {
    if (!aStatus.isError()) {
      return aStatus.getCode();
    }
    return 0;
  }

  /**
   * Unlike the StatusCode variant, an error status throws, carrying its code and text.
   */
  public int parseStatus(final Dataholder output) throws CacheException {
    final StatusCode aStatus = output.getStatusCode();
    if (aStatus.isError()) {
      throw new CacheException("Code: " + aStatus.getCode() + "; Text: "
                               + aStatus.getText(), aStatus.getCode());
    }
    return aStatus.getCode();
  }

  public DatabaseUtilities utilities() {
    return new DatabaseUtilities(this);
  }

  /**
   * Autocommit stays off until transactionCommit or transactionRollback.
   */
  public void transactionStart() throws CacheException {
    try {
      myConnection().setAutoCommit(false);
    } catch (SQLException e) {
      throw new SystemError(e, "Failed to set autocommit to false.");
    }
  }

  /**
   * Commits, then turns autocommit back on, ending transaction mode.
   */
  public void transactionCommit() throws CacheException {
    try {
      myConnection().commit();
      myConnection().setAutoCommit(true);
    } catch (SQLException e) {
      throw new CacheException(e, "Failed to commit transaction.");
    }
  }

  public void transactionRollback() throws CacheException {
    // rows bulk-loaded for objects written in the transaction are gone with it
    mLoadInterceptors = null;
    try {
      myConnection().rollback();
      myConnection().setAutoCommit(true);
    } catch (SQLException e) {
      throw new CacheException(e, "Failed to commit transaction.");
    }
  }

  /**
   * Commits but leaves autocommit off, so the next statements form a new transaction.
   */
  public void transactionCommitAndRestart() throws CacheException {
    try {
      myConnection().commit();
    } catch (SQLException e) {
      throw new CacheException(e, "Failed to commit transaction.");
    }
  }

  /**
   * Rolls back and leaves autocommit off. Interceptors are kept here, unlike in
   * transactionRollback.
   */
  public void transactionRollbackAndRestart() throws CacheException {
    try {
      myConnection().rollback();
    } catch (SQLException e) {
      throw new CacheException(e, "Failed to commit transaction.");
    }
  }


  /**
   * Synchronized so that two threads missing the same class do not both create its metadata;
   * creation asks for verification.
   */
  public synchronized CacheClass getCacheClass(final String aClass) throws CacheException {
    TableBasedClass aCacheClass = (TableBasedClass) getCacheClassIfLoaded(aClass);
    if (aCacheClass == null) {
      aCacheClass = createQuickCacheClass(aClass, true);
    }
    return aCacheClass;
  }

  /**
   * Same lookup-or-create pattern keyed by table name.
   */
  public synchronized CacheClass getCacheClassByTableName(final String aTable) throws CacheException {
    TableBasedClass aCacheClass = (TableBasedClass) getCacheClassIfLoadedByTable(aTable);
    if (aCacheClass == null) {
      aCacheClass = createQuickCacheClassByTable(aTable, true);
    }
    return aCacheClass;
  }

  protected abstract TableBasedClass createQuickCacheClass(String aClass,
                                                           boolean aFlagVerifyClass)
      throws CacheException;

  /**
   * Returns the class registered under the given name, or null if it is not loaded.
   *
   * @param aClass - Full class name
   */
  public CacheClass getCacheClassIfLoaded(String aClass) throws CacheException {
    return (CacheClass) mClassMap.get(aClass);
  }

  public CacheClass getCacheClassIfLoadedByTable(String aTable) throws CacheException {
    return (CacheClass) mTableToClassMap.get(aTable);
  }

  /**
   * Records only the reverse mapping for elementClass; forward registration is done by
   * registerClass.
   */
  public void addClass(final CacheClass aCacheClass, final String elementClass) throws CacheException {
    if (elementClass != null) {
      mReverseClassMap.put(elementClass, aCacheClass.getName());
    }
  }

  public void registerClass(final CacheClass cc) {
    mClassMap.put(cc.getName(), cc);
  }

  /**
   * Want to register class for a different name
   *
   * @param aClassName  actual class name
   * @param serialClass CacheClass for registration
   */
  public void registerClass(final String aClassName, final CacheClass serialClass) {
    mClassMap.put(aClassName, serialClass);
  }

  public void removeClass(final CacheClass cc) {
    mClassMap.remove(cc.getName());
  }
  
  public void removeClass(final String aClassName) {
    mClassMap.remove(aClassName);
  }

  public String getCacheClassName(final String unqualified) throws CacheException {
    return (String) mReverseClassMap.get(unqualified);
  }

  /**
   * Falls back to the class loader that loaded this class when none was set.
   */
  public ClassLoader getClassLoader() {
    if (mClassLoader != null) {
      return mClassLoader;
    }
    return getClass().getClassLoader();
  }


  public void setClassLoader(final ClassLoader aClassLoader) {
    mClassLoader = aClassLoader;
  }

  public String getProcessNumber() {
    return mProcess;
  }

  /**
   * The list is bound to this instance's connection info.
   */
  protected final Object createSysList() {
    return SysListProxy.createSysList(getConnectionInfo());
  }

  /**
   * Two instances are equal when their adapters are equal; myAdapter() throws if either instance
   * is closed.
   */
  public boolean equals(Object o) {
    if (o == null){
      return false;
    }
    if (!(o instanceof LightDatabase)){
      return false;
    }
    LightDatabase db = (LightDatabase) o;
    return this.myAdapter().equals(db.myAdapter());
  }

  public String getConnectionString() {
    return mURL;
  }

  public void setConsoleOutput(final PrintStream aStream) {
  }

  public boolean addListener(final EventListener listener) {
    return false;
  }

  public boolean removeListener(final EventListener listener) {
    return false;
  }

  public SysDatabase getLightDatabase() throws CacheException {
    return this;
  }

  protected final Connection myConnection() {
    return myAdapter().getConnection();
  }

  /**
   * Every database operation passes through here, so each one fails with a RuntimeException after
   * close.
   */
  protected final DBAdapter myAdapter() {
    if (isConnectionOpen) {
      return mAdapter;
    }
    throw new RuntimeException("Database connection is not open.");
  }

  /**
   * Requires the adapter to be a JDBCAdapter.
   */
  public void runDummySP() throws CacheServerException, SystemError {
    ((JDBCAdapter) myAdapter()).runReflectionVersionSP();
  }

  public void removeClassFromMap(final String aClassName) {
    mClassMap.remove(aClassName);
  }

  protected abstract TableBasedClass createQuickCacheClass(ColumnBasedField aField) throws CacheException;

  protected abstract boolean commaSeparatedCollectionsInRS();

  public abstract TableBasedClass createQuickCacheClassByTable(String tableName, boolean doRegister) throws CacheException;

  /**
   * Locates a row by schema, table and id. It serves as the mCache key and supplies the adapter's
   * schema and table arguments. The class name is optional and derived from schema and table when
   * unset.
   */
  private static class SQLRow implements Comparable {
    public String schema;
    public String table;
    private String mClassName;


    private String id;
    /**
     * Numeric form of id, or -1 when id is not an integer; used for a quick mismatch test in
     * equals and in hashCode. hash is computed once and reused.
     */
    private int iId = 0;
    private Integer hash = null;

    /**
     * Create a row from an Oid.
     */
    public SQLRow(final LightDatabase aDb, final Oid anOref)
        throws CacheException {
      this(aDb.getCacheClass(anOref.getClassName()));
      setupId(anOref.getId().toString());
    }


    /**
     * Create a row from a binary id holding the id and, optionally, the class name.
     */

    public SQLRow(final byte[] aBinaryID,
                  final CacheClass aCacheClass, final LightDatabase aDb) throws CacheException {
      // The bytes hold the id at element 0 and a class name at element 1. A class name that
      // differs from the given class replaces it. A parse failure leaves the given class and
      // whatever id was read.
      CacheClass cc = aCacheClass;
      try {
        final Object ID = SysListProxy.createSysList(aBinaryID, false, aDb.getConnectionInfo());
        setupId(SysListProxy.getString(ID, 0));
        final String className = SysListProxy.getString(ID, 1);
        if (className != null) {
          if (cc == null || !className.equals(cc.getName())) {
            cc = aDb.getCacheClass(className);
          }
        }
      } catch (final SQLException e) {
        //we can't parse class name, just continue
      }
      mClassName = cc.getName();
      setupTable(cc);
    }

    /**
     * Create a row from just a table name.
     *
     * @param aTable
     */

    public SQLRow(final String aTable) {
      // A row built this way has no id and no class name until getClassName derives one.
      setupTable(aTable);
    }

    /**
     * Create a row from CacheClass.
     *
     * @param aCacheClass
     */


    public SQLRow(final CacheClass aCacheClass) {
      mClassName = aCacheClass.getName();
      setupTable(aCacheClass);
    }

    /**
     * Create a row from ID string and class name.
     */

    public SQLRow(final LightDatabase aDb, final String anID, final String aClassName)
        throws CacheException {
      final CacheClass aCacheClass = aDb.getCacheClass(aClassName);
      if (aCacheClass == null) {
        throw new InvalidClassException("Cache class " + aClassName + " does not exist");
      }
      setupTable(aCacheClass);
      setupId(anID);
    }

    /**
     * Create a row from ID string.
     *
     * @param anID
     * @param aCacheClass
     */

    public SQLRow(final String anID, final CacheClass aCacheClass) {
      setupTable(aCacheClass);
      setupId(anID);
    }

    public String getId() {
      return id;
    }

    /**
     * Derived when not set: schema "my_app" and table "Person" give "my.app.Person".
     */
    public String getClassName() {
      if (mClassName == null) {
        mClassName = new StringBuffer(schema.replace('_', '.')).append(".").append(table).toString();
      }
      return mClassName;
    }

    /**
     * "42" gives iId 42; "A7" or null gives -1.
     */
    private final void setupId(final String anID) {
      id = anID;
      try {
        iId = Integer.parseInt(id);
      } catch (final Exception e) {
        iId = -1;
      }
    }

    /**
     * "app.data.Person" gives schema "app.data" and table "Person"; a name without a dot gets an
     * empty schema.
     */
    private final void setupTable(final String aTable) {
      final int aDot = aTable.lastIndexOf('.');
      if (aDot < 0) {
        table = aTable;
        schema = "";
      } else {
        table = aTable.substring(aDot + 1);
        schema = aTable.substring(0, aDot);
      }
    }

    /**
     * Surrounding double quotes are stripped, so "\"Person\"" becomes Person; the schema is taken
     * from the class as is.
     */
    private final void setupTable(final CacheClass aCacheClass) {
      table = aCacheClass.getSQLTableName();
      if (table != null && table.charAt(0) == '"') {
        final int max = table.length();
        if (table.charAt(max - 1) == '"') {
          table = table.substring(1, max - 1);
        }
      }

      schema = aCacheClass.getSchemaName();
    }

    public String toString() {
      String s = new StringBuffer().append(schema).append(".").append(table).toString();
      if (id != null) {
        s = new StringBuffer().append(s).append("[").append(id.toString()).append("]").toString();
      }
      return s;
    }


    /**
     * Two rows are equal when id, table and schema match. When this row's id is numeric, the
     * numeric ids are compared first as a quick rejection. The class name takes no part.
     */
    public boolean equals(final Object another) {
      if (!(another instanceof SQLRow)) {
        return false;
      }
      final SQLRow aRow = (SQLRow) another;
      if (id == null && aRow.id != null) {
        return false;
      }
      if (iId >= 0 && iId != aRow.iId) {
        return false;
      }
      if (id != null && !id.equals(aRow.id)) {
        return false;
      }
      if (table == null && aRow.table != null) {
        return false;
      }
      if (table != null && !table.equals(aRow.table)) {
        return false;
      }
      if (schema == null && aRow.schema != null) {
        return false;
      }
      if (schema != null && !schema.equals(aRow.schema)) {
        return false;
      }

      return true;
    }

    /**
     * Computed once and then cached; adds iId when it is positive and the id string's hash
     * otherwise.
     */
    public int hashCode() {
      if (hash == null) {
        StringBuffer sb = new StringBuffer().append((table == null) ? table : "");
        sb.append((schema == null) ? schema : "");
        int iHash = sb.toString().hashCode();

        if (iId > 0) {
          iHash += iId;
        } else if (id != null) {
          iHash += id.hashCode();
        }
        hash = new Integer(iHash);
      }
      return hash.intValue();
    }

    /**
     * Orders by class name, then by id, with a null id sorting after an id that is set. Objects of
     * other types compare by their toString.
     */
    public int compareTo(Object o) {
      if (o instanceof SQLRow) {
        final SQLRow aRow = (SQLRow) o;
        final int result = getClassName().compareTo(aRow.getClassName());
        if (result != 0) {
          return result;
        }
        if (id == null) {
          if (aRow.id == null) {
            return 0;
          }
          return 1;
        }
        return id.compareTo(aRow.id);
      }
      return toString().compareTo(o.toString());
    }
  }


  /**
   * com.selberix.fetch_policy takes precedence over com.privitec.fetch_policy. Unset, DEFAULT and
   * LAZY allow lazy collections, and EAGER does not. Any other value throws. The answer is cached
   * after the first successful read.
   */
  protected boolean allowLazyCollections() throws CacheException {
    if (mLazyCollections == null) {
      String fetchPolicy = System.getProperty("com.selberix.fetch_policy");
      if (fetchPolicy == null) {
        fetchPolicy = System.getProperty("com.privitec.fetch_policy");
      }
      if (fetchPolicy == null || "DEFAULT".equalsIgnoreCase(fetchPolicy)) {
        mLazyCollections = Boolean.TRUE;
      } else if ("EAGER".equalsIgnoreCase(fetchPolicy)) {
        mLazyCollections = Boolean.FALSE;
      } else if ("LAZY".equalsIgnoreCase(fetchPolicy)) {
        mLazyCollections = Boolean.TRUE;
      } else throw new CacheException("Unknown Fetch Policy: " + fetchPolicy);
    }
    return mLazyCollections.booleanValue();
  }

  /**
   * Lazy iterator over query results. Each row is turned into a proxy through
   * getObjectForIterator, which reuses a cached proxy when there is one, and each step hands out a
   * new Java instance.
   */
  protected abstract class ResultSetIterator implements Iterator {
    private int mIdcol;
    private TableBasedClass mClass;
    protected ResultSet mRS;
    private Object mCur;  // SysList

    public ResultSetIterator(final ResultSet aRS, final TableBasedClass aCacheClass, final int idcol) {
      mRS = aRS;
      mClass = aCacheClass;
      mIdcol = idcol;
      mCur = null;
    }

    /**
     * At most one row is fetched ahead and held in mCur, so repeated hasNext calls do not skip
     * rows. Failures are rethrown unchecked with the message only.
     */
    public boolean hasNext() {
      if (mCur != null) {
        return true;
      }
      try {
        return nextObject();
      } catch (Exception e) {
        if (Logger.debugOn()) {
          if (e instanceof CacheException) {
            ((CacheException) e).printFullTrace(Logger.out);
          } else {
            e.printStackTrace(Logger.out);
          }
        }
        throw new RuntimeException("Fatal Error: " + e.getMessage());
      }
    }

    /**
     * Fetches the row itself when hasNext was not called, and clears mCur so the next call moves
     * on.
     */
    public Object next() {
      if (mCur == null) {
        try {
          if (!nextObject()) {
            throw new NoSuchElementException();
          }
        } catch (SQLException e) {
          if (Logger.debugOn()) {
            e.printStackTrace(Logger.out);
          }
          throw new RuntimeException("Fatal Error: " + e.getMessage());
        } catch (CacheException e) {
          if (Logger.debugOn()) {
            e.printFullTrace(Logger.out);
          }
          throw new RuntimeException("Fatal Error: " + e.getMessage());
        }
      }
      final Object ret = mCur;
      mCur = null;
      return ret;
    }

    /**
     * Once set, nextObject stops without touching mRS, which is null after closeStatement.
     */
    boolean atEnd = false;

    /**
     * At the end, the result set and its statement are closed at once. Otherwise the subclass
     * supplies the wire data, whose id is read at mIdcol to find or build the proxy.
     */
    private synchronized boolean nextObject()
        throws SQLException, CacheException {
      if (atEnd) {
        return false;
      }
      if (!mRS.next()) {
        atEnd = true;
        closeStatement();
        return false;
      }
      final Object wire = getWire();
      final String id = SysListProxy.getString(wire, mIdcol);
      final SQLRow idRow = new SQLRow(id, mClass);
      mCur = getObjectForIterator(idRow, wire, mClass);
      return true;
    }

    protected abstract Object getWire() throws SQLException;

    public void remove() {
      throw new UnsupportedOperationException();
    }

    /**
     * mRS is cleared after closing, so later calls do nothing; the statement is taken from the
     * result set before it is closed.
     */
    public void closeStatement() throws SQLException {
      if (mRS != null) {
        final Statement stmt = mRS.getStatement();
        mRS.close();
        mRS = null; //we don't want attempt any operation on closed result set
        if (stmt != null) {
          stmt.close();
        }
      }
    }

    /**
     * Closes the result set and statement if the iterator is dropped before it is exhausted.
     */
    protected void finalize() throws Throwable {
      closeStatement();
      super.finalize();
    }

  }

  /**
   * Returns false for iterator types it does not know, and true after closing a ResultSetIterator
   * or POJOIterator.
   */
  public static boolean closeStatement(Iterator iterator) throws SQLException {
    if (iterator instanceof ResultSetIterator) {
      ((ResultSetIterator) iterator).closeStatement();
    } else if (iterator instanceof POJOIterator) {
      ((POJOIterator) iterator).closeStatement();
    } else {
      return false;
    }
    return true;
  }

  /**
   * A cached proxy is reused. Otherwise a new one is built with no-wait 1 and status 7506, which
   * differs from the 7502 the single-object opens pass.
   */
  private synchronized Object getObjectForIterator(final SQLRow elementRow,
                                                   final Object elementValue,
                                                   TableBasedClass aCacheClass) throws CacheException {
    QuickPersistentObject aCurrentObject = null;
    if (mCache != null) {
      aCurrentObject = (QuickPersistentObject) mCache.get(elementRow);
    }
    if (aCurrentObject == null) {
      aCurrentObject = createCacheObject(elementValue, aCacheClass,
                                         elementRow, aCacheClass.getName(), elementRow.getId(),
                                         1, 7506);
    } else if (Logger.getDebugCache()) {
      Logger.out.println("Skipping object " + elementRow.id);
    }
    return aCurrentObject.newJavaInstance(true);
  }

  public int getMaxBatchSize() {
    return mMaxBatchSize;
  }

  /**
   * 0 or a negative size turns batching off in createObjects and saveObjects.
   */
  public void setMaxBatchSize(final int aBatchSize) {
    mMaxBatchSize = aBatchSize;
  }

  /**
   * Interceptors registered by bulk create and save; null when there are none, so the load paths
   * can skip the loop.
   */
  private Set mLoadInterceptors = null;

  /**
   * remove entries from the interceptor that match the class name. Next time around a cache miss will
   * have to refetch
   *
   * @param pcname
   */
  protected synchronized void invalidateLoadInterceptors(String pcname) {
    if (mLoadInterceptors == null) return;
    final Iterator i = mLoadInterceptors.iterator();
    while (i.hasNext()) {
      final LoadInterceptor li = (LoadInterceptor) i.next();
      if (li.isForClass(pcname)) {
        i.remove();
      }
    }
    // Reset to null when empty, so loadObject skips the loop altogether.
    if (mLoadInterceptors.isEmpty()) {
      mLoadInterceptors = null;
    }
  }

  protected synchronized void addLoadInterceptor(final LoadInterceptor aNewInterceptor) {
    if (mLoadInterceptors == null) {
      mLoadInterceptors = new HashSet();
    }
    mLoadInterceptors.add(aNewInterceptor);
  }

  /**
   * Holds the id list of one bulk create or save. On the first load request for its class, it
   * bulk-loads all those rows in one call and then answers later single-row loads from that data.
   */
  protected class LoadInterceptor {

    private Map mIds;
    private Object mValues;
    private TableBasedClass mClass;
    private int mNumColumns;
    private int mNumObjects;
    private Object mIdList;

    /**
     * Interceptor relies on fairly trustworhty ids!
     *
     * @param aCacheClass
     * @param aNumObjects
     * @param anInput
     */

    public LoadInterceptor(final TableBasedClass aCacheClass, final int aNumObjects,
                           final Object anInput) throws CacheException {
      mClass = aCacheClass;
      // The column count is fixed at construction and used as the stride between rows in mValues.
      mNumColumns = mClass.getNumberOfColumnsForGet();
      mNumObjects = aNumObjects;
      mIdList = SysListProxy.createSysList(SysListProxy.getBinaryData(anInput), true,
                                           SysListProxy.getConnectionInfo(anInput));
    }

    public boolean isForClass(final String pcname) {
      return mClass.getName().equals(pcname);
    }

    /**
     * Builds the request as the count followed by the ids, and maps each id to its position; "4",
     * "9" gives {"4": 0, "9": 1}. The rows are then bulk-loaded once with no-wait 1. The id list
     * is rewound after being appended, so the map loop reads it from the start.
     */
    private void init() throws CacheServerException {
      final SQLRow aRow = new SQLRow(mClass);
      final Object anInput = SysListProxy.createSysList();

      try {
        SysListProxy.setInteger(anInput, mNumObjects);
        SysListProxy.concatenate(anInput, mIdList);
        SysListProxy.rewind(mIdList);
        mIds = new HashMap();
        int counter = 0;
        while (!SysListProxy.atEnd(mIdList)) {
          final String id = SysListProxy.getString(mIdList);
          final Object idpos = new Integer(counter);
          mIds.put(id, idpos);
          counter++;
        }
      } catch (SQLException e) {
        throw new CacheServerException(e);
      }

      mValues = myAdapter().bulkLoad(aRow.schema, aRow.table,
                                     anInput, 1);
      if (mValues == null) {
        throw new CacheServerException("Failed to load instances of class "
                                       + aRow.getClassName());
      }
    }

    /**
     * Returns null for another class or an id it does not hold, so the caller moves on to the next
     * interceptor or the database. For id "9" at position 1 with 5 columns, the row is the 5
     * elements starting at offset 5.
     */
    public Object process(final TableBasedClass aClass, final String id)
        throws CacheServerException {
      if (!mClass.equals(aClass)) {
        return null;
      }

      if (mValues == null) {
        init();
      }
      final Integer pos = (Integer) mIds.get(id);
      if (pos == null) {
        return null;
      }
      final int from = pos.intValue() * mNumColumns;
      try {
        return SysListProxy.getSubList(mValues, mNumColumns, from);

      } catch (SQLException e) {
        throw new CacheServerException(e);
      }
    }
  }
}
