package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;

/**
 * Performs table-wide persistence operations.
 * @see TableMetadata
 */
public class TableMetadataFromPropertyImpl extends AbstractTable {
  CacheFieldMetadataImpl mParent;

  /**
   * Construct a class able to handle saves, fetches, and deletes for a given
   * child table. The table name should be the fully qualified name of the tableas
   * listed in TABLE.
   * @param parent the parent class object 
   * @param alias the property definition holding the child table name
   * @exception CacheException
   */
  TableMetadataFromPropertyImpl(CacheFieldMetadataImpl parent, JavaPropDef alias) throws CacheException {
    super(alias.getTableDef());
    mParent = parent;
    // For a relationship that is not a child table, the class name comes from the element type
    // while mCacheClass is the declaring class. Only this branch calls setNullIndices and assigns
    // mCacheClass.
    if (mParent.isRelationship() && (! mParent.isChildTable())) {
      mCacheClassName = mParent.getElementTypeName();
      mCacheClass = mParent.getDeclaringCacheClass();
      setNullIndices();
    } else {
      mCacheClassName = mParent.getDeclaringCacheClass().getName();
    }
    // The child table name splits at its last dot: "A.B.C" gives schema "A.B" and table "C".
    String tbl = alias.getchildTableName();
    mTableName = tableName(tbl);
    mSchemaName = schemaName(tbl);
  }

  public void init() throws CacheException {
    // Columns come from the parent field and must be set before checkColumns runs.
    mColumns = mParent.checkColumns();
    checkColumns();
  }

  /**
   * Retrieve the type of a persistent object's id
   * @return String package qualified type name
   */
  public String getRowIdType() throws CacheException {
    // Always "String", whatever the row id column is.
    return "String";
  }

  /**
   * Indicate whether this table is for a embedded object
   * @return true
   */
  public boolean isChildTable() {
    return true;
  }

  private static String tableName(String tbl) {
    int ind = tbl.lastIndexOf('.');
    if (ind != -1) {
      return tbl.substring(ind + 1);
    }
    return tbl;
  }

  private static String schemaName(String tbl) {
    int ind = tbl.lastIndexOf('.');
    if (ind != -1) {
      return tbl.substring(0, ind);
    }
    // With no dot in the name, the schema is "SQLUser".
    return "SQLUser";
  }

  public CacheClass getCacheClass() {
    return mCacheClass;
  }
}
