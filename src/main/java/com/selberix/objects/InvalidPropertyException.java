/*
 * Exception for a property of a class whose ii value on the Java side differs from the one on the
 * Cache side; it keeps the property name and both values for callers to read back.
 */
package com.selberix.objects;

import java.io.Serializable;

public class InvalidPropertyException extends InvalidClassException implements Serializable {

    /**
     * mII holds the Java-side ii value and mRealII the Cache-side one.
     */
    private int mII, mRealII;
    private String mPropertyName;

    public InvalidPropertyException(Database db, String classname, String propertyName, int javaII, int cacheII, String msg) {
        super(db, classname, msg);
        mPropertyName = propertyName;
        mII = javaII;
        mRealII = cacheII;
    }

    /**
     * Builds the default message from its arguments, e.g. "Invalid property Name in class P.C.
     * ZObj indexes in Java: ii = 2; in Cache: ii = 3".
     */
    public InvalidPropertyException(Database db, String classname, String propertyName, int javaII, int cacheII) {
        this(db, classname, propertyName, javaII, cacheII, "Invalid property " + propertyName + " in class " + classname
                + ". ZObj indexes in Java: ii = " + javaII + "; in Cache: ii = " + cacheII);
    }

    public int getJavaSideII() {
        return mII;
    }

    public int getCacheSideII() {
        return mRealII;
    }

    public String getPropertyName() {
        return mPropertyName;
    }
}
