/*
 * A by-reference server list argument; the returned list is read back into value as an SList
 * through getList.
 */
package com.selberix.objects;

import com.selberix.cache.Dataholder;

public class SysListHolder extends Holder {

	public SList value;

	public SysListHolder(SList value) {
		this.value = value;
	}

	public void set(SList value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Dataholder value) throws CacheException {
		this.value = value.getList();
	}
}
