package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

/**
 * Java handle for %Library.GlobalCharacterStream, a character stream kept on the server.
 */
public class GlobalCharacterStream extends CharacterStream {
	public GlobalCharacterStream(CacheObject obj) throws CacheException {
		super(obj);
	}
}
