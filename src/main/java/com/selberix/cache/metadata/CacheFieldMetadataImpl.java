/*
 * Describes one persistent field of a dictionary class, built from a JavaPropDef and answering
 * reflection queries about it. The constructor copies the definition's flags into a bit mask and
 * type modifiers, while most other properties are read on first request and cached, many under
 * synchronized accessors. getSQLColumn and getChildTableMetadata tie the field to its class's SQL
 * table or to a child table. cloneFor and cloneForColumn rebind a copy to another class while
 * keeping the class that built it. Ordering, equality and hashing go by field name, so a field can
 * also be compared with a plain String name.
 */
package com.selberix.cache.metadata;

import com.selberix.cache.SysDatabase;
import com.selberix.classes.Compiler.LG.JavaColumnDef;
import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.classes.Dictionary.CompiledProperty;
import com.selberix.objects.CacheException;
import com.selberix.objects.Id;
import com.selberix.objects.SList;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;
import com.selberix.objects.reflect.TypeModifierHelper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class CacheFieldMetadataImpl extends CacheElementMetadataImpl
                      implements Comparable, CacheField {

  /**
   * Source definition kept for the lazy accessors and handed back to the creator class when
   * cloning.
   */
  private JavaPropDef mJavaPropDef;

  /**
   * Declaring class reported to callers; after cloneFor this can differ from mCreatorClass, which
   * built the JavaPropDef.
   */
  private CacheClassMetadataImpl mClass;
  private CacheClassMetadataImpl mCreatorClass;
  private TableMetadata mTableMetadata;
  /**
   * Separates "child table metadata not built yet" from "built and null", since mTableMetadata
   * alone is null in both cases.
   */
  private boolean mTableMetadataInit;

  /**
   * Halves of the packed ii value; see the constructor for how they are split.
   */
  private int mII;
  private int mII1;
  private int mJJ;
  private int mKK;
  private String mChildTableName;
  private SQLColumn mSQLColumn = null;
  private int mHasSQLColumn = -1; //-1 unknown yet, 0 no, 1 yes
  private String mInverseFieldName;

  // array of values corresponding to actual data stored in database
  private String[] mValueList = null;

  // array of values corresponding to external (display) representation of the data
  private String[] mDisplayList = null;

  private String mGetAccessorName;
  private String mDeclaredType;
  private String mGetter;
  private Boolean mIsRequired = null;
  private Boolean mIsIncludedInBestKey = null;

  // Cache field logic modifiers
  private int mFieldModifiers;
  /**
   * Bit positions in mFieldModifiers, each set by the constructor from one JavaPropDef flag;
   * setChildTable can also set IS_CHILD_TABLE later.
   */
  private static final int IS_CHILD_TABLE = 1;
  private static final int IS_CALCULATED = 1 << 1;
  private static final int IS_SQL_COMPUTED = 1 << 2;
  private static final int HAS_GET = 1 << 3;
  private static final int HAS_SET = 1 << 4;
  private static final int HAS_GET_AS_METHOD = 1 << 5;
  private static final int HAS_SET_AS_METHOD = 1 << 6;
  private static final int DEFINED_GET = 1 <<7 ;
  private static final int DEFINED_SET = 1 << 8;
  private static final int IS_TRANSIENT = 1 << 9;

  // access policy
  private int mAccessPolicy = -1;

  /**
   * Construct a field from the Java field definition.
   *
   * @param pSysClass         my class
   * @param pJavaPropDef definition
   * @throws com.selberix.objects.CacheException in case of database errors
   */
  public CacheFieldMetadataImpl(CacheClassMetadataImpl pSysClass, JavaPropDef pJavaPropDef) throws CacheException {
    // The Java-side name falls back to the dictionary name when none is given, and
    // checkForClientName may override it later.
    super(pSysClass, pJavaPropDef.getjprop(), pJavaPropDef.getprop());
    mTableMetadataInit = false;
    mClass = pSysClass;
    mCreatorClass = mClass;
    mJavaPropDef = pJavaPropDef;

    mName = mElemDef.getname();
    mJavaName = mJElemDef.getname();
    if (mJavaName == null)
      mJavaName = mName;

    mDeclaredType = mClass.lookupName(mJavaPropDef.getDeclaredType());

    // Splits ii into two signed 16-bit halves; the short casts sign-extend, so ii = 0x0003FFFF
    // gives mII = -1 and mII1 = 3, while 0x00030005 gives 5 and 3.
    int ii = mJavaPropDef.getii();
    mII = (short) (ii & 0xFFFF);
    mII1 = (short) (ii >> 16);
    mJJ = mJavaPropDef.getjj();
    mKK = mJavaPropDef.getmodFlag();
    // Both helpers run after mJavaPropDef is assigned, because they read from it.
    constructModifiers();
    constructTypeModifiers();

    // array type
    if (isCollection() && (mElemDef.getcolnElemType() != null)) {
      mElementTypeName = mClass.lookupName(mElemDef.getcolnElemType());
    }

    // fill in field modifiers map
    mFieldModifiers = 0;
    if (mJavaPropDef.getprojectsAsChildTable())
      mFieldModifiers |= IS_CHILD_TABLE;
    if (mJavaPropDef.getcalculated() != 0)
      mFieldModifiers |= IS_CALCULATED;
    if (mJavaPropDef.getsqlComputed())
      mFieldModifiers |= IS_SQL_COMPUTED;
    if (mJavaPropDef.gethasGet())
      mFieldModifiers |= HAS_GET;
    if (mJavaPropDef.gethasSet())
      mFieldModifiers |= HAS_SET;
    if (mJavaPropDef.gethasGetAsMtd())
      mFieldModifiers |= HAS_GET_AS_METHOD;
    if (mJavaPropDef.gethasSetAsMtd())
      mFieldModifiers |= HAS_SET_AS_METHOD;
    if (mJavaPropDef.getdefinedGet() != 0)
      mFieldModifiers |= DEFINED_GET;
    if (mJavaPropDef.getdefinedSet() != 0)
      mFieldModifiers |= DEFINED_SET;
    if (mJavaPropDef.getisTransient())
      mFieldModifiers |= IS_TRANSIENT;
  }

  /**
   * Create a duplicate field for use with the specified column and the specified
   * class (instead of the field creator dictionary class, the specified dictionary
   * class is used)
   *
   * @param pColumn   the column to use for the field
   * @param pSysClass the dictionary class to use for the field
   * @return a duplicate field for use with the column and class
   * @throws com.selberix.objects.CacheException in case of database errors
   */
  public CacheField cloneForColumn(SQLColumn pColumn, CacheClassMetadataImpl pSysClass)
    throws CacheException {
    // Presets the column and marks it known, so getSQLColumn on the copy skips its name search of
    // the table.
    CacheFieldMetadataImpl field = cloneFor(pSysClass);
    field.mSQLColumn = pColumn;
    field.mHasSQLColumn = 1;
    return field;
  }

  public void checkForClientName(SysDatabase pDatabase) throws CacheException {
    // The property is opened by the id "ClassName||FieldName"; only a non-empty client name
    // replaces mJavaName.
    String name = getDeclaringCacheClass().getName() + "||" + getName();
    CompiledProperty property =
      (CompiledProperty) CompiledProperty._open(pDatabase, new Id(name));
    String clientName = property.getClientName();
    if ((clientName != null) && (clientName.length() > 0)) {
      mJavaName = clientName;
    }
  }

  /**
   * Duplicate this field for the specified dictionary class, constructing
   * the duplicate from the same dictionary class
   *
   * @param pSysClass duplicate for this class
   * @return a duplicate of this field for the specified class
   * @throws com.selberix.objects.CacheException in case of database errors
   */
  protected synchronized CacheFieldMetadataImpl cloneFor(CacheClassMetadataImpl pSysClass)
    throws CacheException {
    // Builds a fresh field from the same definition through the creator class, then rebinds only
    // the declaring class; getDictionaryClass still returns the creator.
    CacheFieldMetadataImpl field =
      (CacheFieldMetadataImpl) mCreatorClass.createField(mJavaPropDef);
    field.mClass = pSysClass;
    field.mCreatorClass = mCreatorClass;
    return field;
  }

  protected CacheClassMetadataImpl getDictionaryClass() {
    return mCreatorClass;
  }

  protected CacheClassMetadata getTypeInternal() throws CacheException {
    return mClass.getAClass(getTypeName());
  }


  /**
   * When the definition has no setter, one extra modifier is added through addModifier.
   */
  private synchronized void constructModifiers() throws CacheException {
    boolean defaultGet = !mJavaPropDef.gethasSet();   //true if default impl does not have a setter
    getII();
    if (defaultGet) {
      addModifier(64);
    }
  }


  private synchronized void constructTypeModifiers() throws CacheException {
    // Classifiers 1 and 2 each OR their own fixed mask into mTypeModifier; any other value leaves
    // it unchanged.
    int rel = mJavaPropDef.getrelationshipClassifier();
    if (rel == 1) {
      mTypeModifier |= 0x13;
    } else if (rel == 2) {
      mTypeModifier |= 0x15;
    }
  }

  // returns the high 16 bits of the ii value
  public int getII1() {
    return mII1;
  }

  // returns ii field
  public final int getII() {
    return mII;
  }

  protected void setII(int pII) {
    mII = pII;

  }

  public final int getJJ() {
    return mJJ;
  }

  public final int getKK() {
    return mKK;
  }


  public boolean isChildTable() {
    return (mFieldModifiers & IS_CHILD_TABLE) != 0;
  }

  public synchronized String getChildTableName() throws CacheException {
    // A null result is not remembered, so a field without a child table re-reads the definition on
    // every call.
    if (mChildTableName == null) {
      mChildTableName = mJavaPropDef.getchildTableName();
    }
    return mChildTableName;
  }

  protected void setChildTable(String pTableName) {
    mChildTableName = pTableName;
    // Setting a non-null name also marks the field as a child table; passing null never clears the
    // flag.
    if (pTableName != null) mFieldModifiers |= IS_CHILD_TABLE;
  }


  public boolean isMappedToTable() {
    return mClass.isMappedToTable();
  }

  /**
   * Uses mHasSQLColumn as a three-state cache; the first call scans the class's table columns for
   * one whose field name equals getName().
   */
  public SQLColumn getSQLColumn() {
    // column already looked up
    if (mHasSQLColumn == 0) return null;
    if (mHasSQLColumn == 1) return mSQLColumn;

    if (!mClass.isMappedToTable()) {
      mHasSQLColumn = 0;
      return null;
    }

    try {
      // Marked absent before the scan, so a missing match or a CacheException is remembered and
      // later calls return null at once.
      mHasSQLColumn = 0;
      SQLColumn[] columns = mClass.getSQLTableMetadata().getColumns();
      int n = columns.length;
      for (int i = 0; i < n; i++) {
        SQLColumn column = columns[i];
        if (column.getFieldName().equals(getName())) {
          mHasSQLColumn = 1;
          mSQLColumn = column;
          return mSQLColumn;
        }
      }
      return null;
    } catch (CacheException ignored) {
      mHasSQLColumn = 0;
      return null;
    }
  }


  public synchronized String getInverseFieldName() throws CacheException {
    if (mInverseFieldName == null) {
      mInverseFieldName = mElemDef.getcolnElemInverse();
    }
    return mInverseFieldName;
  }


  public boolean isSerial() {
    return TypeModifierHelper.isSerial(mTypeModifier);
  }


  /**
   * Null entries become empty strings and a missing list becomes an empty array, so the result is
   * never null; the cached array itself is returned to every caller.
   */
  public synchronized String[] getDisplayList() throws CacheException {
    if (mDisplayList == null) {
      SList sList = null;
      SList displayList = mElemDef.getdisplayList();
      if (displayList != null) {
        Object[] arr = displayList.toArray();
        mDisplayList = new String[arr.length];
        for (int i = 0; i < arr.length; i++) {
          if (arr[i] == null)
            mDisplayList[i] = "";
          else
            mDisplayList[i] = (String) arr[i];
        }
      } else {
        mDisplayList = new String[0];
      }
    }
    return mDisplayList;
  }


  /**
   * Same conversion as getDisplayList, applied to the stored values rather than the display
   * values.
   */
  public synchronized String[] getValueList() throws CacheException {
    if (mValueList == null) {
      SList valueList = mElemDef.getvalueList();
      if (valueList != null) {
        Object[] arr = valueList.toArray();
        mValueList = new String[arr.length];
        for (int i = 0; i < arr.length; i++) {
          if (arr[i] == null)
            mValueList[i] = "";
          else
            mValueList[i] = (String) arr[i];
        }
      } else {
        mValueList = new String[0];
      }
    }
    return mValueList;
  }


  public boolean isCalculated() {
    return (mFieldModifiers & IS_CALCULATED) != 0;
  }


  public boolean isSQLComputed() {
    return (mFieldModifiers & IS_SQL_COMPUTED) != 0;
  }


  public boolean hasGet() {
    return (mFieldModifiers & HAS_GET) != 0;
  }


  public boolean hasSet() {
    return (mFieldModifiers & HAS_SET) != 0;
  }


  public boolean hasGetAsMethod() {
    return (mFieldModifiers & HAS_GET_AS_METHOD) != 0;
  }


  public boolean hasSetAsMethod() {
    return (mFieldModifiers & HAS_SET_AS_METHOD) != 0;
  }


  public boolean definedGet() {
    return (mFieldModifiers & DEFINED_GET) != 0;
  }


  public boolean definedSet() {
    return (mFieldModifiers & DEFINED_SET) != 0;
  }


  public int compareTo(Object pObj) {
    return compareFields(this, pObj);
  }


  /**
   * One argument must be a CacheField and the other a String name or another field. res flips the
   * sign when the field is second: comparing "b" with a field named "a" gives -1 times a negative
   * number, a positive result, so "b" sorts after "a".
   */
  private static int compareFields( Object fieldA, Object fieldB )
  {
    int res ;
    CacheField tmpField ;
    Object tmpString ;
    if( fieldA instanceof CacheField ) {
      tmpField = (CacheField) fieldA ;
      tmpString = fieldB ;
      res = 1;
    } else {
      if( fieldB instanceof CacheField ) {
        tmpField = (CacheField) fieldB ;
        tmpString = fieldA ;
        res = -1;
      }
      else
        throw new ClassCastException( "Neither of objects are instances of " + CacheField.class.getName() + " [o1: " + fieldA.getClass().getName() + "] [o2:" + fieldB.getClass().getName() + "]" );
    }

    if( tmpString instanceof String )
      return res * tmpField.getName().compareTo( (String) tmpString );

    // Any other second argument that is not a CacheFieldMetadataImpl makes this cast throw
    // ClassCastException.
    CacheFieldMetadataImpl tmpFieldImpl = (CacheFieldMetadataImpl) tmpString ;
    return res * tmpField.getName().compareTo( tmpFieldImpl.getName()  );
  }


  public String getGetAccessorName() throws CacheException {
    if (mGetAccessorName == null) {
      mGetAccessorName = mClass.lookupName(mJElemDef.getAccessorName());
    }
    return mGetAccessorName;
  }


  public String getDeclaredType() {
    return mDeclaredType;
  }


  public synchronized String getGetter() throws CacheException {
    if (mGetter == null) {
      mGetter = mJavaPropDef.getGetter();
    }
    return mGetter;
  }


  public synchronized boolean isRequired() throws CacheException {
    if (mIsRequired == null) {
      mIsRequired = new Boolean(mJavaPropDef.getisRequired());
    }
    return mIsRequired.booleanValue();
  }


  /**
   * Membership is checked with equals, so a matching field declared by a related class also
   * counts; with no best key the answer is false, and either result is cached.
   */
  public boolean isIncludedInBestKey() throws CacheException {
    if (mIsIncludedInBestKey == null) {
      CandidateKeyInfo bestKey = mClass.getBestCandidateKey();
      if (bestKey != null) {
        for (int i = 0; i < bestKey.getColumns().length; i++) {
          if (this.equals(bestKey.getColumns()[i].getField())) {
            mIsIncludedInBestKey = Boolean.TRUE;
            return mIsIncludedInBestKey.booleanValue();
          }
        }
      }
      mIsIncludedInBestKey = Boolean.FALSE;
    }
    return mIsIncludedInBestKey.booleanValue();
  }


  public CacheClass getDeclaringCacheClass() {
    return mClass;
  }


  /**
   * Only a field flagged transient and named %Version depends on the class: it is transient
   * exactly when version control is off. That answer is not cached, and a lookup failure becomes
   * an unchecked IllegalStateException.
   */
  public boolean isTransient() {
    boolean transFlag = (mFieldModifiers & IS_TRANSIENT) != 0;
    if (!transFlag) return transFlag;
    if (mName.equals("%Version")) {
      try {
        return !mClass.isVersionControlEnabled();
      } catch (CacheException e) {
        throw new IllegalStateException("Failed to determine if version checking is enabled for class " + mClass.getName() + ". Caused by: " + e.getMessage());
      }
    }
    return transFlag;
  }


  public boolean isRequiredInProjection() {
    // %fields are not required in the projection
    return !getName().startsWith("%");
  }


  public boolean isVersionField() throws CacheException {
    return getName().equals(mClass.getVersionPropertyName());

  }


  /**
   * Result is 0 when no access policy is set, 1 for "eager" and 2 for "lazy", matched
   * case-insensitively; -1 marks "not resolved", so an unknown value throws again on each call
   * instead of being cached.
   */
  public synchronized int getFetchPolicy() throws CacheException {
    if (mAccessPolicy < 0) {
      Integer accessPolicy = mJavaPropDef.getAccessPolicy();
      if (accessPolicy == null) {
        mAccessPolicy = 0;
      } else {
        String prop = mClass.lookupName(accessPolicy);
        if ("lazy".equalsIgnoreCase(prop)) {
          mAccessPolicy = 2;
        } else if ("eager".equalsIgnoreCase(prop)) {
          mAccessPolicy = 1;
        } else {
          throw new CacheException("Unknown Value for ACCESS POLICY: " + prop);
        }
      }
    }
    return mAccessPolicy;
  }


  public String getInverseColumnName() throws CacheException {
    // Resolves the element type's class, then its field named by the inverse name, then that
    // field's column name; it relies on the inverse field having an SQL column.
    return getInverseType().getField(getInverseFieldName()).getSQLColumn().getName();
  }


  protected CacheClass getInverseType() throws CacheException {
    String typeName = getElementTypeName();
    return ((CacheClassMetadataImpl) getDeclaringCacheClass()).getDatabase().getCacheClass(typeName);
  }


  /**
   * Builds one column per child table definition through the subclass's createColumn, then sorts
   * them by SQLColumn's natural order; no definitions give an empty array.
   */
  protected final synchronized SQLColumn[] checkColumns() throws CacheException {
    SQLColumn[] columns;

    List javaColumnDefs = mJavaPropDef.getchildTableColumns();
    if (javaColumnDefs != null) {
      columns = new SQLColumn[javaColumnDefs.size()];
      int i = 0;
      for (Iterator iterator = javaColumnDefs.iterator(); iterator.hasNext(); ) {
        columns[i++] = createColumn(this, (JavaColumnDef) iterator.next());
      }
      Arrays.sort(columns);
    } else {
      columns = new SQLColumn[0];
    }
    return columns;
  }

  protected abstract SQLColumn createColumn(CacheFieldMetadataImpl pField, JavaColumnDef javaColumnDef) throws CacheException ;

  public final synchronized TableMetadata getChildTableMetadata() throws CacheException {
    if (!mTableMetadataInit) createTableMetadata();

    return mTableMetadata;
  }

  private synchronized void createTableMetadata() throws CacheException {
    // Set before building, so creation runs at most once per field even when it throws, leaving
    // mTableMetadata null in that case.
    mTableMetadataInit = true;
    if ((getChildTableName() != null) && (getChildTableName().length() != 0)) {

      // A relationship reuses the table metadata of its element type's class, while other child
      // tables are built from this property's definition and must be initialised before use.
      if (isRelationship()) {

        String typeName = getElementTypeName();
        mTableMetadata = mClass.getDatabase().getCacheClass(typeName).getSQLTableMetadata();

      } else {

        mTableMetadata = new TableMetadataFromPropertyImpl(this, mJavaPropDef);
        ((TableMetadataFromPropertyImpl) mTableMetadata).init();

      }

    } else {
      mTableMetadata = null;
    }
  }


  /**
   * Fields are equal when names and type names match (two null type names count as equal) and
   * their declaring classes have the same name or either is assignable from the other. A
   * CacheException during that check counts as not equal.
   */
  public boolean equals(Object pObj) {
    boolean equal;
    if (!(pObj instanceof CacheFieldMetadataImpl)) return false;

    CacheFieldMetadataImpl other = (CacheFieldMetadataImpl) pObj;

    equal = mName.equals(other.mName);
    equal = equal && ((mTypeName == null && other.mTypeName == null) || (mTypeName != null && mTypeName.equals(other.mTypeName)));

    if (!equal) return equal;

    CacheClass myC = getDeclaringCacheClass();
    CacheClass theirC = other.getDeclaringCacheClass();
    if (myC.getName().equals(theirC.getName())) return true;


    try {
      if (myC.isAssignableFrom(theirC)) return true;
      if (theirC.isAssignableFrom(myC)) return true;
    } catch (CacheException ignored) {
    }

    return false;
  }


  public String toString() {
    StringBuffer sb = new StringBuffer();
    if (mClass == null)
      sb.append("Null");
    else
      sb.append(mClass.getName());

    sb.append('.');
    sb.append(getName());
    return sb.toString();
  }


  public int hashCode() {
    // Uses only the field name, since equal fields may be declared by related classes.
    return mName.hashCode();
  }


  /**
   * Shared comparator with the same rules as compareTo, so sorting or searching may mix fields
   * with String names.
   */
  public static class C implements Comparator {
    public static C instance = new C();
    public int compare(Object obj, Object obj1) {
      return compareFields( obj, obj1);
    }
  }

}
