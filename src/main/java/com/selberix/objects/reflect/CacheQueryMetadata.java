package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

/**
 * The description of a class query: the stored procedure that runs it and its parameters.
 */
public interface CacheQueryMetadata {

	String getName() throws CacheException;

	String getProcName();

	int getNumberOfParameters() throws CacheException;

	String[] getDefaultArgs();
}
