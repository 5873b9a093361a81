/*
 * Lets Java code create, open, delete and check objects of the server class named by
 * CACHE_CLASS_NAME, which adds the object-valued jarg property to MetaMtdArgDef. Reads and writes
 * of jarg go through the inherited mInternal handle, and static operations cast the Database to
 * SysDatabase and route by the class name. jarg can also be read or set by reference through
 * server instance methods that work with an Oid or a string id.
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
 * Inherits mInternal, getDatabase, checkZobjValid and the checkAll helpers from its superclass
 * chain, which calls them without declaring them.
 */
public class JavaMtdArgDef extends MetaMtdArgDef implements java.io.Serializable  {
    /**
     * Fixed serialization id; changing it breaks deserialization of data written with the old
     * value.
     */
    private static final long serialVersionUID = 3865L;
    private static String CACHE_CLASS_NAME = "%Compiler.LG.JavaMtdArgDef";
    /**
     * The jarg slots differ: getjarg reads Idx 7 with Sub 0, while setjarg and checkjargValid also
     * pass Key 6. Keep all three fields matched to the server.
     */
    private static int jargIdx = 7;
    private static int jargSub = 0;
    private static int jargKey = 6;

    /**
     * Wraps an existing handle; the other constructors and factories pass a newly created one to
     * the same superclass constructor.
     */
    public JavaMtdArgDef(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    /**
     * Forwards the string as an extra argument to newCacheObject; the constructor taking only a
     * Database omits it. Both throw ClassCastException if the Database is not a SysDatabase.
     */
    public JavaMtdArgDef(Database database, String string) throws CacheException {
        super(((SysDatabase)database).newCacheObject(CACHE_CLASS_NAME, string));
    }

    /**
     * Uses newClientObject rather than newCacheObject and wraps the handle directly.
     */
    public static com.selberix.classes.RegisteredObject createClientObject(Database database) throws CacheException {
        CacheObject cacheObject = ((SysDatabase)database).newClientObject(CACHE_CLASS_NAME);
        return new JavaMtdArgDef(cacheObject);
    }

    /**
     * Rebuilds the object from bytes and casts the result of newJavaInstance to SerialObject.
     */
    public static com.selberix.classes.SerialObject open(Database database, byte[] byArray) throws CacheException {
        CacheObject cacheObject = ((SysDatabase)database).deserializeObject(CACHE_CLASS_NAME, byArray);
        return (com.selberix.classes.SerialObject) cacheObject.newJavaInstance();
    }

    public JavaMtdArgDef(Database database) throws CacheException {
        super(((SysDatabase)database).newCacheObject(CACHE_CLASS_NAME));
    }

    /**
     * Only delegates to open with the same arguments.
     */
    public static com.selberix.classes.RegisteredObject _open(Database database, Oid oid) throws CacheException {
        return JavaMtdArgDef.open(database, oid);
    }

    /**
     * Dereferences oid.getData(), so a null oid throws NullPointerException before any server
     * call.
     */
    public static com.selberix.classes.RegisteredObject open(Database database, Oid oid) throws CacheException {
        CacheObject cacheObject = ((SysDatabase)database).openCacheObject(CACHE_CLASS_NAME, oid.getData());
        return (com.selberix.classes.RegisteredObject) cacheObject.newJavaInstance();
    }

    public static com.selberix.classes.RegisteredObject _open(Database database, Oid oid, int n) throws CacheException {
        return JavaMtdArgDef.open(database, oid, n);
    }

    /**
     * Forwards n unchanged as the third argument to openCacheObject.
     */
    public static com.selberix.classes.RegisteredObject open(Database database, Oid oid, int n) throws CacheException {
        CacheObject cacheObject = ((SysDatabase)database).openCacheObject(CACHE_CLASS_NAME, oid.getData(), n);
        return (com.selberix.classes.RegisteredObject) cacheObject.newJavaInstance();
    }

    /**
     * Deletes by Id through the database without opening the object; the overload that follows
     * also passes n.
     */
    public static void delete(Database database, Id id) throws CacheException {
        ((SysDatabase)database).deleteObject(CACHE_CLASS_NAME, id);
    }

    public static void delete(Database database, Id id, int n) throws CacheException {
        ((SysDatabase)database).deleteObject(CACHE_CLASS_NAME, id, n);
    }

    /**
     * The _deleteId variants only delegate to delete.
     */
    public static void _deleteId(Database database, Id id) throws CacheException {
        JavaMtdArgDef.delete(database, id);
    }

    public static void _deleteId(Database database, Id id, int n) throws CacheException {
        JavaMtdArgDef.delete(database, id, n);
    }

    public static String getCacheClassName() {
        return CACHE_CLASS_NAME;
    }

    /**
     * Returns class metadata from the wrapped handle rather than from the static name.
     */
    public CacheClass getCacheClass() throws CacheException {
        return mInternal.getCacheClass();
    }

    /**
     * Loads this class by its full name for the inherited checker, so the literal must follow any
     * rename or move.
     */
    public static void checkAllFieldsValid(Database database) throws CacheException {
        Class clazz = classForName("com.selberix.classes.Compiler.LG.JavaMtdArgDef");
        checkAllFieldsValid(database, CACHE_CLASS_NAME, clazz);
    }

    public static void checkAllMethods(Database database) throws CacheException {
        Class clazz = classForName("com.selberix.classes.Compiler.LG.JavaMtdArgDef");
        checkAllMethods(database, CACHE_CLASS_NAME, clazz);
    }

    /**
     * Passes the same Idx/Sub/Key triple that the accessors use.
     */
    public static void checkjargValid(Database database) throws CacheException {
        checkZobjValid(database, CACHE_CLASS_NAME, "jarg", jargIdx, jargSub, jargKey);
    }

    /**
     * The 1 marks jarg as object-valued. With no CacheObject in the holder the result is null;
     * otherwise it is built as a JavaElemDef.
     */
    public com.selberix.classes.Compiler.LG.JavaElemDef getjarg() throws CacheException {
        Dataholder dataholder = mInternal.getProperty(jargIdx, jargSub, 1, "jarg");
        CacheObject cacheObject = dataholder.getCacheObject();
        if (cacheObject == null) {
            return null;
        }
        return (com.selberix.classes.Compiler.LG.JavaElemDef) cacheObject.newJavaInstance();
    }

    /**
     * Stores the JavaElemDef in a Dataholder, with the same object flag 1 that getjarg reads with.
     */
    public void setjarg(com.selberix.classes.Compiler.LG.JavaElemDef javaElemDef) throws CacheException {
        com.selberix.cache.Dataholder dataholder = new com.selberix.cache.Dataholder(javaElemDef);
        mInternal.setProperty(jargIdx, jargSub, jargKey, 1, "jarg", dataholder);
    }

    /**
     * Class methods send their arguments in the server's parameter order through runClassMethod
     * with 0 as the last argument.
     */
    public static String sys_ClassName(Database database, boolean bl) throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{new com.selberix.cache.Dataholder(bl)};
        Dataholder dataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "%ClassName", dataholderArray, 0);
        return dataholder.getString();
    }

    /**
     * The status result goes to parseStatus rather than being returned.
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
     * Sends [oid, n] in that order; for example, n = 1 gives [oid, 1].
     */
    public static void sys_Delete(Database database, Oid oid, int n) throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{new com.selberix.cache.Dataholder(oid), new com.selberix.cache.Dataholder(n)};
        Dataholder dataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "%Delete", dataholderArray, 0);
        database.parseStatus(dataholder);
    }

    /**
     * Deletes by a string id; the overload that follows appends n.
     */
    public static void sys_DeleteId(Database database, String string) throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{new com.selberix.cache.Dataholder(string)};
        Dataholder dataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "%DeleteId", dataholderArray, 0);
        database.parseStatus(dataholder);
    }

    public static void sys_DeleteId(Database database, String string, int n) throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{new com.selberix.cache.Dataholder(string), new com.selberix.cache.Dataholder(n)};
        Dataholder dataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "%DeleteId", dataholderArray, 0);
        database.parseStatus(dataholder);
    }

    /**
     * Sends an empty argument array and returns the string result; the overload with a string
     * sends it as the only argument.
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
     * Runs on this instance through runInstanceMethod and returns the Oid of the jarg reference;
     * the int overload sends n as the only argument.
     */
    public Oid jargGetObject() throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{};
        Dataholder dataholder = mInternal.runInstanceMethod("jargGetObject", dataholderArray, 0);
        return dataholder.getOid();
    }

    public Oid jargGetObject(int n) throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{new com.selberix.cache.Dataholder(n)};
        Dataholder dataholder = mInternal.runInstanceMethod("jargGetObject", dataholderArray, 0);
        return dataholder.getOid();
    }

    /**
     * Like jargGetObject, but returns the id as a string.
     */
    public String jargGetObjectId() throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{};
        Dataholder dataholder = mInternal.runInstanceMethod("jargGetObjectId", dataholderArray, 0);
        return dataholder.getString();
    }

    public String jargGetObjectId(int n) throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{new com.selberix.cache.Dataholder(n)};
        Dataholder dataholder = mInternal.runInstanceMethod("jargGetObjectId", dataholderArray, 0);
        return dataholder.getString();
    }

    /**
     * The returned status is checked through getDatabase().parseStatus, the database this object
     * belongs to.
     */
    public void jargSetObject(Oid oid) throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{new com.selberix.cache.Dataholder(oid)};
        Dataholder dataholder = mInternal.runInstanceMethod("jargSetObject", dataholderArray, 0);
        getDatabase().parseStatus(dataholder);
    }

    public void jargSetObjectId(String string) throws CacheException {
        Dataholder[] dataholderArray = new Dataholder[]{new com.selberix.cache.Dataholder(string)};
        Dataholder dataholder = mInternal.runInstanceMethod("jargSetObjectId", dataholderArray, 0);
        getDatabase().parseStatus(dataholder);
    }

    /**
     * Rethrows ClassNotFoundException as a NoClassDefFoundError with the original as its cause;
     * the cast is needed because initCause returns Throwable.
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
