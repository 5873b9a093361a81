/*
 * JavaBlock is a Java-side proxy for the database class named in CACHE_CLASS_NAME. Each property
 * read or write goes through the inherited mInternal object, which receives that property's fixed
 * slot indices and its name. Each class or instance method is called by name, with its arguments
 * packed into a Dataholder array. An instance either wraps a CacheObject the caller already holds,
 * creates a new database object, or comes from open, which turns the returned CacheObject into a
 * Java instance with newJavaInstance. The static check methods compare this class against the
 * database class definition and share one lazily loaded Class reference.
 */
package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.RegisteredObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheReader;
import com.selberix.objects.CacheWriter;
import com.selberix.objects.Database;
import com.selberix.objects.Oid;
import com.selberix.objects.reflect.CacheClass;

import java.io.Serializable;
import java.util.List;

public class JavaBlock extends RegisteredObject implements Serializable {
    /**
     * Serialization only accepts a stored form whose serialVersionUID matches this value, so
     * changing it breaks reading instances serialized earlier.
     */
    private static final long serialVersionUID = 4288L;
    /**
     * Every constructor, open, check and class-method call in this class passes this name, so it
     * must match the database class exactly.
     */
    private static String CACHE_CLASS_NAME = "%Compiler.LG.JavaBlock";

    /**
     * Wraps an existing CacheObject without any database round trip.
     */
    public JavaBlock(CacheObject cacheObject) throws CacheException{
        super(cacheObject);
    }


    //Constructors
    public JavaBlock(Database db, String jid) throws CacheException{
        // Creates a new database object carrying the given id string; db must really be a
        // SysDatabase, or the cast throws ClassCastException.
        super(((SysDatabase)db).newCacheObject(CACHE_CLASS_NAME, jid));
    }
    public JavaBlock(Database db) throws CacheException{
        // Same as the constructor above but without an id.
        super(((SysDatabase)db).newCacheObject(CACHE_CLASS_NAME));
    }


    /**
     * Opens a stored object by id by running the class method %Open with the id as its only
     * argument.
     */
    public static JavaBlock open(Database db, String jid) throws CacheException {
        Dataholder[] dArr = new Dataholder[1];
        dArr[0] = new Dataholder(24, jid);
        CacheObject ret = ((SysDatabase)db).runClassMethod(CACHE_CLASS_NAME, "%Open", dArr, 1).getCacheObject();
        // A missing object yields null instead of an exception; otherwise the cast to JavaBlock
        // throws ClassCastException if newJavaInstance built another type.
        if(ret == null)
            return null;
        else
            return (JavaBlock)ret.newJavaInstance();
    }

    /**
     * Delegates to open(db, oid, i) with the same arguments and result.
     */
    public static RegisteredObject _open(Database db, Oid oid, int i) throws CacheException {
        return open(db, oid, i);
    }

    public static RegisteredObject open(Database db, Oid oid, int i) throws CacheException {
        // Passes the raw oid data and the int i straight to openCacheObject; the result is typed
        // only as RegisteredObject, so callers cast it themselves.
        CacheObject cacheObj = ((SysDatabase)db).openCacheObject(CACHE_CLASS_NAME, oid.getData(), i);
        RegisteredObject ro = (RegisteredObject)cacheObj.newJavaInstance();
        return ro;
    }

    public static String getCacheClassName()
    {
        return CACHE_CLASS_NAME;
    }

    public CacheClass getCacheClass() throws CacheException
    {
        return mInternal.getCacheClass();
    }

    public static void checkAllFieldsValid(Database db) throws CacheException
    {
        // The first call loads the Class by name and stores it in javaBlockClass; later calls
        // reuse the stored reference.
        checkAllFieldsValid(db, CACHE_CLASS_NAME, javaBlockClass == null ? (javaBlockClass = JavaBlock.class$("com.selberix.classes.Compiler.LG.JavaBlock")) : javaBlockClass);
    }

    public static void checkAllMethods(Database db) throws CacheException
    {
        // Shares the cached javaBlockClass with checkAllFieldsValid, so whichever runs first does
        // the loading.
        checkAllMethods(db, CACHE_CLASS_NAME, javaBlockClass == null ? (javaBlockClass = JavaBlock.class$("com.selberix.classes.Compiler.LG.JavaBlock")) : javaBlockClass);
    }

    public static void checkAllowedExceptionsValid(Database db) throws CacheException
    {
        // Each checkXValid method passes its property name and that property's three slot indices;
        // the same pattern repeats for every property below.
        checkZobjValid(db, CACHE_CLASS_NAME, "AllowedExceptions", allowedExceptionsI, allowedExceptionsJ, allowedExceptionsK);
    }

    public List getAllowedExceptions() throws CacheException
    {
        // Object-valued properties pass 1 as the fourth argument where scalar ones pass 0; an
        // unset value yields null, and anything else becomes an untyped List.
        CacheObject ret = mInternal.getProperty(allowedExceptionsI, allowedExceptionsJ, 1, "AllowedExceptions").getCacheObject();
        if(ret == null)
            return null;
        else
            return (List)ret.newJavaInstance();
    }


    public static void checkEagerFetchRequiredValid(Database db) throws CacheException
    {
        checkZobjValid(db, CACHE_CLASS_NAME, "EagerFetchRequired", eagerFetchRequiredI, eagerFetchRequiredJ, eagerFetchRequiredK);
    }

    public boolean getEagerFetchRequired() throws CacheException
    {
        // Read as a boolean through getBooleanValue on the returned holder.
        return mInternal.getProperty(eagerFetchRequiredI, eagerFetchRequiredJ, 0, "EagerFetchRequired").getBooleanValue();
    }

    public void setEagerFetchRequired(boolean arg) throws CacheException
    {
        Dataholder dARG = new Dataholder(arg);
        // Setters pass the K index as well, which getters never use.
        mInternal.setProperty(eagerFetchRequiredI, eagerFetchRequiredJ, eagerFetchRequiredK, 0, "EagerFetchRequired", dARG);
    }


    public static void checkExtendsValid(Database db) throws CacheException
    {
        checkZobjValid(db, CACHE_CLASS_NAME, "Extends", extendsI, extendsJ, extendsK);
    }

    public String getExtends() throws CacheException
    {
        // String properties come back through getString on the returned holder.
        return mInternal.getProperty(extendsI, extendsJ, 0, "Extends").getString();
    }

    public void setExtends(String arg) throws CacheException
    {
        Dataholder dARG = new Dataholder(arg);
        mInternal.setProperty(extendsI, extendsJ, extendsK, 0, "Extends", dARG);
    }


    public static void checkIdPlaceholderValid(Database db) throws CacheException
    {
        checkZobjValid(db, CACHE_CLASS_NAME, "IdPlaceholder", idPlaceholderI, idPlaceholderJ, idPlaceholderK);
    }

    public String getIdPlaceholder() throws CacheException
    {
        return mInternal.getProperty(idPlaceholderI, idPlaceholderJ, 0, "IdPlaceholder").getString();
    }

    public void setIdPlaceholder(String arg) throws CacheException
    {
        Dataholder dARG = new Dataholder(arg);
        mInternal.setProperty(idPlaceholderI, idPlaceholderJ, idPlaceholderK, 0, "IdPlaceholder", dARG);
    }

    public static void checkImplementsValid(Database db) throws CacheException
    {
        checkZobjValid(db, CACHE_CLASS_NAME, "Implements", implementsI, implementsJ, implementsK);
    }

    public String getImplements() throws CacheException
    {
        return mInternal.getProperty(implementsI, implementsJ, 0, "Implements").getString();
    }

    public void setImplements(String arg) throws CacheException
    {
        Dataholder dARG = new Dataholder(arg);
        mInternal.setProperty(implementsI, implementsJ, implementsK, 0, "Implements", dARG);
    }


    public static void checkIncludeCodeValid(Database db) throws CacheException
    {
        checkZobjValid(db, CACHE_CLASS_NAME, "IncludeCode", includeCodeI, includeCodeJ, includeCodeK);
    }

    public CacheReader getIncludeCodeIn() throws CacheException
    {
        // IncludeCode is fetched as an object and handed to the database for a reader; each call
        // reads the property again rather than reusing an earlier stream.
        CacheObject cobj = mInternal.getProperty(includeCodeI, includeCodeJ, 1, "IncludeCode").getCacheObject();
        return mInternal.getDatabase().getReader(cobj);
    }

    public CacheWriter getIncludeCodeOut() throws CacheException
    {
        // Fetches the same IncludeCode object as getIncludeCodeIn but asks the database for a
        // writer instead.
        CacheObject cobj = mInternal.getProperty(includeCodeI, includeCodeJ, 1, "IncludeCode").getCacheObject();
        return mInternal.getDatabase().getWriter(cobj);
    }


    public static void checkJavaShortNameValid(Database db) throws CacheException
    {
        checkZobjValid(db, CACHE_CLASS_NAME, "JavaShortName", javaShortNameI, javaShortNameJ, javaShortNameK);
    }

    public JavaBlockNameSet getJavaShortName() throws CacheException
    {
        // JavaShortName holds a JavaBlockNameSet object, null when unset.
        CacheObject ret = mInternal.getProperty(javaShortNameI, javaShortNameJ, 1, "JavaShortName").getCacheObject();
        if(ret == null)
            return null;
        else
            return (JavaBlockNameSet)ret.newJavaInstance();
    }

    public void setJavaShortName(JavaBlockNameSet arg) throws CacheException
    {
        Dataholder dARG = new Dataholder(arg);
        // The name set is wrapped in a Dataholder and stored with mode 1, like the other
        // object-valued properties.
        mInternal.setProperty(javaShortNameI, javaShortNameJ, javaShortNameK, 1, "JavaShortName", dARG);
    }

    public static void checkPackageValid(Database db) throws CacheException
    {
        checkZobjValid(db, CACHE_CLASS_NAME, "Package", packageI, packageJ, packageK);
    }

    public JavaBlockNameSet getPackage() throws CacheException
    {
        // Package uses the same JavaBlockNameSet type as JavaShortName but its own slot indices.
        CacheObject ret = mInternal.getProperty(packageI, packageJ, 1, "Package").getCacheObject();
        if(ret == null)
            return null;
        else
            return (JavaBlockNameSet)ret.newJavaInstance();
    }

    public void setPackage(JavaBlockNameSet arg) throws CacheException
    {
        Dataholder dARG = new Dataholder(arg);
        mInternal.setProperty(packageI, packageJ, packageK, 1, "Package", dARG);
    }

    public static void checkProjectionModeValid(Database db) throws CacheException
    {
        checkZobjValid(db, CACHE_CLASS_NAME, "ProjectionMode", projectionModeI, projectionModeJ, projectionModeK);
    }

    public String getProjectionMode() throws CacheException
    {
        return mInternal.getProperty(projectionModeI, projectionModeJ, 0, "ProjectionMode").getString();
    }

    public void setProjectionMode(String arg) throws CacheException
    {
        Dataholder dARG = new Dataholder(arg);
        mInternal.setProperty(projectionModeI, projectionModeJ, projectionModeK, 0, "ProjectionMode", dARG);
    }


    public static void checkResolveNameCollisionsValid(Database db) throws CacheException
    {
        checkZobjValid(db, CACHE_CLASS_NAME, "ResolveNameCollisions", resolveNameCollisionsI, resolveNameCollisionsJ, resolveNameCollisionsK);
    }

    public boolean getResolveNameCollisions() throws CacheException
    {
        return mInternal.getProperty(resolveNameCollisionsI, resolveNameCollisionsJ, 0, "ResolveNameCollisions").getBooleanValue();
    }

    public void setResolveNameCollisions(boolean arg) throws CacheException
    {
        Dataholder dARG = new Dataholder(arg);
        mInternal.setProperty(resolveNameCollisionsI, resolveNameCollisionsJ, resolveNameCollisionsK, 0, "ResolveNameCollisions", dARG);
    }


    public static void checkUseSameNamesValid(Database db) throws CacheException
    {
        checkZobjValid(db, CACHE_CLASS_NAME, "UseSameNames", useSameNamesI, useSameNamesJ, useSameNamesK);
    }

    public boolean getUseSameNames() throws CacheException
    {
        return mInternal.getProperty(useSameNamesI, useSameNamesJ, 0, "UseSameNames").getBooleanValue();
    }

    public void setUseSameNames(boolean arg) throws CacheException
    {
        Dataholder dARG = new Dataholder(arg);
        mInternal.setProperty(useSameNamesI, useSameNamesJ, useSameNamesK, 0, "UseSameNames", dARG);
    }


    //Class methods
    public static String sys_ClassName(Database db, boolean flag) throws CacheException {
          Dataholder[] dArr = new Dataholder[1];
          dArr[0] = new Dataholder(flag);
          // Runs %ClassName with the flag as its only argument and returns its string result.
          Dataholder ret = ((SysDatabase)db).runClassMethod(CACHE_CLASS_NAME, "%ClassName", dArr, 0);
          return ret.getString();
    }

    public void sys_Save(String var) throws CacheException {
          Dataholder[] dArr = new Dataholder[1];
          dArr[0] = new Dataholder(var);
          // %Save returns a status rather than a value, so its result goes to the database's
          // parseStatus for interpretation.
          Dataholder ret = mInternal.runInstanceMethod("%Save", dArr, 0);
          getDatabase().parseStatus(ret);
    }
    public static JavaBlock GetTest(Database db) throws CacheException
    {
        Dataholder[] dArr = new Dataholder[0];
        // Calls the class method GetTest with no arguments; a missing result yields null.
        CacheObject ret = ((SysDatabase)db).runClassMethod(CACHE_CLASS_NAME, "GetTest", dArr, 1).getCacheObject();
        if(ret == null)
            return null;
        else
            return (JavaBlock)ret.newJavaInstance();
    }

    public String IncludeCodeGetObjectId() throws CacheException
    {
        Dataholder[] dArr = new Dataholder[0];
        // Both IncludeCodeGetObjectId overloads call the same database method; this one sends no
        // arguments.
        return mInternal.runInstanceMethod("IncludeCodeGetObjectId", dArr, 0).getString();
    }

    public String IncludeCodeGetObjectId(int i) throws CacheException
    {
        Dataholder[] dArr = new Dataholder[1];
        // This overload sends the int as a single argument.
        dArr[0] = new Dataholder(i);
        return mInternal.runInstanceMethod("IncludeCodeGetObjectId", dArr, 0).getString();
    }

    //Property slot indices passed to getProperty/setProperty/checkZobjValid
    private static int allowedExceptionsI = 2, allowedExceptionsJ = 0, allowedExceptionsK = 1;
    private static int eagerFetchRequiredI = 3, eagerFetchRequiredJ = 0, eagerFetchRequiredK = 3;
    private static int extendsI = 4, extendsJ = 0, extendsK = 4;
    private static int idPlaceholderI = 5, idPlaceholderJ = 0, idPlaceholderK = 5;
    private static int implementsI = 6, implementsJ = 0, implementsK = 6;
    private static int includeCodeI = 8, includeCodeJ = 0, includeCodeK = 7;
    private static int javaShortNameI = 10, javaShortNameJ = 0, javaShortNameK = 9;
    private static int packageI = 12, packageJ = 0, packageK = 11;
    private static int projectionModeI = 13, projectionModeJ = 0, projectionModeK = 13;
    private static int resolveNameCollisionsI = 14, resolveNameCollisionsJ = 0, resolveNameCollisionsK = 14;
    private static int useSameNamesI = 15, useSameNamesJ = 0, useSameNamesK = 15;

    /**
     * Null until the first checkAllFieldsValid or checkAllMethods call fills it.
     */
    static Class javaBlockClass;

    // Loads a class by its fully qualified name
    static Class class$(String name) {
        try
        {
            return Class.forName(name);

        } catch(ClassNotFoundException e)
        {
            // Turns the checked ClassNotFoundException into an unchecked error and keeps the
            // original exception as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }


}
