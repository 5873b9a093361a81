package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheOutputStream;
import com.selberix.objects.IntegerHolder;

/**
 * Java handle for %Library.BinaryStream. CacheInputStream and CacheOutputStream read and write
 * it.
 */
public class BinaryStream extends AbstractStream {
	public BinaryStream(CacheObject obj) throws CacheException {
		super(obj);
	}

	public CacheOutputStream getOutputStream() {
		return new CacheOutputStream(this);
	}

	/**
	 * Reads up to len.value bytes; len.value becomes the number read, -1 at the end.
	 */
	public byte[] _read(IntegerHolder len) throws CacheException {
		return read(len).getBinary();
	}

	public void _write(byte[] data) throws CacheException {
		write(new Dataholder(data));
	}
}
