/*
 * Implements the Cache class reflection interface on top of the loaded class metadata, and turns
 * query and column definitions into JDBC-backed objects. Java-class binding, opening objects,
 * creating instances and verification are all handed to one controller that is created lazily,
 * while deletes go straight to the database by class name. Candidate keys are built from the
 * class's key metadata or from the SQL table's primary key, and a CacheException is thrown when
 * the requested key is absent. Static helpers hold the persistent and serial base classes and map
 * collection class names to their Java implementation classes.
 */
package com.selberix.cache.metadata;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.classes.Compiler.LG.JavaColumnDef;
import com.selberix.classes.Compiler.LG.MetaQueryDef;
import com.selberix.classes.Persistent;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheQueryDefinition;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;

/**
 * This is AbstractCacheClass class which represents Cache class
 */
public abstract class AbstractCacheClass extends CacheClassMetadataImpl implements CacheClass {

  /**
   * The Database is cast to SysDatabase, so any other implementation passed here fails with a
   * ClassCastException.
   */
  public AbstractCacheClass(Database database, String className, boolean doLoad, boolean doInit) throws CacheException {
    super((SysDatabase) database, className, doLoad, doInit);
  }

  public AbstractCacheClass(JavaClassDef metadata) throws CacheException {
    super(metadata);
  }

  public AbstractCacheClass(CacheClassMetadataImpl src) throws CacheException {
    super(src);
  }

  /**
   * Factory hook: each query definition becomes a JDBCCacheQuery bound to this class.
   */
  protected CacheQueryDefinition createQueryDef(MetaQueryDef queryMetadata) throws CacheException {
    return new JDBCCacheQuery(this, queryMetadata);
  }

  /**
   * Columns are bound both to this class's SQL table metadata and to the class itself.
   */
  protected SQLColumn createColumn(JavaColumnDef columnImpl) throws CacheException {
    return new JDBCColumn(getSQLTableMetadata(), this, columnImpl);
  }

  /**
   * Created on first use by getController and reused for every later call on this instance, so all
   * delegating methods share the same controller state.
   */
  private JavaClassController mController = null;

  private JavaClassController getController() {
    if (mController == null)
      mController = new JavaClassController(getDatabase(), this);
    return mController;
  }

  public Class getJavaClass() throws CacheException {
    return getController().getJavaClass();
  }

  public Class getJavaClass(boolean activate) throws CacheException {
    return getController().getJavaClass(activate);
  }

  public void setJavaClass(String name, boolean force) throws CacheException {
    getController().setJavaClass(name, force);
  }

  public boolean isJavaClassSet() {
    return getController().isJavaClassSet();
  }

  public Object openObject(Id objectId) throws CacheException {
    return getController().openObject(objectId);
  }

  public Object openObject(Oid objectOid) throws CacheException {
    return getController().openObject(objectOid);
  }

  public void deleteObject(Id mId) throws CacheException {
    getDatabase().deleteObject(this.getName(), mId);
  }

  /**
   * The key is looked up by name, and an unknown name throws with code 315 rather than returning
   * null.
   */
  public CandidateKey createKey(String keyName) throws CacheException {
    CandidateKeyInfo key = this.getKeyInfo(keyName);
    if (key == null)
      throw new CacheException("Key " + keyName + " is not defined for class " + getName(), 315);
    return new CandidateKey(key);
  }

  /**
   * Uses the same lookup as the one-argument form, but fills the key from the keyValues string.
   */
  public CandidateKey createKey(String keyName, String keyValues) throws CacheException {
    CandidateKeyInfo key = this.getKeyInfo(keyName);
    if (key == null)
      throw new CacheException("Key " + keyName + " is not defined for class " + getName(), 315);
    return new CandidateKey(key, keyValues);
  }

  /**
   * Uses whatever key the metadata ranks as best; when none exists, the error mentions both
   * primary and unique keys.
   */
  public CandidateKey createBestCandidateKey() throws CacheException {
    CandidateKeyInfo key = this.getBestCandidateKey();
    if (key == null)
      throw new CacheException("Class " + getName() + " has no primary or unique key", 319);
    return new CandidateKey(key);
  }

  /**
   * The primary key comes from the SQL table metadata, not from getKeyInfo, so a class whose table
   * has no primary key throws code 319 here.
   */
  public CandidateKey createPrimaryKey(String keyValues) throws CacheException {
    CandidateKeyInfo key = getSQLTableMetadata().getPrimaryKey();
    if (key == null)
      throw new CacheException("Class " + getName() + " has no primary key", 319);
    return new CandidateKey(key, keyValues);
  }

  public CandidateKey createPrimaryKey() throws CacheException {
    CandidateKeyInfo key = getSQLTableMetadata().getPrimaryKey();
    if (key == null)
      throw new CacheException("Class " + getName() + " has no primary key", 319);
    return new CandidateKey(key);
  }

  public Object openByKey(CandidateKey key) throws CacheException {
    return getController().openByKey(key);
  }

  /**
   * Builds the primary key from keyValues and opens the object through the controller; a missing
   * primary key surfaces as the exception from createPrimaryKey.
   */
  public Object openByPrimaryKey(String keyValues) throws CacheException {
    return openByKey(createPrimaryKey(keyValues));
  }

  /**
   * Returns the database's boolean result for deletion by key unchanged.
   */
  public boolean deleteObjectByKey(CandidateKey key) throws CacheException {
    return getDatabase().deleteObject(this.getName(), key);
  }

  /**
   * Deletion builds its key the same way as openByPrimaryKey does, through createPrimaryKey.
   */
  public boolean deleteObjectByPrimaryKey(String primaryKey) throws CacheException {
    CandidateKey ckey = createPrimaryKey(primaryKey);
    if (ckey == null)
      throw new CacheException("No primary key is defined in class: " + getName());
    return deleteObjectByKey(ckey);
  }

  public Object newInstance(String name) throws CacheException {
    return getController().newInstance(name);
  }

  public Object newInstance(CacheObject mCacheObject) throws CacheException {
    return getController().newInstance(mCacheObject);
  }

  public Object newInstance(CacheObject mCacheObject, boolean isServer) throws CacheException {
    return getController().newInstance(mCacheObject, isServer);
  }

  /**
   * Order matters here: the class of the same name is looked up in the light database and its Java
   * class is activated before a client object is created, and the result is wrapped with isServer
   * set to true. If the class is missing from the light database, or is not an AbstractCacheClass,
   * the call fails before any object is created.
   */
  public Object createClientObject() throws CacheException {
    AbstractCacheClass lightMeta = (AbstractCacheClass) getDatabase().getLightDatabase().getCacheClass(getName());
    lightMeta.getJavaClass(true);
    CacheObject cacheObject = getDatabase().newClientObject(getName());
    return newInstance(cacheObject, true);
  }

  public boolean isVerified() {
    return getController().isVerified();
  }

  public void verifyClass() throws CacheException {
    getController().verifyClass();
  }


  /**
   * Shared by all instances, and each is filled at most once by checkPersistentClass, from
   * whichever database is passed first.
   */
  protected static CacheClass SERIAL_CLASS = null;
  protected static CacheClass PERSISTENT_CLASS = null;

  /**
   * Only null slots are loaded, so later calls with a different database leave the earlier results
   * in place.
   */
  protected static void checkPersistentClass(Database db) throws CacheException {
    if (PERSISTENT_CLASS == null) {
      PERSISTENT_CLASS = db.getCacheClass(Persistent.getCacheClassName());
    }
    if (SERIAL_CLASS == null) {
      SERIAL_CLASS = db.getCacheClass(SerialObject.getCacheClassName());
    }
  }


  /**
   * Example: "%Collection.ListOfDT..." maps to "com.selberix.classes.ListOfDataTypes". Returns
   * null when the name is not a collection class.
   */
  public static String checkIfCollectionClassName(String name) {
    return checkIfCollectionClassName("%Collection", ".", name);
  }

  /**
   * With an empty separator the prefixes become, for example, "com.selberix.classes.ListOfDT", so
   * one matcher serves both naming schemes.
   */
  public static String checkIfCollectionClassJavaName(String name) {
    return checkIfCollectionClassName("com.selberix.classes.", "", name);
  }

  /**
   * Prefixes are tested in a fixed order and the first match wins; for example,
   * "%Collection.ArrayOfObj..." fails the ListOfDT, ArrayOfDT and ListOfObj tests and maps to
   * ArrayOfObjects. The QueryHelper name is compared exactly and ignores classPrefix and sep, so
   * only the Cache-name form can match it.
   */
  private static String checkIfCollectionClassName(String classPrefix, String sep, String name) {
    if (name.startsWith(classPrefix + sep + "ListOfDT"))
      return "com.selberix.classes.ListOfDataTypes";

    if (name.startsWith(classPrefix + sep + "ArrayOfDT"))
      return "com.selberix.classes.ArrayOfDataTypes";

    if (name.startsWith(classPrefix + sep + "ListOfObj"))
      return "com.selberix.classes.ListOfObjects";

    if (name.startsWith(classPrefix + sep + "ArrayOfObj"))
      return "com.selberix.classes.ArrayOfObjects";

    if (name.equals("%Compiler.LG.QueryHelper"))
      return "com.selberix.classes.ListOfObjects";

    return null;
  }
}
