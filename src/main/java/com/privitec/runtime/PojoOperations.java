/*
 * Static reflection utilities the runtime uses to move values into POJOs. They locate fields and
 * id setters up the class hierarchy, coerce values to the declared field or parameter type, turn
 * arrays into lists and resolve class names, primitives included. Enum support runs through Method
 * handles resolved in the static initializer, so each enum helper returns a fixed default (false
 * or null) when those lookups failed. String, Integer, Long, Number and Collection are loaded on
 * first use into package-private static fields that the methods share.
 */
package com.privitec.runtime;

import com.selberix.cache.metadata.AbstractCacheClass;
import com.selberix.objects.CacheException;
import com.selberix.objects.Id;
import com.selberix.objects.Logger;
import com.selberix.objects.reflect.CacheClass;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @exclude
 */
public class PojoOperations
{
    /**
     * Reflective handles for enum support, looked up at class load.
     * All are null and isJDK5 is false when any of them is unavailable.
     */
    public final static boolean isJDK5;
    public final static Method isEnum;
    public final static Method enumGetOrdinal;
    /**
     * Refers to a getEnum(Class, Object) method on a utility class; tryConvertValue calls it to
     * turn a stored value into an enum constant.
     */
    public final static Method enumGetValue;
    public final static Method enumGetName;

    static {
        // A failure at any lookup nulls all four handles, so callers can test isJDK5 alone instead
        // of checking each handle.
        Class jl_Enum = null;
        Method check = null, ordinal = null, name = null, get_value = null;
        try {
            jl_Enum = Class.forName("java.lang.Enum");

            Class jl_Class = Class.forName("java.lang.Class");
            check = jl_Class.getMethod("isEnum");
            ordinal = jl_Enum.getMethod("ordinal");
            name = jl_Enum.getMethod("name");

            Class jl_Object = Class.forName("java.lang.Object");
            Class enum_util = Class.forName("com.privitec.tools.objects.EnumUtilities");
            get_value = enum_util.getMethod("getEnum", new Class[] { jl_Class, jl_Object });
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            jl_Enum = null;
            check = null;
            ordinal = null;
            get_value = null;
            name = null;
        }
        // True only when every lookup succeeded, including the one for the utility class.
        isJDK5 = jl_Enum != null;

        isEnum = check;
        enumGetOrdinal = ordinal;
        enumGetValue = get_value;
        enumGetName = name;
    }

    /**
     * Tries the declared fields of type, then each superclass in turn, so private inherited fields
     * are found. Example: a field declared in B is found for subclass A on the second call. Once
     * the search passes Object, the NoSuchFieldException from Object's own lookup is rethrown.
     */
    public static Field getPrivateField(Class type, String fieldName) throws NoSuchFieldException
    {
        try {
            return type.getDeclaredField(fieldName);
        } catch (NoSuchFieldException nfe) {
            Class superClass = type.getSuperclass();
            if (superClass == null) {
                throw nfe;
            }
            return getPrivateField(superClass, fieldName);
        }
    }

    public static Id toId(Object value)
    {
        // Id and String convert directly, Integer uses the int constructor, and anything else uses
        // its toString text. A null value throws NullPointerException at toString.
        if (value instanceof Id) {
            return (Id) value;
        } else if (value instanceof String) {
            return new Id((String) value);
        } else if (value instanceof Integer) {
            return new Id(((Integer) value).intValue());
        }
        return new Id(value.toString());
    }


    public static Member lookupPojoIdSetter(Class type, CacheClass cacheClass)
    {
        return lookupPojoIdSetter(type, cacheClass.getIdPlaceholder());
    }

    public static Member lookupPojoIdSetter(Class type, String id)
    {
        // Default ID if ObjectId placeholder name is null
        if (id == null) id = "rowId";

        Member setter;

        // A getter-style name such as getRowId is first tried as a getter-setter pair, then as a
        // field. Any other name, such as rowId, is tried as a field first. The method path accepts
        // only names starting with get, so a plain name resolves only through its field. If
        // neither path matches, the result is null.
        if (id.startsWith("get")) {
            setter = lookupPojoIdSetterMethod(type, id);
            if (setter == null) {
                setter = lookupPojoIdField(type, id);
            }
        } else {
            setter = lookupPojoIdField(type, id);
            if (setter == null) {
                setter = lookupPojoIdSetterMethod(type, id);
            }
        }

        return setter;
    }

    private static Field lookupPojoIdField(Class type, String id)
    {
        try {
            Field field = getPrivateField(type, id);
            // Made accessible so setValueToField can write private fields.
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException nfe) {
            return null;
        }
    }

    private static Method lookupPojoIdSetterMethod(Class type, String id)
    {
        try {
            // Requires a public no-argument method named id, whose return type becomes the
            // setter's parameter type.
            Method getter = type.getMethod(id);
            getter.setAccessible(true);

            Class clazz = getter.getReturnType();
            if (!id.startsWith("get")) return null;

            // Example: getRowId returning long leads to a lookup of public setRowId(long). A
            // missing setter yields null.
            String setterName = new StringBuffer()
                .append("set")
                .append(id.substring(3))
                .toString();

            return type.getMethod(setterName, new Class[] { clazz });
        } catch (NoSuchMethodException nsme) {
            return null;
        }
    }

    public static boolean setValueToField(Object pojo, Object value, Field field)
        throws CacheException
    {
        // By default we will use whatever value we received and field type will accept it.
        Class fieldType = field.getType();

        try {
            // Any field that accepts a String gets the value's toString text, so an Object field
            // also receives a string. A null value stays null.
            if (fieldType.isAssignableFrom(stringType == null ? (stringType = loadClass("java.lang.String")) : stringType)) {
                // We can convert everything to string compared to number fields :)
                if (value != null) {
                    value = value.toString();
                }
            } else if (isNumberField(fieldType)) {
                // Number values pass through unchanged. Other values are parsed only for
                // int/Integer and long/Long fields, so "42" becomes Integer 42. Text that is not a
                // number throws NumberFormatException, which is not wrapped. Every primitive
                // counts as a number field here, boolean and char included.
                if (value != null && !(value instanceof Number)) {
                    // ok - all we need to make sure is that we send correct type of number to the field
                    if (fieldType.equals(Integer.TYPE) || fieldType.isAssignableFrom(integerType == null ? (integerType = loadClass("java.lang.Integer")) : integerType)) {
						value = Integer.valueOf(value.toString());
                    } else if (fieldType.equals(Long.TYPE) || fieldType.isAssignableFrom(longType == null ? (longType = loadClass("java.lang.Long")) : longType)) {
						value = Long.valueOf(value.toString());
                    }

                }
            }

            // For a primitive field Field.set unboxes the value. A null or still mismatched value
            // raises IllegalArgumentException, which is not wrapped.
            field.set(pojo, value);
        } catch (IllegalAccessException e) {
            throw new CacheException(
                    e, "Insufficeint permissions to set value of " + field.getName() +
                        " in instance of " + pojo.getClass().getName());
        }

        return true;
    }

    private static boolean isNumberField(Class fieldType)
    {
        // True for Number and its subclasses and for every primitive type.
        if ((numberType == null ? (numberType = loadClass("java.lang.Number")) : numberType).isAssignableFrom(fieldType)) return true;
        if (fieldType.isPrimitive()) return true;
        return false;
    }

    public static List arrayToList(Object array)
    {
        // A primitive array is boxed element by element into a new ArrayList. An object array is
        // wrapped by Arrays.asList, which gives a fixed-size list backed by the array.
        if (array.getClass().getComponentType().isPrimitive()) {
            // Do own conversion from array to list - Arrays.asList cannot handle primitive arrays
            final int size = Array.getLength(array);
            List list = new ArrayList(size);
            for (int i=0; i < size; i++) {
                list.add(Array.get(array, i));
            }

            return list;
        }

        return Arrays.asList((Object[]) array);
    }

    public static boolean setPojoIdAsMethod(Object parent, Serializable id, Method setter)
        throws CacheException
    {
        try {
            // Since Id can support Integer and Long - we may need to convert value to that type if setter uses that type
            final Class type = setter.getParameterTypes()[0];
            // A String-compatible parameter gets the id's text. An Id is parsed for int/Integer or
            // long/Long parameters, so an Id with text 7 passed to setId(int) becomes Integer 7
            // and is unboxed by invoke. Other combinations pass through unchanged.
            if (type.isAssignableFrom(stringType == null ? (stringType = loadClass("java.lang.String")) : stringType)) {
                id = id.toString();
            } else if (id instanceof Id) {
                if (type.equals(Integer.TYPE) || type.isAssignableFrom(integerType == null ? (integerType = loadClass("java.lang.Integer")) : integerType)) {
					id = Integer.valueOf(id.toString());
                } else if (type.equals(Long.TYPE) || type.isAssignableFrom(longType == null ? (longType = loadClass("java.lang.Long")) : longType)) {
					id = Long.valueOf(id.toString());
                }
            }

            setter.invoke(parent, new Object[] { id });
            return true;
        } catch (IllegalAccessException e) {
            throw new CacheException(
                    e,
                    "Insufficeint permissions to set Id in instance of " + parent.getClass().getName());
        } catch (InvocationTargetException e) {
            // An exception thrown by the setter itself is unwrapped from InvocationTargetException
            // and wrapped in a CacheException.
            throw new CacheException(
                    e.getTargetException(),
                    "Failed to set Id in instance of " + parent.getClass().getName());
        }

    }

    public static Object tryConvertValue(Class fieldType, Object value, Class valueType) {

        // null value: only collection fields get a fresh empty instance where possible
        if (value == null) {
            if ((collectionType == null ? (collectionType = loadClass("java.util.Collection")) : collectionType).isAssignableFrom(fieldType)) {
                Class collectionClass = fieldType;
                // Example: a List field with valueType ArrayList gets a new empty ArrayList. A
                // List field with no valueType stays null, since an interface counts as abstract.
                if (fieldType.isInterface() && valueType != null) {
                    // replace interface with concrete type
                    collectionClass = valueType;
                }

                if (!Modifier.isAbstract(collectionClass.getModifiers())) {
                    try {
                        // Construction errors are swallowed, which leaves the returned value null.
                        value = collectionClass.newInstance();
                    } catch (Exception e) {
                        // do nothing - just return null value
                    }
                }
            }

            return value;
        }

        // Primitive targets treat the value as a Number and narrow it, so Long 300 in a byte field
        // becomes 44 (300 - 256). A boolean field, or a char field given neither a Character nor a
        // Number, keeps the value unchanged.
        if (fieldType.isPrimitive()) {
            if (fieldType.equals(Byte.TYPE)) {
                byte typedValue = ((Number) value).byteValue();
                value = new Byte(typedValue);
            } else if (fieldType.equals(Character.TYPE)) {
                if (value instanceof Character) {
                    // do nothing - we received or constructed correct type
                } else if (value instanceof  Number) {
                    char typedValue = (char) ((Number) value).intValue();
                    value = new Character(typedValue);
                }
            } else if (fieldType.equals(Short.TYPE)) {
                short typedValue = ((Number) value).shortValue();
                value = new Short(typedValue);
            } else if (fieldType.equals(Integer.TYPE)) {
                int typedValue = ((Number) value).intValue();
                value = new Integer(typedValue);
            } else if (fieldType.equals(Long.TYPE)) {
                long typedValue = ((Number) value).longValue();
                value = new Long(typedValue);
            } else if (fieldType.equals(Float.TYPE)) {
                float typedValue = ((Number) value).floatValue();
                value = new Float(typedValue);
            } else if (fieldType.equals(Double.TYPE)) {
                double typedValue = ((Number) value).doubleValue();
                value = new Double(typedValue);
            }
        } else if (isEnum(fieldType)) {
            try {
                // Enum support was found when isEnum returned true, so this handle is set. Any
                // failure is rethrown as IllegalArgumentException carrying the cause's message.
                value = enumGetValue.invoke(null, new Object[] { fieldType, value });
            } catch (Exception e) {
                if (Logger.debugOn()) {
                    e.printStackTrace(Logger.out);
                }
                throw new IllegalArgumentException("Can not convert value " + value +
                        " of type " + value.getClass().getName() +
                        " to type " + fieldType.getName() +
                        ". Reason: " + e.getMessage());
            }
        } else {
            // Any other non-primitive, non-enum non-null value is rejected, even one that already
            // fits the type.
            throw new IllegalArgumentException("Can not convert value " + value +
                    " of type " + value.getClass().getName() +
                    " to type " + fieldType.getName());

        }

        return value;
    }

    public static boolean isEnum(Class clazz) {
        // Returns false instead of throwing when enum support is unavailable or the reflective
        // call fails.
        if (!isJDK5) return false;
        try {
            return ((Boolean) isEnum.invoke(clazz)).booleanValue();
        } catch (Exception e) {
            if (Logger.debugOn()) {
                e.printStackTrace(Logger.out);
            }
            return false;
        }
    }

    public static Integer enumGetOrdinal(Object o)
    {
        // Returns the boxed ordinal; it gives null when support is off or the call fails, for
        // example when o is not an enum.
        if (!isJDK5) return null;
        try {
            return (Integer) enumGetOrdinal.invoke(o);
        } catch (Exception e) {
            if (Logger.debugOn()) {
                e.printStackTrace(Logger.out);
            }
            return null;
        }
    }

    public static String enumGetName(Object o)
    {
        // Same fallback as enumGetOrdinal: null when support is off or the call fails.
        if (!isJDK5) return null;
        try {
            return (String) enumGetName.invoke(o);
        } catch (Exception e) {
            if (Logger.debugOn()) {
                e.printStackTrace(Logger.out);
            }
            return null;
        }
    }

    public static Class classForName(String className, ClassLoader classLoader) throws ClassNotFoundException
    {
        // Primitive names such as int or boolean are mapped by hand because Class.forName cannot
        // load them.
        if (float.class.getName().equals(className)) {
            return float.class;
        }
        if (double.class.getName().equals(className)) {
            return double.class;
        }
        if (int.class.getName().equals(className)) {
            return int.class;
        }
        if (long.class.getName().equals(className)) {
            return long.class;
        }
        if (short.class.getName().equals(className)) {
            return short.class;
        }
        if (byte.class.getName().equals(className)) {
            return byte.class;
        }
        if (char.class.getName().equals(className)) {
            return char.class;
        }
        if (boolean.class.getName().equals(className)) {
            return boolean.class;
        }

        if (className.startsWith("com.selberix")) {
            // Names under com.selberix are swapped for whatever name this lookup returns, if it
            // returns one.
            String replacement = AbstractCacheClass.checkIfCollectionClassJavaName(className);
            if (replacement != null) {
                className = replacement;
            }
        }

        try {
            // Loads and initializes through the given loader; a ClassNotFoundException reaches the
            // caller.
            return Class.forName(className, true, classLoader);
        } catch (ClassNotFoundException ex) {
            throw ex;
        }

    }


    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

    /**
     * Filled on first use by the methods above; concurrent first uses store the same Class.
     */
    static Class stringType;
    static Class integerType;
    static Class longType;
    static Class numberType;
    static Class collectionType;

}
