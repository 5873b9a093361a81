package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

/**
 * The description of a property: its names, its slot numbers in the object value, its accessors
 * and the kind of its type.
 */
public interface CacheFieldMetadata extends CacheFieldInfo {

	String getJavaName();

	String getDeclaredType();

	int getII();

	int getJJ();

	int getKK();

	String getGetAccessorName() throws CacheException;

	String getGetter() throws CacheException;

	boolean hasGet();

	boolean hasSet();

	boolean hasGetAsMethod();

	boolean hasSetAsMethod();

	boolean definedGet();

	boolean isCalculated();

	boolean isLiteral();

	/** As isLiteral(); a collection of literals counts as literal only when ignoreCollection is set. */
	boolean isLiteral(boolean ignoreCollection);

	boolean isStream();

	boolean isBinaryStream();

	boolean isCharacterStream();

	boolean isList();

	boolean isTrulyArray();

	boolean isListOfDatatypes();

	boolean isArrayOfDatatypes();

	boolean isListOfObjects();

	boolean isArrayOfObjects();
}
