package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

/**
 * A property of a server class as the bindings use it: its metadata plus reading and writing its
 * value on an object.
 */
public interface CacheField extends CacheFieldMetadata {

	Object get(Object object) throws CacheException;

	void set(Object object, Object value) throws CacheException;

	CacheClass getDeclaringCacheClass();

	CacheClass getType() throws CacheException;

	String getTypeName();

	String getElementTypeName();

	int getModifiers();

	SQLColumn getSQLColumn();

	boolean isCollection();

	boolean isElementDatatype();

	boolean isPersistent();

	boolean isSerial();

	boolean isChildTable();

	TableMetadata getChildTableMetadata() throws CacheException;

	String getInverseFieldName() throws CacheException;

	boolean isRequired() throws CacheException;

	boolean isRequiredInProjection();

	boolean isIncludedInBestKey() throws CacheException;

	boolean isTransient();

	boolean isVersionField() throws CacheException;
}
