package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

/**
 * Java handle for %Library.GlobalBinaryStream, a binary stream kept on the server.
 */
public class GlobalBinaryStream extends BinaryStream {
	public GlobalBinaryStream(CacheObject obj) throws CacheException {
		super(obj);
	}
}
