/*
 * A by-reference Integer argument; CacheInputStream passes the wanted length in it and reads back
 * the length the stream read.
 */
package com.selberix.objects;

import com.selberix.cache.Dataholder;

public class IntegerHolder extends Holder {

	public Integer value;

	public IntegerHolder(Integer value) {
		this.value = value;
	}

	public void set(Integer value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Dataholder value) throws CacheException {
		this.value = value.getInteger();
	}
}
