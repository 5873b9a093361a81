package com.privitec.runtime;

import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Base of the POJO helpers: keeps the class metadata and works out the dependencies of a POJO
 * through the helper's own get.
 */
public abstract class JalapenoBasicHelper implements JalapenoHelperInterface {

    protected CacheClass mCacheClass;

    public JalapenoBasicHelper(CacheClass cacheClass) {
        mCacheClass = cacheClass;
    }

    /**
     * True when every property of the serial class, nested serial ones included, is a literal.
     */
    public static boolean checkIfSerialObjectLiteral(CacheClass serialClass) throws CacheException {
        CacheField[] fields = serialClass.getFields();
        for (int i = 0; i < fields.length; i++) {
            CacheField field = fields[i];
            if (field.isLiteral()) {
                continue;
            }
            if (field.isSerial() && !field.isCollection() && checkIfSerialObjectLiteral(field.getType())) {
                continue;
            }
            return false;
        }
        return true;
    }

    public Dependency prepareDependency(Object pojo, CacheObjectManager manager, boolean collectReferences) throws Exception {
        Dependency dependency = new Dependency();
        if (!collectReferences) {
            return dependency;
        }
        CacheField[] fields = mCacheClass.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (!refersToPersistent(fields[i])) {
                continue;
            }
            Iterator values = values(get(pojo, fields[i].getII()));
            while (values.hasNext()) {
                Object value = values.next();
                if (value != null) {
                    dependency.addReference(value);
                }
            }
        }
        return dependency;
    }

    /**
     * Single references and collections of references stored with this POJO are dependencies;
     * child tables are stored with the children, which depend on this POJO instead.
     */
    public void calculateDependency(Object pojo, Dependency dependency, CacheObjectManager manager) throws Exception {
        CacheField[] fields = mCacheClass.getFields();
        for (int i = 0; i < fields.length; i++) {
            CacheField field = fields[i];
            if (!refersToPersistent(field) || field.isChildTable()) {
                continue;
            }
            Iterator values = values(get(pojo, field.getII()));
            while (values.hasNext()) {
                Object value = CacheObjectManager.getDBObject(values.next());
                if (value == null || ObjectFactory.isUnswizzledShadow(value)) {
                    continue;
                }
                dependency.addDependency(value, field.isRequired());
                if (manager.getId(value) == null) {
                    dependency.setDirty(true);
                }
            }
        }
    }

    private static boolean refersToPersistent(CacheField field) throws CacheException {
        if (field.isLiteral() || field.isStream()) {
            return false;
        }
        if (field.isCollection() || field.isChildTable()) {
            if (field.isElementDatatype()) {
                return false;
            }
            CacheClass type = field.getType();
            return type != null && type.isPersistent();
        }
        return field.isPersistent();
    }

    /**
     * The elements of a Collection, the values of a Map, the items of an array, or the value
     * itself.
     */
    private static Iterator values(Object value) {
        if (value == null) {
            return Collections.EMPTY_LIST.iterator();
        }
        if (value instanceof Collection) {
            return ((Collection) value).iterator();
        }
        if (value instanceof Map) {
            return ((Map) value).values().iterator();
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value).iterator();
        }
        return Collections.singletonList(value).iterator();
    }
}
