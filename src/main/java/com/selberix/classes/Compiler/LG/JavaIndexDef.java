/*
 * Wraps the server object of one index projection and reads its nine properties on demand through
 * mInternal, by slot pair and name. colNumbers comes back as an object property via
 * getObjectProperty and is cast to a raw List. The flags, the runnable count and the names are
 * unwrapped from the property value directly.
 */
package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;

import java.util.List;

/**
 * Projection of an index of a class; colNumbers holds the column numbers of its properties.
 */
public class JavaIndexDef extends SerialObject implements java.io.Serializable {
    /**
     * Java serialization version; instances serialized under a different value will not
     * deserialize.
     */
    private static final long serialVersionUID = 5173L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Compiler.LG.JavaIndexDef";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int colNumbersI = 1, colNumbersJ = 0;
    /**
     * Slots continue up to 9 for unique, one per getter, each with J 0.
     */
    private static int idKeyI = 2, idKeyJ = 0;
    private static int nameI = 3, nameJ = 0;
    private static int primaryKeyI = 4, primaryKeyJ = 0;
    private static int propertiesI = 5, propertiesJ = 0;
    private static int runnableI = 6, runnableJ = 0;
    private static int sqlNameI = 7, sqlNameJ = 0;
    private static int typeI = 8, typeJ = 0;
    private static int uniqueI = 9, uniqueJ = 0;

    public JavaIndexDef(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    /**
     * The cast to a raw List does not check element types, so callers must cast the elements
     * themselves; a value that is not a List fails here with ClassCastException.
     */
    public List getcolNumbers() throws CacheException {
        return (List) getObjectProperty(colNumbersI, colNumbersJ, "colNumbers");
    }

    public boolean getidKey() throws CacheException {
        return mInternal.getProperty(idKeyI, idKeyJ, 0, "idKey").getBooleanValue();
    }

    public String getname() throws CacheException {
        return mInternal.getProperty(nameI, nameJ, 0, "name").getString();
    }

    public boolean getprimaryKey() throws CacheException {
        return mInternal.getProperty(primaryKeyI, primaryKeyJ, 0, "primaryKey").getBooleanValue();
    }

    public String getproperties() throws CacheException {
        return mInternal.getProperty(propertiesI, propertiesJ, 0, "properties").getString();
    }

    public int getrunnable() throws CacheException {
        return mInternal.getProperty(runnableI, runnableJ, 0, "runnable").getIntValue();
    }

    public String getsqlName() throws CacheException {
        return mInternal.getProperty(sqlNameI, sqlNameJ, 0, "sqlName").getString();
    }

    /**
     * type is read as a string, while runnable is an int and idKey, primaryKey and unique are
     * booleans.
     */
    public String gettype() throws CacheException {
        return mInternal.getProperty(typeI, typeJ, 0, "type").getString();
    }

    public boolean getunique() throws CacheException {
        return mInternal.getProperty(uniqueI, uniqueJ, 0, "unique").getBooleanValue();
    }
}
