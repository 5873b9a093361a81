package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

/**
 * The description of a server method: names, arguments, result and kind.
 */
public interface CacheMethodMetadata {

	String getName();

	String getJavaName();

	String getSignature() throws CacheException;

	CacheArgument[] getArgumentTypes() throws CacheException;

	/**
	 * The 0-based index of the first argument that has a default value, all later ones having one
	 * too; the number of arguments when there is none.
	 */
	int getFirstDefaultArgument();

	/** The position among the by-reference arguments of the argument at index i. */
	int getRefOrdinal(int i);

	CacheElementInfo getJavaReturnElement() throws CacheException;

	String getReturnAccessorMethod();

	String getStoredProcName();

	boolean isClassMethod();

	boolean isStoredProcedure();

	boolean isJavaMethod();

	boolean isDefinedInClass();

	boolean hasSignatureConflict();
}
