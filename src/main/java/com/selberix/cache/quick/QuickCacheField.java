/*
 * Binds one persistent-class property either to a column position in a table row or to a slot in
 * serial storage, and reads and writes that property on proxied objects through Dataholders.
 * Construction stores the database, records the serial element index for embedded objects, then
 * derives separate get and set column indices from the SQL column number. The index getters
 * recompute negative indices on demand. get and set unwrap an ObjectHandle to its proxy, store
 * Java chars as one-character strings, and hand streams and collections to helper objects instead
 * of replacing the property.
 */
package com.selberix.cache.quick;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.StreamAccessHelper;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.metadata.AbstractCacheField;
import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.classes.ObjectHandle;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheModifier;
import com.selberix.objects.reflect.CacheSerialStorageMetadata;
import com.selberix.objects.reflect.SQLColumn;

import java.io.OutputStream;
import java.io.Writer;

abstract class QuickCacheField extends AbstractCacheField implements Mappings,ColumnBasedField {

    QuickCacheField(QuickCacheClassNew cc, JavaPropDef pd, boolean isEmbedded) throws CacheException {
        super(cc, pd);
        mDB = (LightDatabase)cc.getDatabase();
        // Runs after super(cc, pd), so the name, SQL column and declaring class it reads are
        // already set.
        init(isEmbedded);
    }

    private void init(boolean isForEmbeddedObject) {
        if (isForEmbeddedObject)
            initEmbedded();
        else
            initNormal();
        // Runs for both embedded and normal fields; it returns early when the field is not mapped
        // to a table or has no SQL column.
        checkColumnIndices();
}
    private void initNormal() {
    }

    private void initEmbedded() {
        QuickCacheClassNew cc = (QuickCacheClassNew)getDeclaringCacheClass();
        CacheSerialStorageMetadata.StorageElemt se = cc.getSerialElementByName(getName());
        // With no serial element of this name, mSerialStorageIdx stays -1, so
        // getSerialStorageIndex returns -2.
        if (se == null)
            return;
        mSerialStorageIdx = se.getIndex();
    }

    /**
     * Offsets depend on the declaring class. For SQL column number 3: an array child table gives
     * get 2 and set 3, a list child table gives get 1 and set 3, any other child class gives get 4
     * and set 3, and a plain table gives get 3 and set 2. A ChidTableClass that is neither an
     * array nor a list leaves both indices unchanged.
     */
    private void checkColumnIndices() {
        if (!isMappedToTable())
            return;
        SQLColumn col = getSQLColumn();
        if (col == null)
            return;
        CacheClass cc = getDeclaringCacheClass();
        if (cc instanceof ChidTableClass) {
            if (((ChidTableClass)cc).isArray()) {
                mColumnIdxForGet = col.getNumber() - 1;
                mColumnIdxForSet = col.getNumber();
            } else if (((ChidTableClass)cc).isList()) {
                mColumnIdxForGet = col.getNumber() - 2;
                mColumnIdxForSet = col.getNumber();
            }
        }
        else if (cc.isChild()) {
            // It is child table with multiple columns.
            //Idx - 1 is foreign key column for parent.
            // column index started from 1
            mColumnIdxForGet = col.getNumber() + 1;
            /// -1 is the column that holds reference (subid index)
            mColumnIdxForSet = col.getNumber();
        } else {
            /// id is a first column index for a table column index is not adjusted
            mColumnIdxForGet = col.getNumber();
            mColumnIdxForSet = col.getNumber() - 1;
        }
        
    }
    
    public CacheField cloneForColumn(SQLColumn column, QuickCacheClassNew declaringCacheClass) throws CacheException{
        QuickCacheField cloned = (QuickCacheField)super.cloneForColumn(column, declaringCacheClass);
        // Resetting both to -1 makes the clone derive its indices from its own column the first
        // time a getter is called.
        cloned.mColumnIdxForGet = cloned.mColumnIdxForSet = -1;
        return cloned;
    }
    
    /**
     * return clone of this field binded to serial element.
     */
    protected CacheField cloneForSerialElement(CacheSerialStorageMetadata.StorageElemt elemt, QuickCacheClassNew declaringCacheClass) throws CacheException{
        QuickCacheField cloned = (QuickCacheField)cloneFor(declaringCacheClass);
        // Only the serial slot is rebound; the clone otherwise keeps what cloneFor gives it.
        cloned.mSerialStorageIdx = elemt.getIndex();
        return cloned;
    }
    
    /**
     * Return clone that is binded to some child class
     * @param declaringCacheClass class this clon is bound to.
     */
    protected CacheField cloneForChildTable(QuickCacheClassNew declaringCacheClass, int colIdx) throws CacheException {
        QuickCacheField cloned = (QuickCacheField)cloneFor(declaringCacheClass);
        // Only the set index is overridden with colIdx; the get index keeps whatever cloneFor gave
        // the clone.
        cloned.mColumnIdxForSet = colIdx;
        return cloned;
    }

    
    /**
     * A negative index is recomputed only for table-mapped fields; otherwise -1 is returned.
     */
    public int getColumnIndexForGet() throws CacheException {
        if (mColumnIdxForGet < 0)
            if (isMappedToTable())
                checkColumnIndices();
        return mColumnIdxForGet;
}
    public final int getColumnIndexForSet() throws CacheException {
        if (mColumnIdxForSet < 0)
            if (isMappedToTable()) {
                checkColumnIndices();
                // If recomputation still leaves no set index, a calculated property is rejected
                // unless it is SQL-computed, so the caller gets an error rather than -1.
                if (mColumnIdxForSet < 0 && isCalculated() && !isSQLComputed())
                    throw new CacheException("Calculated property must be also SQLComputed to be usable from Light Java Binding. Property: "+getName()+" of class "+getDeclaringCacheClass().getName());
            }
        return mColumnIdxForSet;
    }
    
    public final int getSerialStorageIndex() {
        // The stored index is one-based and the result is zero-based: a stored 5 returns 4.
        return mSerialStorageIdx-1;
    }    

    public SysDatabase getDatabase() {
        return mDB;
    }
    
    public final boolean isEmbedded() {
        // Computed once and cached. Collections and fields without an SQL column are never
        // embedded; otherwise the column decides.
        if (mEmbedded == null)
            if (isCollection())
                mEmbedded = new Boolean(false);
            else if (getSQLColumn() == null)
                mEmbedded = new Boolean(false);
            else 
                mEmbedded = new Boolean(getSQLColumn().isForEmbeddedObject());
        return mEmbedded.booleanValue();
    }
    
    public final Object get(int idx) throws CacheException {
        throw new CacheException("Not supported in this implementation.");
    }

    public final Object get(Object o) throws CacheException {
        // Transient non-collection fields read as null without touching the object.
        if (isTransient())
            if (!isCollection())
                return null;
        CacheObject object;
        if (o instanceof ObjectHandle)
            object = ((ObjectHandle)o).getProxy();
        else if (o instanceof CacheObject)
            object = (CacheObject)o;
        else
            throw new CacheException("Can not get field value on object of type "+o.getClass().getName());
        // isObj is true when the modifiers mark the field as literal, and it selects value
        // conversion below instead of wrapping a referenced object.
        boolean isObj = CacheModifier.isLiteral(getModifiers());
        Dataholder dh;
        // if same class wich we got from cache, use field to get data
        if ((object instanceof QuickPersistentObject && object.getCacheClass().equals(getDeclaringCacheClass()))) {
            dh = ((QuickPersistentObject)object).getProperty(this);
        }
        else { 
            dh = object.getProperty(mName, !isObj);
        }
        // A Java char stored in a string property yields its first character: "AB" gives 'A',
        // while null or "" gives null.
        if (isJavaChar() && isString()) {
            String str = dh.getString();
            if (str == null || str.length() == 0)
                return null;
            return new Character(str.charAt(0));
        }
        if (isObj) {
            // If the Java type cannot be resolved, or conversion to it fails, the value falls back
            // to the default conversion.
            int type = 0;
            try {
                type = getJavaTypeDHType();
            }
            catch (CacheException ex) {
                return dh.getObject(); // fall back to the default conversion
            }
            try {
                return dh.getObject(type);
            }
            catch (Exception ex) {
                return dh.getObject();
            }
        }
        else {
            // A non-literal property returns a new Java instance around the referenced object, or
            // null when the reference is empty.
            CacheObject obj = dh.getCacheObject();
            if (obj == null)
                return null;
            return obj.newJavaInstance(true);
        }
    }

    public final void set(int idx, Object o) throws CacheException {
        throw new CacheException("Not supported in this implementation.");
    }
    
    public final void set(Object o, Object val) throws CacheException {
        // Writes to transient non-collection fields are silently ignored.
        if (isTransient())
            if (!isCollection())
                return;
        Dataholder dh = null;
        CacheObject object = null; 
        // Unlike get, set accepts only an ObjectHandle and throws for a bare CacheObject.
        if (o instanceof ObjectHandle) {
            object = ((ObjectHandle)o).getProxy();
        }
        else
            throw new CacheException("Can not set field value on object of type "+o.getClass().getName());
        
        boolean isObjRef = (!CacheModifier.isLiteral(getModifiers()));
        // An object reference given as a handle is stored through its proxy.
        if (isObjRef && val instanceof ObjectHandle) {
            ObjectHandle vh = (ObjectHandle) val;
            dh = new Dataholder(1026,vh.getProxy());
        }
        else if (java.sql.Date.class.getName().endsWith(mJavaTypeName)) {
            Dataholder odh = Dataholder.create(val);
            dh = new Dataholder(64, odh.getDate());
        }
        else if (isStream()) {
            StreamAccessHelper.setStreamValue(this, val, object);
            return;
        }
        else if (!isCollection() || val instanceof QuickCacheObject){
            // check if val is character, and last propertie is string
            // if yes, create one dataholder object from this character, 
            // because want to store just one character. 
            if (val != null && val instanceof Character && isJavaChar() && isString()) 
                dh = new Dataholder(24,String.valueOf(((Character)val).charValue()));
            else
                dh = Dataholder.create(val);
            
        } else {
            /// special case of collection - list
            setCollection(object, val);
            return;
        }
        // Shared write path for references, dates and plain values; streams and collections
        // returned earlier.
        object.setProperty(mName, dh);
    }
    
    /**
     * True only for literal properties whose type is one of these four string type names.
     */
    private boolean isString() {
        if (!isLiteral())
            return false;
        String tn = getTypeName();
        if ("%Library.String".equals(tn))
            return true;
        if ("%Library.CacheString".equals(tn))
            return true;
        if ("%String".equals(tn))
            return true;
        if ("%CacheString".equals(tn))
            return true;
        return false;
    }
    
    /**
     * Both the primitive char and the boxed Character count.
     */
    private boolean isJavaChar() {
        String type = getJavaTypeName();
        return (char.class.getName().equals(type) || Character.class.getName().equals(type));
    }
    
    public Writer getWriter(CacheObject object) throws CacheException {
        // The property is read as an object and cast, so it must hold a QuickReaderObject or a
        // ClassCastException follows.
        Dataholder dh = object.getProperty(mName,true);
        CacheObject jpObject = dh.getCacheObject();
        return ((QuickReaderObject)jpObject).getOut();
    }
    
    public OutputStream getBStream(CacheObject object) throws CacheException {
        // As with getWriter, the property must hold a QuickStreamObject.
        Dataholder dh = object.getProperty(mName,true);
        CacheObject jpObject = dh.getCacheObject();
        return ((QuickStreamObject)jpObject).getOut();
    }
    
    /**
     * The existing collection object is kept and only its contents are set from val, so the
     * property itself is never replaced.
     */
    private void setCollection(CacheObject object, Object val) throws CacheException {
        Dataholder dh = object.getProperty(mName,!isLiteral());
        CacheObject jpObject = dh.getCacheObject();
        ((QuickCollectionObject)jpObject).setCollection(val);
    }    
    
    /**
     * indicates if this is embedded field.
     */
    private Boolean mEmbedded = null;
    /**
     * indexes of column for get/set.
     */
    private int mColumnIdxForGet = -1;
    /**
     * -1 means not yet derived; getColumnIndexForSet recomputes it on demand.
     */
    protected int mColumnIdxForSet = -1;
    /**
     * index in serial storage. for embedded objects(stored in serial data).
     */
    private int mSerialStorageIdx = -1;

    /**
     * DB
     */
    protected LightDatabase mDB;
}
