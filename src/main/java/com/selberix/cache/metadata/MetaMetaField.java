package com.selberix.cache.metadata;

import com.selberix.objects.reflect.CacheField;

/**
 * A field of a metadata class as the server lists it: its name and its client type code.
 */
public class MetaMetaField implements CacheField {

	private String mName;
	private short mType;

	public MetaMetaField(String name, short type) {
		mName = name;
		mType = type;
	}

	public String getName() {
		return mName;
	}

	public int getClientTypeId() {
		return mType;
	}
}
