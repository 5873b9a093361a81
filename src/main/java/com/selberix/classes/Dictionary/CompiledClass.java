/*
 * Read-only view of a compiled class. It can open one by id, test whether it exists, and read its
 * storage strategy and superclass as strings. It has no constructor that creates a server object
 * and no setters. Static calls cast the Database to SysDatabase and key on CACHE_CLASS_NAME, and
 * getters read slot (I, 0) through mInternal.
 */
package com.selberix.classes.Dictionary;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.Persistent;
import com.selberix.classes.RegisteredObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;

/**
 * Projection of a compiled class in the dictionary.
 */
public class CompiledClass extends Persistent implements java.io.Serializable {
    private static final long serialVersionUID = 8102L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Dictionary.CompiledClass";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int storageStrategyI = 1, storageStrategyJ = 0;
    private static int superI = 2, superJ = 0;

    public CompiledClass(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    /**
     * Works like open in ClassDefinition but is named _open. The id goes out as a string, and the
     * wrapper comes back as a RegisteredObject that callers cast to CompiledClass.
     */
    public static RegisteredObject _open(Database database, Id id) throws CacheException {
        return (RegisteredObject) ((SysDatabase)database).openCacheObject(CACHE_CLASS_NAME, id.toString()).newJavaInstance();
    }

    public static boolean exists(Database database, Id id) throws CacheException {
        return ((SysDatabase)database).existsObject(new Oid(id, CACHE_CLASS_NAME));
    }

    public String getStorageStrategy() throws CacheException {
        return mInternal.getProperty(storageStrategyI, storageStrategyJ, 0, "StorageStrategy").getString();
    }

    public String getSuper() throws CacheException {
        return mInternal.getProperty(superI, superJ, 0, "Super").getString();
    }
}
