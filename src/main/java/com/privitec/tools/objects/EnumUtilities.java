package com.privitec.tools.objects;

import com.selberix.cache.CacheClassBuilder;

/**
 * Maps Java enums to server datatype classes whose values are the constant names.
 * CacheClassGenerator finds this class by name.
 */
public class EnumUtilities {

    /**
     * Defines the class being built as a datatype class for an enum: its superclass is supers,
     * or %Library.String, and its VALUELIST the constant names, as ",A,B,C", or their ordinals, as
     * ",0,1,2", for a superclass whose name ends in Integer (the helpers store the ordinal then).
     *
     * @return false, defining nothing, when clazz is not an enum
     */
    public static boolean generateEnum(Class clazz, CacheClassBuilder.InternalAPI builder, String supers) throws Exception {
        if (!clazz.isEnum()) {
            return false;
        }
        builder.defineIsDatatype(null);
        String superClass = (supers == null) ? "%Library.String" : supers;
        builder.addSuper(null, superClass);
        boolean ordinals = superClass.endsWith("Integer");
        Object[] constants = clazz.getEnumConstants();
        StringBuffer values = new StringBuffer();
        for (int i = 0; i < constants.length; i++) {
            Enum constant = (Enum) constants[i];
            values.append(',');
            if (ordinals) {
                values.append(constant.ordinal());
            } else {
                values.append(constant.name());
            }
        }
        builder.createClassParameter(null, "VALUELIST", values.toString(), "STRING");
        return true;
    }

    /**
     * The constant of enum class clazz for a stored value (PojoOperations finds this by name): the
     * constant of that name, else of that ordinal, as generateEnum's VALUELIST stores them.
     */
    public static Object getEnum(Class clazz, Object value) {
        if (value == null || clazz.isInstance(value)) {
            return value;
        }
        Object[] constants = clazz.getEnumConstants();
        String s = value.toString();
        for (int i = 0; i < constants.length; i++) {
            if (((Enum) constants[i]).name().equals(s)) {
                return constants[i];
            }
        }
        try {
            return constants[(value instanceof Number) ? ((Number) value).intValue() : Integer.parseInt(s.trim())];
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("No constant " + s + " in enum " + clazz.getName());
        }
    }
}
