package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;

/**
 * Projection of a foreign key of a class.
 */
public class JavaForeignKeyDef extends SerialObject implements java.io.Serializable {
    private static final long serialVersionUID = 5174L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Compiler.LG.JavaForeignKeyDef";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int nameI = 1, nameJ = 0;
    private static int propertiesI = 2, propertiesJ = 0;
    private static int referencedClassI = 3, referencedClassJ = 0;
    private static int referencedKeyI = 4, referencedKeyJ = 0;

    public JavaForeignKeyDef(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    public String getname() throws CacheException {
        return mInternal.getProperty(nameI, nameJ, 0, "name").getString();
    }

    public String getproperties() throws CacheException {
        return mInternal.getProperty(propertiesI, propertiesJ, 0, "properties").getString();
    }

    public String getreferencedClass() throws CacheException {
        return mInternal.getProperty(referencedClassI, referencedClassJ, 0, "referencedClass").getString();
    }

    public String getreferencedKey() throws CacheException {
        return mInternal.getProperty(referencedKeyI, referencedKeyJ, 0, "referencedKey").getString();
    }
}
