package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheInputStream;
import com.selberix.objects.CacheOutputStream;
import com.selberix.objects.IntegerHolder;

/**
 * Java handle for %Library.BinaryStream. CacheInputStream and CacheOutputStream read and write
 * it.
 */
public class BinaryStream extends RegisteredObject {
	public BinaryStream(CacheObject obj) throws CacheException {
		super(obj);
	}

	public CacheInputStream getInputStream() {
		return new CacheInputStream(this);
	}

	public CacheOutputStream getOutputStream() {
		return new CacheOutputStream(this);
	}

	/**
	 * Reads up to len.value bytes; len.value becomes the number read, -1 at the end.
	 */
	public byte[] _read(IntegerHolder len) throws CacheException {
		Dataholder[] res = mInternal.runInstanceMethod("Read", new int[] {1},
			new Dataholder[] {Dataholder.create(len.value)}, 0);
		len.setValue(res[1]);
		return res[0].getBinary();
	}

	public void _write(byte[] data) throws CacheException {
		call("Write", new Dataholder[] {new Dataholder(data)});
	}

	public void _rewind() throws CacheException {
		call("Rewind", new Dataholder[0]);
	}

	public void _flush() throws CacheException {
		call("Flush", new Dataholder[0]);
	}

	public Integer _sizeGet() throws CacheException {
		return mInternal.runInstanceMethod("SizeGet", new Dataholder[0], 0).getInteger();
	}

	private void call(String method, Dataholder[] args) throws CacheException {
		getDatabase().parseStatus(mInternal.runInstanceMethod(method, args, 0));
	}
}
