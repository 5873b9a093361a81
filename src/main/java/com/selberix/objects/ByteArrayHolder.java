/*
 * A by-reference byte array argument: value carries the caller's bytes to the server and holds the
 * binary it returns.
 */
package com.selberix.objects;

import com.selberix.cache.Dataholder;

public class ByteArrayHolder extends Holder {

	public byte[] value;

	public ByteArrayHolder(byte[] value) {
		this.value = value;
	}

	public void set(byte[] value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Dataholder value) throws CacheException {
		this.value = value.getBinary();
	}
}
