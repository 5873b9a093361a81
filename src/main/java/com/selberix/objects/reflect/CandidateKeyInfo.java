package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

/**
 * A unique index of a table by which a row can be found.
 */
public interface CandidateKeyInfo extends CacheIndexInfo {

	String getTableName();

	String getOpenMethodName();

	SQLColumn[] getColumns() throws CacheException;

	String getColumnNames() throws CacheException;

	int getColumnNumber(String columnName) throws CacheException;

	int getLength();
}
