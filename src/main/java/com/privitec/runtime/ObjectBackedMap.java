package com.privitec.runtime;

import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A POJO seen as a map from its property names to their values. Reads and writes go to the POJO
 * through its helper; the set of keys is fixed by the class.
 */
public class ObjectBackedMap extends AbstractMap {

    private Object mObject;
    private CacheClass mCacheClass;
    private JalapenoHelperInterface mHelper;

    public ObjectBackedMap(Object pojo, CacheClass cacheClass, JalapenoHelperInterface helper) {
        mObject = pojo;
        mCacheClass = cacheClass;
        mHelper = helper;
    }

    public Object getObject() {
        return mObject;
    }

    public Object get(Object key) {
        CacheField field = field(key);
        return (field == null) ? null : read(field);
    }

    public boolean containsKey(Object key) {
        return field(key) != null;
    }

    public Object put(Object key, Object value) {
        CacheField field = field(key);
        if (field == null) {
            throw new IllegalArgumentException("Class " + mCacheClass.getName() + " has no property " + key);
        }
        Object old = read(field);
        try {
            mHelper.set(mObject, field.getII(), value);
        } catch (Exception e) {
            throw (IllegalStateException) new IllegalStateException("Can not set property " + key + ": " + e.getMessage()).initCause(e);
        }
        return old;
    }

    /**
     * A snapshot of the current values, in the order of the class's fields.
     */
    public Set entrySet() {
        Set entries = new LinkedHashSet();
        CacheField[] fields = fields();
        for (int i = 0; i < fields.length; i++) {
            entries.add(new SimpleEntry(fields[i].getJavaName(), read(fields[i])));
        }
        return entries;
    }

    private CacheField[] fields() {
        try {
            return mCacheClass.getFields();
        } catch (Exception e) {
            throw (IllegalStateException) new IllegalStateException(e.getMessage()).initCause(e);
        }
    }

    private CacheField field(Object key) {
        CacheField[] fields = fields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getJavaName() != null && fields[i].getJavaName().equals(key)) {
                return fields[i];
            }
        }
        return null;
    }

    private Object read(CacheField field) {
        try {
            return mHelper.get(mObject, field.getII());
        } catch (Exception e) {
            throw (IllegalStateException) new IllegalStateException("Can not read property " + field.getJavaName() + ": " + e.getMessage()).initCause(e);
        }
    }
}
