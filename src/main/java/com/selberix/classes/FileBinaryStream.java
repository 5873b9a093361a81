package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;

/**
 * Java handle for %Library.FileBinaryStream: a binary stream over a file on the server.
 */
public class FileBinaryStream extends BinaryStream {
	private static String CACHE_CLASS_NAME = "%Library.FileBinaryStream";

	public FileBinaryStream(CacheObject obj) throws CacheException {
		super(obj);
	}

	public FileBinaryStream(Database db) throws CacheException {
		super(((SysDatabase) db).newCacheObject(CACHE_CLASS_NAME));
	}

	/** Ties the stream to the server file of that name. */
	public void _linkToFile(String fileName) throws CacheException {
		getDatabase().parseStatus(mInternal.runInstanceMethod("LinkToFile",
			new Dataholder[] {new Dataholder(fileName)}, 0));
	}
}
