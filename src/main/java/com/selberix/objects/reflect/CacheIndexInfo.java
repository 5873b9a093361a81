package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

/**
 * An index of a class: its names, kind and the properties it covers.
 */
public interface CacheIndexInfo {

	String getName();

	String getObjectName();

	String getSQLName();

	String getType();

	/** The indexed properties, comma separated. */
	String getProperties() throws CacheException;

	String[] getColumnArray() throws CacheException;

	int[] getColumnNumbers();

	boolean isIdKey();

	boolean isPrimaryKey();

	boolean isUnique();

	/** Non-zero when the class has methods that open a row by this index (named after it, e.g. NameIdxOpen). */
	int isRunnable();
}
