package com.selberix.objects.reflect;

/**
 * A formal argument of a method or a query.
 */
public interface CacheArgumentInfo {

	String getName();

	/** CacheModifier bits. */
	int getModifiers();

	boolean isByReference();

	boolean hasDefaultValue();

	String getDefaultValueString();
}
