/*
 * Runs the stream methods on the server object held in mInternal, inherited from RegisteredObject.
 * Writes, rewinds and flushes go through call, which hands the returned status to parseStatus so
 * an error status throws; read and _sizeGet use the returned value directly.
 */
package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.objects.CacheException;
import com.selberix.objects.IntegerHolder;

/**
 * The server calls that binary and character streams share.
 */
public abstract class AbstractStream extends RegisteredObject {
	AbstractStream(CacheObject obj) throws CacheException {
		super(obj);
	}

	/**
	 * Reads up to len.value units; len.value becomes the number read, -1 at the end.
	 */
	Dataholder read(IntegerHolder len) throws CacheException {
		// The length argument is marked by-reference, so the second result slot holds the updated
		// count and the first the data.
		Dataholder[] res = mInternal.runInstanceMethod("Read", new int[] {1},
			new Dataholder[] {Dataholder.create(len.value)}, 0);
		len.setValue(res[1]);
		return res[0];
	}

	void write(Dataholder data) throws CacheException {
		call("Write", new Dataholder[] {data});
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
