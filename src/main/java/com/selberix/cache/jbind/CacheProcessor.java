/*
 * Merges changed-object data sent by a server into the client object cache, and keeps property
 * values set on the client so that server data does not overwrite them. getData reads a count of
 * orefs from a serialized list. For each oref it reads an oid and a node count, gets or creates
 * that object's value map through getZobjval, and fills the map one node at a time through
 * processNode. Orefs referenced by unset or lazy nodes are added to the changed set. After all
 * objects are read, the listeners in the sensitive map are told which of their watched orefs
 * changed. Value maps for objects that are not alive yet can be parked in mTempMap and attached
 * later by checkIfInTempMap.
 */
package com.selberix.cache.jbind;

import com.selberix.cache.Dataholder;
import com.selberix.cache.jdbcutil.ConnectionUtils;
import com.selberix.cache.metadata.AbstractCacheClass;
import com.selberix.classes.ObjectHandle;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerSensitive;
import com.selberix.objects.Logger;
import com.selberix.objects.Oid;
import com.selberix.objects.SystemError;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CacheProcessor implements CacheIface
{
	private JBindDatabase mDB;

	/**
	 * The map is synchronized. getZobjval adds entries only when addToTemp is set,
	 * checkIfInTempMap removes them one at a time, and clearTempMap drops them all.
	 */
	private Map mTempMap; // oref -> ZObjectValueRep of objects that are not alive yet

	/**
	 * When true, getData compares each rebuilt value map against the first element of
	 * mDB.getZobjVal for the same oref.
	 */
	private boolean mAssertZobjVal;

	/**
	 * Holds property values set on the client, keyed by oref and node index. processNode skips any
	 * node found here, and getUnsetProperty reads values back from it.
	 */
	private UnsetProperties m_unset_props = new UnsetProperties();

	public CacheProcessor(JBindDatabase aDB)
	{
		mDB = aDB;

		mTempMap = Collections.synchronizedMap(new HashMap());
		mAssertZobjVal = ConnectionUtils.determineAssertZobjVal();
	}

	/**
	 * Gives true only when the oref is known to the database and its value map is still cached; an
	 * unknown oref gives false, not an error.
	 */
	public boolean find(int oref) throws SystemError
	{
		JBindCacheObject jco = mDB.find(oref);

		if (jco == null)
			return false;

		return jco.isZobjvalCached();
	}

	/**
	 * Only drops the cached value map and leaves the object registered; an unknown oref is
	 * ignored.
	 */
	public void remove(int oref) throws SystemError
	{
		JBindCacheObject jco = mDB.find(oref);

		if (jco == null)
			return;

		jco.invalidateZobjval();
	}

	/**
	 * Reads from o strictly in sequence, so every integer, list and node must be consumed in
	 * exactly the order the server wrote them, or every later value shifts. A null sensitive map
	 * means no listener is notified, and the listener passed as ignore is always skipped.
	 */
	public void getData(Object o, Map sensitive, CacheServerSensitive ignore, boolean addToTemp) throws CacheException
	{
		try
		{
			int ncorefs = SysListProxy.getInteger(o);

		    if (Logger.getDebugCache())
			    Logger.out.println("Received "+ncorefs+" changed orefs in cache from server");

			HashSet changed = new HashSet();

			for (int j = 0; j < ncorefs; j++)
			{
				int oref = SysListProxy.getInteger(o);

				// Every oref in the reply counts as changed, even when none of its nodes carries
				// new data.
				changed.add(new Integer(oref));

				Object oid = null;

				oid = SysListProxy.getSysList(o);

				if (Logger.getDebugCache())
					Logger.out.println("Got oid = "+oid);

				int nnodes = SysListProxy.getInteger(o);

				// For a live object this returns its existing map, so the nodes below update that
				// map in place.
				ZObjectValueRep newZobjval = getZobjval(oref, nnodes, oid, addToTemp);

				Map newZobjvalMap = newZobjval.getValueMap();

				PrintWriter pw = null;

				// The writer stays null unless debug output is on, and processNode prints only
				// when it is given a writer.
				if (Logger.getDebugCache())
				{
					Logger.out.println("Got oref=" + oref + "; nnodes=" + nnodes);

					pw = Logger.out;
				}

				for (int i = 0; i < nnodes; i++)
				{
					int ii;
					try
					{
						ii = processNode(newZobjvalMap, o, pw, m_unset_props, oref);
					} catch (SQLException x)
					{
						throw new CacheException(x, "Failed to extract server data for cache");
					}
					if (ii < 0)
					{
						// Negative means the node was unset or lazy. If it holds a reference
						// to another object or collection, that oref is marked as changed too.

						int identifier = getIdNode(oref, -ii);

						// When getIdNode is negative, for example -1 for an unknown oref, the node
						// index plus one is used instead, so ii = -5 gives identifier 6.
						if (identifier < 0)
							identifier = -ii + 1;

						// A positive result is the oref of a referenced object or collection; 0
						// means no reference was found.
						int new_orefs = checkOrefSlotNode(newZobjval, identifier);

						if (new_orefs > 0)
							changed.add(new Integer(new_orefs));
					}

				}

				if (mAssertZobjVal)
					newZobjval.assertEquals((String[]) mDB.getZobjVal(oref)[0]);
			}

			// Listeners are called while holding the database lock, which is the same lock
			// getZobjval takes.
			synchronized (mDB)
			{
				notifySensitiveObjects(changed, sensitive, ignore);
			}
		}
		catch (SQLException x)
		{
			// Only SQLExceptions from reading the list itself arrive here; failures inside
			// processNode are wrapped separately above.
			throw new SystemError(x, "Bad data in cache received from server");
		}
	}

	/**
	 * Maps a node index to an oref slot through the object's class, and returns -1 when the oref
	 * is not in the database.
	 */
	private int getIdNode(int oref, int ii) throws CacheException {

		JBindCacheObject jco = mDB.find(oref);

		if (jco == null)
			return -1;

		return ((AbstractCacheClass) jco.getCacheClass()).getOrefSlot(ii);

	}

	/**
	 * Type 1026 holds a cache object directly, so its oref is returned. Types 24 and 4096 hold a
	 * string, which counts only if it contains "@%Collection". Any other type, an empty node or an
	 * unparsable string gives 0.
	 */
	static private int checkOrefSlotNode(ZObjectValueRep zobjval, int ii) throws CacheException {

		Dataholder node = zobjval.getProperty(ii);

		if (node == null || node.getObject() == null)
			return 0;

		switch (node.getType()) {

			case 1026:

				return node.getCacheObject().getOref();

			case 24:
			case 4096:

				String cnl = node.getString();

				// A string without the collection marker breaks out of the switch and returns 0.
				if (cnl.indexOf("@%Collection") < 0)
					break;

			    try
				{
					return JBindDatabase.parseOrefString(cnl).oref;
				}
				catch (NumberFormatException x)
				{
					// Only the initial part of the collection string is parsed,
					// so a failure here is not an error.
				}
		}

		return 0;
	}

	/**
	 * Runs under the database lock so that the alive check and the attaching of a new map happen
	 * as one step. A live object reuses its map, or gets a fresh map if it had none. A new oref
	 * always gets a fresh map that is not attached to any object; it is put in mTempMap only if
	 * addToTemp is set.
	 */
	private ZObjectValueRep getZobjval(int oref, int nnodes, Object o, boolean addToTemp) throws CacheException
	{
		synchronized (mDB)
		{
			ZObjectValueRep newZobjval = null;

			boolean old_object = mDB.isObjectAlive(oref);

			if (old_object)
			{
				JBindCacheObject jco = mDB.find(oref);

				newZobjval = jco.getZobjval();

				if (newZobjval == null)
				{
					newZobjval = newZObjVal(nnodes, o);
					jco.setZobjval(newZobjval);
				}
			} else   // New oref found
			{
				newZobjval = newZObjVal(nnodes, o);
			}

			if (!old_object && addToTemp)
				mTempMap.put(new Integer(oref), newZobjval);

			return newZobjval;
		}
	}

	private static ZObjectValueRep newZObjVal(int nnodes, Object o)
	{
		Map vm = new HashMap(nnodes);

		return new ZObjectValueRep(vm, new Oid(o));
	}

	/**
	 * Moves a parked map onto the object and out of mTempMap, so a second call for the same oref
	 * does nothing. An object with no parked map is left unchanged.
	 */
	public synchronized void checkIfInTempMap(JBindCacheObject co) throws CacheException
	{
		if (mTempMap == null)
			throw new SystemError("Temporary map can not be null");

		int oref = co.getOref();

		Object zv = mTempMap.remove(new Integer(oref));

		if (zv == null)
			return;

		co.setZobjval((ZObjectValueRep) zv);
	}

	public void clearTempMap()
	{
		mTempMap.clear();
	}

	/**
	 * Reads one node: first its index, then its value. A negative index marks a lazy node; its
	 * byte payload is consumed and the negative index is returned. Otherwise the value is stored
	 * in vm as a type-4096 Dataholder under the positive index, unless unset_props already holds a
	 * client value for that oref and index. With unset_props null, every node is stored. A null or
	 * zero value is still stored but reported negative, so index 3 with an empty value stores key
	 * 3 and returns -3.
	 */
	public static int
	processNode(Map vm, Object o, PrintWriter pw, UnsetProperties unset_props, int oref) throws SQLException
	{
		int ii = SysListProxy.getInteger(o);

		boolean is_lazy = false;

		if (ii < 0)
		{
			is_lazy = true;
			ii = -ii;
		}

		if (pw != null)
			pw.print("ii = " + ii);

		if (is_lazy)
		{
			processMDProperty(ii, vm, o, pw);

			return -ii;
		}

		Object val = SysListProxy.getWrappedItem(o);

		boolean is_unset = SysListProxy.isNullOrZero(val);

		if (is_unset)
			is_lazy = true;

		Dataholder dh = new Dataholder(4096, val);

		if (pw != null)
		{
			String vork = val == null ? null : val.toString();

			if (vork != null)
				vork = vork.substring(4, vork.length() - 1);

			pw.println(": val = " + vork);

			if (val != null)
				SysListProxy.rewind(val);
		}

		Integer in = new Integer(ii);

		// Locks are always taken in the order vm, then unset_props.
		synchronized (vm)
		{
			if (unset_props == null)
			{
				vm.put(in, dh);
			}
			else
			{
				// Nodes set locally on the client are not overwritten by server data
				synchronized (unset_props)
				{
					if (!unset_props.has(oref, ii))
						vm.put(in, dh);
				}
			}
		}

		if (is_lazy) // If the node was unset, process it later.
			return -ii;
		else
			return ii;
	}

	/**
	 * Consumes the lazy node's bytes so the list stays aligned for the next node; the bytes are
	 * only reported to the log.
	 */
	private static void processMDProperty(int ii, Map vm, Object o, PrintWriter pw) throws SQLException
	{
		byte[] val = SysListProxy.getByte(o);

		if (pw != null)
		{
			if (val != null)
				pw.println(": val = byte[" + val.length + "]");
			else
				pw.println(": val = null");
		}
	}

	/**
	 * Ignores storePropName and returns only a value set on the client, or null when none is held.
	 */
	public Dataholder getProperty(int oref, int propIndex, int storeProps, String storePropName) throws CacheException
	{
		return getUnsetProperty(oref, propIndex, storeProps);
	}

	public int getType()
	{
		return 1;
	}

	/**
	 * Hands the properties set on the client to UnsetProperties, which writes them into o.
	 */
	public void putData(Object o) throws CacheException
	{
		m_unset_props.makeSetZList(o, this);
	}

	/**
	 * Each listener maps to the set of orefs or ObjectHandles it watches, or to null, which means
	 * it watches all orefs. It receives only the changed ones, and it is skipped when none of them
	 * changed. If onServerCall returns false, the listener is removed from sensitive. For example,
	 * watched {4, 9} with changed {9, 12} delivers {9}.
	 */
	static protected void notifySensitiveObjects(HashSet changed, Map sensitive,
	                                      CacheServerSensitive ignore) throws CacheException
	{
		if (sensitive == null)
			return;

		if (changed.isEmpty())
			return;

		for (Iterator ir = sensitive.entrySet().iterator(); ir.hasNext(); )
		{
			Map.Entry mentry = (Map.Entry) ir.next();

			CacheServerSensitive objp = (CacheServerSensitive) mentry.getKey();

			if (objp.equals(ignore))
				continue;

			Set rwObjects = (Set) mentry.getValue();

			if (rwObjects == null)
				rwObjects = (Set) changed.clone();
			else
			{
				// Copied so that trimming does not alter the listener's own set.
				rwObjects = new HashSet(rwObjects);

				for (Iterator rir = rwObjects.iterator(); rir.hasNext(); )
				{
					Object valParsed = rir.next();

					Integer parsedObjectRi;

					if (valParsed instanceof ObjectHandle)
						parsedObjectRi = new Integer(((ObjectHandle) valParsed).getOref());
					else
						parsedObjectRi = (Integer) valParsed;

					if (!changed.contains(parsedObjectRi))
						rir.remove();
				}
			}

			if (!rwObjects.isEmpty())
			{
				if (!objp.onServerCall(rwObjects))
				{
					ir.remove();
				}
			}
		}
	}

	/**
	 * Type 1 marks a class-level property, matching property_level 1 in getUnsetProperty.
	 */
	public void setProperty(int oref, int index, int type,
	String propertyName, Dataholder dh) throws CacheException
	{
		m_unset_props.setProperty(
		oref,
		index,
		type == 1,
		propertyName,
		dh
		);
	}

	/**
	 * The check and the read happen under one lock so the entry cannot vanish in between. A read
	 * failure yields null, the same as a missing entry.
	 */
	protected Dataholder getUnsetProperty(int oref, int ii, int property_level) throws CacheException
	{
		boolean is_cls = property_level == 1;

		synchronized (m_unset_props)
		{
			if (m_unset_props.find(oref, ii, is_cls))
			{
				try
				{
					return m_unset_props.getProperty(oref, ii, is_cls);
				} catch (CacheException x)
				{
					return null;
				}
			}

			return null;
		}
	}
}
