package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheReader;
import com.selberix.objects.CacheWriter;
import com.selberix.objects.IntegerHolder;

/**
 * Java handle for %Library.CharacterStream. CacheReader and CacheWriter read and write it.
 */
public class CharacterStream extends AbstractStream {
	public CharacterStream(CacheObject obj) throws CacheException {
		super(obj);
	}

	public CacheReader getReader() {
		return new CacheReader(this);
	}

	public CacheWriter getWriter() {
		return new CacheWriter(this);
	}

	/**
	 * Reads up to len.value characters; len.value becomes the number read, -1 at the end.
	 */
	public String _read(IntegerHolder len) throws CacheException {
		return read(len).getString();
	}

	public void _write(String data) throws CacheException {
		write(new Dataholder(data));
	}
}
