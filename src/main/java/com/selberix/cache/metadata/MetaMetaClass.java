/*
 * Describes a metadata class by name, maps it to a Java class and creates Java objects for it by
 * reflection, using a public constructor that takes one CacheObject. Before the first object is
 * created, verifyClass runs the static verifyAll. verifyAll fetches a field list covering many
 * metadata classes, once per connection string, and caches it in MD_MAP. For every listed class it
 * can resolve, it fills mFields, registers new MetaMetaClass objects with the database and marks
 * them verified. Name, fields, Java mapping and verification work; most other CacheClass
 * operations throw UnsupportedOperationException.
 */
package com.selberix.cache.metadata;

import com.selberix.cache.CacheObject;
import com.selberix.cache.CodeStream;
import com.selberix.cache.CodeStreamColn;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.CPPStoredProc;
import com.selberix.classes.CacheGeneric;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Id;
import com.selberix.objects.Logger;
import com.selberix.objects.Oid;
import com.selberix.objects.StringHolder;
import com.selberix.objects.SysListHolder;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassInfo;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheForeignKeyInfo;
import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.CacheMethod;
import com.selberix.objects.reflect.CacheQueryDefinition;
import com.selberix.objects.reflect.CacheSerialStorageMetadata;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class MetaMetaClass implements CacheClass, SysClasses {
  /**
   * Starts unverified with mFields null, so getFields and getField report nothing until a
   * verification pass has filled this object.
   */
  public MetaMetaClass(SysDatabase db, String name) {
    mName = name;
    mVerified = false;
    mDB = db;
  }

  /**
   * Name as given to the constructor; getJavaClassName and getJavaPackage derive the Java side
   * from it.
   */
  public String getName() {
    return mName;
  }

  /**
   * Returns the internal array itself, which is null before verification and is replaced wholesale
   * by each verifyAll pass that reaches this class.
   */
  public CacheField[] getFields() {
    return mFields;
  }

  /**
   * Delegates with the two-argument form, passing true for the verification flag.
   */
  public Object newInstance(CacheObject proxyObject) throws CacheException {
    return newInstance(proxyObject, true);
  }

  /**
   * Steps run in this order: look up the constructor first, then verify once under this object's
   * lock, then invoke. A verifyClass failure here propagates as CacheException before any object
   * is built.
   */
  public Object newInstance(CacheObject proxyObject, boolean agressiveVerification) throws CacheException {
    Constructor cons = getJavaConstructor();

    try {
      // The object lock keeps two threads from both entering verifyClass for the same object;
      // verifyAll additionally serializes across all objects through the class lock.
      synchronized(this) {
        if (! mVerified) verifyClass();
      }

      // The proxy object is the only constructor argument; setAccessible turns off Java language
      // access checks for this reflective call.
      cons.setAccessible(true);
      return cons.newInstance(new Object[] {proxyObject});
    }
    catch (InvocationTargetException e) {
      // Unwraps the reflection wrapper so the CacheException carries the constructor's own
      // exception as its cause.
      Throwable target = e.getTargetException();
      throw new CacheException(target, "Exception during call to invoke of " + this);
    }
    catch (IllegalAccessException e) {
      throw new SystemError(e, "Exception during call to invoke of " + this);
    }
    catch (InstantiationException e) {
      throw new SystemError(e, "Exception during call to invoke of " + this);
    }
    catch (Error e) {
      // Errors such as class initialization failures are printed to stderr with the Java class
      // name and then rethrown unchanged.
      System.err.println("!!! ERROR while invoking a constructor for class " +
                         getJavaClass().getName());
      throw e;
    }
  }

  /**
   * Client-side creation is not offered for metadata classes.
   */
  public Object createClientObject() throws CacheException {
    throw new UnsupportedOperationException("Method createClientObject() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  /**
   * Looked up once and cached in mJavaConstructor; later calls return the cached constructor
   * without reflection. getConstructor finds only public constructors, so a missing public one
   * becomes a SystemError.
   */
  private Constructor getJavaConstructor() throws CacheException {
    if (mJavaConstructor == null) {
      Class cls = getJavaClass();

      try {
        // The CacheObject Class is resolved on first use and kept in a static field shared by all
        // instances.
        mJavaConstructor = cls.getConstructor(new Class[] {cacheObjectClass == null ? (cacheObjectClass = classForName("com.selberix.cache.CacheObject")) : cacheObjectClass});
      }
      catch (NoSuchMethodException e) {
        throw new SystemError(e, "Exception during call to invoke of " + this);
      }
      catch (Error e) {
        System.err.println("!!! ERROR while looking for a constructor for class " + cls.getName());
        throw e;
      }
    }
    return mJavaConstructor;
  }

  /**
   * Resolves and caches the Class; a name with no loadable class becomes a SystemError that names
   * the metadata class.
   */
  public Class getJavaClass() throws CacheException {
    if (mJavaClass == null) {
      try {
        mJavaClass = Class.forName(getJavaClassName());
      }
      catch (ClassNotFoundException e) {
        throw new SystemError(e, "Unable to find Java class for Cache "
                              + "class " + getName());
      }
    }

    return mJavaClass;
  }

  /**
   * Collection class names have their own mapping and are checked first. Otherwise the Java name
   * is the package plus the part after the last dot. For example, %Library.Persistent maps to
   * com.selberix.classes.Persistent.
   */
  public String getJavaClassName() throws CacheException {
    // Memoized: once computed, the same string is returned without re-running the mapping.
    if (mJavaName != null) return mJavaName;

    // A non-null collection mapping wins outright and skips the package rule below.
    mJavaName = AbstractCacheClass.checkIfCollectionClassName(mName);
    if (mJavaName != null) return mJavaName;

    // For "%Library.Persistent", lastIndexOf('.') is 8 and shortName is "Persistent"; a name with
    // no dot is used whole.
    int i = mName.lastIndexOf('.');
    String shortName = (i < 0) ? mName : mName.substring(i + 1);
    String javaPackage = getJavaPackage();

    // getJavaPackage always ends in a dot, so plain concatenation gives a full class name.
    mJavaName = javaPackage + shortName;
    return mJavaName;
  }

  /**
   * Checks run top to bottom and the first match wins. For example, "%Dictionary.ClassDefinition"
   * gives "com.selberix.classes.Dictionary." and "%Compiler.LG.X" gives
   * "com.selberix.classes.Compiler.LG.". Any name matching no rule throws SystemError, which
   * getJavaClassName passes on.
   */
  public String getJavaPackage() throws CacheException {
    if (mName.startsWith("%Library")) return "com.selberix.classes.";
    if (mName.startsWith("%Dictionary")) return "com.selberix.classes.Dictionary.";
    // The two stream classes are matched by exact name, and their package is read from the loaded
    // Java class plus a trailing dot rather than written out here.
    if (mName.equals(CodeStreamColn.getCacheClassName()))
      return (codeStreamCollClass == null ? (codeStreamCollClass = classForName("com.selberix.cache.CodeStreamColn")) : codeStreamCollClass).getPackage().getName() + ".";
    if (mName.equals(CodeStream.getCacheClassName())) return
      (codeStreamClass == null ? (codeStreamClass = classForName("com.selberix.cache.CodeStream")) : codeStreamClass).getPackage().getName() + ".";
    if (mName.startsWith("%Compiler.LG")) return "com.selberix.classes.Compiler.LG.";
    if (mName.startsWith("%Collection")) return "com.selberix.classes.";

    throw new SystemError("Unknown package for a metadata class: " + mName);
  }

  /**
   * True after verifyClass returns, or after a verifyAll pass started by another object reached
   * this class's name in the list.
   */
  public boolean isVerified() {
    return mVerified;
  }

  /**
   * The early return also covers objects marked by another object's verifyAll pass. SQL and access
   * errors are wrapped in CacheException. mVerified is set afterwards even if this name never
   * appeared in the list, leaving such a class verified with mFields null.
   */
  public void verifyClass() throws CacheException {
    if (mVerified) return;

    try {
      verifyAll(mDB, this);
    }
    catch(SQLException ex) {
      throw new CacheException(ex, "Can not verify metadata classes.");
    }
    catch(IllegalAccessException ex) {
      throw new CacheException(ex, "Can not verify metadata classes. Insufficent access priviligies.");
    }

    mVerified = true;
  }

  /**
   * static synchronized serializes every verification and all access to the shared TreeMap MD_MAP.
   * firstClass is the object that asked; it is filled directly rather than looked up in the
   * database.
   */
  private static synchronized void verifyAll(SysDatabase db, MetaMetaClass firstClass) throws
      CacheException, SQLException, IllegalAccessException {
    // The cache key is the connection string, so databases sharing one string share one fetched
    // list.
    String connString = db.getConnectionString();

    // On the first call for a connection, the list is fetched through getLGMeta and converted to a
    // scan object. On later calls it is rewound, because reads below advance a cursor and would
    // otherwise start at the end.
    Object scanResult = MD_MAP.get(connString);
    if (scanResult == null) {
      SysListHolder listHolder = new SysListHolder(null);
      CPPStoredProc.getLGMeta(db, listHolder, new StringHolder(null));
      scanResult = SysListProxy.createSysList(listHolder.value.getData(), db.
          getConnectionInfo());
      MD_MAP.put(connString, scanResult);
    }
    else {
      SysListProxy.rewind(scanResult);
    }

    // Layout per class: name, field count, then numFields pairs of field name and type code. A
    // class with 3 fields thus takes 2 + 6 entries.
    MetaMetaClass curClass = firstClass;

    while (! SysListProxy.atEnd(scanResult)) {
      String className = SysListProxy.getString(scanResult);
      int numFields = SysListProxy.getInteger(scanResult);

      // The requesting object is matched by name and filled in place, without consulting the
      // database registry.
      if (firstClass.getName().equals(className)) {
        curClass = firstClass;
      }
      else {
        // null means no class of that name is registered yet. A registered AbstractCacheClass has
        // its metadata from elsewhere, so its 2 * numFields pair entries are skipped and the scan
        // moves to the next class.
        CacheClass classObj = db.getCacheClassIfLoaded(className);
        if (classObj instanceof AbstractCacheClass) {
          if (Logger.debugOn())
            Logger.out.println("Metadata for " + className + " is instanceof " + classObj.getClass().getName());
          SysListProxy.skip(scanResult, 2 * numFields);
          continue;
        }

        boolean classLoaded = false;
        try {
          // Casting null succeeds, so classLoaded is false only when nothing was registered. Any
          // other registered type that is not a MetaMetaClass becomes a SystemError.
          curClass = (MetaMetaClass) classObj;
          classLoaded = curClass != null;
        }
        catch (ClassCastException e) {
          throw new SystemError("Metadata for " + className + " is instanceof " + classObj.getClass().getName());
        }

        // Unregistered names get a fresh object, which is added to the database only after its
        // Java class resolves.
        if (! classLoaded) {
          curClass = new MetaMetaClass(db, className);
        }

        // If resolving the Java class throws CacheException, the class's field pairs are skipped.
        // It is then neither filled nor registered, and the cursor stays aligned on the next class
        // name.
        try {
          curClass.getJavaClass();
        }
        catch (CacheException ex) {
          SysListProxy.skip(scanResult, 2 * numFields);
          continue;
        }

        // Only newly created objects are registered; already-registered ones are updated in place.
        if (! classLoaded) {
          db.addClass(curClass, null);
        }
      }

      // A new array replaces any previous fields, so a repeated pass rebuilds rather than appends.
      curClass.mFields = new CacheField[numFields];
      for (int i = 0; i < numFields; ++i) {
        String fldName = SysListProxy.getString(scanResult);
        // Only the low 16 bits of the integer are kept. For example, 0x10005 gives 5 and 0xFFFF
        // gives -1 as a short.
        short type = (short) (SysListProxy.getInteger(scanResult) & 0xFFFF);

        curClass.mFields[i] = new MetaMetaField(fldName, type);
      }

      // Runs once per class, after all of its fields are in place.
      CacheGeneric.checkMetadataFields(curClass);

      // Every class filled in this pass is marked, so later verifyClass calls on any of them
      // return without rescanning.
      curClass.mVerified = true;
    }
  }

  /**
   * Linear search by exact name. It returns null before verification and when no field matches;
   * the first match wins if names repeat.
   */
  public CacheField getField(String name) throws CacheException {
    if (mFields == null) return null;

    for (int i = 0; i < mFields.length; ++i) {
      if (name.equals(mFields[i].getName())) {
        return mFields[i];
      }
    }

    return null;
  }

  /**
   * No-op.
   */
  public void close() {
  }

  /**
   * From here to the end of the interface methods, each method throws
   * UnsupportedOperationException except isExternallyMapped. Object access, keys, method and query
   * reflection, and SQL mapping are not offered for metadata classes.
   */
  public Object newInstance(String uniqueInstanceId) throws CacheException {
    throw new UnsupportedOperationException("Method newInstance() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public Object openObject(Id id) throws CacheException {
    throw new UnsupportedOperationException("Method openObject() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public Object openObject(Oid oid) throws CacheException {
    throw new UnsupportedOperationException("Method openObject() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public void deleteObject(Id id) throws CacheException {
    throw new UnsupportedOperationException("Method deleteObject() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public CandidateKey createKey(String keyName) throws CacheException {
    throw new UnsupportedOperationException("Method createKey() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public CandidateKey createKey(String keyName, String primaryKey) throws CacheException {
    throw new UnsupportedOperationException("Method createKey() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public CandidateKey createBestCandidateKey() throws CacheException {
    throw new UnsupportedOperationException("Method createBestCandidateKey() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public CandidateKey createPrimaryKey() throws CacheException {
    throw new UnsupportedOperationException("Method createPrimaryKey() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public CandidateKey createPrimaryKey(String keyValue) throws CacheException {
    throw new UnsupportedOperationException("Method createPrimaryKey() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public Object openByKey(CandidateKey key) throws CacheException {
    throw new UnsupportedOperationException("Method openByKey() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public Object openByPrimaryKey(String primaryKeyValue) throws CacheException {
    throw new UnsupportedOperationException("Method openByKey() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public boolean deleteObjectByKey(CandidateKey key) throws CacheException {
    throw new UnsupportedOperationException("Method deleteObjectByKey() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public boolean deleteObjectByPrimaryKey(String value) throws CacheException {
    throw new UnsupportedOperationException("Method deleteObjectByPrimaryKey() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  /**
   * No class type id is defined for metadata classes.
   */
  public int getClassTypeId() {
    throw new UnsupportedOperationException("Method getClassTypeId() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }
  
  public boolean hasDeleteIdMethod() {
    throw new UnsupportedOperationException(
    "Method hasDeleteIdMethod() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public boolean hasExistsIdMethod() {
    throw new UnsupportedOperationException(
    "Method hasExistsIdMethod() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public boolean hasOpenIdMethod() {
    throw new UnsupportedOperationException(
    "Method hasOpenIdMethod() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public boolean hasOpenMethod() {
    throw new UnsupportedOperationException(
    "Method hasOpenMethod() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }  

  public boolean isChild() {
    throw new UnsupportedOperationException("Method isChild() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public String getParentClassName() {
    throw new UnsupportedOperationException("Method getParentClassName() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public CacheSerialStorageMetadata getSerialStateInfo() {
    throw new UnsupportedOperationException("Method getSerialStateInfo() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public String getSchemaName() {
    throw new UnsupportedOperationException("Method getSchemaName() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public int getRowIdJDBCCode() {
    throw new UnsupportedOperationException("Method getRowIdJDBCCode() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  /**
   * Always false; metadata classes are never reported as externally mapped.
   */
  public boolean isExternallyMapped() throws CacheException {
    return false;
  }

  public CacheField getParentField() throws CacheException {
    throw new UnsupportedOperationException("Method getParentField() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public String getFullSQLTableName() {
    throw new UnsupportedOperationException("Method getSQLTableName() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }   

  public String getSQLTableName() {
    throw new UnsupportedOperationException("Method getSQLTableName() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public String getIdPlaceholder() {
    throw new UnsupportedOperationException("Method getIdPlaceholder() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public boolean eagerFetchRequiredForPOJO() throws CacheException {
    throw new UnsupportedOperationException("Method eagerFetchRequiredForPOJO() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public String getVersionPropertyName() throws CacheException {
    throw new UnsupportedOperationException("Method getVersionPropertyName() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  /**
   * Field ordering is not offered, even though getFields and getField work.
   */
  public CacheField[][] getFieldsByOrder() throws CacheException {
    throw new UnsupportedOperationException("Method getFieldsByOrder() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }  

  public String getPackageName() {
    throw new UnsupportedOperationException("Method getPackageName() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public CacheMethod[] getMethods() throws CacheException {
    throw new UnsupportedOperationException("Method getMethods() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public CacheQueryDefinition[] getQueries() throws CacheException {
    throw new UnsupportedOperationException("Method getQueries() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public Iterator getFieldNames() throws CacheException {
    throw new UnsupportedOperationException("Method getFieldNames() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public Iterator getMethodSignatures() throws CacheException {
    throw new UnsupportedOperationException("Method getMethodSignatures() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public CacheMethod getMethod(String signature) throws CacheException {
    throw new UnsupportedOperationException("Method getMethod() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public CacheMethod getMethod(String name, CacheClassInfo[] argumentTypeInfos) throws CacheException {
    throw new UnsupportedOperationException("Method getMethod() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public CacheQueryDefinition getQuery(String name) throws CacheException {
    throw new UnsupportedOperationException("Method getQuery() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public CacheClass getSuperclass() throws CacheException {
    throw new UnsupportedOperationException("Method getSuperclass() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public CacheClass[] getCacheSuperclasses() throws CacheException {
    throw new UnsupportedOperationException("Method getCacheSuperclasses() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public boolean isAssignableFrom(CacheClassInfo clazz) throws CacheException {
    throw new UnsupportedOperationException("Method isAssignableFrom() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public int getModifiers() {
    throw new UnsupportedOperationException("Method getModifiers() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public boolean isPersistent() throws CacheException {
    throw new UnsupportedOperationException("Method isPersistent() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public boolean isSerial() throws CacheException {
    throw new UnsupportedOperationException("Method isSerial() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public boolean isDatatype() {
    throw new UnsupportedOperationException("Method isDatatype() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public boolean isAbstract() {
    throw new UnsupportedOperationException("Method isAbstract() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public TableMetadata getSQLTableMetadata() {
    throw new UnsupportedOperationException("Method getChildTableMetadata() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public CacheField[] getDeclaredFields() throws CacheException {
    throw new UnsupportedOperationException("Method getDeclaredFields() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public CandidateKeyInfo[] getAvailableCandidateKeys() throws CacheException {
    throw new UnsupportedOperationException("Method getAvailableCandidateKeys() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public CandidateKeyInfo getBestCandidateKey() throws CacheException {
    throw new UnsupportedOperationException("Method getBestCandidateKey() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public CandidateKeyInfo getKeyInfo(String keyName) throws CacheException {
    throw new UnsupportedOperationException("Method getKeyInfo() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public SQLColumn[] getSQLColumns() throws CacheException {
    throw new UnsupportedOperationException("Method getSQLColumns() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public String getJavaImplements() {
    throw new UnsupportedOperationException("Method getJavaImplements() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public String getJavaInterfaceName() throws CacheException {
    throw new UnsupportedOperationException("Method getJavaInterfaceName() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public String getJavaPojoName() throws CacheException {
    throw new UnsupportedOperationException("Method getJavaPojoName() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  public CacheIndexInfo[] getIndexInfo() throws CacheException {
    throw new UnsupportedOperationException("Method getIndexInfo() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  /**
   * Foreign key info is unsupported, like the other SQL and index queries above.
   */
  public CacheForeignKeyInfo[] getForeignKeyInfo() throws CacheException {
    throw new UnsupportedOperationException("Method getForeignKeyInfo() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
  }

  /**
   * Metadata class name, fixed at construction and used as the key for every mapping and for
   * matching entries in the list.
   */
  private String mName;
  /**
   * Cached result of getJavaClassName; null until the first call.
   */
  private String mJavaName;
  private Class mJavaClass = null;
  /**
   * Cached by getJavaConstructor after the first lookup.
   */
  private Constructor mJavaConstructor = null;
  /**
   * Database the verification list is fetched from; its connection string selects the MD_MAP
   * entry.
   */
  private SysDatabase mDB;
  /**
   * Written by verifyAll under the class lock, possibly during a pass started by a different
   * object.
   */
  private CacheField[] mFields;
  /**
   * Set by verifyClass or by a verifyAll pass; newInstance reads it under this object's lock.
   */
  private boolean mVerified;

  // metadata lists, cached per connection string
  private static final Map MD_MAP = new TreeMap();

  /**
   * Lazily filled Class caches used by getJavaConstructor and getJavaPackage, shared by all
   * instances.
   */
  static Class cacheObjectClass, codeStreamCollClass, codeStreamClass;

  /**
   * Converts a missing class into NoClassDefFoundError, with the original exception as cause. The
   * caller needs no try block, and the failure passes through CacheException handlers as an Error.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      Error error = new NoClassDefFoundError();
      error.initCause(e);
      throw error;
    }
  }
}
