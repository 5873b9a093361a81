package com.privitec.tools.objects;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A persistent property of a Java class, reached either through its getter and setter or
 * directly through its field.
 */
public class PersistentPropertyDescriptor extends PropertyDescriptor {

    private Field mField;

    public PersistentPropertyDescriptor(String propertyName, Method getter, Method setter) throws IntrospectionException {
        super(propertyName, getter, setter);
    }

    /**
     * A property accessed through field, found in class clazz.
     */
    public PersistentPropertyDescriptor(Class clazz, Field field) throws IntrospectionException {
        super(field.getName(), null, null);
        mField = field;
    }

    /**
     * @return the field of a field property, else null
     */
    public Field getField() {
        return mField;
    }

    public synchronized Class getPropertyType() {
        if (mField != null) {
            return mField.getType();
        }
        return super.getPropertyType();
    }
}
