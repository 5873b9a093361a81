package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaConstraintDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;
import com.selberix.objects.reflect.UniqueIndexMetadata;

import java.util.List;

/**
 * A list of columns that define a uniquness.
 */
public class UniqueIndexMetadataImpl implements UniqueIndexMetadata {
  private int[] colnum;
  private SQLColumn[] mUniqueIndex;
  private TableMetadata table;
  private String sqlname;
  private String cacheName;
  private String openMethodName;
  private int runnable;
  private String properties;
  private boolean isPrimary;
  private boolean idKey;

  protected UniqueIndexMetadataImpl(TableMetadata tbl, CacheIndexInfo uniqueIndex, boolean isPrimary) {
    // A null index leaves colnum null: getColumns and getColumnNames then return null and
    // getLength returns 0.
    if (uniqueIndex != null) {
      int[] cacheColumnNumbers = uniqueIndex.getColumnNumbers();
      runnable = uniqueIndex.isRunnable();
      colnum = new int[cacheColumnNumbers.length];
      for (int i = 0; i < cacheColumnNumbers.length; i ++) {
        // Copied into an array owned by this object.
        colnum[i] = uniqueIndex.getColumnNumbers()[i];
      }
      sqlname = uniqueIndex.getSQLName();
      cacheName = uniqueIndex.getObjectName();
      // openMethodName is set only for runnable indices, as the object name plus "Open" (e.g.
      // "NameIdx" gives "NameIdxOpen"); otherwise it stays null.
      if (runnable != 0) {
        openMethodName = cacheName + "Open";
      }
      // Only this constructor sets idKey; the JavaConstraintDef constructor leaves it false.
      this.idKey = uniqueIndex.isIdKey();
    } else {
      colnum = null;
    }
    this.table = tbl;
    this.isPrimary = isPrimary;
  }

  protected UniqueIndexMetadataImpl(TableMetadata tbl, JavaConstraintDef uniqueIndex, boolean isPrimary)
      throws CacheException {
    if (uniqueIndex != null) {
      List index = uniqueIndex.getConstraintData();
      runnable = uniqueIndex.getRunnable();
      colnum = new int[index.size()];
      for (int i = 0; i < index.size(); i ++) {
        String ind = (String) index.get(i);
        // Entries must be decimal strings, or parseInt throws NumberFormatException.
        colnum[i] = Integer.parseInt(ind);
      }
      sqlname = uniqueIndex.getConstraintSQLName();
      cacheName = uniqueIndex.getConstraintObjectName();
      if (runnable != 0) {
        openMethodName = cacheName + "Open";
      }
    } else {
      colnum = null;
    }
    this.table = tbl;
    this.isPrimary = isPrimary;
  }
  /**
   * Retrieve the name of the SQL constraint
   * @return String constraint name in SQL
   */
  public String getSQLName() {
    return sqlname;
  }

  /**
   * Indicate whether the constraint is unique
   * @return true, if there is nothing that makes this non-unique
   */
  public boolean isUnique() {
    return true;
  }

  /**
   * Retrieve the SQL name of the table
   * @return String
   */
  public String getTableName() {
    return table.getFullName();
  }

  public String getOpenMethodName() {
    return openMethodName;
  }

  /**
   * Retrieve the columns which make up this uniqueness constraint
   * @return com.selberix.objects.reflect.SQLColumn[]
   */
  public SQLColumn[] getColumns() throws CacheException {
    // Resolved once and cached; later calls return the same array.
    if (colnum == null) {
      return null;
    }
    if (mUniqueIndex != null) {
      return mUniqueIndex;
    }
    mUniqueIndex = new SQLColumn[colnum.length];
    for (int i = 0; i < colnum.length; i ++) {
      mUniqueIndex[i] = table.getColumn(colnum[i]);
    }
    return mUniqueIndex;
  }

  public String getColumnNames() throws CacheException {
    if (colnum == null) {
      return null;
    }
    if (mUniqueIndex == null) {
      getColumns();
    }
    // Uses SQL column names, e.g. "A,B".
    String cols = "";
    for (int i = 0; i < mUniqueIndex.length; i ++) {
      cols += mUniqueIndex[i].getName();
      if (i < (mUniqueIndex.length - 1)) {
        cols += ",";
      }
    }
    return cols;
  }

  /**
   * Retrieve the number of columns that make up this uniqueness constraint
   * @return int number of columns
   */
  public int getLength() {
    if (colnum == null) {
      return 0;
    }
    return colnum.length;
  }

  /**
   * Find the column number for a particular column
   * @param column name
   * @return int column number
   */
  public int getColumnNumber(String column) throws CacheException {
    if (mUniqueIndex == null) {
      getColumns();
    }

    // Returns the position within this index, not the table column number: "B" in (A,B) gives 1.
    // Throws if no column matches.
    for (int i = 0; i < mUniqueIndex.length; i ++) {
      if (column.equals(mUniqueIndex[i].getName())) {
        return i;
      }
    }
    throw new CacheException("No column with name: " + column);
  }

  /**
   * Retrieve the SQL condition of this constraint
   * @return String SQL condition defining this constraint
   */
  public String getCondition() {
    return null;
  }

  /** Retrieve the SQL EXTENT condition of this constraint
   * @return String SQL EXTENT condition
   */
  public boolean isExtent() {
    return false;
  }

  public boolean isIdKey() {
    return idKey;
  }
  /**
   * Retrieve the name in Cache of this constraint
   * @return String Cache constraint name
   */
  public String getName() {
    // Same value as getObjectName.
    return getObjectName();
  }

  public Object[] getParameters() {
    return null;
  }

  /**
   * Indicate whether this constraint is the primary key
   * @return true if this is the table's primary key
   */
  public boolean isPrimaryKey() {
    return isPrimary;
  }

  /**
   * Preetty formatted list of properties in this unique index
   * @return String a comma delimited string of Cache property names
   */
  public String getProperties() throws CacheException {
    // Uses field (property) names rather than SQL names, and is built once then cached.
    if (properties == null) {
      SQLColumn[] cols = getColumns();
      StringBuffer propertiesBuffer = new StringBuffer();
      for (int i = 0; i < cols.length; i ++ ) {
        SQLColumn column = cols[i];
        String fieldName = column.getFieldName();
        if (i > 0) {
          propertiesBuffer.append(',');
        }
        propertiesBuffer.append(fieldName);
      }
      properties = propertiesBuffer.toString();
    }
    return properties;
  }

  public int[] getColumnNumbers() {
    return colnum;
  }

  public String[] getColumnArray() {
    throw new UnsupportedOperationException("Method getColumnArray() is not implemented in class com.selberix.cache.metadata.UniqueIndexMetadataImpl");
  }

  public String toString() {
    String s = getTableName() + ":" + getSQLName() + " {";
    // A lookup failure is written into the text instead of being thrown.
    try {
      s += getColumnNames();
    } catch (CacheException x) {
      s += "<ERROR: " + x.getMessage() + ">";
    }
    s += "}";
    return s;
  }

  public int isRunnable() {
    return runnable;
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Any CandidateKeyInfo with the same table name and SQL name is equal, whatever its columns.
    if (!(o instanceof CandidateKeyInfo)) {
      return false;
    }
    if (o == null) {
      return false;
    }
    CandidateKeyInfo k = (CandidateKeyInfo) o;
    if (!getTableName().equals(k.getTableName())) {
      return false;
    } else if (!getSQLName().equals(k.getSQLName())) {
      return false;
    }
    return true;
  }

  public int hashCode() {
    // Built from the same two names as equals, so equal keys hash alike.
    return getTableName().hashCode() + getSQLName().hashCode();
  }

  public String getObjectName() {
    return cacheName;
  }

  public int getSequenceNumber() {
    throw new UnsupportedOperationException("Method getSequenceNumber() is not implemented in class com.selberix.cache.metadata.UniqueIndexMetadataImpl");
  }

  public String getType() {
    return "index";
  }

  public String getData() {
    throw new UnsupportedOperationException("Method getData() is not implemented in class com.selberix.cache.metadata.UniqueIndexMetadataImpl");
  }

  public String getDescription() {
    throw new UnsupportedOperationException("Method getDescription() is not implemented in class com.selberix.cache.metadata.UniqueIndexMetadataImpl");
  }
}
