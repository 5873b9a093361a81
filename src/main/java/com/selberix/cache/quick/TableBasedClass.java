package com.selberix.cache.quick;

import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;

import java.util.Iterator;

/**
 * A class of the light binding: its objects are rows of an SQL table (or, for serial classes, the
 * serial storage of their owner) and its fields are the table's columns.
 */
public interface TableBasedClass extends CacheClass {

	SysDatabase getDatabase();

	String getName();

	CacheField getField(String name) throws CacheException;

	CacheField[] getFields() throws CacheException;

	boolean isPersistent();

	boolean isSerial();

	boolean isDatatype();

	String getSchemaName();

	String getSQLTableName();

	String getFullSQLTableName();

	/** The table name with reserved names quoted, as used in SQL text. */
	String getFullSQLTableNameQuoted();

	TableMetadata getSQLTableMetadata() throws CacheException;

	/** The select list of all columns, each qualified by the quoted table name. */
	String getColumnsSQL();

	int getNumberOfCachedElements();

	int getNumberOfSerialElements();

	int getNumberOfColumnsForGet();

	int getNumberOfColumnsForSet();

	int getKeyColumn() throws CacheException;

	int getXClassNameColumn() throws CacheException;

	ColumnBasedField getIdField();

	ColumnBasedField getIdKeyField();

	ColumnBasedField getColumnBasedField(String columnName) throws CacheException;

	ColumnBasedField getColumnBasedField(SQLColumn column) throws CacheException;

	boolean hasSerialStorage();

	/** The fields written on save: columns and child tables, or the serial fields. */
	Iterator getAllSettableFieldsIterator();

	CacheField[] getAllSettableFieldsArray();

	CacheField isGetterForCalculatedProperty(String methodName);

	CacheField getParentField() throws CacheException;

	String getIdPlaceholder();

	CandidateKeyInfo getBestCandidateKey() throws CacheException;

	CandidateKey createKey(String keyName) throws CacheException;

	CandidateKey createBestCandidateKey() throws CacheException;

	boolean isVerified();

	void verifyClass() throws CacheException;
}
