/*
 * A by-reference StatusCode argument: the caller's status goes in, and setValue replaces it with
 * the status the server returned.
 */
package com.selberix.objects;

import com.selberix.cache.Dataholder;

public class StatusCodeHolder extends Holder {

	public StatusCode value;

	public StatusCodeHolder(StatusCode value) {
		this.value = value;
	}

	public void set(StatusCode value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Dataholder value) throws CacheException {
		this.value = value.getStatusCode();
	}
}
