package com.selberix.cache.jbind;

import com.selberix.cache.Dataholder;
import com.selberix.jdbc.SysList;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.Oid;
import com.selberix.objects.SystemError;

import java.sql.SQLException;
import java.util.Map;

/**
 * An object value kept on the client: its nodes (property slot -> Dataholder) as the server sent
 * them, and its oid.
 */
public class ZObjectValueRep {

	Map mValueMap;
	private Oid mOid;

	public ZObjectValueRep(Map valueMap, Oid oid) {
		mValueMap = valueMap;
		mOid = oid;
	}

	public Map getValueMap() {
		return mValueMap;
	}

	public Oid getOid() {
		return mOid;
	}

	public void setOid(Oid oid) {
		mOid = oid;
	}

	/**
	 * The node of the slot, or null when the value holds none. A node arrives as its wire item
	 * wrapped in a list of one (CacheProcessor.processNode); it is given as that item.
	 */
	public Dataholder getProperty(int ndx) throws CacheException {
		Dataholder dh;
		synchronized (mValueMap) {
			dh = (Dataholder) mValueMap.get(new Integer(ndx));
		}
		if (dh == null || dh.getType() != Dataholder.SERVER || !(dh.getObject() instanceof SysList))
			return dh;
		SysList item = new SysList(((SysList) dh.getObject()).getData());
		try {
			return new Dataholder(Dataholder.SERVER, item.getObject());
		} catch (SQLException e) {
			throw new CacheServerException(e);
		}
	}

	public boolean isValidNode(int ndx) {
		synchronized (mValueMap) {
			return mValueMap.containsKey(new Integer(ndx));
		}
	}

	/**
	 * A node changed on the server side is dropped until the server sends it again.
	 */
	public void makeNodeInvalid(int ndx) {
		synchronized (mValueMap) {
			mValueMap.remove(new Integer(ndx));
		}
	}

	/**
	 * True when the node already holds an object rather than its reference string.
	 */
	public boolean isSwizzled(int ndx) throws CacheException {
		Dataholder dh = getProperty(ndx);
		return dh != null && dh.getType() == Dataholder.OBJECT;
	}

	/**
	 * Compares the nodes with the server's own dump of the value (element i describes node i;
	 * element 0 is not used). A difference is a SystemError.
	 */
	public void assertEquals(String[] serverNodes) throws CacheException {
		for (int i = 1; i < serverNodes.length; i++) {
			Dataholder dh = getProperty(i);
			Object local = dh == null ? null : dh.getObject();
			String s = local == null ? null : local.toString();
			if (s == null ? serverNodes[i] != null : !s.equals(serverNodes[i]))
				throw new SystemError("Cached object value differs from the server at node " + i
					+ ": " + s + " instead of " + serverNodes[i]);
		}
	}
}
