package com.privitec.tools.objects;

import java.beans.PropertyDescriptor;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Reads the element type of a collection or map property from its generic declaration.
 * DefaultMappingProvider finds this class by name.
 */
public class GenericsProcessor {

    /**
     * @param ignoreNestedGenerics true to take a generic element type, such as List&lt;String&gt;
     *        in List&lt;List&lt;String&gt;&gt;, as its raw class; false to reject it
     * @return the element class of a Collection, the value class of a Map, or null when the
     *         declaration does not name one
     */
    public static Class getCollectionElementType(PropertyDescriptor property, boolean ignoreNestedGenerics) {
        Type type = declaredType(property);
        if (!(type instanceof ParameterizedType)) {
            return null;
        }
        Type[] args = ((ParameterizedType) type).getActualTypeArguments();
        if (args.length == 0) {
            return null;
        }
        Type element = args[args.length - 1];
        if (element instanceof Class) {
            return (Class) element;
        }
        if (element instanceof ParameterizedType || element instanceof GenericArrayType) {
            if (!ignoreNestedGenerics) {
                throw new IllegalArgumentException("Nested generic type " + element + " of property "
                    + property.getName() + " is not supported");
            }
            if (element instanceof ParameterizedType) {
                return (Class) ((ParameterizedType) element).getRawType();
            }
        }
        return null;
    }

    private static Type declaredType(PropertyDescriptor property) {
        if (property instanceof PersistentPropertyDescriptor
            && ((PersistentPropertyDescriptor) property).getField() != null) {
            return ((PersistentPropertyDescriptor) property).getField().getGenericType();
        }
        Method read = property.getReadMethod();
        if (read != null) {
            return read.getGenericReturnType();
        }
        Method write = property.getWriteMethod();
        if (write != null) {
            return write.getGenericParameterTypes()[0];
        }
        return null;
    }
}
