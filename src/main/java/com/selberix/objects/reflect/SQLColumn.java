package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

/**
 * A column of a class's table with the property it comes from.
 */
public interface SQLColumn extends ColumnMetadata {

	String getFieldName();

	CacheField getField() throws CacheException;

	String getTypeName();

	TableMetadata getContainingTable();

	CacheClass getContainingClass() throws CacheException;

	SQLColumn getContainingColumn();

	boolean isHidden();

	boolean isReference();

	boolean isDefinedInSuper();

	boolean isVersionColumn() throws CacheException;

	boolean isFromSerialField();

	boolean isForEmbeddedObject();

	boolean isFromEmbeddedObject();
}
