/*
 * Builds client-side metadata for one server class from a JavaClassDef, then answers questions
 * about its fields, methods, queries, superclasses, keys and SQL table. The definition is fetched
 * by class name or by table name through a stored procedure, opened from serialized bytes, or
 * passed in ready-made. Names, flags and type bits are read eagerly in the constructors.
 * Superclasses, fields, methods, queries, save-order buckets, indices and foreign keys are built
 * on first use and cached in the fields at the bottom. Concrete subclasses supply the database and
 * the create* factories that turn raw definitions into member objects.
 */
package com.selberix.cache.metadata;

import com.selberix.cache.SysDatabase;
import com.selberix.cache.jdbcutil.SQLReservedWords;
import com.selberix.classes.CPPStoredProc;
import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.classes.Compiler.LG.JavaClassDefPointer;
import com.selberix.classes.Compiler.LG.JavaColumnDef;
import com.selberix.classes.Compiler.LG.JavaForeignKeyDef;
import com.selberix.classes.Compiler.LG.JavaIndexDef;
import com.selberix.classes.Compiler.LG.JavaMethodDef;
import com.selberix.classes.Compiler.LG.JavaMtdArgDef;
import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.classes.Compiler.LG.MetaClassDef;
import com.selberix.classes.Compiler.LG.MetaQueryDef;
import com.selberix.objects.ByteArrayHolder;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheNullValueException;
import com.selberix.objects.InvalidMethodException;
import com.selberix.objects.ObjectHandleHolder;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheArgument;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassInfo;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheForeignKeyInfo;
import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.CacheMethod;
import com.selberix.objects.reflect.CacheQueryDefinition;
import com.selberix.objects.reflect.CacheSerialStorageMetadata;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;
import com.selberix.objects.reflect.TypeModifierHelper;
import com.selberix.objects.reflect.UniqueIndexMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstract base whose lazy builders call the subclass factories (createField, createMethod,
 * createClass and the rest). Each builder runs once per instance, because its cached array stays
 * non-null after that.
 */
public abstract class CacheClassMetadataImpl implements CacheClass {

  /**
   * Asks the server for the definition. The handle holder h may receive a live object and sd may
   * receive serialized bytes; the bytes are used only when no object comes back. aFlags is passed
   * to the server and kept for getFlags().
   */
  public CacheClassMetadataImpl(
      SysDatabase database,
      String name,
      String aFlags,
      boolean storeSerialData,
      boolean checkSource,
      boolean byTable) throws CacheException {

    ObjectHandleHolder h = new ObjectHandleHolder(null);
    ByteArrayHolder sd = new ByteArrayHolder(null);
    // Looks up by SQL table name when byTable is set, otherwise by class name. The two calls also
    // differ in their fourth argument.
    if (byTable) {
      CPPStoredProc.getJavaClassDefByTable(database, name, h, true, true, aFlags, true, sd, false, checkSource);
    } else {
      CPPStoredProc.getJavaClassDef(database, name, h, false, true, aFlags, true, sd, false, checkSource);
    }
    byte[] serialData = sd.value;

    if (h.value != null) {
      mJavaClassDef = (JavaClassDef) h.value;
    } else {
      // No handle and no bytes means nothing usable came back, so construction stops here.
      if (serialData == null || serialData.length <= 0) {
        throw new CacheException("Failed to get metadata for class " + name);
      }
      mJavaClassDef = (JavaClassDef) JavaClassDef.open(database, serialData);
    }
    // When storeSerialData is false, mSerializedState stays null and serialize() rebuilds the
    // bytes on demand.
    if (storeSerialData) {
      mSerializedState = serialData;
    }
    mFlags = aFlags;

    // Guards the case where JavaClassDef.open returned null.
    if (mJavaClassDef == null) {
      throw new CacheException("Failed to get client class defintion for class " + name);
    }
    // Runs last because it reads everything from mJavaClassDef.
    readSerialData(database);
  }

  /**
   * Empty flags, and the serialized bytes are not kept.
   */
  public CacheClassMetadataImpl(
      SysDatabase database,
      String name,
      boolean checkSource,
      boolean byTable) throws CacheException {
    this(database, name, "", false, checkSource, byTable);
  }

  /**
   * Wraps an existing definition without a server call. mFlags stays null here, so getFlags()
   * returns null.
   */
  public CacheClassMetadataImpl(JavaClassDef aJavaClassDef) throws CacheException {
    mJavaClassDef = aJavaClassDef;
    mName = mJavaClassDef.getClientClassDef().getname();
    readSerialData(mJavaClassDef.getDatabase());
  }

  /**
   * Shares src's definition object and recomputes the eager state. None of src's lazily built
   * arrays are carried over, so they are rebuilt on demand.
   */
  public CacheClassMetadataImpl(CacheClassMetadataImpl src) throws CacheException {
    mJavaClassDef = src.mJavaClassDef;
    mName = src.getName();
    readSerialData(src.getDatabase());
  }

  /**
   * Order matters. constructModifiers ends by zeroing mTypeModifier, so classifyClass must run
   * after it or its type bits would be wiped. Resetting mIdPlaceHolderInit makes getIdPlaceholder
   * look the value up again.
   */
  private void readSerialData(SysDatabase db) throws CacheException {
    // construct members based on serialized data
     MetaClassDef metaClassDef = mJavaClassDef.getClientClassDef();
     int type = metaClassDef.getclassType();
     List dict = metaClassDef.getdict();
     mDict = new Dictionary(dict, db);
     constructModifiers(metaClassDef);
     classifyClass(type, metaClassDef.getisAbstract());
     constructMembers(metaClassDef);
     mIdPlaceHolderInit = false;
  }

  /**
   * Copies scalar names from the definitions. mName is reassigned here even when a constructor
   * already set it.
   */
  private void constructMembers(MetaClassDef metaClassDef)
      throws CacheException {
    mName = metaClassDef.getname();
    mPackageName = metaClassDef.get_package();
    mParentClassName = mJavaClassDef.getparentClass();
    mRowIdJDBCCode = mJavaClassDef.getrowIdJDBCCode();
    mSchemaName = mJavaClassDef.getschemaName();
    // Reserved schema or table names are wrapped in double quotes. For example, a table named
    // ORDER becomes "ORDER", so getFullSQLTableName yields schema."ORDER".
    if (mSchemaName != null && SQLReservedWords.isReserved(mSchemaName)) {
      mSchemaName = new StringBuffer().append('"').append(mSchemaName).append('"').toString();
    }
    mSerialStorage = new CacheSerialStorageMetadataImpl(mJavaClassDef);
    mSQLTableName = mJavaClassDef.gettableName();
    if (mSQLTableName != null && SQLReservedWords.isReserved(mSQLTableName)) {
      mSQLTableName = new StringBuffer().append('"').append(mSQLTableName).append('"').toString();
    }
    mTypeId = mJavaClassDef.gettypeId();
    // Cleared so getJavaImplements fetches the value lazily.
    mJavaImplements = null;
  }

  private void constructModifiers(MetaClassDef metaClassDef) throws CacheException {
				mClassModifiers = 0;
				if(metaClassDef.gethasDeleteId()) {
					mClassModifiers |= HAS_DELETE_ID_METHOD;
				}
				if(metaClassDef.gethasExistsId()) {
					mClassModifiers |= HAS_EXISTS_ID_METHOD;
				}
				if(metaClassDef.gethasOpen()) {
					mClassModifiers |= HAS_OPEN_METHOD;
				}
				if(metaClassDef.gethasOpenId()) {
					mClassModifiers |= HAS_OPEN_ID_METHOD;
				}
    // getisChild throws CacheNullValueException when the attribute is absent. That case leaves the
    // class as not a child.
    try {
      if (mJavaClassDef.getisChild()) {
        mClassModifiers |= IS_CHILD;
      }
    } catch (CacheNullValueException e) {
      // skip this attribute
    }
    mTypeModifier = 0;
  }

  protected abstract SysDatabase getDatabase();

  public final int getModifiers() {
    return 0;
  }

  public final String getName() {
    return mName;
  }

  public final String getJavaClassName() throws CacheException {
    return mJavaClassDef.getjavaClassName();
  }

  public final String getJavaInterfaceName() throws CacheException {
    return mJavaClassDef.getjavaIClassName();
  }
  
  public final String getJavaPojoName() throws CacheException {
	    return mJavaClassDef.getjavaPClassName();
	  }

  public final String getJavaPackage() throws CacheException {
    return mJavaClassDef.getjavaPackage();
  }

  /**
   * Finds the primary superclass by matching its name against the resolved supers in mSupers. A
   * SystemError means the named super is absent from that list.
   */
  public final CacheClass getSuperclass() throws CacheException {
    checkSupers();
    String superName = mJavaClassDef.getClientClassDef().get_super();
    if (superName == null) {
      return null;
    } else {
      for (int i = 0; i < mSupers.length; i++) {
        if (mSupers[i].getName().equals(superName)) {
          return mSupers[i];
        }
      }
      throw new SystemError("Cache superclass " + superName +
          " for class " + getName() + " was not found.");
    }
  }

  /**
   * Returns a copy, so callers cannot reorder the cached array that getField binary-searches.
   */
  public final CacheField[] getFields() throws CacheException {
    checkFields();
    CacheField[] result = new CacheField[mFields.length];
    System.arraycopy(mFields, 0, result, 0, mFields.length);
    return result;
  }

  /**
   * checkFields must run first because checkOrderedFields reads mFields. The cached two-level
   * array is returned itself, not a copy.
   */
  public final CacheField[][] getFieldsByOrder() throws CacheException {
    checkFields();
    checkOrderedFields();
    return mFieldsBySaveOrder;
  }

  public final CacheField[] getDeclaredFields() throws CacheException {
    checkDeclaredFields();
    CacheField[] result = new CacheField[mDeclaredFields.length];
    System.arraycopy(mDeclaredFields, 0, result, 0, mDeclaredFields.length);
    return result;
  }

  /**
   * An unmapped class (no table name) has no keys, so the result is empty rather than null.
   */
  public CandidateKeyInfo[] getAvailableCandidateKeys() throws CacheException {
    if (mSQLTableName == null) {
      return new CandidateKeyInfo[0];
    }
    TableMetadata md = getSQLTableMetadata();
    if (md != null) {
      return md.getUniqueIndicies();
    } else {
      return new CandidateKeyInfo[0];
    }
  }

  /**
   * Prefers the primary key and falls back to the first unique index. Returns null for a
   * non-persistent class or when there is neither.
   */
  public CandidateKeyInfo getBestCandidateKey() throws CacheException {
    if (!isPersistent()) {
      return null;
    }
    TableMetadata md = getSQLTableMetadata();
    if (md == null) {
      return null;
    }
    CandidateKeyInfo pk = md.getPrimaryKey();
    if (pk == null) {
      UniqueIndexMetadata[] idxs = md.getUniqueIndicies();
      if (idxs.length > 0) {
        pk = idxs[0];
      }
    }
    return pk;
  }

  /**
   * Throws only when there is no table metadata. Unknown key names are handled by
   * TableMetadata.getCandidateKey.
   */
  public CandidateKeyInfo getKeyInfo(String key) throws CacheException {
    TableMetadata md = getSQLTableMetadata();
    if (md == null) {
      throw new CacheException("No key with name " + key + " available in class " + getName());
    }
    return md.getCandidateKey(key);
  }

  public final CacheMethod[] getMethods() throws CacheException {
    checkMethods();
    CacheMethod[] result = new CacheMethod[mMethods.length];
    System.arraycopy(mMethods, 0, result, 0, mMethods.length);
    return result;
  }

  /**
   * Binary search over mFields, which checkFields left sorted. Returns null when the name is
   * absent.
   */
  public final CacheField getField(String name) throws CacheException {
    if (name == null) {
      throw new NullPointerException("Field name can not be null. Class " + getName());
    }
    checkFields();
    int i = Arrays.binarySearch(mFields, name, CacheFieldMetadataImpl.C.instance);
    return (i >= 0) ? mFields[i] : null;
  }

  /**
   * Hook for subclasses. The default keeps the superclass field. Any other returned object is
   * stored in place of the local field and is given the local field's getII value.
   */
  protected CacheField validateFieldFromSuper(CacheField field, CacheField superField) throws CacheException {
    return field;
  }

  /**
   * Searches own and inherited class methods first, then each entry of mSupers in order, recursing
   * into their supers.
   */
  public final CacheMethod getMethod(String name) throws CacheException {
    checkMethods();
    int i = Arrays.binarySearch(mMethods, name, CacheMethodMetadataImpl.C.instance);
    if (i >= 0) {
      return mMethods[i];
    } else {
			//
			//It is possible that method binarySearch returned an index such
			//that the current method is the 'next' available method
			//in the array with a 'previous' method with the same name
			//
			i = -i - 1;
			if (i < mMethods.length && mMethods[i].getName().equals(name))
				return mMethods[i];
      checkSupers();
      for (i = 0; i < mSupers.length; i++) {
        CacheMethod method = mSupers[i].getMethod(name);
        if (method != null) {
          return method;
        }
      }
      return null;
    }
  }

  /**
   * Builds a signature from the simple name and argument classes, or uses the bare name when args
   * is null. Unlike getMethod(String), a miss throws InvalidMethodException instead of returning
   * null.
   */
  public final CacheMethod getMethod(String simple, CacheClassInfo[] args) throws CacheException {
    String signature = (args != null) ? MethodHelper.constructSignature(simple, Arrays.asList(args).iterator(), false) : simple;
    CacheMethod result = getMethod(signature);
    if (result != null) {
      return result;
    } else {
      // Collects overloads with the same simple name from this class's method list only, so the
      // message can suggest them. The "No method" message is used when there are none.
      CacheMethod[] methods = getMethods();
      String variants = "";
      for (int i = 0; i < methods.length; i++) {
        if (methods[i].getName().equals(simple)) {
          variants = variants + methods[i] + "\n";
        }
      }
      String message;
      if (variants.length() == 0) {
        message = "No method with name " + simple + " in class " + getName();
      } else {
        String mmm = simple + "(";
        if (args != null) {
          for (int i = 0; i < args.length; i++) {
            mmm += args[i].getName();
            if (i < args.length - 1) {
              mmm += ",";
            }
          }
        }
        mmm += ")";
        message = "Method " + mmm + " not found in class " + getName() +
            " Possible variants are: \n" +
            variants;
      }
      throw new InvalidMethodException(getDatabase(), getName(), simple, message);
    }
  }

  /**
   * Returns cached bytes when present. Otherwise it asks the definition to serialize into an empty
   * buffer, with the real length reported in dataSize[0].
   */
  public byte[] serialize() throws CacheException {
    int[] dataSize = new int[1];
    if (mSerializedState == null) {
      mSerializedState = mJavaClassDef.serialize(new byte[0], dataSize);
    } else {
      return mSerializedState;
    }
    // A non-positive length clears the cache and fails, so a later call retries.
    if (dataSize[0] <= 0) {
      mSerializedState = null;
      throw new SystemError("Serialization of class metadata for " + getName() + " failed.");
    } else {
      // Trims the buffer to the reported length and caches it. For example, a 4096-byte array with
      // dataSize 1500 becomes a 1500-byte copy.
      if (mSerializedState.length != dataSize[0]) {
        byte[] ss = new byte[dataSize[0]];
        System.arraycopy(mSerializedState, 0, ss, 0, dataSize[0]);
        mSerializedState = ss;
      }
      return mSerializedState;
    }
  }

  /**
   * Same lookup order as getMethod: binary search of own queries, then each superclass
   * recursively. Returns null when nothing matches.
   */
  public final CacheQueryDefinition getQuery(String name) throws CacheException {
    checkQueryDefs();
    int i = Arrays.binarySearch(mQueryDefintiions, name, CacheQueryMetadataImpl.C.instance);
    if (i >= 0) {
      return mQueryDefintiions[i];
    } else {
      checkSupers();
      for (i = 0; i < mSupers.length; i++) {
        CacheQueryDefinition query = mSupers[i].getQuery(name);
        if (query != null) {
          return query;
        }
      }
      return null;
    }
  }

  public final CacheQueryDefinition[] getQueries() throws CacheException {
    checkQueryDefs();
    CacheQueryDefinition[] result = new CacheQueryDefinition[mQueryDefintiions.length];
    System.arraycopy(mQueryDefintiions, 0, result, 0, mQueryDefintiions.length);
    return result;
  }

  /**
   * Both iterators run over the cached arrays rather than copies.
   */
  public final Iterator getFieldNames() throws CacheException {
    checkFields();
    return new ArrayIterator.FieldNameIterator(mFields);
  }

  public final Iterator getMethodSignatures() throws CacheException {
    checkMethods();
    return new ArrayIterator.MethodSignatureIterator(mMethods);
  }

  public final CacheClass[] getCacheSuperclasses() throws CacheException {
    checkSupers();
    CacheClass[] ccs = new CacheClass[mSupers.length];
    System.arraycopy(mSupers, 0, ccs, 0, mSupers.length);
    return ccs;
  }

  /**
   * True if cci equals this (by name, see equals), or if any of cci's supers is assignable,
   * searched depth-first. An ancestor reachable by two paths is visited once per path.
   */
  public boolean isAssignableFrom(CacheClassInfo cci) throws CacheException {
    if (this.equals(cci)) {
      return true;
    } else {
      CacheClass[] supers = cci.getCacheSuperclasses();
      for (int j = 0; j < supers.length; j++) {
        if (isAssignableFrom(supers[j])) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Each super pointer either carries its definition, which is used directly, or only a dictionary
   * key, which lookupName resolves to a name. getAClass reuses classes already loaded in the
   * database before creating new ones. The order of the definition's list is kept.
   */
  protected final void checkSupers() throws CacheException {
    if (mSupers != null) {
      return;
    }
    List supers = mJavaClassDef.getsupers();
    mSupers = new CacheClass[supers.size()];

    int index = 0;
    Iterator itr = supers.iterator();
    while (itr.hasNext()) {
      JavaClassDefPointer ref = (JavaClassDefPointer) itr.next();
      JavaClassDef jcd = (JavaClassDef) ref.getJavaClassDef();
      if (jcd != null) {
        mSupers[index] = getAClass(jcd);
      } else {
        mSupers[index] = getAClass(lookupName(ref.getName()));
      }
      index++;
    }
  }

  /**
   * Own methods come first. Then class methods (getisClassMtd) from the getSuperclass chain are
   * added, nearest superclass first, skipping any method name already seen. Matching is by
   * getmethodName, so one own method with a given name hides every inherited class method of that
   * name. Each superclass on the chain is cast to CacheClassMetadataImpl.
   */
  protected final void checkMethods() throws CacheException {
    if (mMethods != null) {
      return;
    }
    ArrayList inherited = new ArrayList();
    ArrayList origin = new ArrayList();
    HashSet names = new HashSet();
    List jmds = mJavaClassDef.getmethods();
    for (Iterator itr = jmds.iterator(); itr.hasNext();) {
      JavaMethodDef mtd = (JavaMethodDef) itr.next();
      names.add(mtd.getmethodName());
    }

    // collect the superclass chain, nearest superclass first
    CacheClassMetadataImpl current = this;
    while (true) {
      CacheClass csr = current.getSuperclass();
      if (csr == null) {
        break;
      }
      origin.add(csr);
      current = (CacheClassMetadataImpl) csr;
    }

    // class methods of superclasses not redefined here are inherited
    for (Iterator i = origin.iterator(); i.hasNext();) {
      CacheClassMetadataImpl csr = (CacheClassMetadataImpl) i.next();
      List superJmds = csr.mJavaClassDef.getmethods();
      for (Iterator itr = superJmds.iterator(); itr.hasNext();) {
        JavaMethodDef mtd = (JavaMethodDef) itr.next();
        if (mtd.getisClassMtd() && !names.contains(mtd.getmethodName())) {
          names.add(mtd.getmethodName());
          inherited.add(new MethodPair(csr, mtd));
        }
      }
    }

    int index;
    mMethods = new CacheMethod[jmds.size() + inherited.size()];
    index = 0;
    for (Iterator itr = jmds.iterator(); itr.hasNext();) {
      JavaMethodDef mtd = (JavaMethodDef) itr.next();
      mMethods[index] = createMethod(this, mtd);
      index++;
    }
    for (Iterator itr = inherited.iterator(); itr.hasNext();) {
      MethodPair mp = (MethodPair) itr.next();
      if (!mp.jmd.getisClassMtd()) {
        continue;
      }
      // The inherited method is created by its defining class's factory but with this class as
      // owner.
      mMethods[index] = mp.cls.createMethod(this, mp.jmd);
      index++;
    }
    // Sorted so getMethod can binary-search mMethods.
    Arrays.sort(mMethods);
  }

  /**
   * Two passes over mFields. The first counts fields per bucket, then each bucket is allocated at
   * exact size with its counter reset; the second fills the buckets. Fields keep their sorted
   * order within a bucket. For example, required literal A, required non-literal B, optional C and
   * calculated D give [[A],[B],[C]].
   */
  private void checkOrderedFields() throws CacheException {
    if (mFieldsBySaveOrder != null) {
      return;
    }
    int orderSize = 3;
    mFieldsBySaveOrder = new CacheField[orderSize][];
    int[] counters = new int[orderSize];
    for (int i = 0; i < mFields.length; i++) {
      if (!isFieldTransient(mFields[i])) {
        counters[preSaveOrder(mFields[i])]++;
      }
    }
    for (int i = 0; i < orderSize; ++i) {
      mFieldsBySaveOrder[i] = new CacheField[counters[i]];
      counters[i] = 0;
    }
    for (int i = 0; i < mFields.length; i++) {
      if (!isFieldTransient(mFields[i])) {
        int ii = preSaveOrder(mFields[i]);
        mFieldsBySaveOrder[ii][counters[ii]] = mFields[i];
        counters[ii]++;
      }
    }
  }

  /**
   * Calculated fields are always left out. Transient ones are left out unless they are
   * collections; && binds tighter than ||.
   */
  private static boolean isFieldTransient(CacheField field) {
    return field.isCalculated() ||
           field.isTransient() && !field.isCollection();
  }

  /**
   * The bucket depends only on whether the field is required or in the best key, and whether it is
   * literal.
   */
  private static int preSaveOrder(CacheField field) throws CacheException {
    if (field.isRequired() || field.isIncludedInBestKey()) {
      return (field.isLiteral()) ? 0 : 1;  // [0] - saved first; [1] - saved second
    } else {
      return 2;                            // [2] - saved last
    }
  }

  /**
   * Starts from this class's own fields keyed by name. Where a superclass field has the same name,
   * validateFieldFromSuper may swap in another object, which takes over the local field's getII
   * value. Superclass fields with no local counterpart are not added. If two own fields share a
   * name, the later one wins.
   */
  protected final void checkFields() throws CacheException {
    if (mFields != null) {
      return;
    }

    CacheField[] defined = checkDefinedFields();
    Map fields = new HashMap(defined.length);
    for (int i = 0; i < defined.length; i++) {
      CacheField fld = defined[i];
      fields.put(fld.getName(), fld);
    }

    checkSupers();
    for (int i = 0; i < mSupers.length; i++) {
      CacheField[] superFields = mSupers[i].getFields();
      if (superFields != null) {
        for (int j = 0; j < superFields.length; j++) {
          CacheField fld = superFields[j];
          String name = fld.getName();
          CacheField superFld = (CacheField) fields.get(name);
          if (superFld != null) {
            CacheField validated = validateFieldFromSuper(fld, superFld);
            if (validated != fld) {
              ((CacheFieldMetadataImpl) validated).setII(superFld.getII());
              fields.put(name, validated);
            }
          }
        }
      }
    }

    // After sorting, records each field's positive getII1 value mapped to its getII value, for
    // getOrefSlot. The map stays null when no field has a positive getII1.
    mFields = new CacheField[fields.size()];
    mFields = (CacheField[]) fields.values().toArray(mFields);
    Arrays.sort(mFields);
    for (int i = 0; i < mFields.length; i++) {
      int ii1 = ((CacheFieldMetadataImpl) mFields[i]).getII1();
      if (ii1 > 0) {
        if (mIdToOrefSlotMap == null) {
          mIdToOrefSlotMap = new HashMap();
        }
        int slot = mFields[i].getII();
        mIdToOrefSlotMap.put(new Integer(ii1), new Integer(slot));
      }
    }
  }

  // returns -1 when no oref slot is mapped to the given id
  public int getOrefSlot(int id) {
    // A null map also covers the case where checkFields has not run yet.
    if (mIdToOrefSlotMap == null) {
      return -1;
    }
    Integer id2 = (Integer) mIdToOrefSlotMap.get(new Integer(id));
    if (id2 == null) {
      return -1;
    }
    return id2.intValue();
  }

  /**
   * Re-applies the superclass validation to the existing mFields in place, finding each name by
   * binary search. It relies on mSupers having been set by the earlier checkFields.
   */
  protected final void recheckFields() throws CacheException {
    if (mFields == null) {
      checkFields();
      return;
    }
    for (int i = 0; i < mSupers.length; i++) {
      CacheField[] superFields = mSupers[i].getFields();
      if (superFields != null) {
        for (int j = 0; j < superFields.length; j++) {
          CacheField fld = superFields[j];
          String name = fld.getName();
          int index = Arrays.binarySearch(mFields, name, CacheFieldMetadataImpl.C.instance);
          if (index >= 0) {
            CacheField superFld = mFields[index];
            CacheField validated = validateFieldFromSuper(fld, superFld);
            if (validated != fld) {
              ((CacheFieldMetadataImpl) validated).setII(superFld.getII());
              mFields[index] = validated;
            }
          }
        }
      }
    }
  }

  /**
   * Declared fields are mFields minus any name found in the primary superclass's fields; other
   * entries of mSupers are not consulted. That superclass's getFields returns its sorted array
   * copy, which makes the binary search valid. With no such fields, mDeclaredFields shares the
   * mFields array itself.
   */
  protected final void checkDeclaredFields() throws CacheException {
    if (mDeclaredFields != null) {
      return;
    }

    checkFields();

    CacheField[] superFields = null;
    CacheClass superClass = getSuperclass();
    if (superClass != null) {
      superFields = superClass.getFields();
    }

    if (superFields == null || superFields.length == 0) {
      mDeclaredFields = mFields;
    } else {
      ArrayList fields = new ArrayList();
      for (int i = 0; i < mFields.length; i++) {
        CacheField field = mFields[i];
        if (Arrays.binarySearch(superFields, field.getName(), CacheFieldMetadataImpl.C.instance) < 0) {
          fields.add(field);
        }
      }
      mDeclaredFields = new CacheField[fields.size()];
      mDeclaredFields = (CacheField[]) fields.toArray(mDeclaredFields);
    }
  }

  /**
   * For serial classes, removes the first property named "%%OID" from the list returned by the
   * definition and stops at that first match. This method is not cached, so each call creates new
   * field objects.
   */
  protected final CacheField[] checkDefinedFields() throws CacheException {
    List fields = mJavaClassDef.getproperties();
    if (isSerial()) {
      for (Iterator it = fields.iterator(); it.hasNext(); ) {
        JavaPropDef field = (JavaPropDef)it.next();
        if (exclude(field)) {
          it.remove();
          break;
        }
      }
    }
    CacheField[] fld = new CacheField[fields.size()];
    int index = 0;
    Iterator itr = fields.iterator();
    while (itr.hasNext()) {
      fld[index] = createField((JavaPropDef)itr.next());
      index++;
    }
    Arrays.sort(fld);
    return fld;
  }

  private static boolean exclude(JavaPropDef field) throws CacheException {
    String name = field.getprop().getname();
    if ("%%OID".equals(name)) {
      return true;
    } else {
      return false;
    }
  }


  /**
   * Query definitions come from the client class definition and are sorted so getQuery can
   * binary-search them.
   */
  protected final void checkQueryDefs() throws CacheException {
    if (mQueryDefintiions != null) {
      return;
    }
    List queries = mJavaClassDef.getClientClassDef().getqueries();
    mQueryDefintiions = new CacheQueryDefinition[queries.size()];
    int index = 0;
    for (Iterator itr = queries.iterator(); itr.hasNext();) {
      mQueryDefintiions[index] = createQueryDef((MetaQueryDef)itr.next());
      index++;
    }
    Arrays.sort(mQueryDefintiions);
  }

  /**
   * Not cached: every call builds and sorts new column objects.
   */
  protected final SQLColumn[] checkColumns() throws CacheException {
    List cs = mJavaClassDef.getcolumns();
    SQLColumn[] columns = new SQLColumn[cs.size()];
    int index = 0;
    Iterator itr = cs.iterator();
    while (itr.hasNext()) {
      columns[index] = createColumn((JavaColumnDef)itr.next());
      index++;
    }
    Arrays.sort(columns);
    return columns;
  }

  /**
   * Two instances are equal when their names match, whatever definition object each holds.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof CacheClassMetadataImpl)) {
      return false;
    } else {
      CacheClassMetadataImpl that = (CacheClassMetadataImpl) obj;
      return mName.equals(that.getName());
    }
  }

  public String toString() {
    return getName();
  }

  /**
   * Returns the text after the last '.', e.g. "A.B.Person" gives "Person", or the whole name when
   * there is no dot.
   */
  protected String getShortName() {
    int index = mName.lastIndexOf('.');
    if (index < 0) {
      return mName;
    } else {
      return mName.substring(index + 1);
    }
  }

  /**
   * A null pointer maps to VoidClass.CLASS. Otherwise the embedded definition is preferred, and
   * only without one is the pointer's dictionary key resolved to a name.
   */
  protected final CacheClass getAClass(JavaClassDefPointer ref) throws CacheException {
    if (ref == null) {
      return VoidClass.CLASS;
    } else {
      JavaClassDef jcd = (JavaClassDef) ref.getJavaClassDef();
      if (jcd != null) {
        return getAClass(jcd);
      } else {
        return getAClass(lookupName(ref.getName()));
      }
    }
  }

  /**
   * Checks the database's loaded classes first, so each class name resolves to a shared instance
   * when one exists.
   */
  protected final CacheClass getAClass(JavaClassDef jcd) throws CacheException {
    if (jcd == null) {
      return VoidClass.CLASS;
    } else {
      String name = jcd.getClientClassDef().getname();
      CacheClass result = getDatabase().getCacheClassIfLoaded(name);
      return (result != null) ? result : createClass(jcd);
    }
  }

  /**
   * A null or empty name maps to VoidClass.CLASS instead of a lookup.
   */
  protected final CacheClass getAClass(String name) throws CacheException {
    if (name != null && name.length() != 0) {
      CacheClass result = getDatabase().getCacheClassIfLoaded(name);
      return (result != null) ? result : createClass(name);
    } else {
      return VoidClass.CLASS;
    }
  }

  /**
   * Resolves through Class.forName and wraps ClassNotFoundException in a CacheException naming
   * both classes.
   */
  public Class getJavaClass() throws CacheException {
    try {
      return Class.forName(getJavaClassName());
    } catch (ClassNotFoundException e) {
      throw new CacheException(e, "Java class " + getJavaClassName() +
          " for Cache class " + getName() + " was not found");
    }
  }

  /**
   * Builds methods and queries up front; fields stay lazy.
   */
  protected void forceLazyInitializers() throws CacheException {
    checkMethods();
    checkQueryDefs();
  }

  /**
   * The result is cached in a Boolean so the definition is asked once.
   */
  protected final boolean isVersionControlEnabled() throws CacheException {
    if (mVersionControlEnabled == null) {
      mVersionControlEnabled = new Boolean(mJavaClassDef.getVersionChecking());
    }
    return mVersionControlEnabled.booleanValue();
  }

  /**
   * Cached once non-null. When version control is on but no property is named, "%Version" is used.
   */
  public final String getVersionPropertyName() throws CacheException {
    if (mVersionProperty != null) {
      return mVersionProperty;
    }
    if (!isVersionControlEnabled()) {
      return null;
    }
    mVersionProperty = mJavaClassDef.getVersionProperty();
    if (mVersionProperty == null) {
      mVersionProperty = "%Version";
    }
    return mVersionProperty;
  }

  public final int getClassTypeId() {
    return mTypeId;
  }

  public final boolean hasDeleteIdMethod() {
    return (mClassModifiers & HAS_DELETE_ID_METHOD) != 0;
  }

  public final boolean hasExistsIdMethod() {
    return (mClassModifiers & HAS_EXISTS_ID_METHOD) != 0;
  }

  public final boolean hasOpenIdMethod() {
    return (mClassModifiers & HAS_OPEN_ID_METHOD) != 0;
  }

  public final boolean hasOpenMethod() {
    return (mClassModifiers & HAS_OPEN_METHOD) != 0;
  }

  public final boolean isChild() {
    return ((mClassModifiers & IS_CHILD) != 0);
  }

  public final String getParentClassName() {
    return mParentClassName;
  }

  /**
   * Resolves the parent field by the name stored in the definition on first use, then caches it.
   */
  public final CacheField getParentField() throws CacheException {
    if (!isChild()) {
      throw new CacheException("Class " + getName() + " is not a child in parent-child relationship.");
    } else {
      if (mParentField == null) {
        mParentField = getField(mJavaClassDef.getparent());
      }
      return mParentField;
    }
  }

  /**
   * Builds and initializes the table metadata. If init fails, the field is cleared so the next
   * call retries instead of returning a half-built object.
   */
  public final TableMetadata getSQLTableMetadata() throws CacheException {
    if (mSQLTableMetadata == null) {
      mSQLTableMetadata = new TableMetadataImpl(this, mJavaClassDef);
      try {
        ((TableMetadataImpl) mSQLTableMetadata).init();
      } catch (CacheException ce) {
        mSQLTableMetadata = null;
        throw ce;
      }
    }
    return mSQLTableMetadata;
  }

  /**
   * Replaces the metadata and takes its table name, quoting it if it is a reserved word, as
   * constructMembers does.
   */
  protected void setSQLTableMetadata(TableMetadata tableMetadata) {
    mSQLTableMetadata = tableMetadata;
    mSQLTableName = tableMetadata.getName();
    if (SQLReservedWords.isReserved(mSQLTableName)) {
      mSQLTableName = new StringBuffer().append('"').append(mSQLTableName).append('"').toString();
    }
  }

  public boolean isMappedToTable() {
    return mSQLTableName != null;
  }

  public final CacheSerialStorageMetadata getSerialStateInfo() {
    return mSerialStorage;
  }

  /**
   * Joins schema and table with '.' on first call and caches the result.
   */
  public final String getFullSQLTableName() {
    if (mFullSQLTableName == null) {
      mFullSQLTableName = new StringBuffer().append(mSchemaName).append('.').append(mSQLTableName).toString();
    }
    return mFullSQLTableName;
  }

  public final String getSQLTableName() {
    return mSQLTableName;
  }

  /**
   * Takes the definition's own placeholder, otherwise the superclass's. A CacheException yields
   * null. The flag is set in finally, so the lookup happens once even when it fails.
   */
  public String getIdPlaceholder() {
    if (!mIdPlaceHolderInit) {
      try {
        mIdPlaceholder = mJavaClassDef.getIdPlaceholder();
        if (mIdPlaceholder == null) {
          CacheClass sup = getSuperclass();
          if (sup != null) {
            mIdPlaceholder = sup.getIdPlaceholder();
          }
        }
      } catch (CacheException e) {
        mIdPlaceholder = null;
      } finally {
        mIdPlaceHolderInit = true;
      }
    }
    return mIdPlaceholder;
  }

  /**
   * An absent value (CacheNullValueException) counts as eager fetch required. The result is
   * cached.
   */
  public boolean eagerFetchRequiredForPOJO() throws CacheException {
    if (mEagerFetch == null) {
      boolean rc;
      try {
        rc = mJavaClassDef.getEagerFetchRequired();
      } catch (CacheNullValueException e) {
        rc = true;
      }
      mEagerFetch = new Boolean(rc);
    }
    return mEagerFetch.booleanValue();
  }

  public final String getPackageName() {
    return mPackageName;
  }

  /**
   * Type codes 1, 2 and 3 each add a fixed modifier mask; any other code adds none. An abstract
   * class also gets 0x800, the bit isAbstract tests.
   */
  protected void classifyClass(int type, boolean abs) throws CacheException {
    if (type == 1) {
      addTypeModifier(4608);
    } else if (type == 2) {
      addTypeModifier(8704);
    } else if (type == 3) {
      addTypeModifier(256);
    }
    if (abs) {
      addTypeModifier(0x800);
    }
  }

  /**
   * Bits accumulate by OR; nothing here clears them except the reset in constructModifiers.
   */
  public final void addTypeModifier(int singleModifier) {
    mTypeModifier |= singleModifier;
  }

  protected final void addClassModifier(int singleModifier) {
    mClassModifiers |= singleModifier;
  }

  public final boolean isPersistent() {
    return TypeModifierHelper.isPersistent(mTypeModifier);
  }

  public final boolean isSerial() {
    return TypeModifierHelper.isSerial(mTypeModifier);
  }

  public final boolean isDatatype() {
    return TypeModifierHelper.isDatatype(mTypeModifier);
  }

  public final boolean isAbstract() {
    return (mTypeModifier & 0x800) != 0;
  }

  public final boolean isCollection() {
    return TypeModifierHelper.isCollection(mTypeModifier);
  }

  public final String getSchemaName() {
    return mSchemaName;
  }

  public final int getRowIdJDBCCode() {
    return mRowIdJDBCCode;
  }

  public String getJavaImplements() throws CacheException {
    if (mJavaImplements == null) {
      mJavaImplements = mJavaClassDef.getJavaImplements();
    }
    return mJavaImplements;
  }

  protected abstract CacheClass createClass(JavaClassDef aJavaClassDef) throws CacheException;

  protected abstract CacheClass createClass(String name) throws CacheException;

  protected abstract CacheField createField(JavaPropDef cf) throws CacheException;

  protected abstract CacheMethod createMethod(CacheClassMetadata owner, JavaMethodDef cm) throws CacheException;

  protected abstract CacheArgument createArgument(JavaMtdArgDef cap) throws CacheException;

  protected abstract CacheQueryDefinition createQueryDef(MetaQueryDef queryDef) throws CacheException;

  protected abstract SQLColumn createColumn(JavaColumnDef columnDef) throws CacheException;

  /**
   * Maps the integer keys used in super pointers to class names for lookupName.
   */
  private Dictionary mDict;
  /**
   * Cached serialized form: set by the constructor when storeSerialData is true, or by
   * serialize().
   */
  private byte[] mSerializedState;
  private JavaClassDef mJavaClassDef;
  private String mName;
  private String mPackageName;
  private String mSchemaName;
  private String mSQLTableName;
  private String mFullSQLTableName;
  private int mRowIdJDBCCode;
  private String mParentClassName;
  private int mTypeId;
  private int mClassModifiers;
  private int mTypeModifier;
  /**
   * Bits of mClassModifiers. IS_CHILD is protected, so subclasses can set it through
   * addClassModifier.
   */
  private static final int HAS_DELETE_ID_METHOD = 1;
  private static final int HAS_EXISTS_ID_METHOD = 2;
  private static final int HAS_OPEN_ID_METHOD = 4;
  private static final int HAS_OPEN_METHOD = 8;
  protected static final int IS_CHILD = 0x10;
  private String mFlags = null;
  protected CacheClass[] mSupers;
  protected CacheField[] mDeclaredFields;
  protected CacheField[] mFields;
  private CacheField[][] mFieldsBySaveOrder;
  protected CacheMethod[] mMethods;
  protected CacheQueryDefinition[] mQueryDefintiions;
  private CacheSerialStorageMetadataImpl mSerialStorage;
  private CacheField mParentField;
  private TableMetadata mSQLTableMetadata;
  private CacheIndexInfo[] mCacheIndexInfo;
  private CacheForeignKeyInfo[] mForeignKeyInfo;
  private String mJavaImplements;
  private String mIdPlaceholder;
  private boolean mIdPlaceHolderInit;
  private Boolean mEagerFetch;
  private Boolean mVersionControlEnabled = null;
  private String mVersionProperty = null;
  private Map mIdToOrefSlotMap;

  /**
   * Static, so the proxy class first resolved through any database is reused by every instance
   * afterward.
   */
  protected static CacheClass JGW_PROXY_CLASS = null;

  protected String getFlags() {
    return mFlags;
  }

  /**
   * False when the database has no object mapper. Otherwise true when this class is assignable to
   * the fixed gateway proxy class.
   */
  public boolean isExternallyMapped() throws CacheException {
    SysDatabase db = getDatabase();
    if (!db.hasObjectMapper()) {
      return false;
    }
    if (JGW_PROXY_CLASS == null) {
      JGW_PROXY_CLASS = db.getCacheClass("EnsLib.JavaGateway.JavaGatewayProxy");
    }
    return JGW_PROXY_CLASS.isAssignableFrom(this);
  }

  public String lookupName(Integer id) {
    return mDict.lookup(id);
  }

  public Dictionary getDictionary() {
    return mDict;
  }

  /**
   * Pairs an inherited method definition with the class that declares it, so that class's factory
   * can create it in checkMethods.
   */
  private static class MethodPair {
    public MethodPair(CacheClassMetadataImpl clazz, JavaMethodDef mtd) {
      cls = clazz;
      jmd = mtd;
    }

    public CacheClassMetadataImpl cls;
    public JavaMethodDef jmd;
  }

  /**
   * Synchronized, unlike the other lazy builders. Builds one index object per index definition and
   * returns the cached array itself.
   */
  public synchronized CacheIndexInfo[] getIndexInfo() throws CacheException {
    if (mCacheIndexInfo == null) {
      List indices = mJavaClassDef.getindices();
      mCacheIndexInfo = new CacheIndexInfo[indices.size()];
      for (int i = 0; i < indices.size(); i++) {
        mCacheIndexInfo[i] = new CacheIndexMetadataImpl(this, (JavaIndexDef) indices.get(i));
      }
    }
    return mCacheIndexInfo;
  }

  /**
   * Same lazy, synchronized pattern as getIndexInfo, for foreign keys. Each entry is built from
   * the class definition and one key definition.
   */
  public synchronized CacheForeignKeyInfo[] getForeignKeyInfo()
      throws CacheException {
    if (mForeignKeyInfo == null) {
      List indices = mJavaClassDef.getforeignKeys();
      mForeignKeyInfo = new CacheForeignKeyInfo[indices.size()];
      for (int i = 0; i < indices.size(); i++) {
        mForeignKeyInfo[i] = new CacheForeignKeyMetadataImpl(mJavaClassDef,
            (JavaForeignKeyDef) indices.get(i));
      }
    }
    return mForeignKeyInfo;
  }

}
