package com.selberix.cache.serial;

import com.selberix.cache.SysDatabase;

import java.sql.SQLException;

/**
 * Source of serialized class metadata: the serial layout of a class by its name and the static
 * dictionary. mDB is the database that the metadata objects read from these bytes belong to.
 */
public abstract class SerialMetadataFactory {

	protected SysDatabase mDB;

	protected SerialMetadataFactory(SysDatabase db) {
		mDB = db;
	}

	/**
	 * The serial layout of the class, as FullSerialStorageInfo decodes it; null when unknown.
	 */
	public abstract byte[] getSerialInfo(String classFullName) throws SQLException;

	/**
	 * The static dictionary as an encoded list of strings.
	 */
	public abstract byte[] getStaticDictionary() throws SQLException;

	public abstract void close();
}
