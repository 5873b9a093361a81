package com.selberix.cache.jbind;

import com.selberix.cache.AbstractCacheObject;
import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.DatabaseWithReferenceMap;
import com.selberix.classes.ObjectHandle;
import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerSensitive;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Logger;
import com.selberix.objects.Oid;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The full binding: server objects held by oref, their properties read and written by slot,
 * their methods run on the server, reference counted; object values the server pushes with its
 * replies are kept by a CacheProcessor. One database per connection.
 */
public class JBindDatabase extends ReadOnlyDatabase implements DatabaseWithReferenceMap {

	private static Map databases = new HashMap();

	private CacheIface mProcessor;
	private Map mObjects = new HashMap();     // Integer oref -> JBindCacheObject
	private Map mDiscarded = new HashMap();   // orefs whose local count reached 0
	private Map mSensitive = new HashMap();   // CacheServerSensitive -> Set of orefs (null = all)
	private Map mStatistics = new HashMap();  // class name -> Integer objects opened
	private boolean mInAttachMode = false;
	private ReadOnlyDatabase[] mReadOnly = new ReadOnlyDatabase[2]; // plain, lazy

	private JBindDatabase(CacheConnection conn) throws CacheException {
		super(new CustomMsgDBAdapter(conn), null, false);
		mProcessor = new CacheProcessor(this);
		conn.registerDatabase().register(this);
	}

	/**
	 * The database of the connection, created on first use.
	 */
	public static JBindDatabase getDatabase(CacheConnection conn) throws CacheException {
		synchronized (databases) {
			JBindDatabase db = (JBindDatabase) databases.get(conn);
			if (db == null || !db.mOpen) {
				db = new JBindDatabase(conn);
				databases.put(conn, db);
			}
			return db;
		}
	}

	/**
	 * "12@Sample.Person" gives oref 12 and that class; "12" gives an empty class. A non-numeric
	 * oref throws NumberFormatException.
	 */
	public static OrefString parseOrefString(String s) {
		OrefString os = new OrefString();
		int at = s.indexOf('@');
		os.oref = Integer.parseInt(at < 0 ? s : s.substring(0, at));
		os.className = at < 0 ? "" : s.substring(at + 1);
		return os;
	}

	//------------------------------ messages ------------------------------

	protected Object setPropertiesSection() throws CacheException {
		Object list = super.setPropertiesSection();
		if (mProcessor.getType() == 2) {
			list = SysListProxy.createSysList(getConnectionInfo());
			mProcessor.putData(list);
		}
		return list;
	}

	protected void receiveObjectValues(Object reply) throws CacheException {
		mProcessor.getData(reply, mSensitive, null, false);
	}

	//------------------------------ object map ------------------------------

	public synchronized JBindCacheObject find(int oref) {
		return (JBindCacheObject) mObjects.get(new Integer(oref));
	}

	public synchronized void addObjectToMap(int oref, JBindCacheObject obj) {
		mObjects.put(new Integer(oref), obj);
	}

	public synchronized boolean isObjectAlive(int oref) {
		JBindCacheObject obj = find(oref);
		return obj != null && !obj.isClosed();
	}

	public synchronized void insertStatisticObject(int oref, String className) {
		Integer n = (Integer) mStatistics.get(className);
		mStatistics.put(className, new Integer(n == null ? 1 : n.intValue() + 1));
	}

	/**
	 * The object of an oref the server handed out; each hand-out counts one server reference.
	 */
	public synchronized CacheObject getCacheObjectUnsafe(String className, int oref) throws CacheException {
		JBindCacheObject obj = find(oref);
		if (obj == null) {
			obj = JBindCacheObject.create(this, className, oref);
			mProcessor.checkIfInTempMap(obj);
		}
		obj.increaseReferenceCount();
		return obj;
	}

	/**
	 * True when the object was in the map already; otherwise it is added (counting the reference
	 * that processObjectBuffer then has the server count) and false is returned.
	 */
	public synchronized boolean ensureInMap(int oref, String className) throws CacheException {
		if (find(oref) != null)
			return true;
		getCacheObjectUnsafe(className, oref);
		return false;
	}

	/**
	 * An object nobody counts any more is closed on the server, except in attach mode, where it is
	 * kept until attaching ends so that it can be reinstated.
	 */
	public synchronized void objectDiscarded(int oref) throws CacheException {
		JBindCacheObject obj = find(oref);
		if (obj == null)
			return;
		if (mInAttachMode)
			mDiscarded.put(new Integer(oref), obj);
		else
			obj.forceClose();
	}

	public synchronized void objectReinstated(int oref, AbstractCacheObject object) throws CacheException {
		mDiscarded.remove(new Integer(oref));
	}

	public synchronized void removeObjectFromMap(int oref) throws CacheException {
		mProcessor.remove(oref);
		mObjects.remove(new Integer(oref));
		mDiscarded.remove(new Integer(oref));
	}

	public void decreaseServerReferenceCount(int oref, int count) throws CacheException {
		call(CacheConnection.JB_RELEASE, new Object[] {new Integer(oref), new Integer(count)});
	}

	/**
	 * An object only ensured in the map (never counted by a user) is closed and dropped.
	 */
	public synchronized void releaseEnsuredFromMap(int oref) throws CacheException {
		JBindCacheObject obj = find(oref);
		if (obj != null && !obj.isClosed())
			obj.forceClose();
		removeObjectFromMap(oref);
	}

	public synchronized void setInAttachMode(boolean attachMode) {
		mInAttachMode = attachMode;
		if (!attachMode) {
			try {
				releaseDiscarded();
			} catch (CacheException e) {
				if (Logger.debugOn())
					e.printStackTrace(Logger.out);
			}
		}
	}

	private void releaseDiscarded() throws CacheException {
		List l = new ArrayList(mDiscarded.values());
		mDiscarded.clear();
		for (int i = 0; i < l.size(); i++) {
			JBindCacheObject obj = (JBindCacheObject) l.get(i);
			if (!obj.isClosed())
				obj.forceClose();
		}
	}

	//------------------------------ properties and methods ------------------------------

	/**
	 * A value set on the client and not sent yet comes first. typ 1 asks for an object property
	 * as "oref@class".
	 */
	public Dataholder getProperty(int oref, int ndx, int typ, String name) throws CacheException {
		Dataholder dh = mProcessor.getProperty(oref, ndx, typ, name);
		if (dh != null)
			return dh;
		Object reply = call(CacheConnection.JB_GET_PROPERTY,
			new Object[] {new Integer(oref), new Integer(ndx), new Integer(typ), name});
		try {
			return new Dataholder(Dataholder.SERVER, SysListProxy.getObject(reply));
		} catch (SQLException e) {
			throw new SystemError(e, "Invalid reply reading property " + name);
		}
	}

	/**
	 * Sent at once; the lazy processor (type 2) keeps it for the next request instead.
	 */
	public void setProperty(int oref, int ndx, int typ, String name, Dataholder dh) throws CacheException {
		if (mProcessor.getType() == 2) {
			mProcessor.setProperty(oref, ndx, typ, name, dh);
			return;
		}
		call(CacheConnection.JB_SET_PROPERTY,
			new Object[] {new Integer(oref), new Integer(ndx), new Integer(typ), name, toWire(dh)});
	}

	/**
	 * The server's description of each node of the object value: row 0 the descriptions, row 1
	 * the slots, from index 1.
	 */
	public Object[][] getZobjVal(int oref) throws CacheException, SQLException {
		Object reply = call(CacheConnection.JB_ZOBJVAL, new Object[] {new Integer(oref)});
		int n = SysListProxy.getInteger(reply);
		Object[][] res = new Object[][] {new String[n + 1], new Integer[n + 1]};
		for (int i = 1; i <= n; i++) {
			res[0][i] = SysListProxy.getString(reply);
			res[1][i] = new Integer(SysListProxy.getInteger(reply));
		}
		return res;
	}

	/**
	 * Appends len characters of the reader to the character stream object oref ("oref@class").
	 */
	public void sendCharacterStream(String oref, Reader in, int len) throws CacheException {
		char[] buf = new char[len];
		int done = 0;
		try {
			while (done < len) {
				int n = in.read(buf, done, len - done);
				if (n < 0)
					break;
				done += n;
			}
		} catch (IOException e) {
			throw new CacheException("Failed to read characters: " + e.getMessage());
		}
		call(CacheConnection.JB_STREAM_WRITE, new Object[] {oref, new String(buf, 0, done)});
	}

	//------------------------------ objects ------------------------------

	public CacheObject newCacheObject(String className) throws CacheException {
		return created(runClassMethod(className, "%New", new Dataholder[0], Database.RET_OBJECT), className);
	}

	public CacheObject newCacheObject(String className, String initValue) throws CacheException {
		if (initValue == null || initValue.length() == 0)
			return newCacheObject(className);
		return created(runClassMethod(className, "%New", new Dataholder[] {new Dataholder(initValue)},
			Database.RET_OBJECT), className);
	}

	/**
	 * The object %New gave; an error status that it answered instead throws.
	 */
	private CacheObject created(Dataholder dh, String className) throws CacheException {
		CacheObject co = dh.getCacheObject();
		if (co != null)
			return co;
		parseStatus(dh);
		throw new CacheException("Failed to create an object of class " + className);
	}

	public CacheObject newClientObject(String className) throws CacheException {
		return newCacheObject(className);
	}

	public void deleteObject(Oid oid) throws CacheException {
		deleteObject(oid.getClassName(), oid.getId());
	}

	public void deleteObject(String className, Id id) throws CacheException {
		deleteObject(className, id, 0);
	}

	public void deleteObject(String className, Id id, int timeout) throws CacheException {
		parseStatus(runClassMethod(className, "%DeleteId", new Dataholder[] {new Dataholder(id)},
			Database.RET_PRIM));
	}

	/**
	 * False when no object has the key.
	 */
	public boolean deleteObject(String className, CandidateKey key) throws CacheException {
		CacheObject obj;
		try {
			obj = openByKey(className, key, 0);
		} catch (CacheException e) {
			if (e.getCode() == 5809)
				return false;
			throw e;
		}
		Oid oid = obj.getOid();
		obj.forceClose();
		deleteObject(oid);
		return true;
	}

	private static CacheObject proxy(Object o) {
		return o instanceof ObjectHandle ? ((ObjectHandle) o).getProxy() : (CacheObject) o;
	}

	public void createObjects(String className, Collection objects) throws CacheException {
		saveObjects(className, objects);
	}

	public void saveObjects(String className, Collection objects) throws CacheException {
		for (Iterator it = objects.iterator(); it.hasNext();)
			proxy(it.next()).save(true);
	}

	//------------------------------ classes ------------------------------

	protected CacheClass createCacheClass(String className) throws CacheException {
		return new JBindCacheClassNew(this, className, false, false);
	}

	/**
	 * Class metadata is read through a read-only view of the same connection.
	 */
	public synchronized ReadOnlyDatabase getReadOnlyDatabase(boolean lazy) throws CacheException {
		int i = lazy ? 1 : 0;
		if (mReadOnly[i] == null)
			mReadOnly[i] = new ReadOnlyDatabase(mAdapter, mLight, lazy);
		return mReadOnly[i];
	}

	public ReadOnlyDatabase getReadOnlyDatabase() throws CacheException {
		return getReadOnlyDatabase(false);
	}

	//------------------------------ sensitive objects ------------------------------

	public synchronized void registerSensitiveObject(CacheServerSensitive object, int oref) throws CacheException {
		Set s = (Set) mSensitive.get(object);
		if (s == null)
			mSensitive.put(object, s = new HashSet());
		s.add(new Integer(oref));
	}

	public synchronized boolean unRegisterSensitiveObject(CacheServerSensitive object) throws CacheException {
		return mSensitive.remove(object) != null;
	}

	//------------------------------ database ------------------------------

	/**
	 * Every open object is closed on the server.
	 */
	public synchronized void closeAllObjects() throws CacheException {
		mDiscarded.clear();
		List l = new ArrayList(mObjects.values());
		for (int i = 0; i < l.size(); i++) {
			JBindCacheObject obj = (JBindCacheObject) l.get(i);
			if (!obj.isClosed())
				obj.forceClose();
		}
		mObjects.clear();
		mProcessor.clearTempMap();
		if (Logger.debugOn())
			Logger.out.println("Closed objects: " + mStatistics);
		super.closeAllObjects();
	}

	public Map close() throws CacheException {
		closeAllObjects();
		connection().registerDatabase().unregister(this);
		synchronized (databases) {
			databases.remove(connection());
		}
		return super.close();
	}

	/**
	 * The connection is gone: nothing more can be sent, only forgotten.
	 */
	public synchronized void onConnectionClosed() {
		mOpen = false;
		mObjects.clear();
		mDiscarded.clear();
		mProcessor.clearTempMap();
		synchronized (databases) {
			databases.remove(connection());
		}
	}
}
