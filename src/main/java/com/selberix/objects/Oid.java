package com.selberix.objects;

import com.selberix.jdbc.SysListProxy;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * The object id of a stored object as the server gives it: a list of the id and the class name.
 * getData() is the list's bytes, as they go to the server.
 */
public class Oid implements Serializable {

	private byte[] mData;

	public Oid(byte[] data) {
		mData = data;
	}

	/** From a list read off the wire. */
	public Oid(Object sysList) {
		mData = sysList == null ? null : SysListProxy.getBinaryData(sysList);
	}

	/** From the list's bytes passed as a string, one char a byte. */
	public Oid(String data) {
		if (data != null) {
			mData = new byte[data.length()];
			for (int i = 0; i < mData.length; i++) {
				mData[i] = (byte) data.charAt(i);
			}
		}
	}

	public Oid(Id id, String className) throws CacheException {
		Object list = SysListProxy.createSysList();
		try {
			SysListProxy.setString(list, id == null ? null : id.toString());
			SysListProxy.setString(list, className);
		} catch (SQLException e) {
			throw new SystemError(e, "Failed to build the oid of " + className + " " + id);
		}
		mData = SysListProxy.getBinaryData(list);
	}

	public byte[] getData() {
		return mData;
	}

	/** True when there is no oid: no data or an undefined id. */
	public boolean undefined() {
		return mData == null || mData.length == 0 || SysListProxy.isUndefined(list());
	}

	public Id getId() throws CacheException {
		String id = item(0);
		return id == null ? null : new Id(id);
	}

	public String getClassName() throws CacheException {
		return item(1);
	}

	private Object list() {
		return SysListProxy.createSysList(mData, false, null);
	}

	private String item(int index) throws CacheException {
		if (mData == null) return null;
		try {
			return SysListProxy.getString(list(), index);
		} catch (SQLException e) {
			throw new SystemError(e, "Oid is corrupted.");
		}
	}
}
