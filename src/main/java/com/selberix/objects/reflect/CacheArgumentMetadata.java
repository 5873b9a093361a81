package com.selberix.objects.reflect;

/**
 * The description of a method argument as the proxy generator reads it.
 */
public interface CacheArgumentMetadata extends CacheArgumentInfo, CacheElementInfo {

	String getJavaName();

	/** The name of the Dataholder getter that reads the argument's value. */
	String getAccessorName();

	/** The Java class name that an object argument is cast to. */
	String getRealClass();

	/** As for CacheFieldMetadata.isLiteral(boolean). */
	boolean isLiteral(boolean ignoreCollection);
}
