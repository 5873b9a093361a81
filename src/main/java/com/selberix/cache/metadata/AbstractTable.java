/*
 * Holds SQL table metadata for a Cache class: columns, row-id and class-name column numbers,
 * names, and the primary and unique indices. Subclasses fill the protected fields and call
 * checkColumns, which derives the range of column numbers and a lookup array that getColumn uses
 * for direct access by number. Index metadata is built lazily on first request from the class's
 * index info, and mUniqueIndicies stays null until then; a table with no table definition or no
 * indices gets an empty array. Lookup by column name likewise builds its map on first use.
 */
package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaConstraintDef;
import com.selberix.classes.Compiler.LG.JavaTableDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.ColumnMetadata;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;
import com.selberix.objects.reflect.UniqueIndexMetadata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is AbstractTable class which represents SQL 'table'
 */
public abstract class AbstractTable implements TableMetadata {

  protected AbstractTable(JavaTableDef tableDef) {
    mJavaTableDef = tableDef;
  }

  /**
   * Must run after mColumns is set and before any lookup by number. Column numbers index the
   * lookup array directly, so they must be non-negative. For columns numbered 1, 2 and 5, the
   * range is 1 to 5 and the array is [0,0,1,0,0,2], which maps each number to its position in
   * mColumns; unused slots hold 0.
   */
  protected void checkColumns() throws CacheException {

    if (mColumns.length == 0)
      throw new SystemError("Table " + getFullName() + " contains no columns.");

    mMaxColumn = 0;
    mMinColumn = Integer.MAX_VALUE;

    for (int n = 0; n < mColumns.length; n++) {
      ColumnMetadata col = mColumns[n];
      // If several columns carry this flag, the last one scanned wins; the same holds for the
      // row-id column.
      if (col.isXClassName()) {
        mXClassNameColumnNumber = col.getNumber();
      }
      if (col.isRowIdColumn()) {
        mRowIDNumber = col.getNumber();
      }
      if (col.getNumber() > mMaxColumn) {
        mMaxColumn = col.getNumber();
      }
      if (col.getNumber() < mMinColumn) {
        mMinColumn = col.getNumber();
      }

    }

    mColumnLookupArray = new int[mMaxColumn + 1];
    for (int n = 0; n < mColumns.length; n++) {
      ColumnMetadata col = mColumns[n];
      mColumnLookupArray[col.getNumber()] = n;
    }
  }

  public abstract String getRowIdType() throws CacheException;

  /**
   * The primary key is the first index the class marks as primary, and a SystemError is thrown if
   * the table definition promises one but none is found. The unique array puts the primary key
   * first, then each unique non-primary index in class order; for indices [primary, unique A,
   * plain B], numUniques is 2 and the result is [primary, A].
   */
  private void setIndicies()  throws CacheException{

    if (mJavaTableDef != null) {
      if (mJavaTableDef.getHasPrimaryKey()) {
        boolean foundPKey = false;
        CacheIndexInfo inds[] = mCacheClass.getIndexInfo();
        for (int n = 0; n < inds.length; n++) {
          CacheIndexInfo ind = inds[n];
          if (ind.isPrimaryKey()) {
            mPrimaryKey = new UniqueIndexMetadataImpl(this, ind, true);
            foundPKey = true;
            break;
          }
        }
        if (!foundPKey) {
          throw new SystemError("expecting primary key in class " + mCacheClass.getName() + ", table " + getName());
        }
      } else {
        mPrimaryKey = null;
      }

      CacheIndexInfo[] inds = mCacheClass.getIndexInfo();

      // Even with no indices an empty array is set, so initIndices does not retry.
      if (inds == null || inds.length == 0) {
        setNullIndices();
        return;
      }

      int numUniques = 0;
      for (int n = 0; n < inds.length; n++) {
        CacheIndexInfo ind = inds[n];
        if (ind == null)
          continue;
        // Primary keys are counted too, since the primary key takes the slot at index 0.
        if (ind.isUnique() || ind.isPrimaryKey())
          numUniques++;
      }

      mUniqueIndicies = new UniqueIndexMetadataImpl[numUniques];

      int index = 0;
      if (mPrimaryKey != null) // not all tables have primary keys
        mUniqueIndicies[index++] = mPrimaryKey;

      for (int n = 0; n < inds.length; n++) {
        CacheIndexInfo ind = inds[n];
        if (ind == null)
          continue;
        if (ind.isUnique() && !ind.isPrimaryKey()) {
          mUniqueIndicies[index++] = new UniqueIndexMetadataImpl(this, ind, false);
        }
      }
    } else {
      setNullIndices();
    }
  }

  private void setOldIndicies() throws CacheException {

    if (mJavaTableDef != null) {
      int nnUniqueIndices = 0;
      if (mJavaTableDef.getHasPrimaryKey()) {
        ++nnUniqueIndices;
        mPrimaryKey = new UniqueIndexMetadataImpl(this, mJavaTableDef.getPrimaryKey(), true);
      }

      List oCnstArr = mJavaTableDef.getConstraints();
      if (oCnstArr != null) {
        int nFirstCnstIdx = nnUniqueIndices;
        nnUniqueIndices += oCnstArr.size();
        mUniqueIndicies = new UniqueIndexMetadataImpl[nnUniqueIndices];
        int nIndex;
        nIndex = 0;
        if (mPrimaryKey != null) {
          mUniqueIndicies[nIndex++] = mPrimaryKey;
        }
        for (; nIndex < nnUniqueIndices; nIndex++) {
          mUniqueIndicies[nIndex] = new UniqueIndexMetadataImpl(this, (JavaConstraintDef) oCnstArr.get(nIndex - nFirstCnstIdx), false);
        }
      } else {
        mUniqueIndicies = new UniqueIndexMetadata[0];
      }
    } else {
      mPrimaryKey = null;
      mUniqueIndicies = new UniqueIndexMetadata[0];
    }


  }

  // methods, defined by TableMetadata interface:
  public SQLColumn[] getColumns() throws CacheException {
    // Returns a fresh array, so callers can reorder or overwrite entries without changing the
    // table's own list; the column objects themselves are shared.
    SQLColumn[] result = new SQLColumn[mColumns.length];
    System.arraycopy(mColumns, 0, result, 0, mColumns.length);
    return result;
  }

  public SQLColumn getColumn(int number) throws CacheException {
    int col = number;
    // Numbers above the maximum or below zero are rejected before the lookup array is indexed.
    if (col > mMaxColumn || col < 0)
      return null;
    SQLColumn found = mColumns[mColumnLookupArray[col]];
    // Unused slots in the lookup array point at position 0, so the found column's own number is
    // checked; in the checkColumns example, getColumn(3) finds the column numbered 1 and returns
    // null.
    if (found.getNumber() != col)
      return null;
    return found;
  }

  public SQLColumn getColumn(String name) throws CacheException {
    // The name map is built once, on the first call; if two columns share a name, the later one
    // replaces the earlier.
    if (mColumnsByName == null) {
      mColumnsByName = new HashMap(mColumns.length);
      for (int n = 0; n < mColumns.length; n++) {
        mColumnsByName.put(mColumns[n].getName(), mColumns[n]);
      }
    }
    return (SQLColumn) mColumnsByName.get(name);
  }

  public SQLColumn getRowIdColumn() throws CacheException {
    // When no row-id column was found, the number stays -1, and getColumn's range check turns that
    // into null.
    return getColumn(getRowIdColumnNumber());
  }

  public int getXClassNameColumnNumber() throws CacheException {
    return mXClassNameColumnNumber;
  }

  public String getCacheClassName() {
    return mCacheClassName;
  }

  public String getName() {
    return mTableName;
  }

  public int getRowIdColumnNumber() throws CacheException {
    return mRowIDNumber;
  }

  public String getSchemaName() {
    return mSchemaName;
  }

  public String getFullName() {
    return mSchemaName + "." + mTableName;
  }

  public int getMinColumnNumber() throws CacheException {
    return mMinColumn;
  }

  public int getMaxColumnNumber() throws CacheException {
    return mMaxColumn;
  }

  /**
   * The primary key is set as a side effect of index initialisation, so the same null test
   * triggers it here.
   */
  public CandidateKeyInfo getPrimaryKey() throws CacheException {
    if (mUniqueIndicies == null)
      initIndices();
    return mPrimaryKey;
  }

  public UniqueIndexMetadata[] getUniqueIndicies() throws CacheException {
    if (mUniqueIndicies == null) {
      initIndices();
    }
    return mUniqueIndicies;
  }


  /**
   * A null mUniqueIndicies is the only "not yet built" marker; every path through setIndicies that
   * returns normally leaves it non-null.
   */
  protected void initIndices() throws CacheException {
    if (mUniqueIndicies != null)
      return;
    setIndicies();
  }

  /**
   * Names are compared exactly with equals, and no match throws a CacheException naming the
   * schema-qualified table.
   */
  public CandidateKeyInfo getCandidateKey(String sqlName) throws CacheException {
    if (mUniqueIndicies == null) {
      initIndices();
    }
    for (int n = 0; n < mUniqueIndicies.length; n++) {
      if (mUniqueIndicies[n].getSQLName().equals(sqlName)) {
        return mUniqueIndicies[n];
      }
    }
    throw new CacheException("No candidate key with name " + sqlName + " is defined in table " + getFullName());
  }

  protected void setNullIndices() {
    mPrimaryKey = null;
    mUniqueIndicies = new UniqueIndexMetadata[0];
  }

  protected SQLColumn[] mColumns;
  protected Map mColumnsByName = null;

  /**
   * Both numbers stay -1 when checkColumns finds no matching column.
   */
  protected int mXClassNameColumnNumber = -1;
  protected int mRowIDNumber = -1;

  protected String mRowIDType;
  protected String mCacheClassName;
  protected String mTableName;
  protected String mSchemaName;

  protected int mMaxColumn;
  protected int mMinColumn;

  protected CacheClass mCacheClass;

  protected int mColumnLookupArray[];

  protected UniqueIndexMetadata mPrimaryKey;
  protected UniqueIndexMetadata[] mUniqueIndicies;

  /**
   * When this is null, setIndicies gives the table no primary key and no unique indices.
   */
  private JavaTableDef mJavaTableDef;

}
