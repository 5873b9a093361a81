package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaColumnDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.TableMetadata;

/**
 * A column of a class's table as the bindings use it to read and write rows.
 */
public class JDBCColumn extends ColumnMetadataImpl {

	public JDBCColumn(TableMetadata table, CacheClassMetadataImpl cls, JavaColumnDef columnDef) throws CacheException {
		super(table, cls, null, columnDef);
	}
}
