/*
 * Keeps a query parameter's name, default text and modifier bits, and answers the default and
 * by-reference questions from those bits.
 */
package com.selberix.cache.metadata;

import com.selberix.objects.reflect.CacheArgumentInfo;
import com.selberix.objects.reflect.CacheClass;

/**
 * A parameter of a class query, as read from the query's formal spec.
 */
class QueryParameter implements CacheArgumentInfo {

	private String mName;
	private String mDefaultValueString;
	private int mModifiers;

	QueryParameter(String name, CacheClass type, String typeName, String defaultValue, int refOrdinal, int modifiers) {
		mName = name;
		mDefaultValueString = defaultValue;
		mModifiers = modifiers;
	}

	public String getName() {
		return mName;
	}

	public String getDefaultValueString() {
		return mDefaultValueString;
	}

	public int getModifiers() {
		return mModifiers;
	}

	/**
	 * Bit 4 marks a default and bit 2 by reference: modifiers 6 answer true to both, modifiers 2
	 * only to isByReference.
	 */
	public boolean hasDefaultValue() {
		return (mModifiers & 4) != 0;
	}

	public boolean isByReference() {
		return (mModifiers & 2) != 0;
	}
}
