package com.selberix.objects;

import com.selberix.jdbc.SysListProxy;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A server list (%Library.List) as a Java list. Its items are what the wire list holds: null,
 * String, Integer or Long, Double, byte[] or a nested list; getData() gives the list's bytes.
 */
public class SList extends ArrayList {

	public SList() {
	}

	/** The items of the list whose bytes are given. */
	public SList(byte[] data) throws CacheException {
		try {
			read(data);
		} catch (SQLException e) {
			throw new SystemError(e, "List is corrupted.");
		}
	}

	/** The items of a list read off the wire (a SysList), or of a list's bytes. */
	public SList(Object list) throws SQLException {
		read(list);
	}

	private void read(Object data) throws SQLException {
		if (data == null) return;
		Object list = SysListProxy.createSysList(data, null);
		while (!SysListProxy.atEnd(list)) {
			add(SysListProxy.getObject(list));
		}
	}

	public byte[] getData() throws CacheException {
		Object list = SysListProxy.createSysList();
		try {
			for (Iterator i = iterator(); i.hasNext(); ) {
				Object item = i.next();
				if (item instanceof SList) {
					item = SysListProxy.createSysList(((SList) item).getData(), false, null);
				}
				SysListProxy.setObject(list, item);
			}
		} catch (SQLException e) {
			throw new SystemError(e, "Failed to stuff values to SysList");
		}
		return SysListProxy.getBinaryData(list);
	}
}
