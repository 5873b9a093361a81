/*
 * Holds a Cache class's metadata for inspection only. Each constructor loads the definition from
 * the database's read-only view, from a ProtoMetadataFactory or from a given JavaClassDef, then
 * registers the instance with the SysDatabase under its Java class name. The create* methods
 * return introspector variants of columns, fields, methods, arguments and query definitions.
 * createClass builds related classes from the same kind of source this instance came from.
 * Object-level operations that take an id or key return null or throw
 * UnsupportedOperationException, so instances carry structure but no data access.
 */
package com.selberix.cache.metadata;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.classes.Compiler.LG.JavaColumnDef;
import com.selberix.classes.Compiler.LG.JavaMethodDef;
import com.selberix.classes.Compiler.LG.JavaMtdArgDef;
import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.classes.Compiler.LG.MetaQueryDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;
import com.selberix.objects.reflect.CacheArgument;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheMethod;
import com.selberix.objects.reflect.CacheQueryDefinition;
import com.selberix.objects.reflect.SQLColumn;

public class CacheClassIntrospector extends CacheClassMetadataImpl implements CacheClass {
    /**
     * Set by init only after the superclass constructor has returned; both createClass overloads
     * pass it on to the new introspector.
     */
    private SysDatabase mDB;

    /**
     * Serial flag given at construction and reused by createClass(String); it stays false for
     * factory-built and JavaClassDef-built instances.
     */
    private boolean mKeepSerial = false;
    /**
     * Non-null only when built from a ProtoMetadataFactory; createClass(String) checks it to
     * choose between the factory and the database constructor.
     */
    private ProtoMetadataFactory mMPF = null;

    /**
     * db must be a SysDatabase, or the cast throws ClassCastException before any metadata is read;
     * the lg string is passed straight to the superclass.
     */
    public CacheClassIntrospector(Database db, String pJavaName, String lg, boolean serial) throws CacheException {
        super(((SysDatabase)db).getReadOnlyDatabase(), pJavaName, lg, serial, true, false);
        mKeepSerial = serial;
        init(db);
    }

    /**
     * Takes the class definition from the factory instead of the database, and keeps the factory
     * so related classes are loaded the same way.
     */
    public CacheClassIntrospector(Database db, String javaClassName, ProtoMetadataFactory mpf) throws CacheException {
        super(mpf.getJavaClassDef(javaClassName));
        
        mKeepSerial = false;
        mMPF = mpf;
        init(db);
    }

    public CacheClassIntrospector(Database db, String pJavaName, String lg) throws CacheException {
        this(db, pJavaName, lg, false);
    }

    /**
     * Same as the four-argument constructor with an empty lg string.
     */
    public CacheClassIntrospector(Database db, String pJavaName, boolean serial) throws CacheException {
        super(((SysDatabase)db).getReadOnlyDatabase(), pJavaName, "", serial, true,false);
        mKeepSerial = serial;
        init(db);
    }

    public CacheClassIntrospector(Database db, String pJavaName) throws CacheException {
        this(db, pJavaName, false);
    }

    /**
     * Every constructor calls this last, so the instance is registered only after its metadata has
     * been built; a failure in the superclass leaves nothing registered.
     */
    private final void init(Database db) throws CacheException {
        mDB = (SysDatabase)db;
        mDB.addClass(this, this.getJavaClassName());
    }
    
    /**
     * Used by createClass(JavaClassDef); with no factory and a false serial flag, a later
     * createClass(String) on this instance takes the database path.
     */
    public CacheClassIntrospector(Database db, JavaClassDef jcd)
        throws CacheException {

        super(jcd);

        init(db);
    }

    public void close() {
    }

    /**
     * Resolves the class by name with Class.forName and wraps a missing class in a CacheException
     * that names both the Java class and the Cache class.
     */
    public Class getJavaClass() throws CacheException {
        try {
            return Class.forName(getJavaClassName());
        } catch (ClassNotFoundException ce) {
            throw new CacheException(ce, "Java class " + getJavaClassName() + " for Cache class " + getName() + " was not found");
        }
    }
    
    public SysDatabase getDatabase () {
        return mDB;
    }

    public Object newInstance(String id) throws CacheException {
        return null; // not applicable, returns nothing
    }

    public Object newInstance(CacheObject obj) throws CacheException {
        return null; // not applicable, returns nothing
    }

    public Object newInstance(CacheObject obj, boolean embedded) throws CacheException {
        return null; // not applicable, returns nothing
    }

    public Object createClientObject() throws CacheException {
        throw new UnsupportedOperationException("Method createClientObject() is not implemented in class com.selberix.cache.metadata.CacheClassIntrospector");
    }

    public Object openObject(Id id) throws CacheException {
        return null;// not applicable, returns nothing
    }

    public Object openObject(Oid oid) throws CacheException {
        return null;// not applicable, returns nothing
    }

    public void deleteObject(Id id) throws CacheException {
        throw new UnsupportedOperationException("Method deleteObject() is not implemented in class com.selberix.cache.metadata.CacheClassIntrospector");
    }

    public CacheClass createClass(JavaClassDef jcd) throws CacheException {
        return (new CacheClassIntrospector(mDB, jcd));
    }

    /**
     * With no factory, getFlags() and the kept serial flag go to the database-backed constructor;
     * with a factory, the new class comes from that factory.
     */
    public CacheClass createClass(String pName) throws CacheException {

        CacheClassIntrospector cci = null;
        
        if (mMPF == null)
            cci = new CacheClassIntrospector(mDB, pName, getFlags(),mKeepSerial);
        else
            cci = new CacheClassIntrospector(mDB,pName,mMPF);
        
        return cci;
    }

    /**
     * Ties the column to this class's SQL table metadata and passes null for the dictionary class,
     * while CacheFieldIntrospector passes the field's dictionary class.
     */
    protected SQLColumn createColumn(JavaColumnDef jcd) throws CacheException {
        return new ColumnIntrospector(getSQLTableMetadata(), this, null, jcd);
    }

    public CacheField createField(JavaPropDef jpd) throws CacheException {
        return new CacheFieldIntrospector(this, jpd);
    }

    public CacheMethod createMethod(CacheClassMetadata cmm, JavaMethodDef jmd) throws CacheException {
        return new CacheMethodIntrospector(cmm, this, jmd);
    }

    public CacheArgument createArgument(JavaMtdArgDef jmad) throws CacheException {
        return new CacheArgumentIntrospector(this, jmad);
    }

    public CacheQueryDefinition createQueryDef(MetaQueryDef mqd) throws CacheException {
        return new CacheQueryIntrospector(this, mqd);
    }

    public CandidateKey createKey(String pKeyName) throws CacheException {
        throw new UnsupportedOperationException("Method createKey() is not implemented in class com.selberix.cache.metadata.CacheClassIntrospector");
    }

    public CandidateKey createKey(String pKeyName, String pKeyDef) throws CacheException {
        throw new UnsupportedOperationException("Method createKey() is not implemented in class com.selberix.cache.metadata.CacheClassIntrospector");
    }

    /**
     * Returns null instead of throwing, so callers must handle a missing key or object.
     */
    public CandidateKey createBestCandidateKey() throws CacheException {
        return null;
    }

    public CandidateKey createPrimaryKey() throws CacheException {
        return null;
    }

    public CandidateKey createPrimaryKey(String key) throws CacheException {
        return null;
    }

    public Object openByKey(CandidateKey key) throws CacheException {
        return null;
    }

    public Object openByPrimaryKey(String key) throws CacheException {
        return null;
    }

    public void verifyClass() {
        // nothing to verify
    }

    /**
     * Always true, and final so subclasses cannot change it.
     */
    public final boolean isVerified() {
        return true;
    }

    public boolean deleteObjectByKey(CandidateKey key) throws CacheException {
        throw new UnsupportedOperationException("Method deleteObjectByKey() is not implemented in class com.selberix.cache.metadata.CacheClassIntrospector");
    }

    public boolean deleteObjectByPrimaryKey(String key) throws CacheException {
        throw new UnsupportedOperationException("Method deleteObjectByPrimaryKey() is not implemented in class com.selberix.cache.metadata.CacheClassIntrospector");
    }
}
