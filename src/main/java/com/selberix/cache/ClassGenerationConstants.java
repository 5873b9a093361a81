/*
 * Holds the constants used when generating classes. The string constants name server-side types,
 * each in the %Library package named by LIBRARY_PACKAGE except XML_ADAPTOR, and the int constants
 * are numeric codes. As an interface, every field is implicitly public, static and final, so an
 * implementing class can use the names without a prefix. The strings and ints are compile-time
 * constants that the compiler copies into each class using them, so a changed value only takes
 * effect once those classes are recompiled.
 */
package com.selberix.cache;

/**
 * Constants used for class generation.
 *
 */

public interface ClassGenerationConstants {

    public static final String LIBRARY_PACKAGE = "%Library";

    public static final String INTEGER_TYPE ="%Library.Integer";
    public static final String FLOAT_TYPE = "%Library.Float";
    public static final String BOOLEAN_TYPE = "%Library.Boolean";
    public static final String STRING_TYPE = "%Library.String";
    public static final String DATE_TYPE = "%Library.Date";
    public static final String TIME_TYPE = "%Library.Time";
    public static final String TIMEST_TYPE = "%Library.TimeStamp";

    public static final String BASIC_TYPE = "%Library.RegisteredObject";
    public static final String PERSISTENT_TYPE = "%Library.Persistent";
    public static final String SERIAL_TYPE = "%Library.SerialObject";
    public static final String POPULATE = "%Library.Populate";
    public static final String XML_ADAPTOR = "%XML.Adaptor";
    public static final String OBJECT_LIST_TYPE = "%Library.ListOfObjects";
    public static final String DATA_LIST_TYPE = "%Library.ListOfDataTypes";

    /**
     * Unlike the other fields, this class literal is not a compile-time constant, so it is read
     * from the interface at run time and needs the referenced class on the classpath.
     */
    public static final Class BASE_CACHE_CLASS = com.selberix.classes.CacheRootObject.class;

    /**
     * No two of the int codes share a value, so a code on its own is enough to tell them apart;
     * keep any new code distinct.
     */
    public static final int NAME = 1;
    public static final int CLASS_CLIENT_NAME = 11;
    public static final int TYPE_PERSISTENT = 21;
    public static final int TYPE_SERIAL = 22;
    public static final int TYPE_ABSTRACT = 31;
    public static final int SUPER = 51;
    public static final int CLASS_SQL_NAME = 15;
    public static final int CLASS_END = 999;
    public static final int JAVAPACKAGE = 101;
    public static final int ALLOWEDEXCEPTIONS = 120;

    public static final int SINGLE_PROPERTY = 2010;
    public static final int ARRAY_PROPERTY = 2020;
    public static final int LIST_PROPERTY = 2030;
    public static final int RELATIONSHIP = 2050;
    public static final int PROPERTY_NAME = 2110;
    public static final int PROPERTY_TYPE = 2120;
    public static final int PROPERTY_CLIENT_NAME = 2130;
    public static final int PROPERTY_SQL_NAME = 2135;
    public static final int PROPERTY_JAVA_TYPE = 2140;
    public static final int PROPERTY_PARAMETER = 2210;
    public static final int PROPERTY_MAXLEN = 2220;
    public static final int PROPERTY_REQUIRED = 2230;
    public static final int PROPERTY_END = 2900;

    public static final int COLLECTION_WITH_CLASSNAME = 3100;
}
