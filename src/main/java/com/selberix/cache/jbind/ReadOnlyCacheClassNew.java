/*
 * Describes a server class for read-only access and serves as the factory for its own fields,
 * methods, arguments and sibling classes. It can be built in two ways: by name, or from a compiled
 * class definition. The name constructor hands the database's read-only view to the superclass,
 * registers itself with the given database and checks its fields, and when lazy is set it runs the
 * lazy initializers at once. The definition constructor only registers. Classes made through
 * createClass share the same database.
 */
package com.selberix.cache.jbind;

import com.selberix.cache.SysDatabase;
import com.selberix.cache.metadata.AbstractCacheClass;
import com.selberix.cache.metadata.CacheArgumentIntrospector;
import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.classes.Compiler.LG.JavaMethodDef;
import com.selberix.classes.Compiler.LG.JavaMtdArgDef;
import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheArgument;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheMethod;

public class ReadOnlyCacheClassNew extends AbstractCacheClass {

    /**
     * Lowered by one on each close.
     */
    protected int mReferences;
    private SysDatabase mDB;

    public ReadOnlyCacheClassNew(SysDatabase db, String cname, boolean lazy)
        throws CacheException {
        super(db.getReadOnlyDatabase(), cname, lazy, false);
        db.addClass(this, null);
        // mDB is assigned only after addClass, so getDatabase gives null while registration runs.
        mDB = db;

        checkFields();

        if (lazy) {
            forceLazyInitializers();
        }
    }

    public ReadOnlyCacheClassNew(SysDatabase db, JavaClassDef cdef)
        throws CacheException {
        super(cdef);
        db.addClass(this, null);
        mDB = db;
    }

    public SysDatabase getDatabase() {
        return mDB;
    }

    public CacheClass createClass(JavaClassDef cdef)
        throws CacheException {
        return new ReadOnlyCacheClassNew(mDB, cdef);
    }

    public CacheClass createClass(String cname)
        throws CacheException {
        // Classes created by name through this factory are never lazy.
        return new ReadOnlyCacheClassNew(mDB, cname, false);
    }

    public CacheField createField(JavaPropDef pdef)
        throws CacheException {
        return new JBindCacheField(mDB, this, pdef);
    }

    public CacheMethod createMethod(CacheClassMetadata meta, JavaMethodDef mdef)
        throws CacheException {
        // The held database is cast to ReadOnlyDatabase, so this needs a database of that type.
        return new ReadOnlyCacheMethod((ReadOnlyDatabase) mDB, meta, this, mdef);
    }

    public CacheArgument createArgument(JavaMtdArgDef mdef)
        throws CacheException {
        return new CacheArgumentIntrospector(this, mdef);
    }

    public void close() {
        mReferences--;
    }

}
