/*
 * Maps plain Java objects to records in the database behind mDB, which is either a native light or
 * full connection or a wrapped JDBC connection. Reads open a backing object and detach it into a
 * POJO. Saves, inserts and updates first try a quick path on light connections for objects the
 * class helper marks as eligible. Other objects go through a classic attach-and-save path inside
 * an implicit transaction that the same call commits or rolls back. Collections are batched per
 * run of one class and written in bulk, and deep graphs are ordered by a dependency resolver and
 * saved level by level. The fields mInImplicitTransaction and mTransactionCount let an outer
 * public call commit only when no inner call already committed or rolled back.
 */
package com.privitec.runtime;

import com.selberix.cache.CacheObject;
import com.selberix.cache.LazyList;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.cache.quick.LightDatabase;
import com.selberix.cache.quick.QuickBulkInsertWorker;
import com.selberix.cache.quick.QuickDatabase;
import com.selberix.cache.quick.QuickPersistentObject;
import com.selberix.cache.quick.TableBasedClass;
import com.selberix.cache.quick.ThirdPartyDatabase;
import com.selberix.classes.CacheRootObject;
import com.selberix.classes.ObjectHandle;
import com.selberix.classes.Persistent;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Logger;
import com.selberix.objects.ObjectServerInfo;
import com.selberix.objects.POJOIterator;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.privitec.Adaptor;
import com.privitec.ApplicationContext;
import com.privitec.MapFactory;
import com.privitec.ObjectManager;
import com.privitec.ObjectManagerFactory;
import com.privitec.Settings;
import com.privitec.Utilities;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

/**
 * mDB, mFullDB, manager(), findImplementation, attachInternal, findProxy and getId are inherited
 * rather than declared here. close() sets mDB to null, which is why most public operations test it
 * first and throw IllegalStateException.
 */
public class CacheObjectManager extends ProxyManager implements ObjectManager {
	/**
	 * These are bit flags combined with | and tested by the four helpers below. Bit 1 saves
	 * required properties only, while 256, 512 and 1024 choose how objects are refreshed after a
	 * save. For example, resolveObjectGraph passes 256 | 1 = 257, so both limitedRefresh and
	 * saveReqPropsOnly return true.
	 */
	private static final int SAVE_FLAG_LIMITED_REFRESH = 256;
	private static final int SAVE_FLAG_NO_REFRESH = 512;
	private static final int SAVE_FLAG_1_REFRESH = 1024;
	private static final int SAVE_FLAG_SAVE_REQ_PROPS_ONLY = 1;

	/**
	 * Built by setUp, and wraps the caller's Settings when one is given.
	 */
	private Settings mSettings;

	private MapFactory mMapFactory;
	private CachePOJOUtilities mUtilities;
	private PopulateUtils mPopulateUtils;
	/**
	 * Passed to detach, POJOIterator and copyTo. Nothing in this class reassigns it.
	 */
	private boolean mAllowProxy = true;
	/**
	 * Set while a transaction started by save, insert, update or flush is open, and also after an
	 * optimized commit has restarted the transaction. isInTransaction reports false while it is
	 * set.
	 */
	private boolean mInImplicitTransaction = false;
	/**
	 * Both flags are set only by determineTransactionOptimization. Their defaults match the
	 * "ENABLE" property value.
	 */
	private boolean mOptimizeTransactions = true;
	private boolean mQueryServerTMode = false;
	/**
	 * Reusable bulk-insert buffers, created on first use. mTmpSysList gathers one batch of stuffed
	 * POJOs, which is then appended to mWire behind a count.
	 */
	private Object mWire;
	private Object mTmpSysList;

	private DataSource mDataSource;

	/**
	 * Stays 0 unless the system property or setConcurrency sets it. A value above 1 makes bulk
	 * inserts use doConcurrently.
	 */
	private int mConcurrency;

	/**
	 * The connection that close() closes last. It is set only when this manager owns the
	 * connection.
	 */
	private Connection mConnectionToClose;

	/**
	 * -1 means unset. Deep saves set it to 16 temporarily, and setFetchPolicy stores the high
	 * nibble here. refetchAfterSave reads it.
	 */
	private int mSavePolicy = -1;
	/**
	 * Incremented by every commit and rollback, including ones that then throw. Public save,
	 * insert and update compare it before and after their work to tell whether an inner call
	 * already ended the transaction.
	 */
	private long mTransactionCount = 0;

	/**
	 * Loaded lazily through classForName the first time each is needed, then reused by the type
	 * checks in the open and save methods.
	 */
	static Class objectHandleClass;
	static Class listClass;
	static Class collectionClass;
	static Class iteratorClass;

	public CacheObjectManager(String ConnectionURL, String userName, String password, Settings settings) throws CacheException {
		if (ConnectionURL.startsWith("jdbc:Cache://")) {  // Native Database Connection
			mDB = CacheDatabase.getLightDatabase(ConnectionURL, userName, password);
		} else { // JDBC Database
			try {
				Connection connection = DriverManager.getConnection(ConnectionURL, userName, password);
				try {
					mDB = CacheDatabase.getLightDatabase(connection);
				} finally {
					// mDB is still null here only when getLightDatabase threw. In that case the
					// new connection is closed, and the original exception still propagates.
					if (mDB == null) {
						try {
							connection.close();
						} catch (SQLException ignore) {
						}
					}
				}
				// From here on the connection belongs to this manager and is closed by close().
				closeConnectionOnClose(connection);
			} catch (SQLException e) {
				throw new CacheException(e, "Error initializing connection to Third-Party database: " + ConnectionURL);
			}
		}
		// Must run after mDB is assigned, because setUp calls mDB.setDefaultLockMode when settings
		// are given.
		setUp(settings);
	}

	/** Cache Native Connection */
	public CacheObjectManager(String ConnectionURL, String userName, String password, String mode) throws CacheException {
		// "full" opens a full database, and null or "light" open a light one, both
		// case-insensitively. Any other string throws before a connection is opened.
		if ("full".equalsIgnoreCase(mode)) {
			mDB = CacheDatabase.getDatabase(ConnectionURL, userName, password);
		} else if (mode == null || "light".equalsIgnoreCase(mode)) {
			// by default connect in light mode
			mDB = CacheDatabase.getLightDatabase(ConnectionURL, userName, password);
		} else {
			throw new IllegalArgumentException("Unknown connection mode: " + mode);
		}
		// With null settings the database keeps its own default lock mode.
		setUp(null);
	}

	public CacheObjectManager(Connection connection, Settings settings) throws CacheException {
		// Uses light mode and leaves the connection open on close(), because closeOnClose is
		// false.
		this(connection, null, false, settings);
	}

	/** JDBC Connection */
	public CacheObjectManager(Connection connection, String mode, boolean closeOnClose, Settings settings) throws CacheException {
		if ("full".equalsIgnoreCase(mode)) {
			mDB = CacheDatabase.getDatabase(connection);
		} else if (mode == null || "light".equalsIgnoreCase(mode)) {
			// by default connect in light mode
			mDB = CacheDatabase.getLightDatabase(connection);
		} else {
			throw new IllegalArgumentException("Unknown connection mode: " + mode);
		}
		// Only when closeOnClose is true does close() also close the caller's connection.
		if (closeOnClose) {
			closeConnectionOnClose(connection);
		}
		setUp(settings);
	}

	/**
	 * Wraps a database that is already open. No connection is owned, so close() closes only the
	 * database.
	 */
	public CacheObjectManager(Database db) {
		mDB = db;
		setUp(null);
	}

	private static boolean limitedRefresh(int saveFlags) {
		return (saveFlags & SAVE_FLAG_LIMITED_REFRESH) == SAVE_FLAG_LIMITED_REFRESH;
	}

	private static boolean oneLevelRefresh(int saveFlags) {
		return (saveFlags & SAVE_FLAG_1_REFRESH) == SAVE_FLAG_1_REFRESH;
	}

	private static boolean noRefresh(int saveFlags) {
		return (saveFlags & SAVE_FLAG_NO_REFRESH) == SAVE_FLAG_NO_REFRESH;
	}

	private static boolean saveReqPropsOnly(int saveFlags) {
		return (saveFlags & SAVE_FLAG_SAVE_REQ_PROPS_ONLY) == SAVE_FLAG_SAVE_REQ_PROPS_ONLY;
	}

	/**
	 * Throws IllegalStateException once close() has run.
	 */
	public ObjectServerInfo getServerInfo() {
		if (mDB == null) {
			throw new IllegalStateException("Object Manager is Closed.");
		}

		return mDB.getServerInfo();
	}

	/**
	 * The profiling methods below pass the selector s straight to mDB.
	 */
	public void setProfileOn(int s) throws CacheException {
		mDB.setProfileOn(s);
	}

	public void setProfileOff(int s) throws CacheException {
		mDB.setProfileOff(s);
	}

	public void resetProfile(int s) throws CacheException {
		mDB.resetProfile(s);
	}

	public int getNumberOfServerCalls(int s) throws CacheException {
		return mDB.getNumberOfServerCalls(s);
	}

	public Map getSentMeesages(int s) {
		return mDB.getSentMessages(s);
	}

	public long getServerTime(int s) throws CacheException {
		return mDB.getServerTime(s);
	}


	/**
	 * Reads the system properties first, so a bad property value throws before mSettings is built.
	 */
	private final void setUp(Settings settings) {
		determineTransactionOptimization();
		determineConcurrency();
		if (settings == null) {
			mSettings = new InstanceSettings(this);
		} else {
			// The lock mode is applied to the database only when explicit settings are passed.
			mDB.setDefaultLockMode(settings.getDefaultLockMode());
			mSettings = new InstanceSettings(this, settings);
		}
	}

	/**
	 * An unset property leaves mConcurrency at 0. A non-numeric value throws NumberFormatException
	 * out of every constructor.
	 */
	private void determineConcurrency() {
		String conc = System.getProperty("com.privitec.om.concurrency");
		if (conc == null) { // not set
			return;
		}
		mConcurrency = Integer.parseInt(conc);
	}

	/**
	 * "ENABLE" optimizes without querying the server, "DISABLE" does neither, and "ASSERT" queries
	 * the server without optimizing. Matching ignores case, and any other value throws
	 * IllegalArgumentException.
	 */
	private void determineTransactionOptimization() {
		String key = "com.privitec.transaction.optimization";
		String value = System.getProperty(key);
		if (value == null) { // not set
			return;
		}
		if ("ENABLE".equalsIgnoreCase(value)) {
			mQueryServerTMode = false;
			mOptimizeTransactions = true;
		} else if ("DISABLE".equalsIgnoreCase(value)) {
			mQueryServerTMode = false;
			mOptimizeTransactions = false;
		} else if ("ASSERT".equalsIgnoreCase(value)) {
			mQueryServerTMode = true;
			mOptimizeTransactions = false;
		} else {
			throw new IllegalArgumentException("Invalid value for System Property " + key + ": " + value);
		}
	}

	/**
	 * For example, the defaults give "OPTIMIZE | DO NOT QUERY SERVER", and "ASSERT" gives "DISABLE
	 * OPTIMIZATION | QUERY SERVER".
	 */
	public String getTransactionOptimization() {
		String ret;
		if (mOptimizeTransactions) {
			ret = "OPTIMIZE";
		} else {
			ret = "DISABLE OPTIMIZATION";
		}
		if (mQueryServerTMode) {
			ret += " | QUERY SERVER";
		} else {
			ret += " | DO NOT QUERY SERVER";
		}
		return ret;
	}

	/**
	 * Returns true when the adapter finds a database connection inside the JDBC connection. A
	 * CacheServerException counts as not accepted rather than propagating.
	 */
	public static boolean accepts(java.sql.Connection connection) {
		try {
			return JDBCAdapter.getCacheConnection(connection) != null;
		} catch (CacheServerException ex) {
			return false;
		}
	}

	public synchronized void startTransaction() throws CacheException {
		// reinit flag
		mInImplicitTransaction = false;

		// On a light connection, an active transaction is joined silently. On a full connection,
		// the same situation throws.
		if (isDbInTransaction()) {
			if (mDB.isLightConnection()) {
				return;
			} else {
				throw new CacheException("Already in transaction.");
			}
		}

		// On a light connection with an open full database, the full database is switched into a
		// transaction as well, so both connections take part.
		mDB.transactionStart();

		// light mode
		if (mDB.isLightConnection()) {
			if (mFullDB == null || !mFullDB.isOpen()) {
				// Issue empty query to server if in 'assert' mode
				if (mQueryServerTMode) {
					((LightDatabase)mDB).runDummySP();
				}
			} else {
				// switch mFullDB in transaction mode
				mFullDB.transactionStart();
			}
		}
	}

	public synchronized void commit() throws Exception {
		commit(true);
	}

	/**
	 * The count is incremented before the state check, so even a failing commit changes
	 * mTransactionCount. Pending cached objects are flushed first unless the transaction is
	 * implicit or flush is false.
	 */
	public synchronized void commit(boolean flush) throws Exception {
		mTransactionCount++;
		if (isDbInTransaction()) {
			if (!mInImplicitTransaction && flush) {
				flushWithoutRefresh();
			}
			// The optimized light path commits and immediately restarts the transaction, then
			// marks it implicit. The next startImplicitTransaction therefore reuses it, and the
			// next save's commit closes it.
			if (mDB.isLightConnection() && mOptimizeTransactions) {
				((LightDatabase)mDB).transactionCommitAndRestart();
				mInImplicitTransaction = true;
			} else {
				// reinit flag
				mInImplicitTransaction = false;

				mDB.transactionCommit();
			}
		} else {
			// reinit flag
			mInImplicitTransaction = false;

			throw new CacheException("Not in transaction.");
		}
	}

	/**
	 * After the server rollback, refreshAll reloads in-memory objects so they match the
	 * rolled-back state.
	 */
	public synchronized void rollback() throws Exception {
		mTransactionCount++;

		// reinit flag
		mInImplicitTransaction = false;

		if (isDbInTransaction()) {
			mDB.transactionRollback();
			refreshAll(mAllowProxy);
		} else {
			throw new CacheException("Not in transaction.");
		}
	}

	/**
	 * An implicit transaction, including one restarted by an optimized commit, is hidden from
	 * callers.
	 */
	public boolean isInTransaction() throws CacheException {
		if (mInImplicitTransaction) {
			return false;
		}
		return isDbInTransaction();
	}

	private boolean isDbInTransaction() throws CacheException {
		// Passes mQueryServerTMode to transactionLevel, so "ASSERT" mode changes how the level is
		// obtained.
		return ((mDB.transactionLevel(mQueryServerTMode) > 0) ? true : false);
	}

	/** Starts a transaction on behalf of save/insert/update when none is active */
	protected void startImplicitTransaction() throws CacheException {
		if (!mInImplicitTransaction && !isDbInTransaction()) {
			startTransaction();
			mInImplicitTransaction = true;
		}
	}

	/*
	 * 'Implicit' transaction is a transaction initiated by insert/update methods itself (not by user explicitly)
	 */
	protected boolean isInImplicitTransaction() {
		return mInImplicitTransaction;
	}

	/**
	 * Adaptors are held by the object factory of the detached-object manager.
	 */
	public void setAdaptor(Adaptor adaptor) {
		manager().getObjectFactory().setAdaptor(adaptor);
	}

	public boolean removeAdaptor(Adaptor adaptor) {
		return manager().getObjectFactory().removeAdaptor(adaptor);
	}

	public void removeAllAdaptors() {
		manager().getObjectFactory().removeAllAdaptors();
	}

	/**
	 * Returns 0 for a closed or non-light database. A value of 0 disables batch splitting in
	 * saveCollectionNoLock and insertSimpleFeedNoLock.
	 */
	public int getMaxBatchSize() {
		if (mDB == null || !mDB.isLightConnection()) {
			return 0;
		}
		return ((LightDatabase)mDB).getMaxBatchSize();
	}

	public int getConcurrency() {
		return mConcurrency;
	}

	public void setConcurrency(int concurrency) {
		this.mConcurrency = concurrency;
	}

	/**
	 * Silently ignored on a closed or non-light database.
	 */
	public void setMaxBatchSize(int max) {
		if (mDB == null || !mDB.isLightConnection()) {
			return;
		}
		((LightDatabase)mDB).setMaxBatchSize(max);
	}

	/**
	 * Resolves the implementation class and converts the id, then opens the object under the
	 * manager lock. A raw handle is returned when clazz is ObjectHandle-compatible or an
	 * interface. Otherwise the object is detached into a POJO under the same lock.
	 */
	public Object openById(Class clazz, Object id) throws Exception {
		if (mDB == null) {
			throw new IllegalStateException("Object Manager is Closed.");
		}

		CacheClass cacheClass = findImplementation(clazz);
		Id cacheId = PojoOperations.toId(id);
		DetachedObjectsManager map = manager();
		CacheRootObject pojo;
		synchronized (map) {
			// need lock since may hit lightDB live cache
			pojo = (CacheRootObject)cacheClass.openObject(cacheId);
		}
		if ((objectHandleClass == null? (objectHandleClass = classForName("com.selberix.classes.ObjectHandle")): objectHandleClass).isAssignableFrom(clazz)
		    || clazz.isInterface()) { //could be ObjectHandle and then no error thrown
			return pojo;
		} else {
			synchronized (map) {
				return pojo.detach(mAllowProxy);
			}
		}
	}

	/**
	 * A CandidateKey is used as given. An array fills the class's best candidate key by position
	 * with each element's toString, so {"A", 7} sets position 0 to "A" and position 1 to "7". Any
	 * other key is parsed from its string form.
	 */
	public Object openByPrimaryKey(Class clazz, Object key) throws Exception {
		if (mDB == null) {
			throw new IllegalStateException("Object Manager is Closed.");
		}

		CacheClass cacheClass = findImplementation(clazz);
		CandidateKey cacheKey;
		if (key instanceof CandidateKey) {
			cacheKey = (CandidateKey)key;
		} else {
			if (key.getClass().isArray()) {
				cacheKey = cacheClass.createBestCandidateKey();
				int len = Array.getLength(key);
				for (int i = 0; i < len; i++) {
					cacheKey.set(i, Array.get(key, i).toString());
				}
			} else {
				cacheKey = parseKeyString(cacheClass, key.toString());
			}
		}
		DetachedObjectsManager map = manager();
		CacheRootObject pojo;
		synchronized (map) {
			// need lock since may hit lightDB live cache
			pojo = (CacheRootObject)cacheClass.openByKey(cacheKey);
		}
		// In debug mode, rebuilds the key from the returned object and throws SystemError if it
		// differs from the requested key.
		if (Logger.debugOn()) {
			CandidateKey generatedKey = new CandidateKey(cacheKey.getMetadata());
			generatedKey.setFromObject(pojo);
			if (!cacheKey.equals(generatedKey)) {
				throw new SystemError("Open by Primary Key returned wrong object: " + cacheKey + ": " + generatedKey);
			}
		}
		if ((objectHandleClass == null? (objectHandleClass = classForName("com.selberix.classes.ObjectHandle")): objectHandleClass).isAssignableFrom(clazz)
		    || clazz.isInterface()) { //could be ObjectHandle and then no error thrown
			return pojo;
		} else {
			synchronized (map) {
				return pojo.detach(mAllowProxy);
			}
		}
	}

	/**
	 * The query runs under the manager lock. Unless raw handles are requested by an ObjectHandle
	 * or interface type, each row is wrapped so it is detached while iterating.
	 */
	public Iterator openByQuery(Class clazz, String query, Object[] parameters) throws Exception {
		if (mDB == null) {
			throw new IllegalStateException("Object Manager is Closed.");
		}

		CacheClass cacheClass = findImplementation(clazz);
		Iterator rs;
		synchronized (manager()) {
			// need lock since may hit lightDB live cache
			rs = mDB.openByQuery(cacheClass.getName(), query, parameters);
		}
		if ((objectHandleClass == null? (objectHandleClass = classForName("com.selberix.classes.ObjectHandle")): objectHandleClass).isAssignableFrom(clazz)
			|| clazz.isInterface()) { //could be ObjectHandle and then no error thrown
			return rs;
		} else { //need to convert ObjectHandles into POJOs
			return new POJOIterator(rs, mAllowProxy);
		}
	}

	/**
	 * Without a target class, the results are always converted to POJOs.
	 */
	public Iterator openByQuery(String query, Object[] parameters) throws Exception {
		if (mDB == null) {
			throw new IllegalStateException("Object Manager is Closed.");
		}

		Iterator rs = mDB.openByQuery(query, parameters);
		return new POJOIterator(rs, mAllowProxy);
	}

	/**
	 * When returnHandles is true, the raw handles are returned without conversion.
	 */
	public Iterator openByQuery(String query, Object[] parameters, boolean returnHandles) throws Exception {
		if (mDB == null) {
			throw new IllegalStateException("Object Manager is Closed.");
		}

		Iterator rs = mDB.openByQuery(query, parameters);
		if (returnHandles) {
			return rs;
		}
		return new POJOIterator(rs, mAllowProxy);
	}

	protected void closeConnectionOnClose(Connection connectionToClose) {
		mConnectionToClose = connectionToClose;
	}

	/**
	 * A second call throws, because mDB is already null. Under the manager lock this closes a
	 * separate full database, then the objects and the main database, and finally any owned
	 * connection.
	 */
	public void close() throws Exception {
		if (mDB == null) {
			throw new IllegalStateException("Object Manager is already closed.");
		}
		synchronized(manager()) {
			if (mFullDB != null && mFullDB != mDB) {
				mFullDB.close();
				mFullDB = null;
			}
			mDB.closeAllObjects();
			mDB.close();
			mDB = null;
			if (mConnectionToClose != null) {
				mConnectionToClose.close();
			}
		}
	}

	public boolean isOpen() throws Exception {
		if (mDB == null) {
			return false;
		}

		return mDB.isOpen();
	}

	/**
	 * Created on the first call and reused afterwards.
	 */
	public Utilities utilities() {
		if (mUtilities == null) {
			mUtilities = new CachePOJOUtilities(this);
		}
		return mUtilities;
	}

	/**
	 * Deletes by id, then purges that id from the manager so a later flush does not write the
	 * object back.
	 */
	public void removeFromDatabase(Class clazz, Serializable id) throws Exception {
		if (mDB == null) {
			throw new IllegalStateException("Object Manager is Closed.");
		}

		CacheClass cacheClass = findImplementation(clazz);
		Id cacheId = PojoOperations.toId(id);
		cacheClass.deleteObject(cacheId);
		// the deleted object's POJOs are not saved again by a flush
		manager().purge(cacheClass.getName(), cacheId);
	}

	/**
	 * For a Persistent, returns its own key. For an ObjectHandle, returns null. For a POJO, uses
	 * the key of its backing proxy when one exists, or otherwise asks the manager to derive one
	 * from the object.
	 */
	public Object getPrimaryKey(Object object) throws Exception {
		if (mDB == null) {
			throw new IllegalStateException("Object Manager is Closed.");
		}

		if (object instanceof Persistent) {
			return ((Persistent)object).getBestCandidateKey();
		} else if (object instanceof ObjectHandle) {
			return null;
		} else {
			Persistent backer = findProxy(object, true);
			if (backer != null) {
				return backer.getBestCandidateKey();
			} else {
				return manager().findPojoPrimaryKey(object, null);
			}
		}
	}

	/**
	 * The commit at the end runs only when three conditions hold: the transaction was implicit
	 * before the call, it is still implicit, and no inner commit or rollback changed the count.
	 * This case arises on the optimized light path, where the quick save reuses the restarted
	 * transaction and this call must close it.
	 */
	public Serializable save(Object object, boolean deep) throws Exception {
		/*
		   mInImplicitTransaction is used only by the internal save/insert/update paths.
		   The implicit commit is issued only when no commit happened in an inner call.
		*/
		long tc = mTransactionCount;
		// indicate that we were in implicit transaction
		boolean wereInImplictTransaction = implicitCommitMightBeRequired();

		Serializable id = save(object, deep, 0, null);

		if (mInImplicitTransaction && tc == mTransactionCount && wereInImplictTransaction) {
			// flush=false, since whole graph was flushed
			commit(false);
		}

		return id;
	}

	private boolean implicitCommitMightBeRequired() {
		return mInImplicitTransaction;
	}

	/**
	 * A Persistent is saved directly. An array becomes a List, and it must be an object array
	 * because it is cast to Object[]. A class with no implementation that is a Collection or
	 * Iterator is treated as a collection. Any other missing class rethrows
	 * ClassNotFoundException.
	 */
	private synchronized Serializable save(Object object, boolean deep, int saveFlags, Map objectRefreshMap) throws Exception {
		if (mDB == null) {
			throw new IllegalStateException("Object Manager is Closed.");
		}

		DetachedObjectsManager map = manager();
		if (object instanceof Persistent) {
			Persistent backer = (Persistent)object;
			backer.save();
			return backer.getId();
		}

		// unwrap objects held by an ObjectBackedMap
		object = getDBObject(object);

		Class objectClass = object.getClass();
		CacheClass cacheClass = null;

		boolean collection = false;
		if (objectClass.isArray()){
			object = Arrays.asList((Object[])object);
			objectClass = (listClass==null?(listClass=classForName("java.util.List")):listClass);
			collection = true;
		} else {
			try {
				cacheClass = findImplementation(objectClass);
			} catch (ClassNotFoundException exc) {
				if ((collectionClass==null?(collectionClass=classForName("java.util.Collection")):collectionClass).isAssignableFrom(objectClass) || (iteratorClass==null?(iteratorClass=classForName("java.util.Iterator")):iteratorClass).isAssignableFrom(objectClass)) {
					collection = true;
				} else { //real CNFE
					throw exc;
				}
			}
		}
		if (collection) {//collection or list
			// A deep Collection goes through graph resolution. An Iterator, or any non-deep save,
			// is batched by saveCollection. Both return null instead of an id.
			if (deep && object instanceof Collection) {
				// resolveObjectGraph() issues flush()
				resolveObjectGraph((Collection)object, false);
			} else {
				saveCollection(object, deep, false, false, 0, null);
			}
			return null;
		}

		JalapenoHelperInterface helper = manager().getObjectFactory().getHelper(cacheClass, getClassLoader());
		// On a light connection, an unswizzled shadow that has an id placeholder just returns that
		// id without saving. An eligible object is quick-saved under the manager lock and then the
		// database lock, reusing its live cached backer when that backer is still open.
		if (mDB.isLightConnection()) {
			if (ObjectFactory.isUnswizzledShadow(object)) {
				if (helper.hasIdPlaceholder()) {
					return helper.getPojoId(object);
				}
			} else if (helper.eligibleForQuickSave(object, this, deep, saveReqPropsOnly(saveFlags))) {
				synchronized (map) {
					synchronized (mDB) {
						CacheObject backer = null;
						Serializable cachedId;
						if (helper.hasIdPlaceholder()) {
							cachedId = helper.getPojoId(object);
						} else {
							cachedId = getId(object);
						}
						if (cachedId != null) {
							backer = ((LightDatabase)mDB).getProxyFromCache(cacheClass, cachedId.toString());
							if (backer != null && !backer.isClosed()) {
								backer.setPojo(object);
							}
						}
						return doQuickSave(object, cacheClass, backer, saveFlags);
					}
				}
			}
		}

		// Objects not handled above are saved inside an implicit transaction. If one is already
		// active, the save joins it.
		startImplicitTransaction();

		try {
			Serializable id;
			if (ObjectFactory.isUnswizzledShadow(object)) {
				Persistent backer = attachInternal(object, deep, null, true, saveReqPropsOnly(saveFlags));
				id = backer.getId();
			} else if (deep && saveFlags == 0 && mDB.isLightConnection()) {
				synchronized (map) {
					synchronized (mDB) {
						id = resolveObjectGraph(object);
					}
				}
			} else {
				id = doClassicSave(object, deep, saveFlags, objectRefreshMap);
			}

			if (mInImplicitTransaction) {
				commit();
			}

			return id;

		} catch (Exception save_exc) {
			// If the rollback itself fails, the save exception is printed to stderr and the
			// rollback exception is thrown in its place.
			if (mInImplicitTransaction) {
				try {
					synchronized (map) {
						rollback();
					}
				} catch (Exception e) {
					System.err.println("Transaction rollback failed.");
					System.err.println("Rollback cause:");
					save_exc.printStackTrace(System.err);
					throw e;
				}
			}
			throw save_exc;
		}
	}

	/**
	 * Attaches a backer and saves it under the manager lock, then updates the POJO according to
	 * the flags. NO_REFRESH records object and backer in objectRefreshMap for the caller to
	 * refresh later. LIMITED copies back only the id and version. Otherwise the backer is copied
	 * into the POJO, or the POJO is purged when refetching is off.
	 */
	private Serializable doClassicSave(Object object, boolean deep, int saveFlags, Map objectRefreshMap) throws Exception {
		Persistent backer = attachInternal(object, deep, null, true, saveReqPropsOnly(saveFlags));
		backer.getId();
		synchronized (manager()) {
			backer.save(deep);
		}
		Id objectId = backer.getId();
		if (noRefresh(saveFlags)) {
			if (objectRefreshMap != null) {
				// child object in hierarchy, needs to be refetched
				objectRefreshMap.put(object, backer);
			}
		} else if (limitedRefresh(saveFlags)) {
			doLimitedRefresh(backer, object);
		} else {
			if (refetchAfterSave()) {
				// proxies are not copied into
				if (!ObjectFactory.isProxy(object)) {
					backer.copyTo(object, newMap(), allowProxy());
				}
			} else {
				manager().purge(object, backer);
			}
		}
		return objectId;
	}

	/**
	 * Holds the database lock for the whole batch. On light connections it checks the bulk
	 * inserter afterwards.
	 */
	private void saveCollection(final Object collection, final boolean deep, final boolean isNew, final boolean isUpdated, int saveFlags, Map objectRefreshMap) throws Exception {
		synchronized (mDB) {
			saveCollectionNoLock(collection, deep, isNew, isUpdated, saveFlags, objectRefreshMap, null);

			if (mDB.isLightConnection()) {
				((LightDatabase)mDB).checkBulkInserter();
			}
		}
	}

	/**
	 * On light connections, sorts elements into three buckets: newBackers for inserts, backers for
	 * rows with a known id, and refBackersByKey for rows matched by primary key. Each run of one
	 * class is flushed when the class changes or the batch limit is reached. When lockedObjects is
	 * null, this call owns a new set and unlocks it at the end.
	 */
	private void saveCollectionNoLock(final Object pCollection, final boolean deep, final boolean isNew, final boolean isUpdated, int saveFlags, Map objectRefreshMap, Set lockedObjects) throws Exception {
		Object collection = pCollection;
		// cnt is incremented before the batch check, and the flush happens before the current
		// element is added. With a maximum of 3, the first flush fires on the second element and
		// sends one object. After the reset to 0, each later flush sends three.
		int cnt = 1; // count from 1 to be able clearing collection
		int cIters = 0;
		boolean shouldUnlock = false;
		if (lockedObjects == null) {
			lockedObjects = new HashSet();
			shouldUnlock = true;
		}


		JalapenoHelperInterface helper = null;
		CacheClass helperCls = null;
		CacheClass cls;
		// This default only sizes the lists when the source is an Iterator, whose size is unknown.
		int estimatedSize = 200;
		int mMaxBatchSize = getMaxBatchSize();
		if (collection instanceof Collection) {
			estimatedSize = ((Collection)collection).size();
			collection = ((Collection)collection).iterator();
		}
		final Iterator iter = (Iterator)collection;

		// Without a light connection there is no batching. Each element goes through the public
		// insert, update or save, chosen by isNew and isUpdated.
		if (!mDB.isLightConnection()) {
			while (iter.hasNext()) {
				if (isNew) {
					insert(iter.next(), deep);
				} else if (isUpdated) {
					update(iter.next(), deep);
				} else {
					save(iter.next(), deep);
				}
			}
			return;
		}
		// else
		Collection newBackers = null;//batch array
		Collection backers = null;
		Map refBackersByKey = null;

		// Update mode gets no insert bucket, and insert mode gets no update bucket.
		if (!isUpdated) {
			newBackers = new ArrayList(estimatedSize);
		}
		if (!isNew) {
			backers = new ArrayList(estimatedSize);
		}
		// Refresh entries are recorded only when a limited refresh or a refetch will use them.
		// Otherwise a map passed in is ignored and nothing is recorded.
		if (limitedRefresh(saveFlags) || refetchAfterSave()) {
			if (objectRefreshMap == null) {
				objectRefreshMap = new HashMap(estimatedSize);
			}
		} else {
			objectRefreshMap = null;
		}
		cnt = 1;
		while (iter.hasNext()) {
			Object object = iter.next();

			object = getDBObject(object);
			// Unswizzled shadows are skipped unless inserting. They are not counted toward the
			// batch.
			if (!isNew && ObjectFactory.isUnswizzledShadow(object)) {
				continue;
			}
			cnt++;

			cls = findImplementation(object.getClass());
			if (helperCls == null) {
				helperCls = cls;
				helper = manager().getObjectFactory().getHelper(helperCls, getClassLoader());
			} else {
				if (!helperCls.equals(cls)) {
					cIters++;
					if (newBackers != null && !newBackers.isEmpty() || backers != null && !backers.isEmpty() || refBackersByKey != null && !refBackersByKey.isEmpty()) { // is first empty, there is no sense to run this
						// flush collection collected from previous class
						flushCollection(helperCls.getName(), newBackers, backers, refBackersByKey, saveReqPropsOnly(saveFlags));
					}
					helperCls = cls;
					helper = manager().getObjectFactory().getHelper(helperCls, getClassLoader());
				} else {
					//we shouldnt flush if these are first elements in collection
					if (mMaxBatchSize > 0 && cnt >= mMaxBatchSize) { // flush collection (cnt==first element means we just flushed collection)
						flushCollection(helperCls.getName(), newBackers, backers, refBackersByKey, saveReqPropsOnly(saveFlags));
						cnt = 0;
					}
				}
			}

			// placeholder values
			boolean baseset = isNew;
			Serializable placeholderId = null;
			Object placeholderKey = null;

			if (!baseset) {
				if (helper.hasIdPlaceholder()) {
					placeholderId = helper.getPojoId(object);
					if (placeholderId == null) {
						baseset = true;
					}
				} else if (cls.getBestCandidateKey() != null) {
					placeholderId = manager().findIdInMemory(object);
					if (placeholderId == null) {
						Object checkedKey = helper.getPrimaryKey(object);
						placeholderKey = checkedKey == null ? getPrimaryKey(object) : checkedKey;
						placeholderId = (Serializable)((LightDatabase)mDB).existsByKey(null, (CandidateKey)placeholderKey, false);
					}
				}
			}

			// child objects are always saved individually through save()
			boolean isChild = cls.isChild();
			boolean savePropsOnly = saveReqPropsOnly(saveFlags);
			if (!isChild && helper.eligibleForQuickSave(object, this, deep, savePropsOnly)) {
				// New objects are batched as POJO-backed objects when a refetch or a
				// required-properties-only save needs a backer. Otherwise the plain POJOs are
				// batched for the bulk feed.
				if (baseset) {
					if (refetchAfterSave() || savePropsOnly) {
						QuickPersistentObject backer = QuickPersistentObject.createPojoBackedObject((TableBasedClass)cls, object, null);
						newBackers.add(backer);
						if (objectRefreshMap != null) {
							objectRefreshMap.put(object, backer);
						}
					} else {
						newBackers.add(object);
					}
					continue;
				}
				// For an existing id, an open cached backer is reused and pinned with
				// increaseCount. Adding it to lockedObjects ensures each backer is pinned once,
				// until unlockObjects releases it.
				if (placeholderId != null) {
					CacheObject backer = ((LightDatabase)mDB).getProxyFromCache(cls, placeholderId.toString());
					if (backer != null) {
						synchronized (backer) {
							// Re-checks under the backer's own lock, since the backer may have
							// been closed after the cache lookup.
							if (backer == null || backer.isClosed()) {
								backer = null;
							} else {
								backer.setPojo(object);
								if (lockedObjects.add(backer)) {
									backer.increaseCount();
								}
							}
						}
					}
					if (backer == null) {
						backer = QuickPersistentObject.createPojoBackedObject((TableBasedClass)cls, object);
					}
					backers.add(backer);
					if (objectRefreshMap != null) {
						objectRefreshMap.put(object, backer);
					}
					continue;
				}
				// Rows matched by key are possible only on a QuickDatabase, and only for a class
				// whose best key is a real primary key. Reaching here without a computed key
				// throws SystemError.
				if (supportsPKSave() && classHasPK(cls)) {
					QuickPersistentObject backer = QuickPersistentObject.createPojoBackedObject((TableBasedClass)cls, object);
					if (refBackersByKey == null) {
						refBackersByKey = new HashMap();
					}
					if (placeholderKey == null) {
						throw new SystemError("Key can not be null");
					}
					refBackersByKey.put(placeholderKey, backer);
					if (objectRefreshMap != null) {
						objectRefreshMap.put(object, backer);
					}
					continue;
				}
			}
			if (isChild) { // process child objects via save()
				// With a limited refresh or a required-properties-only save, a child is refreshed
				// inside its own save. Otherwise it is saved with NO_REFRESH and recorded in the
				// shared map for the batch refresh.
				if (limitedRefresh(saveFlags) || savePropsOnly) {
					// save childs with updated ID with inner refetch
					save(object, deep, saveFlags, null);
				} else {
					save(object, deep, SAVE_FLAG_NO_REFRESH, objectRefreshMap);
				}
			} else if (deep) {
				int savePolicy = mSavePolicy;
				mSavePolicy = 16;
				try {
					if (isNew) {
						insert(object, deep);
					} else if (isUpdated) {
						update(object, deep);
					} else {//null==update && null==insert
						save(object, deep);
					}
				} finally {
					mSavePolicy = savePolicy;
				}
			} else {
				// !deep
				Persistent backer = attachInternal(object, deep, null, !isUpdated /* !isUpdated = isInsert */, savePropsOnly);
				if (backer.getId() == null) {
					newBackers.add(backer);
				} else {
					if (backers == null) {
						backers = new ArrayList(estimatedSize);
					}
					backers.add(backer);
				}
				if (objectRefreshMap != null) {
					objectRefreshMap.put(object, backer);
				}
			}
		}
		// Flushes the last class run, refreshes unless NO_REFRESH is set, and releases pinned
		// backers when this call owns the lock set.
		if (newBackers != null && !newBackers.isEmpty() || backers != null && !backers.isEmpty() || refBackersByKey != null && !refBackersByKey.isEmpty()) {
			flushCollection(helperCls.getName(), newBackers, backers, refBackersByKey, saveReqPropsOnly(saveFlags));
			if (!noRefresh(saveFlags)) {
				refreshSavedCollection(objectRefreshMap, saveFlags);
			}
			if (shouldUnlock) {
				unlockObjects(lockedObjects);
			}
			if (Logger.debugOn()) {
				Logger.out.println("ObjectManager.saveCollection() alternated class: " + cIters + " times");
			}
		}
	}

	/**
	 * Reverses the increaseCount done in saveCollectionNoLock, once for each pinned backer.
	 */
	private static void unlockObjects(Collection lockedObjects) throws CacheException {
		// unlock
		Iterator lockIter = lockedObjects.iterator();
		while (lockIter.hasNext()) {
			((CacheObject)lockIter.next()).decreaseCount();
		}
	}

	/**
	 * Returns true only for a best candidate key that is a primary key and not the id key.
	 */
	private static boolean classHasPK(CacheClass cls) throws CacheException {
		CandidateKeyInfo cki = cls.getBestCandidateKey();
		if (cki == null) {
			return false;
		}
		//consider only primary keys, idkey was already checked
		if (cki.isIdKey()) {
			return false;
		}
		if (!cki.isPrimaryKey()) {
			return false;
		}
		return true;
	}

	/**
	 * Known-id rows are saved as one batch. New rows are created from backers when a refresh or
	 * required-properties-only save needs them, and are otherwise streamed through the bulk feed.
	 * Rows matched by primary key are saved by key. All three collections are cleared afterwards
	 * so the caller can refill them.
	 */
	private void flushCollection(String name, Collection newBackers, Collection backers, Map refBackersByKey, boolean savePropsOnly) throws Exception {

		if (backers != null && !backers.isEmpty()) { // clear array, but do not create bulk inserter
			((LightDatabase)mDB).saveObjects(name, backers, true);
		}
		if (newBackers != null && !newBackers.isEmpty()) {
			// bulk insert plain pojos when no refresh is needed
			if (refetchAfterSave() || savePropsOnly) {
				((LightDatabase)mDB).createObjects(name, newBackers, savePropsOnly);
			} else {
				insertSimpleFeed(mDB.getCacheClass(name), newBackers.iterator());
			}
		}
		if (refBackersByKey != null && !refBackersByKey.isEmpty()) { // clear array, but do not create bulk inserter
			((QuickDatabase)mDB).saveObjectsByPK(name, refBackersByKey, savePropsOnly);
		}

		if (newBackers != null) {
			newBackers.clear();
		}
		if (backers != null) {
			backers.clear();
		}
		if (refBackersByKey != null) {
			refBackersByKey.clear();
		}
	}

	/**
	 * The first pass drops proxies, which are already current. A limited refresh copies only the
	 * id and version. For a full refresh, each CacheObject is replaced by a Java instance built
	 * from any cached duplicate with the same reference, registered with the manager, and stored
	 * back into the entry. The second pass copies those instances into the POJOs. The map is
	 * cleared at the end because callers reuse it.
	 */
	private void refreshSavedCollection(Map objectRefreshMap, int saveFlags) throws Exception {
		if (objectRefreshMap == null) {
			return;
		}
		Iterator iter;
		ObjectCopierToPojo copier = createCopier();

		// -2 refreshes one level only, -1 the whole graph
		int depth = oneLevelRefresh(saveFlags) ? -2 : -1;
		iter = objectRefreshMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			Object object = entry.getKey();
			if (ObjectFactory.isProxy(object)) {
				//object is a proxy, so it is already refreshed
				iter.remove();
				continue;
			}
			Object backer = entry.getValue();
			if (limitedRefresh(saveFlags)) {
				//not need to refresh anything from server
				doLimitedRefresh(backer, object);
				continue;
			}
			if (backer instanceof CacheObject) { //entry.getKey() is pojo & entry.getValue() is CacheObject
				synchronized (mDB) {
					CacheObject obj = (CacheObject)backer;
					Object cachedDup = ((LightDatabase)mDB).isInCache(obj.getZRef());
					if (cachedDup != null && cachedDup instanceof CacheObject) {
						obj = (CacheObject) cachedDup;
					}
					backer = obj.newJavaInstance(true);
				}
			}
			manager().register((Persistent)backer, object);
			entry.setValue(backer);
		}
		if (limitedRefresh(saveFlags)) {
			objectRefreshMap.clear();
			return;
		}

		iter = objectRefreshMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			Object object = entry.getKey();
			copier.copyTo((CacheRootObject)entry.getValue(), object, depth);
			copier.reset();
		}
		objectRefreshMap.clear();
	}

	/**
	 * Accepts either a CacheObject or a root object whose proxy is used. It registers the backer
	 * for the POJO, writes the id as a string into the POJO's placeholder, and copies the version
	 * property when the class has one.
	 */
	private void doLimitedRefresh(Object object, Object pojo) throws Exception {
		CacheObject backer;
		if (object instanceof CacheObject) {
			backer = (CacheObject)object;
		} else {
			backer = (((CacheRootObject)object).getProxy());
		}
		manager().register(backer, pojo);
		JalapenoHelperInterface helper = getHelper(pojo);
		Serializable id = backer.getId();
		if (id != null) {
			id = id.toString();
		}
		helper.setPojoId(pojo, id);
		String vpn = backer.getCacheClass().getVersionPropertyName();
		if (vpn != null) {
			helper.setVersionProperty(pojo, backer.getCacheClass().getField(vpn).get(backer));
		}
	}

	private ObjectCopierToPojo createCopier() {
		// Casts mDB to SysDatabase to obtain its class loader, so the copier resolves classes the
		// same way the database does.
		ClassLoader classLoader = ((SysDatabase)mDB).getClassLoader();
		return new ObjectCopierToPojo(manager(), allowProxy(), classLoader, newMap());
	}

	public void insertSimpleFeed(Class clazz, Iterator it) throws Exception {
		insertSimpleFeed(findImplementation(clazz), it);
	}

	/**
	 * Creates mWire on first use and clears it on later calls before the batch is built under the
	 * mWire lock.
	 */
	private void insertSimpleFeed(CacheClass cacheClass, Iterator iter) throws Exception {
		if (mWire == null) {
			mWire = SysListProxy.createSysList();
		} else {
			SysListProxy.clearList(mWire);
		}
		synchronized(mWire) {
			// issuing Bulk Insert
			insertSimpleFeedNoLock(cacheClass, iter);
		}
	}

	/**
	 * Stuffs each POJO into mTmpSysList. When the count reaches the maximum or the iterator ends,
	 * the count and the batch are sent together in mWire. With a maximum of 100 and 250 POJOs,
	 * three sends of 100, 100 and 50 are made. A maximum of 0 sends a single batch, and an empty
	 * iterator sends nothing.
	 */
	private void insertSimpleFeedNoLock(CacheClass cacheClass, Iterator iter) throws Exception {
		String schemaName = cacheClass.getSchemaName();
		String tablename = cacheClass.getSQLTableName();
		JalapenoHelperInterface helper = getHelper(cacheClass);

		if (mTmpSysList == null) {
			mTmpSysList = SysListProxy.createSysList();
		} else {
			SysListProxy.clearList(mTmpSysList);
		}
		int mMaxBatchSize = getMaxBatchSize();
		// prepare wire
		int count = 0;
		QuickBulkInsertWorker mm = ((LightDatabase)mDB).getBulkInserter();
		while (iter.hasNext()) {
			Object pojo = iter.next();
			helper.stuff(mTmpSysList, pojo, this);
			count ++;
			if (mMaxBatchSize > 0 && count >= mMaxBatchSize || !iter.hasNext()) {
				// flush wire
				SysListProxy.setInteger(mWire, count);
				SysListProxy.concatenate(mWire, mTmpSysList);

				if (mConcurrency > 1) {
					mm.doConcurrently(schemaName, tablename, mWire);
				} else {
				 	mm.doIt(schemaName, tablename, mWire);
				}

				count = 0;
				SysListProxy.clearList(mWire);
				SysListProxy.clearList(mTmpSysList);
			}
		}
	}

	/**
	 * Follows the same commit rule as save, so only the outermost call commits an implicit
	 * transaction.
	 */
	public Serializable insert(Object object, boolean deep) throws Exception {
		// only implicit commit when there is no commit on inner objects
		long tc = mTransactionCount;
		// indicate that we were in implicit transaction
		boolean wereInImplictTransaction = implicitCommitMightBeRequired();

		Serializable id = insertInternal(object, deep);

		if (mInImplicitTransaction && tc == mTransactionCount && wereInImplictTransaction) {
			// flush=false, since whole graph was flushed
			commit(false);
		}
		return id;
	}

	/**
	 * Rejects objects that are already Persistent. Arrays and unmapped Collections or Iterators
	 * are inserted as collections with isNew true, and any other missing class rethrows.
	 */
	private Serializable insertInternal(Object object, boolean deep) throws Exception {
		if (object instanceof Persistent) {
			throw new IllegalArgumentException("Object "
				+ object + " already exists in the database.");
		}

		// unwrap objects held by an ObjectBackedMap
		object = getDBObject(object);

		Class objectClass = object.getClass();
		CacheClass cacheClass = null;
		boolean collection = false;
		if (objectClass.isArray()){
			object = Arrays.asList((Object[])object);
			objectClass = (listClass==null?(listClass=classForName("java.util.List")):listClass);
			collection = true;
		} else {
			try {
				cacheClass = findImplementation(objectClass);
			} catch (ClassNotFoundException exc) {
				if ((collectionClass==null?(collectionClass=classForName("java.util.Collection")):collectionClass).isAssignableFrom(objectClass) || (iteratorClass==null?(iteratorClass=classForName("java.util.Iterator")):iteratorClass).isAssignableFrom(objectClass)) {
					collection = true;
				} else { //real CNFE
					throw exc;
				}
			}
		}
		if (collection) { // collection or list
			if (deep && object instanceof Collection) {
				resolveObjectGraph((Collection)object, true);
			} else {
				saveCollection(object, deep, true, false, 0, null);
			}
			return null;
		}

		// try short insert if lightDB and eligible
		if (mDB.isLightConnection()) {
			JalapenoHelperInterface helper = manager().getObjectFactory().getHelper(cacheClass, getClassLoader());
			// The quick insert clears the POJO's id placeholder so the save creates a row. If the
			// class has no placeholder, the backer's cached id is cleared instead. If the save
			// fails, the original placeholder id is restored before rethrowing.
			if (helper.eligibleForQuickSave(object, this, deep, false)) {
				Serializable ph = helper.getPojoId(object);
				// clear the id placeholder, if any
				boolean hasPlaceholder = helper.setPojoId(object, null);
				QuickPersistentObject newBacker = null;
				if (!hasPlaceholder) {
					newBacker = QuickPersistentObject.createPojoBackedObject((TableBasedClass)cacheClass, object);
					// will save always insert - even if id provided
					newBacker.setCachedIdToNull();
				}
				try {
					return doQuickSave(object, cacheClass, newBacker, 0);
				} catch (Exception e) {
					// failed, restore previous state
					helper.setPojoId(object, ph);
					throw e;
				}
			}
		}

		startImplicitTransaction();

		try {
			Serializable objectId;
			// Takes the locks in the order this, manager, then database, the same order the deep
			// save path uses.
			synchronized (this) {
				synchronized (manager()) {
					synchronized (mDB) {
						objectId = resolveObjectGraph(object);
					}
				}
			}

			if (mInImplicitTransaction) {
				commit();
			}

			return objectId;
		} catch (Exception insert_exc) {
			if (mInImplicitTransaction) {
				try {
					rollback();
				} catch (Exception e) {
					System.err.println("Transaction rollback failed.");
					System.err.println("Rollback cause:");
					insert_exc.printStackTrace(System.err);
					throw e;
				}
			}
			throw insert_exc;
		}
	}

	/**
	 * Wraps the single object in a list and passes isNew false, so each object in its graph goes
	 * through the existence checks of saveCollectionNoLock. Afterwards the id is read back from
	 * the object.
	 */
	private synchronized Serializable resolveObjectGraph(Object object) throws Exception {
		ArrayList oneList = new ArrayList(1);
		oneList.add(object);
		resolveObjectGraph(oneList, false);
		return getId(object);
	}

	/**
	 * Saves resolved objects by level from 0 up to maxOrder, without refreshing. It then saves
	 * objects with required references using required properties only, re-resolves the objects
	 * still unresolved, and saves those fully. Finally it does a one-level refetch when enabled,
	 * and the finally block releases every backer pinned along the way.
	 */
	private synchronized void resolveObjectGraph(Collection pojoColl, boolean isNew) throws Exception {
		//Resolve graph
		DependencyResolver strategy = new DependencyResolver(this);
		strategy.resolve(pojoColl);
		int reqLevel = strategy.getMaxReqOrder();
		int maxLevel = strategy.getMaxOrder();

		Map refetchMap = new HashMap();
		Set lockedObjects = new HashSet();
		DetachedObjectsManager map;

		try {
		// save by levels
		if (maxLevel > 0) {
			// Levels below the last are saved with mSavePolicy at 16. The last level is saved
			// after the previous policy is restored. A maxOrder of -1 saves nothing.
			int savePolicy = mSavePolicy;
			mSavePolicy = 16;
			try {
				for (int i=0; i<maxLevel; i++){
					saveCollectionNoLock(strategy.getOrderedObjects(i), /*deep == false !*/ false, isNew, false, SAVE_FLAG_NO_REFRESH, refetchMap, lockedObjects);
				}
			} finally {
				mSavePolicy = savePolicy;
			}
		}
		if (maxLevel >= 0) {
			saveCollectionNoLock(strategy.getOrderedObjects(maxLevel), /*deep == false !*/ false, isNew, false, SAVE_FLAG_NO_REFRESH, refetchMap, lockedObjects);
		}

		map = manager();
		// mark flushed and clean
		strategy.markAsDirty(map);

		if (reqLevel >= 0) {
			// objects with required references are saved with required properties only, then completed
			Set unresolvedObjects = strategy.getUnresolvedObjects();
			// A limited refresh copies each new id and version back into the POJO, so the
			// re-resolution below can see those objects as stored.
			for (int i=0; i<=reqLevel; i++){
				saveCollectionNoLock(strategy.getOrderedObjectsRequired(i), /*deep == false !*/ false, false, false, SAVE_FLAG_LIMITED_REFRESH | SAVE_FLAG_SAVE_REQ_PROPS_ONLY, null, lockedObjects);
			}
			strategy = new DependencyResolver(this);
			strategy.resolve(unresolvedObjects);
			// After the required-properties pass, the unresolved objects must have no required
			// levels left. Otherwise the graph cannot be ordered and SystemError is thrown.
			if (strategy.getMaxReqOrder() >= 0) {
				throw new SystemError("Resolving Dependencies Failed");
			}
			maxLevel = strategy.getMaxOrder();
			for (int i=0; i<=maxLevel; i++){
				saveCollectionNoLock(strategy.getOrderedObjects(i), /*deep == false !*/ false, false, false, SAVE_FLAG_NO_REFRESH, refetchMap, lockedObjects);
			}
			// mark as dirty
			map = manager();
			for (Iterator iter = unresolvedObjects.iterator(); iter.hasNext(); ) {
				map.setDirty(iter.next());
			}
			strategy.markAsDirty(map);
		}

		if (refetchAfterSave()) {
			refreshSavedCollection(refetchMap, SAVE_FLAG_1_REFRESH);
		}
		} finally {
		unlockObjects(lockedObjects);
		}
	}

	/**
	 * Builds a POJO-backed object when none is given and saves it under the manager lock. On a
	 * refetch, any cached duplicate with the same reference is used for the new instance, so the
	 * registered instance matches the live cache. The id is read from the backer, which may be
	 * that duplicate.
	 */
	private Serializable doQuickSave(Object object, CacheClass cacheClass, CacheObject backer, int saveFlags) throws Exception {
		if (backer == null) {
			backer = QuickPersistentObject.createPojoBackedObject((TableBasedClass)cacheClass, object);
		}
		boolean savePropsOnly = saveReqPropsOnly(saveFlags);

		synchronized (manager()) {
			((QuickPersistentObject)backer).save(false, savePropsOnly);
		}
		if (limitedRefresh(saveFlags)) {
			doLimitedRefresh(backer, object);
		} else if (!noRefresh(saveFlags)) {
			if (refetchAfterSave()) {
				synchronized (mDB) {
					Object cachedDup = ((LightDatabase)mDB).isInCache(backer.getZRef());
					if (cachedDup != null && cachedDup instanceof CacheObject) {
						backer = (CacheObject) cachedDup;
					}
					Persistent ret = (Persistent)backer.newJavaInstance(true);
					ret.copyTo(object, newMap(), allowProxy());
					manager().register(ret, object);
				}
			}
		}
		return backer.getId();
	}

	/**
	 * Follows the same commit rule as save and insert.
	 */
	public void update(Object object, boolean deep) throws Exception {
		// only implicit commit when there is no commit on inner objects
		long tc = mTransactionCount;
		// indicate that we were in implicit transaction
		boolean wereInImplictTransaction = implicitCommitMightBeRequired();

		updateInternal(object, deep);

		if (mInImplicitTransaction && tc == mTransactionCount && wereInImplictTransaction) {
			// flush=false, since whole graph was flushed
			commit(false);
		}
	}

	/**
	 * A Persistent is saved directly. Arrays and unmapped Collections or Iterators are updated as
	 * collections with isUpdated true.
	 */
	private void updateInternal(Object object, boolean deep) throws Exception {
		if (object instanceof Persistent) {
			((Persistent)object).save();
			return;
		}

		// unwrap objects held by an ObjectBackedMap
		object = getDBObject(object);

		Class objectClass = object.getClass();
		CacheClass cacheClass = null;

		boolean collection = false;
		if (objectClass.isArray()){
			object = Arrays.asList((Object[])object);
			objectClass = (listClass==null?(listClass=classForName("java.util.List")):listClass);
			collection = true;
		} else {
			try {
				cacheClass = findImplementation(objectClass);
			} catch (ClassNotFoundException exc) {
				if ((collectionClass==null?(collectionClass=classForName("java.util.Collection")):collectionClass).isAssignableFrom(objectClass) || (iteratorClass==null?(iteratorClass=classForName("java.util.Iterator")):iteratorClass).isAssignableFrom(objectClass)) {
					collection = true;
				} else { //real CNFE
					throw exc;
				}
			}
		}
		if (collection) {//collection or list
			if (deep && object instanceof Collection) {
				resolveObjectGraph((Collection)object, false);
			} else {
				saveCollection(object, deep, false, true, 0, null);
			}
			return;
		}

		// if lightDB for update try short save
		if (mDB.isLightConnection()) {
			JalapenoHelperInterface helper = manager().getObjectFactory().getHelper(cacheClass, getClassLoader());
			// objects without an id are not updated here
			Serializable ph = helper.getPojoId(object);
			// The quick update is tried only when the POJO already carries an id. Objects without
			// one fall through to the classic path.
			if (ph != null && helper.eligibleForQuickSave(object, this, deep, false)) {
				synchronized (manager()) {
					synchronized(mDB) {
						CacheObject backer = ((LightDatabase)mDB).getProxyFromCache(cacheClass, ph.toString());
						if (backer != null && !backer.isClosed()) {
							backer.setPojo(object);
						}
						doQuickSave(object, cacheClass, backer, 0);
					}
				}
				return;
			}
		}

		startImplicitTransaction();

		try {
			// Throws when no backer is found for the object. An unswizzled shadow is attached but
			// not saved.
			Persistent backer = attachInternal(object, deep, false);
			if (backer == null) {
				throw new IllegalArgumentException("Object "
						+ object + " is not found in the database.");
			}
			if (!ObjectFactory.isUnswizzledShadow(object)) {
				backer.save(deep);
				if (refetchAfterSave()) {
					// proxies are not copied into
					if (!ObjectFactory.isProxy(object)) {
						backer.copyTo(object, newMap(), allowProxy());
					}
				} else {
					manager().purge(object, backer);
				}
			}

			if (mInImplicitTransaction) {
				commit();
			}

		} catch (Exception update_exc) {
			// A rollback failure here propagates in place of the update exception, without the
			// stderr report that save and insert print.
			if (mInImplicitTransaction) {
				rollback();
			}
			throw update_exc;
		}

	}

	public void attach(Object object) throws Exception {
		if (mDB == null) {
			throw new IllegalStateException("Object Manager is Closed.");
		}
		attach(object, true);
	}

	/**
	 * Attaches the object deeply or shallowly and returns the id of its backer.
	 */
	public Serializable attach(Object object, boolean deep) throws Exception {
		if (mDB == null) {
			throw new IllegalStateException("Object Manager is Closed.");
		}
		return attachInternal(object, deep, true).getId();
	}

	public void refresh(Object object) throws Exception {
		refresh(object, false);
	}

	/**
	 * A deep refresh attaches the whole graph, reloads every Persistent collected in the map, then
	 * copies the root backer into the object. A shallow refresh reloads only the object's own
	 * proxy.
	 */
	public void refresh(Object object, boolean deep) throws Exception {
		if (mDB == null) {
			throw new IllegalStateException("Object Manager is Closed.");
		}
		Map map = null;
		Persistent backer;
		if (deep) {
			map = new HashMap();
			backer = attachInternal(object, true, map, true, false);
		} else {
			backer = findProxy(object, false);
		}
		if (deep){
			for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry)iter.next();
				if (!(entry.getValue() instanceof Persistent)) {
					continue;
				}
				((Persistent)entry.getValue())._reload();
			}
		} else {
			backer._reload();
		}
		backer.copyTo(object, newMap(), mAllowProxy);
	}

	public MapFactory getMapFactory() {
		if (mMapFactory == null) {
			mMapFactory = new CacheMapFactory(this);
		}
		return mMapFactory;
	}

	public void swizzle(Object object) throws Exception {
		if (mDB == null) {
			throw new IllegalStateException("Object Manager is Closed.");
		}
		// A proxy POJO is swizzled one level through its backer. A plain POJO only has its lazy
		// list fields fetched.
		if (ObjectFactory.isProxy(object)){ // swizzling a pojo requires its backer
			attachInternal(object, false, true).swizzleOneLevel(object);
		} else { // no backer attached, fetch lazy lists only
			swizzleLists(object);
		}
	}

	public Object detach(Object object) throws Exception {
		if (mDB == null) {
			throw new IllegalStateException("Object Manager is Closed.");
		}
		// Passes false rather than mAllowProxy to detach.
		return attachInternal(object, true, true).detach(false);
	}

	/*
	 * flush - saves pending changes to the server, then refreshes or purges objects in memory
	 */
	public synchronized void flush() throws Exception {
		startImplicitTransaction();
		try{
			flushWithoutRefresh();
			if (refetchAfterSave()) {
				refreshAll(mAllowProxy);
			} else {
				purgeEverything();
			}
			if (mInImplicitTransaction) {
				commit();
			}

		} catch (Exception fl_exc) {
			if (mInImplicitTransaction) {
				rollback();
			}
			throw fl_exc;
		}
	}

	/**
	 * Saves the manager's current cache as a shallow batch with NO_REFRESH. A null or empty cache
	 * writes nothing.
	 */
	public synchronized void flushWithoutRefresh() throws Exception {
		if (mDB == null) {
			throw new IllegalStateException("Object Manager is Closed.");
		}
		Collection objects = manager().currentCache();
		if (objects == null || objects.isEmpty()) {
			return;
		}
		saveCollection(objects, false, false, false, SAVE_FLAG_NO_REFRESH, null);
	}

	/**
	 * The object must already have an id. It is deleted through its class and then purged from
	 * memory.
	 */
	public void removeFromDatabase(Object object) throws Exception {
		if (mDB == null) {
			throw new IllegalStateException("Object Manager is Closed.");
		}

		Serializable id = getId(object);

		if (id == null) {
			throw new IllegalArgumentException("Object: " + object +" is not mapped to the database");
		}

		//	delete backing object from the database
		removeFromDatabase(object.getClass(), id);

		// removing POJO form RAM
		purgeFromMemory(object);
	}

	/**
	 * Unlike openByPrimaryKey, an array key is not split into positions. Any non-CandidateKey key
	 * is parsed from its toString.
	 */
	public void removeFromDatabaseByPrimaryKey(Class clazz, Object key) throws Exception {

		if (mDB == null) {
			throw new IllegalStateException("Object Manager is Closed.");
		}

		CacheClass cacheClass = findImplementation(clazz);
		CandidateKey cacheKey;
		if (key instanceof CandidateKey) {
			cacheKey = (CandidateKey)key;
		} else {
			cacheKey = parseKeyString(cacheClass, key.toString());
		}
		cacheClass.deleteObjectByKey(cacheKey);
	}

	/**
	 * method is used to open Cache entity classes
	 *
	 * @param entityName - class name
	 * @param entityId - ID of the entity
	 * @return Cache entity backing entity POJO
	 * @throws CacheException
	 */
	public CacheRootObject open(String entityName, Id entityId) throws CacheException {
		// Has no closed check, so it requires an open manager.
		return (CacheRootObject)mDB.getCacheClass(entityName).openObject(entityId);
	}

	/**
	 * Created once over the full database and reused afterwards.
	 */
	public PopulateUtils populateUtils() throws Exception {
		if (mDB == null) {
			throw new IllegalStateException("Object Manager is Closed.");
		}
		if (mPopulateUtils == null) {
			mPopulateUtils = new PopulateUtils(getFullDatabase());
		}
		return mPopulateUtils;
	}

	public Settings settings() {
		return mSettings;
	}

	protected boolean allowProxy() {
		return mAllowProxy;
	}

	protected boolean amIUseLightConnection() {
		return mDB.isLightConnection();
	}

	/**
	 * Sets the loader on the main database, and also on the full database when that is a separate
	 * connection.
	 */
	protected void setClassLoader(ClassLoader loader) {
		mDB.setClassLoader(loader);
		if (mFullDB != null && mFullDB != mDB) {
			mFullDB.setClassLoader(loader);
		}
	}

	protected int getClientCacheType() {
		return manager().getCacheType();
	}

	/**
	 * Unwraps the object held by an ObjectBackedMap
	 */
	protected static Object getDBObject(Object object) {
		if (object instanceof ObjectBackedMap) {
			return ((ObjectBackedMap)object).getObject();
		} else {
			return object;
		}
	}

	/**
	 * Returns the previous cache type so callers can restore it.
	 */
	protected int setClientCacheType(int type) {
		int currCacheType = manager().getCacheType();
		manager().setCacheType(type);
		return currCacheType;
	}

	/**
	 * Combines the save policy in the high bits with the manager's fetch policy in the low bits.
	 * For example, mSavePolicy 16 and fetch policy 2 give 18. An unset policy of -1 contributes 0.
	 */
	protected int getFetchPolicy() {
		int smask = (mSavePolicy >= 0)? mSavePolicy: 0;
		return smask | manager().getFetchPolicy();
	}

	/**
	 * Finds helper for cache class instance
	 */
	public JalapenoHelperInterface getHelper(Object pojo) throws Exception {
		if (pojo == null) {
			return null;
		}
		return getHelper(findImplementation(pojo.getClass()));
	}

	/**
	 * Finds helper for cache class instance
	 */
	public final JalapenoHelperInterface getHelper(CacheClass cache) throws Exception {
		return manager().getObjectFactory().getHelper(cache, getClassLoader());
	}

	/**
	 * Finds invers field for the given FK field
	 */
	protected CacheField getInverseField(CacheField field) throws CacheException {
		CacheClass cls = mDB.getCacheClass(field.getElementTypeName());
		return cls.getField(field.getInverseFieldName());
	}

	/**
	 * The low nibble goes to the manager's fetch policy and the high nibble replaces mSavePolicy.
	 * A zero nibble leaves its part unchanged, so 0x12 sets fetch 2 and save 16. The previous
	 * combined value is returned.
	 */
	protected synchronized int setFetchPolicy(int mode) {
		int oldMode = getFetchPolicy();
		if ((mode & 0x0F) != 0) {
			manager().setFetchPolicy(mode & 0x0F);
		}
		if ((mode & 0xF0) != 0) {
			mSavePolicy = mode & 0xF0;
		}
		return oldMode;
	}

	// 1024 = introspection, 256 = ASM helpers, 512 = generated helpers without ASM
	protected synchronized int getAccessMethod() {
		ObjectFactory of = manager().getObjectFactory();

		if (!of.mGenerateHelpers) {
			return 1024;
		}
		if (of.mRequireASM) {
			return 256;
		}
		return 512;
	}

	/**
	 * A mode other than 256, 512 or 1024 changes nothing but still returns the current mode.
	 */
	protected synchronized int setAccessMethod(int mode) {
		int oldMode = getAccessMethod();

		ObjectFactory of = manager().getObjectFactory();
		switch (mode) {
			case 256:
				of.mGenerateHelpers = true;
				of.mRequireASM = true;
				break;
			case 512:
				of.mGenerateHelpers = true;
				of.mRequireASM = false;
				break;
			case 1024:
				of.mGenerateHelpers = false;
				of.mRequireASM = false;
				break;
		}

		return oldMode;
	}

	public void setObjectManagerFactory(ObjectManagerFactory factory) {
		manager().setObjectManagerFactory(factory);
		// The factory must also be an ApplicationContext, because it is cast to that type to
		// obtain the data source.
		mDataSource = ((ApplicationContext)factory).getDataSource();
	}

	/**
	 * Map checking proxy-to-pojo mapping consistency when cache assertions are enabled
	 */
	private Map newMap() {
		// The isomorphic map adds one-to-one checks to every put. Otherwise a plain HashMap is
		// used.
		if (ENABLE_CACHE_ASSERTIONS) {
			return new IsoMorphicMap();
		} else {
			return new HashMap();
		}
	}

	/**
	 * Refetching is on for an unset policy (-1) and for 16. Any other stored policy purges objects
	 * after a save instead.
	 */
	private boolean refetchAfterSave() {
		if (mSavePolicy == 16 || mSavePolicy < 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only collection fields are read through the helper, and those holding a LazyList are fully
	 * fetched.
	 */
	private void swizzleLists(Object object) throws Exception {
		CacheClass cacheClass = findImplementation(object.getClass());
		// swizzle only when requested
		CacheField[] fields = cacheClass.getFields();
		JalapenoHelperInterface helper = manager().getObjectFactory().getHelper(cacheClass, getClassLoader());
		CacheField f;
		for (int i=0; i < fields.length; i++){
			f = fields[i];
			if (f.isCollection()) {
				Object lst = helper.get(object, f.getII());

				if (lst instanceof LazyList) {
					((LazyList)lst).fetchAll();
				}
			}
		}
	}

	/**
	 * @return true if supports saving by PK like insert statement
	 */
	private boolean supportsPKSave() {
		return mDB instanceof QuickDatabase;
	}

	/**
	 * Every database other than a ThirdPartyDatabase counts as native.
	 */
	public boolean isNativeConnection() {
		return !(mDB instanceof ThirdPartyDatabase);
	}

	/**
	 * Native connections return null. For third-party databases, an SQLException is wrapped in
	 * CacheException.
	 */
	public String getBaseTable(String tableName) throws CacheException {
		if (isNativeConnection()) {
			return null;
		}
		try {
			return ((ThirdPartyDatabase)mDB).getBaseTable(tableName);
		} catch (SQLException e) {
			throw new CacheException(e, "Can not detrmine table name for view: " + tableName);
		}
	}

	/**
	 * Keeps the proxy-to-POJO mapping one-to-one. A put is rejected when the POJO is already a
	 * value here, or when the manager maps the proxy to a different POJO or the POJO to a
	 * different proxy.
	 */
	private class IsoMorphicMap extends HashMap {

		public Object put(Object oid, Object object) {
			// values().contains scans every entry, so each put costs time linear in the map size.
			if (values().contains(object)) {
				throw new IllegalArgumentException("Object "
								   + object + " is already mapped.");
			}
			try {
				Object backer = manager().findPOJO((CacheRootObject)oid, true);
				if (backer != null && !backer.equals(object)) {
					throw new IllegalArgumentException("Object "
									   + oid + " is already mapped in engine.");
				}

				backer = manager().findProxy(object, true);
				if (backer != null && !backer.equals(oid)) {
					throw new IllegalArgumentException("Object "
									   + object + " is already mapped in engine.");
				}
			} catch (Exception e) {
				// Runtime exceptions pass through unchanged. Checked lookup failures become
				// IllegalStateException.
				if (e instanceof RuntimeException) {
					throw (RuntimeException)e;
				}
				throw new IllegalStateException("Failed to locally map Proxy to Pojo: " + e);
			}
			// The duplicate-key check runs after super.put, so the new value is already stored
			// when the exception is thrown.
			Object old = super.put(oid, object);
			if (old != null) {
				throw new IllegalArgumentException("Object "
								   + oid + " is already mapped.");
			}
			
			return old;
		}
	}

	// loads a class, reporting a missing one as NoClassDefFoundError
	static Class classForName(String cname) {
		try {
			return Class.forName(cname);
		} catch (ClassNotFoundException cnfe) {
			throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(cnfe);
		}
	}
}
