package com.selberix.cache.jbind;

import com.privitec.runtime.DetachedObjectsManager;
import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.ExternalObjectProvider;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.jdbcutil.RDBMSAdapter;
import com.selberix.cache.metadata.AbstractCacheClass;
import com.selberix.cache.quick.LightDatabase;
import com.selberix.cache.serial.CacheMetadataFactory;
import com.selberix.cache.serial.SerialObjectFactory;
import com.selberix.classes.BinaryStream;
import com.selberix.classes.CharacterStream;
import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.SysList;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheInputStream;
import com.selberix.objects.CacheOutputStream;
import com.selberix.objects.CacheReader;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.CacheServerSensitive;
import com.selberix.objects.CacheWriter;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Database;
import com.selberix.objects.DatabaseUtilities;
import com.selberix.objects.Id;
import com.selberix.objects.Logger;
import com.selberix.objects.MessageListener;
import com.selberix.objects.ObjectServerInfo;
import com.selberix.objects.Oid;
import com.selberix.objects.StatusCode;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A database over a server connection for reading: class metadata, class methods (the system
 * methods that metadata is read with) and the values of stored objects, which it gives as
 * ReadOnlyCacheObjects. It creates, saves and deletes nothing.
 *
 * Messages of the binding (CacheConnection.JB_*): the request body starts with the properties set
 * on the client and not yet sent (a count, then per property: oref, slot, level, name, value) and
 * the reply body starts with the object values the server pushes to the client (a count, then per
 * object: oref, oid list, node count, nodes). An object reference travels as a nested list
 * [oref, class name].
 */
public class ReadOnlyDatabase extends ExternalObjectProvider implements SysDatabase {

	protected CustomMsgDBAdapter mAdapter;
	protected LightDatabase mLight;
	protected boolean mLazy;
	protected Map mClasses = new HashMap();
	private Map mReverseClassMap = new HashMap();
	private ClassLoader mClassLoader;
	protected boolean mOpen = true;
	protected boolean mConnectionOwner = false;
	protected int mNoLock = 0;
	protected ObjectServerInfo mInfo = new ObjectServerInfo();
	private SerialObjectFactory mSerialFactory;
	private DetachedObjectsManager mDetached;
	private List mListeners = new ArrayList();

	/**
	 * lazy: classes are built with their lazy initializers forced (see ReadOnlyCacheClassNew).
	 */
	public ReadOnlyDatabase(Connection connection, LightDatabase light, boolean lazy) throws CacheException {
		this(new CustomMsgDBAdapter(connection), light, lazy);
	}

	public ReadOnlyDatabase(CustomMsgDBAdapter adapter, LightDatabase light, boolean lazy) throws CacheException {
		mAdapter = adapter;
		mLight = light;
		mLazy = lazy;
		mAdapter.setupServerInfo(mInfo);
	}

	protected static String readOnly(String what) {
		return what + " is not supported in Read-Only mode";
	}

	protected CacheConnection connection() {
		return mAdapter.getCacheConnection();
	}

	public void setConnectionOwner(boolean owner) {
		mConnectionOwner = owner;
	}

	//------------------------------ messages ------------------------------

	/**
	 * Sends one binding message; args follow the section of set properties. The reply is returned
	 * positioned after the section of pushed object values.
	 */
	protected Object call(int code, Object[] args) throws CacheException {
		if (!mOpen)
			throw new CacheException("Database is closed");
		Object[] all = new Object[args.length + 1];
		all[0] = setPropertiesSection();
		System.arraycopy(args, 0, all, 1, args.length);
		Object reply = mAdapter.send(code, all);
		receiveObjectValues(reply);
		return reply;
	}

	/**
	 * The read-only view never holds unsent properties: an empty section.
	 */
	protected Object setPropertiesSection() throws CacheException {
		Object list = SysListProxy.createSysList(getConnectionInfo());
		try {
			SysListProxy.setInteger(list, 0);
		} catch (SQLException e) {
			throw new SystemError(e, "Weird error: empty list is corrupted.");
		}
		return list;
	}

	/**
	 * The read-only view keeps no pushed values: they are read and dropped.
	 */
	protected void receiveObjectValues(Object reply) throws CacheException {
		try {
			int n = SysListProxy.getInteger(reply);
			for (int j = 0; j < n; j++) {
				SysListProxy.getInteger(reply);
				SysListProxy.getSysList(reply);
				int nnodes = SysListProxy.getInteger(reply);
				Map drop = new HashMap();
				for (int i = 0; i < nnodes; i++)
					CacheProcessor.processNode(drop, reply, null, null, 0);
			}
		} catch (SQLException e) {
			throw new SystemError(e, "Bad data in cache received from server");
		}
	}

	protected static Object ref(int oref, String className) throws CacheException {
		Object l = SysListProxy.createSysList();
		try {
			SysListProxy.setInteger(l, oref);
			SysListProxy.setString(l, className);
		} catch (SQLException e) {
			throw new SystemError(e, "Weird error: empty list is corrupted.");
		}
		return l;
	}

	/**
	 * The wire form of an argument: an object (or an oref) as its reference, else its value as
	 * Dataholder writes it (a collection as a nested list).
	 */
	protected Object toWire(Dataholder dh) throws CacheException {
		if (dh == null)
			return null;
		if (dh.getType() == Dataholder.OBJECT) {
			CacheObject co = dh.getCacheObject();
			return co == null ? null : ref(co.getOref(), co.getTypeName());
		}
		if (dh.getType() == Dataholder.OREF) {
			Integer oref = (Integer) dh.getObject();
			return oref == null ? null : ref(oref.intValue(), "");
		}
		SysList item = new SysList(getConnectionInfo());
		dh.stuff(item);
		try {
			item.rewind();
			return item.getObject();
		} catch (SQLException e) {
			throw new SystemError(e, "Failed to write argument");
		}
	}

	/**
	 * Reads the next reply item: a reference becomes an object of this database, anything else a
	 * server value.
	 */
	protected Dataholder fromWire(Object reply) throws CacheException {
		try {
			Object value = ((SysList) reply).getObject();
			if (value instanceof SysList) {
				SysList r = (SysList) value;
				int oref = r.getInt();
				String cls = r.getString();
				return new Dataholder(oref <= 0 ? null : getCacheObjectUnsafe(cls, oref));
			}
			return new Dataholder(Dataholder.SERVER, value);
		} catch (SQLException e) {
			throw new CacheServerException(e, "Invalid reply from server");
		}
	}

	/**
	 * Runs a method of an object (oref > 0) or a class (oref 0). The result holds the return
	 * value, then the values of the by-reference arguments.
	 */
	public Dataholder[] runMethod(int oref, String className, String methodName, int[] byRefIndices,
		Dataholder[] args, int returnType) throws CacheException {
		Object refs = SysListProxy.createSysList(getConnectionInfo());
		Object[] all = new Object[6 + args.length];
		try {
			for (int i = 0; i < byRefIndices.length; i++)
				SysListProxy.setInteger(refs, byRefIndices[i]);
		} catch (SQLException e) {
			throw new SystemError(e, "Weird error: empty list is corrupted.");
		}
		all[0] = new Integer(oref);
		all[1] = className;
		all[2] = methodName;
		all[3] = new Integer(returnType);
		all[4] = refs;
		all[5] = new Integer(args.length);
		for (int i = 0; i < args.length; i++)
			all[6 + i] = toWire(args[i]);
		Object reply = call(CacheConnection.JB_RUN_METHOD, all);
		Dataholder[] res = new Dataholder[byRefIndices.length + 1];
		for (int i = 0; i < res.length; i++)
			res[i] = fromWire(reply);
		// what the method wrote on the server follows as one string, for the message listeners
		if (!((SysList) reply).isEnd()) {
			String text;
			try {
				text = ((SysList) reply).getString();
			} catch (SQLException e) {
				throw new CacheServerException(e);
			}
			for (Iterator i = new ArrayList(mListeners).iterator(); i.hasNext(); )
				((MessageListener) i.next()).messageReceived(text);
		}
		return res;
	}

	public Dataholder runClassMethod(String className, String methodName, Dataholder[] args, int returnType)
		throws CacheException {
		return runMethod(0, className, methodName, new int[0], args, returnType)[0];
	}

	public Dataholder[] runClassMethod(String className, String methodName, int[] byRefIndices,
		Dataholder[] args, int returnType) throws CacheException {
		return runMethod(0, className, methodName, byRefIndices, args, returnType);
	}

	//------------------------------ objects ------------------------------

	/**
	 * The object's value is read once: reply [class name, oid, node count, nodes].
	 */
	public CacheObject getCacheObjectUnsafe(String className, int oref) throws CacheException {
		Object reply = call(CacheConnection.JB_READ_OBJECT, new Object[] {new Integer(oref)});
		try {
			String cls = SysListProxy.getString(reply);
			byte[] oid = SysListProxy.getByte(reply);
			if (className == null || className.length() == 0)
				className = cls;
			return new ReadOnlyCacheObject(this, className, oref,
				new ZObjValReader(reply, oid == null ? null : new Oid(oid)));
		} catch (SQLException e) {
			throw new CacheServerException(e, "Failed to read object " + oref);
		}
	}

	/**
	 * A reference read from an object value ("oref@class", empty for none) as an object.
	 */
	public Dataholder getCacheObject(Dataholder ref) throws CacheException {
		String s = ref.getString();
		if (s == null || s.length() == 0)
			return new Dataholder(Dataholder.OBJECT, null);
		OrefString os = JBindDatabase.parseOrefString(s);
		return new Dataholder(getCacheObjectUnsafe(os.className, os.oref));
	}

	/**
	 * The read-only view holds no objects: false, the object is not held yet.
	 */
	public boolean ensureInMap(int oref, String className) throws CacheException {
		return false;
	}

	private CacheObject object(Dataholder dh, String what) throws CacheException {
		CacheObject co = dh.getCacheObject();
		if (co == null)
			throw new CacheException("Failed to open object " + what, 5809);
		return co;
	}

	public CacheObject openCacheObject(String className, String id) throws CacheException {
		return openCacheObject(className, id, -1, 0);
	}

	public CacheObject openCacheObject(String className, String id, int concurrency) throws CacheException {
		return openCacheObject(className, id, concurrency, 0);
	}

	public CacheObject openCacheObject(String className, String id, int concurrency, int timeout)
		throws CacheException {
		return object(runClassMethod(className, "%OpenId",
			new Dataholder[] {new Dataholder(id), new Dataholder(concurrency)}, Database.RET_OBJECT),
			className + " " + id);
	}

	public CacheObject openCacheObject(String className, byte[] oid) throws CacheException {
		return openCacheObject(className, oid, -1, 0);
	}

	public CacheObject openCacheObject(String className, byte[] oid, int concurrency) throws CacheException {
		return openCacheObject(className, oid, concurrency, 0);
	}

	public CacheObject openCacheObject(String className, byte[] oid, int concurrency, int timeout)
		throws CacheException {
		return object(runClassMethod(className, "%Open",
			new Dataholder[] {new Dataholder(oid), new Dataholder(concurrency)}, Database.RET_OBJECT),
			className);
	}

	public CacheObject openCacheObject(Oid oid, int concurrency, int timeout) throws CacheException {
		return openCacheObject(oid.getClassName(), oid.getData(), concurrency, timeout);
	}

	/**
	 * Opens by the key's own open method ("<Key>Open"): the key values, then the concurrency.
	 */
	public CacheObject openByKey(String className, CandidateKey key, int timeout) throws CacheException {
		Dataholder[] args = new Dataholder[key.getLength() + 1];
		key.fillArguments(args);
		args[key.getLength()] = new Dataholder(-1);
		return object(runClassMethod(className, key.getOpenMethodName(), args, Database.RET_OBJECT),
			className + " by key " + key);
	}

	public boolean existsObject(Oid oid) throws CacheException {
		Dataholder dh = runClassMethod(oid.getClassName(), "%ExistsId",
			new Dataholder[] {new Dataholder(oid.getId())}, Database.RET_PRIM);
		return dh.getObject() != null && dh.getBooleanValue();
	}

	public boolean existsObject(String className, Id id) throws CacheException {
		return existsObject(new Oid(id, className));
	}

	public CacheObject deserializeObject(String className, byte[] data) throws CacheException {
		return serialFactory().deserializeObject(className, data);
	}

	/**
	 * Serial objects (metadata among them) are decoded by their layouts, read from the server.
	 */
	protected synchronized SerialObjectFactory serialFactory() throws CacheException {
		if (mSerialFactory == null) {
			SerialObjectFactory sof = new SerialObjectFactory(getConnectionString());
			try {
				sof.setMetadataFactory(new CacheMetadataFactory(this, connection()));
			} catch (SQLException e) {
				throw new CacheServerException(e, "Failed to prepare metadata access");
			}
			mSerialFactory = sof;
		}
		return mSerialFactory;
	}

	public CacheObject newCacheObject(String className) throws CacheException {
		throw new CacheException(readOnly("Creating objects"));
	}

	public CacheObject newCacheObject(String className, String initValue) throws CacheException {
		throw new CacheException(readOnly("Creating objects"));
	}

	/**
	 * Client objects live in the light database.
	 */
	public CacheObject newClientObject(String className) throws CacheException {
		return getLightDatabase().newClientObject(className);
	}

	public void deleteObject(Oid oid) throws CacheException {
		throw new CacheException(readOnly("Delete"));
	}

	public void deleteObject(String className, Id id) throws CacheException {
		throw new CacheException(readOnly("Delete"));
	}

	public void deleteObject(String className, Id id, int timeout) throws CacheException {
		throw new CacheException(readOnly("Delete"));
	}

	public boolean deleteObject(String className, CandidateKey key) throws CacheException {
		throw new CacheException(readOnly("Delete"));
	}

	public void createObjects(String className, Collection objects) throws CacheException {
		throw new CacheException(readOnly("Save"));
	}

	public void saveObjects(String className, Collection objects) throws CacheException {
		throw new CacheException(readOnly("Save"));
	}

	//------------------------------ queries ------------------------------

	/**
	 * The objects of the class whose row matches the condition (all when it is blank).
	 */
	public Iterator openByQuery(String className, String query) throws CacheException {
		return openByQuery(className, query, null);
	}

	/**
	 * args are the parameters of the condition.
	 */
	public Iterator openByQuery(String className, String query, Object[] args) throws CacheException {
		String sql = "select %ID from " + ((AbstractCacheClass) getCacheClass(className)).getFullSQLTableName();
		if (query != null && query.trim().length() > 0)
			sql += " where " + query;
		return open(sql, args, className);
	}

	/**
	 * query selects the id of each object, then its class name; args are its parameters.
	 */
	public Iterator openByQuery(String query, Object[] args) throws CacheException {
		return open(query, args, null);
	}

	/**
	 * Reads all ids first; each object is opened when the iterator reaches it.
	 */
	private Iterator open(String query, Object[] args, String className) throws CacheException {
		List found = new ArrayList();
		try {
			PreparedStatement ps = connection().prepareStatement(query);
			try {
				for (int i = 0; args != null && i < args.length; i++)
					ps.setObject(i + 1, args[i]);
				ResultSet rs = RDBMSAdapter.executeQuery(ps);
				while (rs.next())
					found.add(new String[] {rs.getString(1), className != null ? className : rs.getString(2)});
				rs.close();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new CacheServerException(e, "Failed to open objects by query: " + query);
		}
		final Iterator rows = found.iterator();
		return new Iterator() {
			public boolean hasNext() {
				return rows.hasNext();
			}

			public Object next() {
				String[] row = (String[]) rows.next();
				try {
					return getCacheClass(row[1]).openObject(new Id(row[0]));
				} catch (CacheException e) {
					throw new IllegalStateException("Failed to open " + row[1] + " " + row[0] + ": "
						+ e.getMessage());
				}
			}

			public void remove() {
				throw new UnsupportedOperationException("Objects are removed through the database");
			}
		};
	}

	public Statement createStatement() throws CacheException {
		try {
			return connection().createStatement();
		} catch (SQLException e) {
			throw new CacheServerException(e, "Failed to create SQL statement.");
		}
	}

	public PreparedStatement prepareStatement(String sql) throws CacheException {
		try {
			return connection().prepareStatement(sql);
		} catch (SQLException e) {
			throw new CacheServerException(e, "Failed to prepare SQL statement: " + sql);
		}
	}

	public CallableStatement prepareCall(String sql) throws CacheException {
		return RDBMSAdapter.prepareCall(connection(), sql);
	}

	//------------------------------ classes ------------------------------

	public synchronized CacheClass getCacheClass(String className) throws CacheException {
		CacheClass cc = getCacheClassIfLoaded(className);
		if (cc == null)
			cc = createCacheClass(className);
		return cc;
	}

	/**
	 * The class registers itself through addClass.
	 */
	protected CacheClass createCacheClass(String className) throws CacheException {
		return new ReadOnlyCacheClassNew(this, className, mLazy);
	}

	public synchronized CacheClass getCacheClassIfLoaded(String className) {
		return (CacheClass) mClasses.get(className);
	}

	/**
	 * The server class of a Java proxy class name: one whose proxy was loaded, else the server class
	 * of the same name when its proxy bears that name.
	 */
	public synchronized String getCacheClassName(String javaName) throws CacheException {
		String name = (String) mReverseClassMap.get(javaName);
		if (name == null && javaName.equals(getCacheClass(javaName).getJavaClassName()))
			name = javaName;
		return name;
	}

	public synchronized void addClass(CacheClass cacheClass, String elementClass) {
		mClasses.put(cacheClass.getName(), cacheClass);
		if (elementClass != null)
			mReverseClassMap.put(elementClass, cacheClass.getName());
	}

	public synchronized void removeClass(String className) {
		mClasses.remove(className);
	}

	public void removeClass(CacheClass cacheClass) {
		removeClass(cacheClass.getName());
	}

	public ReadOnlyDatabase getReadOnlyDatabase() throws CacheException {
		return this;
	}

	/**
	 * The light database of the same connection, opened on first use.
	 */
	public synchronized SysDatabase getLightDatabase() throws CacheException {
		if (mLight == null)
			mLight = LightDatabase.getDatabase(connection());
		return mLight;
	}

	public int getReflectionVersion() throws CacheException {
		return mAdapter.getReflectionVersion();
	}

	//------------------------------ streams and buffers ------------------------------

	public CacheReader getReader(CacheObject stream) throws CacheException {
		return new CacheReader((CharacterStream) stream.newJavaInstance());
	}

	public CacheWriter getWriter(CacheObject stream) throws CacheException {
		return new CacheWriter((CharacterStream) stream.newJavaInstance());
	}

	public CacheInputStream getInputStream(CacheObject stream) throws CacheException {
		return new CacheInputStream((BinaryStream) stream.newJavaInstance());
	}

	public CacheOutputStream getOutputStream(CacheObject stream) throws CacheException {
		return new CacheOutputStream((BinaryStream) stream.newJavaInstance());
	}

	/**
	 * The objects of a list from index on: a list holding one nested list of the element orefs (a
	 * nested list) and their class names (a nested list).
	 */
	public Object getObjectListBuffer(int oref, int index, int size) throws CacheException {
		return objectBuffer(call(CacheConnection.JB_LIST_BUFFER, new Object[] {new Integer(oref),
			new Integer(index), new Integer(size)}), oref);
	}

	/**
	 * As getObjectListBuffer; the first nested list holds the count, then key, oref pairs.
	 */
	public Object getObjectArrayBuffer(int oref, String key, int size, int forward) throws CacheException {
		return objectBuffer(call(CacheConnection.JB_ARRAY_BUFFER, new Object[] {new Integer(oref), key,
			new Integer(size), new Integer(forward)}), oref);
	}

	private Object objectBuffer(Object reply, int oref) throws CacheException {
		try {
			SysList l1 = ((SysList) reply).getList();
			SysList res = new SysList(getConnectionInfo());
			res.set(l1 == null ? new SysList(getConnectionInfo()) : l1);
			return res;
		} catch (SQLException e) {
			throw new CacheServerException(e, "Invalid object buffer of oref " + oref);
		}
	}

	/**
	 * The server counts one reference for each oref of the list (plain ints): the objects of a
	 * buffer that the client now holds.
	 */
	public void processObjectBuffer(Object orefsToOpen, Object buffer, CacheServerSensitive owner)
		throws CacheException {
		if (SysListProxy.atEnd(orefsToOpen))
			return;
		call(CacheConnection.JB_LEGALIZE, new Object[] {orefsToOpen});
	}

	public void registerSensitiveObject(CacheServerSensitive object, int oref) throws CacheException {
		throw new CacheException(readOnly("Registering sensitive objects"));
	}

	public boolean unRegisterSensitiveObject(CacheServerSensitive object) throws CacheException {
		return false;
	}

	//------------------------------ database ------------------------------

	/**
	 * An error status throws, with the server's code and text.
	 */
	public int parseStatus(StatusCode status) throws CacheException {
		if (status.isError())
			throw new CacheException("Code: " + status.getCode() + "; Text: " + status.getText(),
				status.getCode());
		return status.getCode();
	}

	public int parseStatus(Dataholder output) throws CacheException {
		return parseStatus(output.getStatusCode());
	}

	public boolean isLightConnection() {
		return false;
	}

	public ClassLoader getClassLoader() {
		return mClassLoader != null ? mClassLoader : getClass().getClassLoader();
	}

	public void setClassLoader(ClassLoader loader) {
		mClassLoader = loader;
	}

	public String getConnectionString() {
		return mInfo.connectionInfo;
	}

	public ConnectionInfo getConnectionInfo() {
		return connection().getConnectionInfo();
	}

	public ObjectServerInfo getServerInfo() {
		return mInfo;
	}

	public DatabaseUtilities utilities() {
		return new DatabaseUtilities(this);
	}

	public synchronized DetachedObjectsManager getDetachedObjectsManager() {
		if (mDetached == null)
			mDetached = DetachedObjectsManager.createDetachedObjectsManager(this);
		return mDetached;
	}

	/** Message listeners receive what server methods write. */
	public boolean addListener(EventListener listener) {
		return listener instanceof MessageListener && mListeners.add(listener);
	}

	public boolean removeListener(EventListener listener) {
		return mListeners.remove(listener);
	}

	public boolean isOpen() {
		try {
			return mOpen && !connection().isClosed();
		} catch (SQLException e) {
			return false;
		}
	}

	public void closeAllObjects() throws CacheException {
		mClasses.clear();
	}

	/**
	 * Closes the connection only when this database opened it.
	 */
	public Map close() throws CacheException {
		if (!mOpen)
			throw new CacheException("Attempt to close already closed Database " + this);
		closeAllObjects();
		if (mSerialFactory != null)
			mSerialFactory.close();
		mOpen = false;
		mAdapter.close(mConnectionOwner);
		return new HashMap();
	}

	public boolean getDefaultLockMode() {
		return mNoLock == 0;
	}

	public void setDefaultLockMode(boolean lockOn) {
		mNoLock = lockOn ? 0 : 1;
	}

	public void transactionStart() throws CacheException {
		try {
			connection().setAutoCommit(false);
		} catch (SQLException e) {
			throw new SystemError(e, "Failed to set autocommit to false.");
		}
	}

	public void transactionCommit() throws CacheException {
		try {
			connection().commit();
			connection().setAutoCommit(true);
		} catch (SQLException e) {
			throw new CacheException(e, "Failed to commit transaction.");
		}
	}

	public void transactionRollback() throws CacheException {
		try {
			connection().rollback();
			connection().setAutoCommit(true);
		} catch (SQLException e) {
			throw new CacheException(e, "Failed to roll back transaction.");
		}
	}

	/**
	 * 0 or 1 from the autocommit flag; with strict set the server's transaction state wins.
	 */
	public int transactionLevel(boolean strict) throws CacheException {
		CacheConnection conn = connection();
		try {
			int level = conn.getAutoCommit() ? 0 : 1;
			if (!strict || conn.getProtocolVersion() < 41)
				return level;
			int server = conn.inTransaction() ? 1 : 0;
			if (server != level && Logger.debugOn())
				Logger.out.println("WARN: Transaction level changed from: " + level + " to " + server);
			return server;
		} catch (SQLException e) {
			throw new CacheException(e, "Failed to determine transaction level.");
		}
	}

	public void setProfileOn(int mode) {
		mAdapter.setProfileOn(mode);
	}

	public void setProfileOff(int mode) {
		mAdapter.setProfileOff(mode);
	}

	public void resetProfile(int mode) throws CacheException {
		mAdapter.resetProfile(mode);
	}

	public long getServerTime(int mode) {
		return mAdapter.getServerTime(mode);
	}

	public int getNumberOfServerCalls(int mode) {
		return mAdapter.getNumberServerCalls(mode);
	}

	public Map getSentMessages(int mode) {
		return RDBMSAdapter.getMessagesSent(mode);
	}

	/**
	 * "12@Sample.Person" gives oref 12 and class Sample.Person; a bare "12" gives an empty class.
	 */
	public static class OrefString {
		public int oref;
		public String className;
	}
}
