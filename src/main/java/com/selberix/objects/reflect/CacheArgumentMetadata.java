package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

/**
 * The description of a method argument as the proxy generator reads it.
 */
public interface CacheArgumentMetadata extends CacheArgumentInfo, CacheElementInfo {

	String getJavaName();

	/** The name of the Dataholder getter that reads the argument's value. */
	String getAccessorName() throws CacheException;

	/** The Java class name that an object argument is cast to. */
	String getRealClass() throws CacheException;

	/** As for CacheFieldMetadata.isLiteral(boolean). */
	boolean isLiteral(boolean ignoreCollection);
}
