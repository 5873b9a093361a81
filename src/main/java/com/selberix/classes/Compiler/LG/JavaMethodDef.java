/*
 * Lets Java code create, open, delete and check objects of the server class named by
 * CACHE_CLASS_NAME, and read and write its flag, name and result properties. Every property
 * accessor goes through the inherited mInternal handle. Reads locate the value by a fixed Idx/Sub
 * pair and writes by an Idx/Sub/Key triple, each with the property name. Static helpers cast the
 * Database to SysDatabase and route each call by the class name string. That string and the slot
 * numbers must therefore match the server definition.
 */
package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;
import com.selberix.objects.reflect.CacheClass;

/**
 * Inherits mInternal, getDatabase, checkZobjValid, checkAllFieldsValid and checkAllMethods from
 * its superclass chain, since they are called here without being declared.
 */
public class JavaMethodDef extends MetaMethodDef implements java.io.Serializable  {
    /**
     * Fixed serialization id for standard Java serialization; changing it makes streams written
     * with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 335L;
    /**
     * Routing key passed to every server call, constructor and check in this class; it must name
     * the server class exactly.
     */
    private static String CACHE_CLASS_NAME = "%Compiler.LG.JavaMethodDef";
    /**
     * Each property has three slot numbers. Idx and Sub go to getProperty and setProperty, while
     * Key goes only to setProperty and checkZobjValid. Here Idx equals Key (10 and 10), but copy
     * each triple as written rather than deriving one number from another.
     */
    private static int isDefinedInClassIdx = 10;
    private static int isDefinedInClassSub = 0;
    private static int isDefinedInClassKey = 10;
    private static int isJavaMethodIdx = 11;
    private static int isJavaMethodSub = 0;
    private static int isJavaMethodKey = 11;
    private static int isSQLProcIdx = 12;
    private static int isSQLProcSub = 0;
    private static int isSQLProcKey = 12;
    /**
     * jargs is one case where Idx and Key differ: 14 against 13. getjargs uses only 14 and 0,
     * while checkjargsValid passes all three.
     */
    private static int jargsIdx = 14;
    private static int jargsSub = 0;
    private static int jargsKey = 13;
    private static int jmethodNameIdx = 15;
    private static int jmethodNameSub = 0;
    private static int jmethodNameKey = 15;
    /**
     * jres likewise splits, with Idx 17 and Key 16; getjres reads slot 17, and setjres and
     * checkjresValid also pass 16.
     */
    private static int jresIdx = 17;
    private static int jresSub = 0;
    private static int jresKey = 16;
    private static int sqlNameIdx = 18;
    private static int sqlNameSub = 0;
    private static int sqlNameKey = 18;

    /**
     * Wraps an existing CacheObject handle as it is; the other constructors and factories pass
     * their newly created handle to the same superclass constructor.
     */
    public JavaMethodDef(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    /**
     * Has the server create a new object of this class and forwards the string as an extra
     * argument to newCacheObject. The constructor taking only a Database calls the same method
     * without it. A Database that is not a SysDatabase makes the cast throw ClassCastException.
     */
    public JavaMethodDef(Database database, String string) throws CacheException {
        super(((SysDatabase)database).newCacheObject(CACHE_CLASS_NAME, string));
    }

    /**
     * Uses newClientObject instead of newCacheObject and wraps the result directly, returning it
     * under the RegisteredObject base type.
     */
    public static com.selberix.classes.RegisteredObject createClientObject(Database database) throws CacheException {
        CacheObject cacheObject = ((SysDatabase)database).newClientObject(CACHE_CLASS_NAME);
        return new JavaMethodDef(cacheObject);
    }

    /**
     * Rebuilds an object from serialized bytes through deserializeObject, then casts the instance
     * from newJavaInstance to SerialObject; an instance of another type throws ClassCastException.
     */
    public static com.selberix.classes.SerialObject open(Database database, byte[] byArray) throws CacheException {
        CacheObject cacheObject = ((SysDatabase)database).deserializeObject(CACHE_CLASS_NAME, byArray);
        return (com.selberix.classes.SerialObject) cacheObject.newJavaInstance();
    }

    public JavaMethodDef(Database database) throws CacheException {
        super(((SysDatabase)database).newCacheObject(CACHE_CLASS_NAME));
    }

    /**
     * The underscore variants only delegate to the matching open or delete overload, so both names
     * behave identically.
     */
    public static com.selberix.classes.RegisteredObject _open(Database database, Oid oid) throws CacheException {
        return JavaMethodDef.open(database, oid);
    }

    /**
     * Passes oid.getData() to openCacheObject, so a null oid throws NullPointerException before
     * the server call; the result of newJavaInstance is cast to RegisteredObject.
     */
    public static com.selberix.classes.RegisteredObject open(Database database, Oid oid) throws CacheException {
        CacheObject cacheObject = ((SysDatabase)database).openCacheObject(CACHE_CLASS_NAME, oid.getData());
        return (com.selberix.classes.RegisteredObject) cacheObject.newJavaInstance();
    }

    public static com.selberix.classes.RegisteredObject _open(Database database, Oid oid, int n) throws CacheException {
        return JavaMethodDef.open(database, oid, n);
    }

    /**
     * Same as the two-argument open, but forwards n unchanged as a third argument to
     * openCacheObject.
     */
    public static com.selberix.classes.RegisteredObject open(Database database, Oid oid, int n) throws CacheException {
        CacheObject cacheObject = ((SysDatabase)database).openCacheObject(CACHE_CLASS_NAME, oid.getData(), n);
        return (com.selberix.classes.RegisteredObject) cacheObject.newJavaInstance();
    }

    /**
     * Deletes by Id through the database without opening or wrapping the object; the overload that
     * follows also forwards n.
     */
    public static void delete(Database database, Id id) throws CacheException {
        ((SysDatabase)database).deleteObject(CACHE_CLASS_NAME, id);
    }

    public static void delete(Database database, Id id, int n) throws CacheException {
        ((SysDatabase)database).deleteObject(CACHE_CLASS_NAME, id, n);
    }

    public static void _deleteId(Database database, Id id) throws CacheException {
        JavaMethodDef.delete(database, id);
    }

    public static void _deleteId(Database database, Id id, int n) throws CacheException {
        JavaMethodDef.delete(database, id, n);
    }

    public static String getCacheClassName() {
        return CACHE_CLASS_NAME;
    }

    /**
     * Returns class metadata taken from the wrapped handle rather than from the static name
     * string.
     */
    public CacheClass getCacheClass() throws CacheException {
        return mInternal.getCacheClass();
    }

    /**
     * Resolves this class reflectively by its full name so the inherited checker can compare its
     * members with the server class. If the class is moved or renamed, this literal must change
     * too, or classForName throws NoClassDefFoundError.
     */
    public static void checkAllFieldsValid(Database database) throws CacheException {
        Class clazz = classForName("com.selberix.classes.Compiler.LG.JavaMethodDef");
        checkAllFieldsValid(database, CACHE_CLASS_NAME, clazz);
    }

    public static void checkAllMethods(Database database) throws CacheException {
        Class clazz = classForName("com.selberix.classes.Compiler.LG.JavaMethodDef");
        checkAllMethods(database, CACHE_CLASS_NAME, clazz);
    }

    /**
     * Each check method passes the same static triple that the accessors use, so editing one field
     * keeps the getter, setter and check in step.
     */
    public static void checkisDefinedInClassValid(Database database) throws CacheException {
        checkZobjValid(database, CACHE_CLASS_NAME, "isDefinedInClass", isDefinedInClassIdx, isDefinedInClassSub, isDefinedInClassKey);
    }

    /**
     * The 0 argument is used for scalar properties (booleans and strings) and 1 for object-valued
     * ones (jargs and jres); the holder is converted with getBooleanValue.
     */
    public boolean getisDefinedInClass() throws CacheException {
        com.selberix.cache.Dataholder dataholder = mInternal.getProperty(isDefinedInClassIdx, isDefinedInClassSub, 0, "isDefinedInClass");
        return dataholder.getBooleanValue();
    }

    public void setisDefinedInClass(boolean bl) throws CacheException {
        com.selberix.cache.Dataholder dataholder = new com.selberix.cache.Dataholder(bl);
        mInternal.setProperty(isDefinedInClassIdx, isDefinedInClassSub, isDefinedInClassKey, 0, "isDefinedInClass", dataholder);
    }

    public static void checkisJavaMethodValid(Database database) throws CacheException {
        checkZobjValid(database, CACHE_CLASS_NAME, "isJavaMethod", isJavaMethodIdx, isJavaMethodSub, isJavaMethodKey);
    }

    public boolean getisJavaMethod() throws CacheException {
        com.selberix.cache.Dataholder dataholder = mInternal.getProperty(isJavaMethodIdx, isJavaMethodSub, 0, "isJavaMethod");
        return dataholder.getBooleanValue();
    }

    public void setisJavaMethod(boolean bl) throws CacheException {
        com.selberix.cache.Dataholder dataholder = new com.selberix.cache.Dataholder(bl);
        mInternal.setProperty(isJavaMethodIdx, isJavaMethodSub, isJavaMethodKey, 0, "isJavaMethod", dataholder);
    }

    public static void checkisSQLProcValid(Database database) throws CacheException {
        checkZobjValid(database, CACHE_CLASS_NAME, "isSQLProc", isSQLProcIdx, isSQLProcSub, isSQLProcKey);
    }

    public boolean getisSQLProc() throws CacheException {
        com.selberix.cache.Dataholder dataholder = mInternal.getProperty(isSQLProcIdx, isSQLProcSub, 0, "isSQLProc");
        return dataholder.getBooleanValue();
    }

    public void setisSQLProc(boolean bl) throws CacheException {
        com.selberix.cache.Dataholder dataholder = new com.selberix.cache.Dataholder(bl);
        mInternal.setProperty(isSQLProcIdx, isSQLProcSub, isSQLProcKey, 0, "isSQLProc", dataholder);
    }

    public static void checkjargsValid(Database database) throws CacheException {
        checkZobjValid(database, CACHE_CLASS_NAME, "jargs", jargsIdx, jargsSub, jargsKey);
    }

    /**
     * Object-valued read: a holder without a CacheObject means the property is unset, and null is
     * returned. Otherwise the server object is built as a Java List through newJavaInstance. The
     * class has no setter for jargs.
     */
    public java.util.List getjargs() throws CacheException {
        Dataholder dataholder = mInternal.getProperty(jargsIdx, jargsSub, 1, "jargs");
        CacheObject cacheObject = dataholder.getCacheObject();
        if (cacheObject == null) {
            return null;
        }
        return (java.util.List) cacheObject.newJavaInstance();
    }

    public static void checkjmethodNameValid(Database database) throws CacheException {
        checkZobjValid(database, CACHE_CLASS_NAME, "jmethodName", jmethodNameIdx, jmethodNameSub, jmethodNameKey);
    }

    /**
     * Returns the holder's string form of the jmethodName slot; sqlName is read the same way from
     * slot 18.
     */
    public String getjmethodName() throws CacheException {
        com.selberix.cache.Dataholder dataholder = mInternal.getProperty(jmethodNameIdx, jmethodNameSub, 0, "jmethodName");
        return dataholder.getString();
    }

    public void setjmethodName(String string) throws CacheException {
        com.selberix.cache.Dataholder dataholder = new com.selberix.cache.Dataholder(string);
        mInternal.setProperty(jmethodNameIdx, jmethodNameSub, jmethodNameKey, 0, "jmethodName", dataholder);
    }

    public static void checkjresValid(Database database) throws CacheException {
        checkZobjValid(database, CACHE_CLASS_NAME, "jres", jresIdx, jresSub, jresKey);
    }

    /**
     * Follows the same null rule as getjargs: null when the holder carries no object, otherwise a
     * JavaElemDef built from the server object.
     */
    public com.selberix.classes.Compiler.LG.JavaElemDef getjres() throws CacheException {
        Dataholder dataholder = mInternal.getProperty(jresIdx, jresSub, 1, "jres");
        CacheObject cacheObject = dataholder.getCacheObject();
        if (cacheObject == null) {
            return null;
        }
        return (com.selberix.classes.Compiler.LG.JavaElemDef) cacheObject.newJavaInstance();
    }

    /**
     * Wraps the JavaElemDef itself in a Dataholder; the 1 marks jres as object-valued, matching
     * the flag getjres reads with.
     */
    public void setjres(com.selberix.classes.Compiler.LG.JavaElemDef javaElemDef) throws CacheException {
        com.selberix.cache.Dataholder dataholder = new com.selberix.cache.Dataholder(javaElemDef);
        mInternal.setProperty(jresIdx, jresSub, jresKey, 1, "jres", dataholder);
    }

    public static void checksqlNameValid(Database database) throws CacheException {
        checkZobjValid(database, CACHE_CLASS_NAME, "sqlName", sqlNameIdx, sqlNameSub, sqlNameKey);
    }

    public String getsqlName() throws CacheException {
        com.selberix.cache.Dataholder dataholder = mInternal.getProperty(sqlNameIdx, sqlNameSub, 0, "sqlName");
        return dataholder.getString();
    }

    public void setsqlName(String string) throws CacheException {
        com.selberix.cache.Dataholder dataholder = new com.selberix.cache.Dataholder(string);
        mInternal.setProperty(sqlNameIdx, sqlNameSub, sqlNameKey, 0, "sqlName", dataholder);
    }

    /**
     * Each sys_ method packs its arguments into a Dataholder array in the server's parameter order
     * and calls runClassMethod with the class name, the server method name and 0. %ClassName takes
     * one boolean and returns a string.
     */
    public static String sys_ClassName(Database database, boolean bl) throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{new com.selberix.cache.Dataholder(bl)};
        Dataholder dataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "%ClassName", dataholderArray, 0);
        return dataholder.getString();
    }

    /**
     * The status returned by %Delete goes to database.parseStatus instead of being returned, so
     * callers get no value back.
     */
    public static void sys_Delete(Database database) throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{};
        Dataholder dataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "%Delete", dataholderArray, 0);
        database.parseStatus(dataholder);
    }

    public static void sys_Delete(Database database, Oid oid) throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{new com.selberix.cache.Dataholder(oid)};
        Dataholder dataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "%Delete", dataholderArray, 0);
        database.parseStatus(dataholder);
    }

    /**
     * The argument order is fixed: the Oid comes first, then n. For example, sys_Delete(db, oid,
     * 1) sends [oid, 1].
     */
    public static void sys_Delete(Database database, Oid oid, int n) throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{new com.selberix.cache.Dataholder(oid), new Dataholder(n)};
        Dataholder dataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "%Delete", dataholderArray, 0);
        database.parseStatus(dataholder);
    }

    /**
     * Deletes by a string id instead of an Oid; the overload after this one appends n as the
     * second argument.
     */
    public static void sys_DeleteId(Database database, String string) throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{new com.selberix.cache.Dataholder(string)};
        Dataholder dataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "%DeleteId", dataholderArray, 0);
        database.parseStatus(dataholder);
    }

    public static void sys_DeleteId(Database database, String string, int n) throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{new com.selberix.cache.Dataholder(string), new Dataholder(n)};
        Dataholder dataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "%DeleteId", dataholderArray, 0);
        database.parseStatus(dataholder);
    }

    /**
     * The overload without an argument sends an empty array; the one with a string sends a single
     * argument. Both return the server's string result.
     */
    public static String LogicalToOdbc(Database database) throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{};
        Dataholder dataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "LogicalToOdbc", dataholderArray, 0);
        return dataholder.getString();
    }

    public static String LogicalToOdbc(Database database, String string) throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{new com.selberix.cache.Dataholder(string)};
        Dataholder dataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "LogicalToOdbc", dataholderArray, 0);
        return dataholder.getString();
    }

    public static String OdbcToLogical(Database database) throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{};
        Dataholder dataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "OdbcToLogical", dataholderArray, 0);
        return dataholder.getString();
    }

    public static String OdbcToLogical(Database database, String string) throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{new com.selberix.cache.Dataholder(string)};
        Dataholder dataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "OdbcToLogical", dataholderArray, 0);
        return dataholder.getString();
    }

    /**
     * Instance calls go through mInternal.runInstanceMethod, so they act on this object rather
     * than on the class. The overload with an int sends n as its only argument.
     */
    public Oid jresGetObject() throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{};
        Dataholder dataholder = mInternal.runInstanceMethod("jresGetObject", dataholderArray, 0);
        return dataholder.getOid();
    }

    public Oid jresGetObject(int n) throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{new com.selberix.cache.Dataholder(n)};
        Dataholder dataholder = mInternal.runInstanceMethod("jresGetObject", dataholderArray, 0);
        return dataholder.getOid();
    }

    /**
     * Returns the referenced jres object's id as a string instead of an Oid.
     */
    public String jresGetObjectId() throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{};
        Dataholder dataholder = mInternal.runInstanceMethod("jresGetObjectId", dataholderArray, 0);
        return dataholder.getString();
    }

    public String jresGetObjectId(int n) throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{new com.selberix.cache.Dataholder(n)};
        Dataholder dataholder = mInternal.runInstanceMethod("jresGetObjectId", dataholderArray, 0);
        return dataholder.getString();
    }

    /**
     * These setters return a status, which is checked through getDatabase().parseStatus, the
     * database this object belongs to.
     */
    public void jresSetObject(Oid oid) throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{new com.selberix.cache.Dataholder(oid)};
        Dataholder dataholder = mInternal.runInstanceMethod("jresSetObject", dataholderArray, 0);
        getDatabase().parseStatus(dataholder);
    }

    public void jresSetObjectId(String string) throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{new com.selberix.cache.Dataholder(string)};
        Dataholder dataholder = mInternal.runInstanceMethod("jresSetObjectId", dataholderArray, 0);
        getDatabase().parseStatus(dataholder);
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError and keeps the original
     * as its cause, so the check methods need only declare CacheException. The cast is required
     * because initCause returns Throwable.
     */
    static Class classForName(String string) {
        try {
            return Class.forName(string);
        }
        catch (ClassNotFoundException classNotFoundException) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classNotFoundException);
        }
    }
}
