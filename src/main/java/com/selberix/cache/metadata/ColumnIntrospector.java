package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaColumnDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.TableMetadata;

/**
 * A column as read from the class metadata by CacheClassIntrospector and CacheFieldIntrospector.
 * typeClass is the class whose dictionary names the column's types, null for the owning class.
 */
public class ColumnIntrospector extends ColumnMetadataImpl {

	public ColumnIntrospector(TableMetadata table, CacheClassMetadataImpl cls, CacheClassMetadataImpl typeClass,
			JavaColumnDef columnDef) throws CacheException {
		super(table, cls, typeClass, columnDef);
	}
}
