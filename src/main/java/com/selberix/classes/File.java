/*
 * Wraps a server file object. The static exists and delete calls need only a database and a file
 * name, while an instance made on the server is named, opened, written and closed through instance
 * calls. open and _write pass the server status through parseStatus, so a failing status comes
 * back as a CacheException.
 */
package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;

/**
 * Java handle for %Library.File: a file on the server.
 */
public class File extends RegisteredObject {
	private static String CACHE_CLASS_NAME = "%Library.File";

	public File(CacheObject obj) throws CacheException {
		super(obj);
	}

	public File(Database db) throws CacheException {
		super(((SysDatabase) db).newCacheObject(CACHE_CLASS_NAME));
	}

	/**
	 * Returns the server's boolean answer for the named file, with no File instance needed.
	 */
	public static boolean exists(Database db, String fileName) throws CacheException {
		return ((SysDatabase) db).runClassMethod(CACHE_CLASS_NAME, "Exists",
			new Dataholder[] {new Dataholder(fileName)}, 0).getBooleanValue();
	}

	public static boolean delete(Database db, String fileName) throws CacheException {
		return ((SysDatabase) db).runClassMethod(CACHE_CLASS_NAME, "Delete",
			new Dataholder[] {new Dataholder(fileName)}, 0).getBooleanValue();
	}

	public String get_name() throws CacheException {
		return mInternal.getProperty(ii_Name, jj_Name, 0, "Name").getString();
	}

	public void set_name(String name) throws CacheException {
		mInternal.setProperty(ii_Name, jj_Name, kk_Name, 0, "Name", new Dataholder(name));
	}

	/**
	 * Opens the file with the server's mode letters, e.g. "WSN" to write a new stream file.
	 */
	public void open(String mode) throws CacheException {
		// The mode string goes to the server's Open unchanged.
		getDatabase().parseStatus(mInternal.runInstanceMethod("Open",
			new Dataholder[] {new Dataholder(mode)}, 0));
	}

	public void _write(String data) throws CacheException {
		getDatabase().parseStatus(mInternal.runInstanceMethod("Write",
			new Dataholder[] {new Dataholder(data)}, 0));
	}

	public void close() throws CacheException {
		mInternal.runInstanceMethod("Close", new Dataholder[0], 0);
	}

	/**
	 * Property slots of Name: get_name reads slot 1, 0 and set_name writes slot 1, 0, 1.
	 */
	private static int ii_Name = 1, jj_Name = 0, kk_Name = 1;
}
