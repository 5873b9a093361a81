package com.selberix.cache.quick;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.LazyList;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.RegisteredObject;
import com.selberix.classes.RelationshipObject;
import com.selberix.jdbc.QuickStatement;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.ObjectClosedException;
import com.selberix.objects.Oid;
import com.selberix.objects.ReferenceCountingException;
import com.selberix.objects.SList;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class QuickCacheObject
 *
 * Implements base cache object.
 * QuickCacheObject is abstract.
 *
 */
public abstract class QuickCacheObject implements CacheObject {

  /********************************************************************************
   * PROTECTED FIELDS                                                              *
   ********************************************************************************/

  protected static Object UNCHANGED = QuickStatement.UNCHANGED_OBJECT;
  /**
   * Bit flags read and changed by getState, clearReadState and setStateReadDirty;
   * saveOMRelationship masks other objects' state with 0xff10.
   */
  protected TableBasedClass mClass;
  protected int mState;

  /********************************************************************************
   * PRIVATE FIELDS                                                                *
   ********************************************************************************/

  private Object mUserData;
  /**
   * Negative means closed, and isClosed tests only the sign. forceClose sets -20, decreaseCount
   * -100 and cleanup -10 or lower, so the value shows which path closed the object. reinstate sets
   * it back to 0.
   */
  private int mCount;
  private boolean mAssertNotClosed = false;

  /********************************************************************************
   * QuickCacheObject CONSTRUCTOR                                                  *
   ********************************************************************************/

  protected QuickCacheObject(TableBasedClass cacheClass) {
    mClass = cacheClass;
    mCount = 0;
  }

  /********************************************************************************
   * CacheObject INTERFACE IMPLEMENTATION                                          *
   ********************************************************************************/

  /**
   * Gets this object casted to CacheObject interface.
   *
   * @return This object casted to CacheObject interface.
   */
  public CacheObject getMe() {
    return this;
  }

  /**
   * Gets the name of this object's class.
   *
   * @return The name of this object's class.
   */
  public String getTypeName() {
    return mClass.getName();
  }

  /**
   * Gets the id of this object as an int.
   * Returns 0 if the object has no id or the id is not numeric.
   *
   * @return the id as an int, or 0
   */
  public int getOref() throws ObjectClosedException {
    // Yields 0 when there is no id, getId fails, or the id is not a plain int. For example "123"
    // gives 123, but "1||2" gives 0.
    Id id;
    try {
      id = getId();
    } catch (CacheException ce) {
      id = null;
    }
    if (id == null) {
      return 0;
    }
    try {
      return Integer.parseInt(id.toString());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * Gets an object whose toString() generates a String
   * identifying this object's id and class.
   *
   * @return an opaque object that refers to this object's id and class.
   */
  public final Object getZRef() {
    return new ZRef();
  }

  /**
   * Gets the Database associated with this CacheObject.
   *
   * @return The Database associated with this CacheObject.
   */
  public SysDatabase getDatabase() {
    // With no class there is no database; callers that cast the result would then fail.
    if(mClass==null) {
      return null;
    }
    return mClass.getDatabase();
  }
  
  /**
   * Sets the CacheClass associated with this object.
   *
   * @param cacheClass the CacheClass to set.
   *
   * @exception com.selberix.objects.CacheException
   */
  public void setCacheClass(CacheClass cacheClass) throws CacheException {
    throw new CacheException("Call to setCacheClass not allowed in this implementation of CacheObject");
  }

  /**
   * Gets the CacheClass associated with this object.
   *
   * @return The CacheClass associated with this object.
   */
  public CacheClass getCacheClass() {
    return mClass;
  }

  /**
   * Gets the Id of this object.
   *
   * @return The Id of this object.
   *
   * @exception com.selberix.objects.CacheException
   */
  public Id getId() throws CacheException {
    return null;
  }

  /**
   * Gets the Oid of this object.
   *
   * @return The Oid of this object.
   *
   * @exception com.selberix.objects.CacheException
   */
  public Oid getOid() throws CacheException {
    return null;
  }

  public int saveRequiredFields() throws CacheException {
    throw new UnsupportedOperationException("Method saveRequiredFields() is not implemented in " +
        "class com.selberix.cache.quick.QuickCacheObject");
  }

  /**
   * Deletes this object from database.
   *
   * @exception com.selberix.objects.CacheException
   */
  public void delete() throws CacheException {
    // Uses the Oid as it is; the base getOid returns null.
    getDatabase().deleteObject(getOid());
  }

  /**
   * Returns true if this object is closed and false otherwise.
   * Object is closed when its count is negative, e.g. after forceClose().
   *
   * @return true if this object is closed and false otherwise.
   */
  public boolean isClosed() {
    return mCount < 0;
  }

  /**
   * Forces this object to close. Even if it holds reference to other objects or has identifier.
   */
  public void forceClose() throws CacheException {
    // Closes in the database only when an Oid exists; the count is forced negative either way,
    // whatever the references.
    LightDatabase db = (LightDatabase) getDatabase();
    synchronized (db) {
      Oid oid = getOid();
      if (oid != null) {
        db.closeObject(oid, this);
      }
      mCount = -20;
    }
  }

  /**
   * Not supported: this object does not count references.
   *
   * @exception com.selberix.objects.ReferenceCountingException always
   */
  public void increaseReferenceCount() throws CacheException {
    throw new ReferenceCountingException("This is not a reference counting object");
  }

  /**
   * Not supported: this object does not count references.
   *
   * @exception com.selberix.objects.ReferenceCountingException always
   */
  public void decreaseReferenceCount() throws CacheException {
    throw new ReferenceCountingException("This is not a reference counting object");
  }

  /**
   * Only this typed overload is refused; the untyped one below can still serve calculated-property
   * getters.
   */
  public Dataholder[] runInstanceMethod(String metohdName, int[] types, Dataholder[] param,
                                        int sqlProc) throws CacheException {
    throw new CacheException("Not supported feature. Use full Database implementation.");
  }

  /**
   * Runs an instance method. Only getters of calculated properties are supported.
   *
   * @param methodName the method to run
   * @param param the method params
   * @param sqlProc 1 if is called as SQL stored procedure
   *
   * @return a Dataholder instance containing the result
   * @throws com.selberix.objects.CacheException
   */
  public Dataholder runInstanceMethod(String methodName, Dataholder[] param,
                                      int sqlProc) throws CacheException {
    // Only names ending in "Get" that the class reports as getters of calculated properties are
    // answered. sqlProc == 1 asks getProperty to calculate. Anything else throws.
    if (methodName.endsWith("Get")) {
      Dataholder result = checkIfCalculatedProperty(methodName, sqlProc);
      if (result != null) {
        return result;
      }
    }
    throw new CacheException("Not supported feature. Use full Database implementation.");
  }

  private Dataholder checkIfCalculatedProperty(String methodName, int sqlProc)
                                                                          throws CacheException {
    CacheField field = mClass.isGetterForCalculatedProperty(methodName);
    if (field != null) {
      return getProperty(field.getName(), sqlProc == 1);
    }
    return null;
  }

  /**
   * Constructs a new instance of a Java class associated with this object.
   *
   * @return an instance of a Java class associated with this object.
   * @throws com.selberix.objects.CacheException
   */
  public Object newJavaInstance() throws CacheException {
    return newJavaInstance(false);
  }

  /**
   * Constructs a new instance of a Java class associated with this object and has it ready for use
   * within a database call.
   *
   * @param needForDbCall true if the instance of the java class should be ready for use with the database.
   * @return an instance of a Java class associated with this object
   * @exception  com.selberix.objects.CacheException
   */
  public Object newJavaInstance(boolean needForDbCall) throws CacheException {
    return getCacheClass().newInstance(this, needForDbCall);
  }

  /********************************************************************************
   * ADDITIONAL METHODS                                                            *
   ********************************************************************************/

  /**
   * Sets user data associated with this object. It can be any class reference.
   */
  public void setUserData(Object data) {
    mUserData = data;
  }

  /**
   * Gets user data associated with this object.
   */
  public Object getUserData() {
    return mUserData;
  }

  /**
   * Increases count of this object. Fails if this object is already closed.
   */
  public void increaseCount() throws CacheException {
    // Locks the shared database so count changes and closes are serialized across objects. The
    // closed check throws an unchecked IllegalStateException, not CacheException.
    synchronized ((LightDatabase) getDatabase()) {
      if (mCount < 0) {
        throwClosedException("Increasing count on closed object. Count = "+mCount);
      }
      mCount++;
    }
  }

  /**
   * Resets the count of this object, reopening it.
   */
  protected void reinstate() {
    mCount = 0;
  }

  /**
   * Decreases count for this object. If this object has an Oid and this count becomes zero,
   * it is closed in the database. If assertion was set on this object,
   * an exception is thrown instead.
   */
  public void decreaseCount() throws CacheException {
    LightDatabase db = (LightDatabase) getDatabase();
    synchronized (db) {
      // Only an object with an Oid closes at zero. One without an Oid stays at 0 and is not
      // closed.
      mCount--;
      if (mCount == 0 && getOid() != null) {
        // Marked closed before the assertion check, so the object stays closed even when the
        // exception is thrown and closeObject is skipped.
        mCount = -100;
        if (mAssertNotClosed) {
          String message = "Object " + toString() + " registered for assertion and is being closed";
          CacheException exception = new CacheException(message);
          exception.printStackTrace();
          throw exception;
        }
        db.closeObject(getOid(), this);
      }
    }
  }

  /**
   * Returns count for this object.
   */
  protected int getCount() {
    return mCount;
  }

  /**
   * Marks this object as closed (mCount = -10).
   * If this object has already been closed, decrements its count further.
   */
  protected void cleanup() {
    // Keeps a closed count negative and moves it further down on each repeat, so it never wraps
    // back to open.
    if (mCount < 0) {
      mCount--;
    }
    else {
      mCount = -10;
    }
  }

  /**
   * Internal method for internal diagnostics
   *
   * @param message message
   */
  protected static void throwClosedException(String message) {
    // Printed to both streams before throwing so the trace is seen whichever stream is captured.
    IllegalStateException ise = new IllegalStateException(message);
    ise.printStackTrace(System.out);
    ise.printStackTrace(System.err);
    throw ise;
  }

  /**
   * Sets whether this instance should assert if closed
   *
   * @param shouldAssert set to true if the instance should assert, false to not
   */
  public void assertNotClosed(boolean shouldAssert) throws CacheException {
    // Turning the assertion on for an already closed object fails; turning it off is always
    // allowed.
    if (shouldAssert && isClosed()) {
      String message = "Object " + toString() + " is already closed";
      throw new CacheException(message);
    }
    mAssertNotClosed = shouldAssert;
  }

  /**
   * Converts this instance to a String containing CacheObjectId for this instance
   *
   * @return a String containing CacheObjectId for this instance
   */
  public String toOrefString() throws CacheException {
    return getZRef().toString();
  }

  public boolean equals(Object obj) {
    // An object without an id equals only itself. Otherwise both class and id must match, and a
    // failing getId on either side gives false.
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof QuickCacheObject)) {
      return false;
    }
    Id id;
    try {
      id = getId();
    } catch (CacheException e) {
      id = null;
    }
    if (id == null) {
      return obj == this;
    }
    QuickCacheObject other = (QuickCacheObject) obj;
    try {
      return this.mClass.equals(other.mClass) && id.equals(other.getId());
    } catch (CacheException e) {
      return false;
    }
  }

  public int hashCode() {
    // Objects with an id hash by it, matching equals; others hash by identity.
    Id id;
    try {
      id = getId();
    } catch (CacheException e) {
      id = null;
    }
    if (id == null) {
      return System.identityHashCode(this);
    }
    return id.hashCode();
  }

  protected Object valueToSave(ColumnBasedField field, Object v, boolean cascade)
                                                                          throws CacheException {
    // null means nothing to write for this column. This covers a null value, the UNCHANGED
    // sentinel and embedded fields.
    if (v == null || v.equals(UNCHANGED) || field.isEmbedded()) {
      return null;
    }
    Dataholder h = (Dataholder) v;
    int ctyp;
    LightDatabase db = (LightDatabase) getDatabase();
    Object obj = h.getObject();

    // Collection type codes: 32 and 64 are stream columns, 0 is a single value, and any other
    // value is a collection.
    if ((ctyp = field.getCollectionType()) == 32)
    {
        obj = db.wrapBinaryStream(((QuickStreamObject) obj).getInForSetting(), this);
    }
    else if ((ctyp = field.getCollectionType()) == 64)
    {
        obj = db.wrapCharacterStream(((QuickReaderObject) obj).getInForSetting(), this);
    }
    else if ((ctyp = field.getCollectionType()) != 0) {
      // a collection read or set through the field is held in its collection object
      Object collection = obj instanceof QuickCollectionObject ? ((QuickCollectionObject) obj).getCollection() : h.getCollection();
      if (collection == null) {
        return null;
      }
      String table = field.getChildTableName();
      // A collection kept in a child table is written by the save calls below, and null is
      // returned so no column value is set.
      if (table != null) {
        if (!db.isClassRegistered(table) && !field.isRelationship()) {
          db.createQuickCacheClass(field);
        }
        Id id = getId();
        // Child rows need the owner's id. Before the id exists, a non-empty collection reports
        // UNCHANGED and an empty one reports null.
        if (id == null) {
          if (!isEmpty(collection)) {
            return UNCHANGED;
          }
          else {
            return null;
          }
        }
        switch (ctyp) {
          case 8: // list
            db.saveChildList(table, id.toString(), (List) collection, cascade);
            break;
          case 1: // array
            db.saveChildArray(table, id.toString(), (Map) collection, cascade);
            break;
          case 21: // one-to-many relationship
            List list;
            // A plain List is accepted for a relationship only when empty; a non-empty one throws.
            if (collection instanceof RelationshipObject) {
              list = ((RelationshipObject) collection).asList();
            }
            else {
              list = (List) collection;
              if (list != null && !list.isEmpty()) {
                throw new SystemError("Wrong type for relationship!");
              }
            }
            // A LazyList that was never loaded is skipped, so saving does not pull the
            // relationship from the database.
            if (list != null && !list.isEmpty() && (!(list instanceof LazyList) || ((LazyList) list).isInitialized())) {
              saveOMRelationship(field, list, cascade);
            }
            break;
          case 19: // parent-child relationship
            if (collection instanceof RelationshipObject) {
              list = ((RelationshipObject) collection).asList();
            }
            else {
              list = (List) collection;
              if (list != null && !list.isEmpty()) {
                throw new SystemError("Wrong type for relationship!");
              }
            }
            if (!(list instanceof LazyList) || ((LazyList) list).isInitialized()) {
              savePCRelationship(list, cascade);
            }
            break;
          default:
            throw new CacheException("Unsupported collection type: " + ctyp);
        }
        return null;
      }
      // Collections stored in the column itself are wrapped by element kind. Only lists and arrays
      // (type 1) are supported.
      if (field.isElementPersistent()) {
        if (field.isList()) {
          obj = db.wrapRefList((List) collection, cascade);
        }
        else {
          if (ctyp == 1) {
            obj = db.wrapRefArray((Map) collection, cascade);
          }
          else {
            throw new CacheException("Unsupported collection type: " + ctyp);
          }
        }
      }
      else if (field.isElementSerial()) {
        if (field.isList()) {
          obj = db.wrapSerialList((List) collection);
        }
        else {
          if (ctyp == 1) {
            obj = db.wrapSerialArray((Map) collection);
          }
          else {
            throw new CacheException("Unsupported collection type: " + ctyp);
          }
        }
      }
      else if (field.isElementDatatype()) {
        if (field.isList()) {
          // Currency elements are rounded to 4 decimals, half up, on a copy. For example 1.23456
          // becomes 1.2346 and 2.5 becomes 2.5000.
          if ("%Library.Currency".equals(field.getElementTypeName())) {
            collection = scaleCurrency((List) collection);
          }
          obj = db.wrapPrimList(collection);
        }
        else {
          if (ctyp == 1) {
            if ("%Library.Currency".equals(field.getElementTypeName())) {
              collection = scaleCurrency((Map) collection);
            }
            obj = db.wrapPrimArray((Map) collection);
          }
          else {
            throw new CacheException("Unsupported collection type: " + ctyp);
          }
        }
      }
      else {
        throw new CacheException("Unsupported collection element type");
      }
    }
    else {
      if (field.isObject()) {
        // A holder of type 1028 already carries the stored form as a string, which is returned
        // unchanged.
        if (h.getType() == 1028) {
          return h.getString();
        }
        CacheObject obj1 = h.getCacheObject();
        if (obj1 == null) {
          obj = h;
        }
        else {
          // A referenced object must belong to this object's database.
          if (!this.getDatabase().equals(obj1.getDatabase())) {
            throw new CacheException("Attempt to save persistent " + obj1 +
                                     " object from another database: " + obj1.getDatabase() + " in " + this.getDatabase());
          }
          Id localId = obj1.getId();
          // The reference is saved first when cascading or when it has no id yet, so its id can be
          // stored in this column.
          if (cascade || localId == null) {
            obj1.save(cascade);
            localId = obj1.getId();
          }
          obj = localId.toString();
        }
      }
      else {
        if (obj instanceof SList) {
          obj = ((SList) obj).getData();
        }
        else if (obj instanceof Collection && field.getTypeName().equals("%Library.List")) {
          SList in = new SList();
          in.addAll((Collection) obj);
          obj = in.getData();
        }
        else if (obj == null) {
          // With no object value the Dataholder itself is passed on.
          obj = h;
        }
        else if (obj instanceof Character) {
          // A Character is stored as its code, so 'A' becomes 65.
          obj = new Integer((int) ((Character) obj).charValue());
        }
      }
    }
    return obj;
  }

  private static boolean isEmpty(Object collection) {
    if (collection == null) {
      return true;
    }
    if (collection instanceof Collection) {
      return ((Collection) collection).isEmpty();
    }
    // Anything that is not a Collection is taken to be a Map.
    return ((Map) collection).isEmpty();
  }

  private static List scaleCurrency(List coll) {
    List <Object>result = new ArrayList<Object>(coll.size());
    Iterator iter = coll.iterator();
    while (iter.hasNext()) {
      Object o = iter.next();
      if (o instanceof BigDecimal) {
        o = ((BigDecimal) o).setScale(4, BigDecimal.ROUND_HALF_UP);
      }
      result.add(o);
    }
    return result;
  }

  private static Map scaleCurrency(Map m) {
    Map result = new HashMap(m.size());
    Iterator iter = m.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry item = (Map.Entry) iter.next();
      Object value = item.getValue();
      if (value instanceof BigDecimal) {
        value = ((BigDecimal) value).setScale(4, BigDecimal.ROUND_HALF_UP);
      }
      result.put(item.getKey(), value);
    }
    return result;
  }

  /**
   * Not supported: this object is not serializable.
   *
   * @param retval  unused
   * @exception com.selberix.objects.CacheException always
   */
  public Object getSerialState(Object retval) throws CacheException {
    throw new CacheException("Object of class " + mClass.getName() + " is not serializable");
  }

  private void savePCRelationship(List list, boolean cascade) throws CacheException {
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      RegisteredObject ro = (RegisteredObject) iter.next();
      Database db = getDatabase();
      if (!db.equals(ro.getDatabase())) {
        throw new CacheException("Attempt to save persistent " + ro +
                                 " object from another database: " + ro.getDatabase() + " in " + this.getDatabase());
      }
      TableBasedClass cacheClass = (TableBasedClass) ro.getCacheClass();
      ColumnBasedField cf = (ColumnBasedField) cacheClass.getParentField();
      QuickPersistentObject rop = (QuickPersistentObject) ro.getProxy();
      // Closed children are skipped. Each other child gets this object as its parent and is then
      // saved on its own.
      if (rop.isClosed()) {
        continue;
      }
      rop.setProperty(cf, new Dataholder(this), true, false);
      rop.save(cascade);
    }
  }

  private void saveOMRelationship(ColumnBasedField field, List relList, boolean cascade)
                                                                                  throws CacheException {
    boolean isListModified = false;
    List list = relList;
    String parent = field.getInverseFieldName();
    Database db = getDatabase();

    String className = null;
    boolean allObjectsRegistered = true;
    boolean allObjectsNew = true;
    boolean saveInBatch = true;
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      RegisteredObject ro = (RegisteredObject) iter.next();
      if (!db.equals(ro.getDatabase())) {
        throw new CacheException("Attempt to save persistent " + ro +
                                 " object from another database: " + ro.getDatabase() + " in " + this.getDatabase());
      }
      QuickPersistentObject pc = (QuickPersistentObject) ro.getProxy();
      if (pc.isClosed()) {
        // The caller's list is copied before the first removal, so it is never changed.
        if(!isListModified) {
          list = new ArrayList(relList);
        }
        isListModified = true;
        list.remove(ro);
        continue;
      }
      TableBasedClass cc = (TableBasedClass) ro.getCacheClass();
      ColumnBasedField cf = (ColumnBasedField) cc.getField(parent);
      // The inverse field is set before the state check, so even children dropped below get it.
      pc.setProperty(cf, new Dataholder(this), true, false);
      // Only children with all bits of 0xff10 set in their state are saved; the others are dropped
      // from the working list.
      if ((pc.getState() & 0xff10) != 0xff10) {
        if(!isListModified) {
          list = new ArrayList(relList);
        }
        isListModified = true;
        list.remove(ro);
        continue;
      }
      // A batch needs every object to be of one class, not already in save, and either all new or
      // all with ids.
      if (saveInBatch) {
        if (pc.getId() == null) {
          allObjectsRegistered = false;
        }
        else {
          allObjectsNew = false;
        }
        if (pc.inSave) {
          saveInBatch = false;
        }
        if (!allObjectsRegistered && !allObjectsNew) {
          saveInBatch = false;
        }
        if (className == null) {
          className = cc.getName();
        }
        else {
          if (!className.equals(cc.getName())) {
            saveInBatch = false;
          }
        }
      }
    }
    // no object was taken into account
    if (allObjectsRegistered && allObjectsNew) {
      saveInBatch = false;
    }

    if (saveInBatch) {
      if (allObjectsRegistered) {
        db.saveObjects(className, list);
      }
      else if (allObjectsNew) {
        db.createObjects(className, list);
      }
    }
    else {
      iter = list.iterator();
      while (iter.hasNext()) {
        RegisteredObject ro = (RegisteredObject) iter.next();
        QuickPersistentObject pc = (QuickPersistentObject) ro.getProxy();
        // Objects already being saved are skipped here.
        if (!pc.isInSave()) {
          pc.save(cascade);
        }
      }
    }
  }

  public int getState() {
    return mState;
  }

  public void clearReadState() {
    // Clears only the low four bits and keeps the rest.
    mState &= ~0xf;
  }

  public void setStateReadDirty() {
    mState |= 0xff01;
  }

  public Object getPojo() {
    return null;
  }

  public void setPojo(Object obj) throws CacheException {
  }

  protected String getIdValue() throws CacheException {
    Id id = getId();
    if(id==null) {
      return null;
    }
    return id.toString();
  }

  /********************************************************************************
    * Internal class, responsible for delayed calculation of zRef value             *
    ********************************************************************************/
  public class ZRef {
    public String getClassName() throws CacheException {
      return getCacheClass().getName();
    }

    public String getIdString() throws CacheException {
      return getIdValue();
    }

    public String toString() {
      try {
        return getIdString() + '@' + getClassName();
      }
      catch (CacheException e) {
        return e.toString();
      }
    }
  }

  public Dataholder getProperty(int i, int category, int level, String name) throws CacheException {
    // level == 1 asks for calculation; the index and category arguments are ignored.
    return getProperty(name, level==1);
  }

  public void setProperty(int i, int j, int level, int temporal, String name, Dataholder obj)
                                                                                          throws CacheException {
    // Only the name is used; the index, level and temporal arguments are ignored.
    setProperty(name, obj);
  }
}
