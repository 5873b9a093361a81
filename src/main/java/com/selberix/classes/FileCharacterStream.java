package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

/**
 * Java handle for %Library.FileCharacterStream: a character stream over a file on the server.
 */
public class FileCharacterStream extends CharacterStream {
	public FileCharacterStream(CacheObject obj) throws CacheException {
		super(obj);
	}
}
