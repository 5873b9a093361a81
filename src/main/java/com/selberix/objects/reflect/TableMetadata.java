/*
 * Describes the table a class projects to: its name, both plain and schema-qualified, and its
 * columns by position or by name. It also gives the bounds of the column numbers, the row id and
 * XClassName columns, and the primary, named and unique candidate keys.
 */
package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

/**
 * The SQL table a class projects to.
 */
public interface TableMetadata {

	String getName();

	String getSchemaName();

	String getFullName();

	SQLColumn[] getColumns() throws CacheException;

	SQLColumn getColumn(int number) throws CacheException;

	SQLColumn getColumn(String name) throws CacheException;

	int getMinColumnNumber() throws CacheException;

	int getMaxColumnNumber() throws CacheException;

	SQLColumn getRowIdColumn() throws CacheException;

	int getXClassNameColumnNumber() throws CacheException;

	CandidateKeyInfo getPrimaryKey() throws CacheException;

	CandidateKeyInfo getCandidateKey(String name) throws CacheException;

	UniqueIndexMetadata[] getUniqueIndicies() throws CacheException;
}
