/*
 * JavaBlockNameSet is a database proxy holding three string properties, Implementation, Interface
 * and Pojo, which JavaBlock uses as the type of its JavaShortName and Package properties. Each
 * getter and setter forwards to the inherited mInternal with that property's slot indices and
 * name. The static checks compare this class's fields and methods against the database class,
 * sharing a Class reference that class$ loads on first use.
 */
package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.RegisteredObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.reflect.CacheClass;

import java.io.Serializable;

public class JavaBlockNameSet extends RegisteredObject implements Serializable {
    private static final long serialVersionUID = 1772L;
    /**
     * Every constructor, check and class-method call here passes this database class name.
     */
    private static String CACHE_CLASS_NAME = "%Compiler.LG.JavaBlockNameSet";

    public JavaBlockNameSet(CacheObject cacheObject)
            throws CacheException
    {
        // Wraps an existing CacheObject without contacting the database.
        super(cacheObject);
    }


    //Constructors
    public JavaBlockNameSet(Database db, String jid) throws CacheException{
        // Creates a new database object with the given id; db must be a SysDatabase, or the cast
        // throws ClassCastException.
        super(((SysDatabase)db).newCacheObject(CACHE_CLASS_NAME, jid));
    }

    public JavaBlockNameSet(Database db) throws CacheException{
        // Creates a new database object without an id.
        super(((SysDatabase)db).newCacheObject(CACHE_CLASS_NAME));
    }

    public static String getCacheClassName() {
        return CACHE_CLASS_NAME;
    }

    public CacheClass getCacheClass() throws CacheException {
        return mInternal.getCacheClass();
    }

    public static void checkAllFieldsValid(Database db) throws CacheException {
        // Loads the Class on the first call and stores it in javaBlockNameSetClass; later calls,
        // including checkAllMethods, reuse it.
        checkAllFieldsValid(db, CACHE_CLASS_NAME, javaBlockNameSetClass == null ? (javaBlockNameSetClass = JavaBlockNameSet.class$("com.selberix.classes.Compiler.LG.JavaBlockNameSet")) : javaBlockNameSetClass);
    }

    public static void checkAllMethods(Database db) throws CacheException {
        checkAllMethods(db, CACHE_CLASS_NAME, javaBlockNameSetClass == null ? (javaBlockNameSetClass = JavaBlockNameSet.class$("com.selberix.classes.Compiler.LG.JavaBlockNameSet")) : javaBlockNameSetClass);
    }


    public static void checkImplementationValid(Database db) throws CacheException
    {
        // Passes the property name with its three slot indices, as every check method in this
        // class does.
        checkZobjValid(db, CACHE_CLASS_NAME, "Implementation", implementationI, implementationJ, implementationK);
    }

    public String getImplementation() throws CacheException
    {
        // Scalar string read, so the fourth argument is 0.
        return mInternal.getProperty(implementationI, implementationJ, 0, "Implementation").getString();
    }

    public void setImplementation(String arg) throws CacheException
    {
        Dataholder dARG = new Dataholder(arg);
        // Writes go through setProperty, which also takes the K index.
        mInternal.setProperty(implementationI, implementationJ, implementationK, 0, "Implementation", dARG);
    }


    public static void checkInterfaceValid(Database db) throws CacheException
    {
        checkZobjValid(db, CACHE_CLASS_NAME, "Interface", interfaceI, interfaceJ, interfaceK);
    }

    public String getInterface() throws CacheException
    {
        return mInternal.getProperty(interfaceI, interfaceJ, 0, "Interface").getString();
    }

    public void setInterface(String arg) throws CacheException
    {
        Dataholder dARG = new Dataholder(arg);
        mInternal.setProperty(interfaceI, interfaceJ, interfaceK, 0, "Interface", dARG);
    }


    public static void checkPojoValid(Database db) throws CacheException
    {
        checkZobjValid(db, CACHE_CLASS_NAME, "Pojo", pojoI, pojoJ, pojoK);
    }

    public String getPojo() throws CacheException
    {
        return mInternal.getProperty(pojoI, pojoJ, 0, "Pojo").getString();
    }

    public void setPojo(String arg) throws CacheException
    {
        Dataholder dARG = new Dataholder(arg);
        mInternal.setProperty(pojoI, pojoJ, pojoK, 0, "Pojo", dARG);
    }



    //Class methods
    public static String sys_ClassName(Database db, boolean flag) throws CacheException {
        Dataholder[] dArr = new Dataholder[1];
        dArr[0] = new Dataholder(flag);
        // Runs %ClassName with the flag as its only argument and returns its string result.
        Dataholder ret = ((SysDatabase)db).runClassMethod(CACHE_CLASS_NAME, "%ClassName", dArr, 0);
        return ret.getString();
    }

    //Loads a class by its fully qualified name
    static Class class$(String name) {
        try
        {
            // A class that cannot be found ends up as a NoClassDefFoundError carrying the
            // ClassNotFoundException as its cause.
            return Class.forName(name);

        } catch(ClassNotFoundException e)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    //Property slot indices passed to getProperty/setProperty/checkZobjValid
    private static int implementationI = 1, implementationJ = 0, implementationK = 1;
    private static int interfaceI = 2, interfaceJ = 0, interfaceK = 2;
    private static int pojoI = 3, pojoJ = 0, pojoK = 3;


    /**
     * Stays null until the first checkAllFieldsValid or checkAllMethods call.
     */
    static Class javaBlockNameSetClass;

}
