/*
 * Holds field metadata for inspection only, created by CacheClassIntrospector.createField. Reading
 * or writing a field value throws UnsupportedOperationException. Column creation builds
 * ColumnIntrospector instances in the field's child table metadata.
 */
package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaColumnDef;
import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;

public class CacheFieldIntrospector extends	CacheFieldMetadataImpl implements CacheField {
	
	/**
	 * cm must be a CacheClassMetadataImpl, as CacheClassIntrospector is, or the cast throws
	 * ClassCastException.
	 */
	public CacheFieldIntrospector(CacheClass cm, JavaPropDef jpd)
			throws CacheException {
		super((CacheClassMetadataImpl)cm, jpd);
	}
	
	public Object get(Object clientObject) throws CacheException {
		throw new UnsupportedOperationException("Method get() is not implemented in class com.selberix.cache.metadata.CacheFieldIntrospector");
	}

	public Object get(int objectId) throws CacheException {
		throw new UnsupportedOperationException("Method get() is not implemented in class com.selberix.cache.metadata.CacheFieldIntrospector");
	}

	public void set(int objectId, Object value) throws CacheException {
		throw new UnsupportedOperationException("Method set() is not implemented in class com.selberix.cache.metadata.CacheFieldIntrospector");
	}

	public void set(Object clientObject, Object value) throws CacheException {
		throw new UnsupportedOperationException("Method set() is not implemented in class com.selberix.cache.metadata.CacheFieldIntrospector");
	}

	/**
	 * Uses this field's child table, but takes the declaring class and dictionary class from cfid,
	 * which may be a different field.
	 */
	protected SQLColumn createColumn(CacheFieldMetadataImpl cfid, JavaColumnDef jcd)
			throws CacheException {
		TableMetadata tm = getChildTableMetadata();
		return new ColumnIntrospector(tm, 
				(CacheClassMetadataImpl)cfid.getDeclaringCacheClass(), cfid.getDictionaryClass(), jcd);
	}

}
