package com.selberix.cache.jbind;

import com.selberix.cache.Dataholder;
import com.selberix.objects.Oid;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * An object value read once from the server for read-only use: a node count, then the nodes (as
 * CacheProcessor.processNode reads them).
 */
public class ZObjValReader extends ZObjectValueRep {

	public ZObjValReader(Object wire, Oid oid) throws SQLException {
		super(new HashMap(), oid);
		int nnodes = com.selberix.jdbc.SysListProxy.getInteger(wire);
		for (int i = 0; i < nnodes; i++)
			CacheProcessor.processNode(getValueMap(), wire, null, null, 0);
	}

	/**
	 * Keeps the object a node was resolved to, so the next read of the node reuses it.
	 */
	public void setCachedObject(int ndx, Dataholder dh) {
		synchronized (mValueMap) {
			mValueMap.put(new Integer(ndx), dh);
		}
	}
}
