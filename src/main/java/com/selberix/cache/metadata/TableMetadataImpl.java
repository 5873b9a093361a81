package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;

/**
 * Performs table-wide persistence operations.
 * 
 * @see TableMetadata
 */
class TableMetadataImpl extends AbstractTable implements TableMetadata  {
	/**
	 * Construct a class able to handle saves, fetches, and deletes for a
	 * given parent table, a super table, or an embedded child table. The table
	 * name should be the fully qualified name of the tableas listed in TABLE.
	 * 
	 * @param cl
	 *            the parent class object
	 * @param alias
	 *            the class definition holding the table and schema names
	 * @exception CacheException
	 */
	public TableMetadataImpl(CacheClass cl, JavaClassDef alias)
			throws CacheException {
		super(alias.getTableDef());
		mCacheClass = cl;
		mCacheClassName = cl.getName();
		mTableName = alias.gettableName();
		mSchemaName = alias.getschemaName();
	}
	public void init() throws CacheException {
		// Assumes mCacheClass is a CacheClassMetadataImpl, otherwise a ClassCastException is
		// thrown. Columns must be set before checkColumns runs.
		mColumns = ((CacheClassMetadataImpl)mCacheClass).checkColumns();
		checkColumns();
	}

	/**
	 * Retrieve the type of a persistent object's id
	 * 
	 * @return String package qualified type name
	 */
	public String getRowIdType() throws CacheException {
		// Computed once and then cached. The type is the one of the class field behind the row id
		// column.
		if (mRowIDType == null) {
			SQLColumn rowIdCol;
			String rowid;
			String rowIdType;

			rowIdCol = getRowIdColumn();
			rowid = rowIdCol.getFieldName();
			rowIdType = mCacheClass.getField(rowid).getTypeName();
			mRowIDType = rowIdType;
		}
		return mRowIDType;
	}

	/**
	 * Indicate whether this table is for a embedded object
	 * 
	 * @return true if the class is a child class
	 */
	public boolean isChildTable() {
		// Follows the class, unlike the property-based table, which always answers true.
		return getCacheClass().isChild();
	}

	public CacheClass getCacheClass() {
		return mCacheClass;
	}
    public SQLColumn getRowIdColumn() throws CacheException {
  	  return getColumn(getRowIdColumnNumber());
    }

}
