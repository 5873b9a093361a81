package com.selberix.cache.jbind;

/**
 * Where a property of a serialized object is found: its node index and whether it holds an
 * object reference ("oref@metadata") rather than a value.
 */
public class Metadata {
	public int ii;
	public boolean isObj;

	public Metadata(int ii, boolean isObj) {
		this.ii = ii;
		this.isObj = isObj;
	}
}
