/*
 * A by-reference String argument whose value field setValue overwrites with the string the server
 * returned for it.
 */
package com.selberix.objects;

import com.selberix.cache.Dataholder;

public class StringHolder extends Holder {

	public String value;

	public StringHolder(String value) {
		this.value = value;
	}

	public void set(String value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Dataholder value) throws CacheException {
		this.value = value.getString();
	}
}
