/*
 * Java proxy for a server-side serial class whose name is held in CACHE_CLASS_NAME. Each instance
 * wraps a CacheObject obtained from a SysDatabase, either newly created, opened by Oid or
 * deserialized from bytes. The three properties are read and written through numbered storage
 * nodes. Static methods forward named class methods through runClassMethod and hand the returned
 * status to Database.parseStatus. Every call that reaches the server casts the Database argument
 * to SysDatabase, so callers must pass that implementation.
 */
package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.ObjectHandle;
import com.selberix.classes.RegisteredObject;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.ObjectHandleHolder;
import com.selberix.objects.Oid;
import com.selberix.objects.reflect.CacheClass;

import java.io.Serializable;

public class JavaClassDefPointer extends SerialObject implements Serializable
{
  private static final long serialVersionUID = 7405L;
  /**
   * Server class name sent with every create, open, delete and class-method call, and returned by
   * getCacheClassName.
   */
  private static String CACHE_CLASS_NAME = "%Compiler.LG.JavaClassDefPointer";
  /**
   * Each property has a node, sub-node and last-node triple, here 1, 0, 1 for JavaClassDef.
   * Getters pass only the first two values, while setters pass all three.
   */
  private static int nodeJavaClassDef = 1;
  private static int subNodeJavaClassDef = 0;
  private static int lastNodeJavaClassDef = 1;
  private static int nodeName = 2;
  private static int subNodeName = 0;
  private static int lastNodeName = 2;
  private static int nodeVariantType = 3;
  private static int subNodeVariantType = 0;
  private static int lastNodeVariantType = 3;
  /**
   * Stays null until checkAllFieldsValid or checkAllMethods first resolves it through
   * classForName; later calls reuse the stored Class.
   */
  static Class javaClassDefPointerClass;

  public JavaClassDefPointer(CacheObject internal)
    throws CacheException
  {
    super(internal);
  }

  public JavaClassDefPointer(Database db, String property_values)
    throws CacheException
  {
    // Builds a new server object from a property_values string and wraps it.
    super(((SysDatabase)db).newCacheObject(CACHE_CLASS_NAME, property_values));
  }

  public static RegisteredObject createClientObject(Database db)
    throws CacheException
  {
    // Creates a client-side object through newClientObject rather than newCacheObject, then wraps
    // it in this proxy.
    CacheObject obj = ((SysDatabase)db).newClientObject(CACHE_CLASS_NAME);
    return new JavaClassDefPointer(obj);
  }

  public static SerialObject open(Database db, byte[] data)
    throws CacheException
  {
    // Rebuilds the object from serialized bytes and lets the CacheObject create the matching Java
    // instance, which is cast to SerialObject.
    CacheObject obj = ((SysDatabase)db).deserializeObject(CACHE_CLASS_NAME, data);
    return (SerialObject)obj.newJavaInstance();
  }

  public JavaClassDefPointer(Database db)
    throws CacheException
  {
    super(((SysDatabase)db).newCacheObject(CACHE_CLASS_NAME));
  }

  /**
   * The underscore variants of open and delete delegate unchanged to the plain versions.
   */
  public static RegisteredObject _open(Database db, Oid oid)
    throws CacheException
  {
    return open(db, oid);
  }

  public static RegisteredObject open(Database db, Oid oid)
    throws CacheException
  {
    // Only the Oid's raw data is sent, so the server resolves the object from those bytes under
    // CACHE_CLASS_NAME.
    CacheObject obj = ((SysDatabase)db).openCacheObject(CACHE_CLASS_NAME, oid.getData());
    return (RegisteredObject)obj.newJavaInstance();
  }

  public static RegisteredObject _open(Database db, Oid oid, int concurrency)
    throws CacheException
  {
    return open(db, oid, concurrency);
  }

  public static RegisteredObject open(Database db, Oid oid, int concurrency)
    throws CacheException
  {
    // Same as the open above, with the caller's concurrency value passed through to
    // openCacheObject.
    CacheObject obj = ((SysDatabase)db).openCacheObject(CACHE_CLASS_NAME, oid.getData(), concurrency);
    return (RegisteredObject)obj.newJavaInstance();
  }

  public static void delete(Database db, Id id)
    throws CacheException
  {
    ((SysDatabase)db).deleteObject(CACHE_CLASS_NAME, id);
  }

  public static void delete(Database db, Id id, int concurrency)
    throws CacheException
  {
    ((SysDatabase)db).deleteObject(CACHE_CLASS_NAME, id, concurrency);
  }

  public static void _deleteId(Database db, Id id)
    throws CacheException
  {
    delete(db, id);
  }

  public static void _deleteId(Database db, Id id, int concurrency)
    throws CacheException
  {
    delete(db, id, concurrency);
  }

  public static String getCacheClassName()
  {
    return CACHE_CLASS_NAME;
  }

  public CacheClass getCacheClass()
    throws CacheException
  {
    return this.mInternal.getCacheClass();
  }

  public static void checkAllFieldsValid(Database db)
    throws CacheException
  {
    // Checks this class's fields against the server class by passing the server name and the Java
    // Class, which is resolved and stored on first use.
    checkAllFieldsValid(db, CACHE_CLASS_NAME, javaClassDefPointerClass == null ? (javaClassDefPointerClass = classForName("com.selberix.classes.Compiler.LG.JavaClassDefPointer")) : javaClassDefPointerClass);
  }

  public static void checkAllMethods(Database db)
    throws CacheException
  {
    checkAllMethods(db, CACHE_CLASS_NAME, javaClassDefPointerClass == null ? (javaClassDefPointerClass = classForName("com.selberix.classes.Compiler.LG.JavaClassDefPointer")) : javaClassDefPointerClass);
  }

  public static void checkJavaClassDefValid(Database db)
    throws CacheException
  {
    checkZobjValid(db, CACHE_CLASS_NAME, "JavaClassDef", nodeJavaClassDef, subNodeJavaClassDef, lastNodeJavaClassDef);
  }

  public ObjectHandle getJavaClassDef()
    throws CacheException
  {
    // The flag 1 here, against 0 for the other two properties, goes with reading an object-valued
    // property: the holder yields a CacheObject instead of a literal.
    Dataholder h = this.mInternal.getProperty(nodeJavaClassDef, subNodeJavaClassDef, 1, "JavaClassDef");
    CacheObject obj = h.getCacheObject();
    // An unset reference comes back as a null CacheObject, so the getter returns null instead of
    // failing in newJavaInstance.
    if (obj == null)
      return null;
    return (ObjectHandle)obj.newJavaInstance();
  }

  public void setJavaClassDef(ObjectHandle val)
    throws CacheException
  {
    Dataholder d = new Dataholder(val);
    // Wraps the handle in a Dataholder and stores it at node 1, sub-node 0, last node 1.
    this.mInternal.setProperty(nodeJavaClassDef, subNodeJavaClassDef, lastNodeJavaClassDef, 1, "JavaClassDef", d);
  }

  public static void checkNameValid(Database db)
    throws CacheException
  {
    checkZobjValid(db, CACHE_CLASS_NAME, "Name", nodeName, subNodeName, lastNodeName);
  }

  public Integer getName()
    throws CacheException
  {
    Dataholder h = this.mInternal.getProperty(nodeName, subNodeName, 0, "Name");
    // Converts the stored value with the type name "java.lang.Integer", so the result is boxed
    // despite the property name.
    return (Integer)h.getObject("java.lang.Integer");
  }

  public void setName(Integer val)
    throws CacheException
  {
    Dataholder d = new Dataholder(val);
    this.mInternal.setProperty(nodeName, subNodeName, lastNodeName, 0, "Name", d);
  }

  public static void checkVariantTypeValid(Database db)
    throws CacheException
  {
    checkZobjValid(db, CACHE_CLASS_NAME, "VariantType", nodeVariantType, subNodeVariantType, lastNodeVariantType);
  }

  public int getVariantType()
    throws CacheException
  {
    Dataholder h = this.mInternal.getProperty(nodeVariantType, subNodeVariantType, 0, "VariantType");
    // Unlike getName, this unwraps to a primitive int through getIntValue.
    return h.getIntValue();
  }

  public void setVariantType(int val)
    throws CacheException
  {
    Dataholder d = new Dataholder(val);
    this.mInternal.setProperty(nodeVariantType, subNodeVariantType, lastNodeVariantType, 0, "VariantType", d);
  }

  public static String sys_ClassName(Database db, boolean fullname)
    throws CacheException
  {
    SysDatabase sDB = (SysDatabase)db;
    Dataholder[] args = new Dataholder[1];
    // The single boolean argument is passed as is to the server's %ClassName.
    args[0] = new Dataholder(fullname);

    Dataholder ret = sDB.runClassMethod(CACHE_CLASS_NAME, "%ClassName", args, 0);
    return ret.getString();
  }

  public static void sys_Delete(Database db)
    throws CacheException
  {
    SysDatabase sDB = (SysDatabase)db;
    // The %Delete overloads differ only in argument count (none, an Oid, or an Oid plus
    // concurrency). The server result is a status handed to parseStatus, not a value.
    Dataholder[] args = new Dataholder[0];

    Dataholder ret = sDB.runClassMethod(CACHE_CLASS_NAME, "%Delete", args, 0);
    db.parseStatus(ret);
  }

  public static void sys_Delete(Database db, Oid oid)
    throws CacheException
  {
    SysDatabase sDB = (SysDatabase)db;
    Dataholder[] args = new Dataholder[1];
    args[0] = new Dataholder(oid);

    Dataholder ret = sDB.runClassMethod(CACHE_CLASS_NAME, "%Delete", args, 0);
    db.parseStatus(ret);
  }

  public static void sys_Delete(Database db, Oid oid, int concurrency)
    throws CacheException
  {
    SysDatabase sDB = (SysDatabase)db;
    Dataholder[] args = new Dataholder[2];
    args[0] = new Dataholder(oid);
    args[1] = new Dataholder(concurrency);

    Dataholder ret = sDB.runClassMethod(CACHE_CLASS_NAME, "%Delete", args, 0);
    db.parseStatus(ret);
  }

  public static void sys_DeleteId(Database db, String oid)
    throws CacheException
  {
    SysDatabase sDB = (SysDatabase)db;
    Dataholder[] args = new Dataholder[1];
    // %DeleteId takes the id as a String, unlike the Id-typed delete methods above, which go
    // through deleteObject.
    args[0] = new Dataholder(oid);

    Dataholder ret = sDB.runClassMethod(CACHE_CLASS_NAME, "%DeleteId", args, 0);
    db.parseStatus(ret);
  }

  public static void sys_DeleteId(Database db, String oid, int concurrency)
    throws CacheException
  {
    SysDatabase sDB = (SysDatabase)db;
    Dataholder[] args = new Dataholder[2];
    args[0] = new Dataholder(oid);
    args[1] = new Dataholder(concurrency);

    Dataholder ret = sDB.runClassMethod(CACHE_CLASS_NAME, "%DeleteId", args, 0);
    db.parseStatus(ret);
  }

  public static String LogicalToOdbc(Database db)
    throws CacheException
  {
    SysDatabase sDB = (SysDatabase)db;
    // With zero arguments the server method runs with its own default input, and its string result
    // is returned.
    Dataholder[] args = new Dataholder[0];

    Dataholder ret = sDB.runClassMethod(CACHE_CLASS_NAME, "LogicalToOdbc", args, 0);
    return ret.getString();
  }

  public static String LogicalToOdbc(Database db, String value)
    throws CacheException
  {
    SysDatabase sDB = (SysDatabase)db;
    Dataholder[] args = new Dataholder[1];
    args[0] = new Dataholder(value);

    Dataholder ret = sDB.runClassMethod(CACHE_CLASS_NAME, "LogicalToOdbc", args, 0);
    return ret.getString();
  }

  public static String OdbcToLogical(Database db)
    throws CacheException
  {
    SysDatabase sDB = (SysDatabase)db;
    Dataholder[] args = new Dataholder[0];

    Dataholder ret = sDB.runClassMethod(CACHE_CLASS_NAME, "OdbcToLogical", args, 0);
    return ret.getString();
  }

  public static String OdbcToLogical(Database db, String value)
    throws CacheException
  {
    SysDatabase sDB = (SysDatabase)db;
    Dataholder[] args = new Dataholder[1];
    args[0] = new Dataholder(value);

    Dataholder ret = sDB.runClassMethod(CACHE_CLASS_NAME, "OdbcToLogical", args, 0);
    return ret.getString();
  }

  public static void init(Database db, JavaClassDef pJavaClassDef, String pVariantSuffix, ObjectHandleHolder pVariants, GenFlags pFlags)
    throws CacheException
  {
    SysDatabase sDB = (SysDatabase)db;
    // Four arguments are sent. pVariants goes in slot 2, and argConstructs carries a single entry,
    // 3, alongside them to the call.
    Dataholder[] args = new Dataholder[4];
    int[] argConstructs = new int[1];
    args[0] = new Dataholder(pJavaClassDef);
    args[1] = new Dataholder(pVariantSuffix);

    ObjectHandle tmpPVariants = pVariants.value;
    // An empty holder yields oref 0. That value is later compared with the returned oref to decide
    // whether the holder changes.
    int tmpPVariantsOID = tmpPVariants == null ? 0 : tmpPVariants.getOref();

    // The same tag, 512, is used whether or not a handle is present; only the payload switches
    // between the oref and null.
    if (tmpPVariants != null)
      args[2] = new Dataholder(512, tmpPVariantsOID);
    else
      args[2] = new Dataholder(512, null);

    argConstructs[0] = 3;
    args[3] = new Dataholder(pFlags);

    // This overload returns an array: out[0] is the status, and out[1] is the value written back
    // for pVariants.
    Dataholder[] out = sDB.runClassMethod(CACHE_CLASS_NAME, "init", argConstructs, args, 0);

    CacheObject tmp = out[1].getCacheObject();
    if (tmp != null) {
      // The holder is replaced only when the server returns a different object. If the returned
      // oref equals the one sent, the caller's existing handle is kept.
      if (tmp.getOref() != tmpPVariantsOID)
        pVariants.set((JavaClassDefPointer)tmp.newJavaInstance());
    }
    else {
      // A null result clears the caller's holder, even if it held a handle before the call.
      pVariants.set((ObjectHandle)null);
    }

    // The status is parsed only after pVariants has been updated, so the holder already reflects
    // the server output at that point.
    db.parseStatus(out[0]);
  }

  /**
   * Resolves a class by name for the cached Class field.
   */
  static Class classForName(String paramString) {
    try {
      return Class.forName(paramString);
    } catch (ClassNotFoundException localClassNotFoundException) {
      // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError and keeps
      // the original as its cause.
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(localClassNotFoundException);
    }
  }
}
