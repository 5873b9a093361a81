package com.privitec.runtime;

import com.selberix.cache.ClassAnalizer;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.SQLColumn;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Reads the value of a column taken from an embedded object, such as POJO.address.city, by
 * walking from the POJO through each containing property.
 */
public class EmbeddedObjectAccessor {

    /** Java property names, outermost first. */
    private String[] mPath;
    private Member[] mAccessors;

    public EmbeddedObjectAccessor(CacheField field) throws CacheException {
        ArrayList names = new ArrayList();
        SQLColumn col = field.getSQLColumn();
        while (col.isFromEmbeddedObject()) {
            names.add(0, col.getField().getJavaName());
            col = col.getContainingColumn();
        }
        names.add(0, col.getField().getJavaName());
        mPath = (String[]) names.toArray(new String[names.size()]);
        mAccessors = new Member[mPath.length];
    }

    /**
     * @return the value, or null when a containing object on the way is null
     */
    public synchronized Object get(Object pojo) throws Exception {
        Object value = pojo;
        for (int i = 0; i < mPath.length && value != null; i++) {
            if (mAccessors[i] == null) {
                mAccessors[i] = lookup(value.getClass(), mPath[i]);
            }
            if (mAccessors[i] instanceof Method) {
                try {
                    value = ((Method) mAccessors[i]).invoke(value, new Object[0]);
                } catch (InvocationTargetException e) {
                    throw new CacheException(e.getTargetException());
                }
            } else {
                value = ((Field) mAccessors[i]).get(value);
            }
        }
        return value;
    }

    /**
     * A reflection helper for the class a persistent property refers to, loading its POJO class
     * through the thread's context class loader (else this class's loader). The field gives no
     * way to the database and its object factory.
     */
    public static JalapenoHelperInterface getHelper(CacheField field) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = EmbeddedObjectAccessor.class.getClassLoader();
        }
        return new JalapenoReflectionHelper(field.getType(), loader, null);
    }

    /**
     * A public getter (plain or boolean form) first, then a field of any access.
     */
    private static Member lookup(Class type, String name) throws NoSuchFieldException {
        Member m;
        try {
            m = type.getMethod(ClassAnalizer.propertyName2GetterName(name, false), new Class[0]);
        } catch (NoSuchMethodException e) {
            try {
                m = type.getMethod(ClassAnalizer.propertyName2GetterName(name, true), new Class[0]);
            } catch (NoSuchMethodException e1) {
                m = PojoOperations.getPrivateField(type, name);
            }
        }
        ((AccessibleObject) m).setAccessible(true);
        return m;
    }
}
