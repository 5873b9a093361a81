/*
 * An embedded object keeps its values in one of three places: a local map of set properties, a
 * SerialStorage, or columns of an owning persistent object reached through a field. getProperty
 * checks them in that order. setProperty prefers the store (mirroring into any serial copy), then
 * the serial storage, then the map. onSetStore moves the current values into the store's columns
 * and drops the other two sources. The object never saves itself: save returns 0, and ensureSaved
 * saves the owner while it lacks a valid oid.
 */
package com.selberix.cache.quick;

import com.selberix.cache.Dataholder;
import com.selberix.objects.CacheException;
import com.selberix.objects.Id;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheModifier;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class QuickEmbeddedObject extends QuickCacheObject {

    /**
     * The three constructors differ in the starting source: none (values go to the map), an
     * existing SerialStorage, or a store object plus the field whose columns hold the values.
     */
    public QuickEmbeddedObject(TableBasedClass klass) {
        super(klass);
        mState = 0xFF02;
    }
    
    public QuickEmbeddedObject(SerialStorage serialStrage) {
        super(serialStrage.getCacheClass());
        mSerial = serialStrage;
        mState = 0xFF01;
    }    
    
    public QuickEmbeddedObject(TableBasedClass klass, QuickPersistentObject store, ColumnBasedField field) {        
        super(klass);
        mStore = store;
        mField = field;
        mState = 0xFF01;
    }

    
    /**
     * Once the map exists it answers every lookup, returning null for names never put in it.
     * Because getAllProperties creates the map, reads after that call no longer reach the serial
     * storage or the store. With no source at all, the result is an empty Dataholder. For a store,
     * the column comes from the field's child field, or else from the column name the field
     * derives for the property.
     */
    public Dataholder getProperty(String name, boolean allowSqlNames) throws CacheException {
        
        if (mSetProperties != null) {
            return (Dataholder)mSetProperties.get(name);
        } else if (mSerial != null) {
            return mSerial.getProperty((ColumnBasedField) mClass.getField(name));
        } else  if (mStore == null) {
            return Dataholder.create(null);
        }
        // we do already have the pointer to the collection field, so it does not matter what name we get
        ColumnBasedField cbFld = mField.getChildField(mClass.getField(name));
        if (cbFld == null) {
            String fcn = mField.columnNameForEmbProp(name);
            cbFld = (ColumnBasedField)mStore.getCacheClass().getField(fcn);
        }
        return mStore.getProperty(cbFld);
    }
    
    public void setProperty(String name, Dataholder dh) throws CacheException {
        mState |= 0xFF10;
        
        // With a store, the value is written to the store's column and also mirrored into any
        // serial copy made by getSerialState, which getProperty would read first.
        if (mStore != null) {
            CacheField fd = mClass.getField(name);
            ColumnBasedField cbFld = mField.getChildField(fd);
            if (cbFld == null) {
                String fcn = mField.columnNameForEmbProp(name);
                cbFld = (ColumnBasedField)mStore.getCacheClass().getField(fcn);
            }
            mStore.setProperty(cbFld, dh, true, true);
            if (mSerial != null) {
                mSerial.setProperty((ColumnBasedField) fd, dh);
            }
        } else if (mSerial != null) {
            mSerial.setProperty((ColumnBasedField) mClass.getField(name), dh);
        } else {
            if (mSetProperties == null) {
                mSetProperties = new HashMap();
            }
            mSetProperties.put(name, dh);
        }
    }
    
    /**
     * A table-backed object first copies its columns into a new SerialStorage, which stays set
     * afterwards. From then on getProperty reads that copy, since it checks mSerial before mStore,
     * and setProperty writes both.
     */
    public Object getSerialState(Object ptr) throws CacheException {
        if (mStore != null) {
            setSerialFromTable();
        }
        
        if (mSerial != null) {
            Object list = mSerial.serialize(ptr);
            return list;
        } else {
            return super.getSerialState(ptr);
        }
    }
    
    /**
     * Fields that are null, or that have no matching column in the store's class, are skipped, so
     * the copy can hold fewer properties than the class.
     */
    private void setSerialFromTable() throws CacheException {
        mSerial = new SerialStorage(getDatabase(), getTypeName(), null);
        Iterator it = mClass.getAllSettableFieldsIterator();
        ColumnBasedField fd;
        while (it.hasNext()) {
            fd = (ColumnBasedField)it.next();
            if (fd == null) continue;
            String propName = fd.getName();
            String name = mField.columnNameForEmbProp(propName);
            ColumnBasedField cbFld = ((TableBasedClass)mStore.getCacheClass()).getColumnBasedField(name);
            if (cbFld == null) continue;
            Dataholder dh = mStore.getProperty(cbFld);
            mSerial.setProperty(fd, dh);
        }
    }
    
    
    //everything is saved by root itself
    public int save(boolean deep) throws CacheException {
        return 0;
    }

    /**
     * When the class changes, only properties the old class also had are read from the current
     * sources. Fields of the new class unknown to the old one are written as an empty Dataholder.
     * The map and serial copy are cleared at the end, so later reads and writes go to the new
     * store's columns.
     */
    protected void onSetStore(QuickPersistentObject store, ColumnBasedField fd, TableBasedClass newClass) throws CacheException {
        mField = fd;
        CacheField[] fields = newClass.getFields();
        Set tempSet = null;
        if (!mClass.equals(newClass)) {
            CacheField[] myFields = mClass.getFields();
            tempSet = new HashSet(fields.length);
            for (int i=0; i<myFields.length; ++i) {
                tempSet.add(myFields[i].getName());
            }
        }
        
        Dataholder null_dh = new Dataholder();
        for (int i=0; i<fields.length; ++i) {
            String name = fields[i].getName();
            boolean complex = !CacheModifier.isLiteral(fields[i].getModifiers());
            ColumnBasedField cbFld = mField.getChildField(fields[i]);
            if (cbFld == null) {
                String fdName = mField.columnNameForEmbProp(name);
                cbFld = (ColumnBasedField)store.getCacheClass().getField(fdName);
            }
            boolean ensureUnrelatedToBeNotNull = false;
            if (tempSet == null || tempSet.contains(name)) {
                // complex, which is true for non-literal fields, is passed as allowSqlNames.
                Dataholder dh = getProperty(name, complex);
                store.setProperty(cbFld, dh, true, !ensureUnrelatedToBeNotNull);
            } else {
                //field unknown to the old class gets an empty value
                store.setProperty(cbFld, null_dh, true, !ensureUnrelatedToBeNotNull);
            }
        }
        
        mSetProperties = null;
        mSerial = null;
        mStore = store;
        mClass = newClass;
    }
    
    private QuickPersistentObject mStore;
    private ColumnBasedField mField;
    private Map mSetProperties;   
    private SerialStorage mSerial;
    
    /**
     * Serial values are copied first and table values second, so a name present in both keeps the
     * table value. The map then stays set and answers later getProperty calls.
     */
    protected Iterator getAllProperties() throws CacheException {
        if (mSetProperties == null) {
            mSetProperties = new HashMap();
        }

        if (mSerial != null) {
            fillSetPropertiesFromSerial();
        }       
        if (mStore != null) {
            fillSetPropertiesFromTable();
        }
                    
                
        return mSetProperties.entrySet().iterator();
    }
    
    private void fillSetPropertiesFromSerial() throws CacheException {
        Iterator it = mClass.getAllSettableFieldsIterator();
        ColumnBasedField fd;
        Dataholder dh;
        while (it.hasNext()) {
            fd = (ColumnBasedField)it.next();
            if (fd == null) continue;
            
            dh = mSerial.getProperty(fd);
            if (dh == null) continue;
                    
            mSetProperties.put(fd.getName(), dh);
        }
    }
    
    
    private void fillSetPropertiesFromTable() throws CacheException {
        // we do not rely on field list and id position since there is no
        // such restrictions on embedded classes
        Iterator it = mClass.getAllSettableFieldsIterator();
        ColumnBasedField fd;
        Dataholder dh;
        while (it.hasNext()) {
            fd = (ColumnBasedField)it.next();
            if (fd == null) continue;
            String propName = fd.getName();            
            String name = mField.columnNameForEmbProp(propName);
            ColumnBasedField cbFld = ((TableBasedClass)mStore.getCacheClass()).getColumnBasedField(name);
            
            if (cbFld == null) continue;
            
            dh = mStore.getProperty(cbFld);
            
            if (dh == null) continue;
                    
            mSetProperties.put(propName, dh);
        }
                
    }

    /**
     * Only an object with a serial copy has an id, built from the string form of its state
     * serialized with a null pointer. With a store, getSerialState first rebuilds that copy from
     * the columns.
     */
    public Id getId() throws CacheException {
        if(mSerial == null) return null;
        
        Object strList = getSerialState(null);
        return new Id(strList.toString());
    }

    /**
     * Saves embedded class instance if it has not been already saved
     * @throws CacheException
     */
    public void ensureSaved() throws CacheException {
        
        // Without an owning object there is nothing to save. The owner is saved, not deep, only
        // when its oid is missing or undefined.
        if (mStore == null) return;

        if (mStore.getOid() == null || mStore.getOid().undefined()) {
            mStore.save(false);
        }
    }
}
