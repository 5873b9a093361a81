package com.selberix.cache.jbind;

import com.selberix.cache.Dataholder;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.SystemError;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Properties set on the client and not yet sent to the server, by oref and slot; class-level
 * (literal) and object-level values are kept apart. They go out with the next request.
 */
public class UnsetProperties {

	private static class Entry {
		int oref;
		int ii;
		boolean cls;
		String name;
		Dataholder value;
	}

	private Map mEntries = new LinkedHashMap();

	private static String key(int oref, int ii, boolean cls) {
		return oref + ":" + ii + (cls ? ":c" : ":o");
	}

	public synchronized void setProperty(int oref, int ii, boolean cls, String name, Dataholder dh) {
		Entry e = new Entry();
		e.oref = oref;
		e.ii = ii;
		e.cls = cls;
		e.name = name;
		e.value = dh;
		mEntries.put(key(oref, ii, cls), e);
	}

	/** A value of either level is pending for the slot. */
	public synchronized boolean has(int oref, int ii) {
		return find(oref, ii, true) || find(oref, ii, false);
	}

	public synchronized boolean find(int oref, int ii, boolean cls) {
		return mEntries.containsKey(key(oref, ii, cls));
	}

	public synchronized Dataholder getProperty(int oref, int ii, boolean cls) throws CacheException {
		Entry e = (Entry) mEntries.get(key(oref, ii, cls));
		if (e == null)
			throw new CacheException("No value set for slot " + ii + " of oref " + oref);
		return e.value;
	}

	/**
	 * Writes the count, then per value: oref, slot, level (1 literal, 0 object), property name and
	 * the value; then forgets them. The cached object values of those orefs are dropped, since the
	 * server changes them.
	 */
	public synchronized void makeSetZList(Object list, CacheProcessor processor) throws CacheException {
		try {
			SysListProxy.setInteger(list, mEntries.size());
			for (Iterator it = mEntries.values().iterator(); it.hasNext();) {
				Entry e = (Entry) it.next();
				SysListProxy.setInteger(list, e.oref);
				SysListProxy.setInteger(list, e.ii);
				SysListProxy.setInteger(list, e.cls ? 1 : 0);
				SysListProxy.setString(list, e.name);
				e.value.stuff(list);
				processor.remove(e.oref);
			}
		} catch (SQLException x) {
			throw new SystemError(x, "Failed to write set properties");
		}
		mEntries.clear();
	}
}
