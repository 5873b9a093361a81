/*
 * Read-only view of a compiled property. A caller opens one by id, then reads its client name,
 * inverse and type as strings from mInternal slots 1 to 3, each with J set to 0. The class has no
 * exists, delete, setter, or constructor that creates a server object.
 */
package com.selberix.classes.Dictionary;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.Persistent;
import com.selberix.classes.RegisteredObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;

/**
 * Projection of a compiled property in the dictionary.
 */
public class CompiledProperty extends Persistent implements java.io.Serializable {
    private static final long serialVersionUID = 8103L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Dictionary.CompiledProperty";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int clientNameI = 1, clientNameJ = 0;
    private static int inverseI = 2, inverseJ = 0;
    private static int typeI = 3, typeJ = 0;

    public CompiledProperty(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    /**
     * Casts the Database to SysDatabase, so any other implementation throws ClassCastException.
     * The id is sent in its string form.
     */
    public static RegisteredObject _open(Database database, Id id) throws CacheException {
        return (RegisteredObject) ((SysDatabase)database).openCacheObject(CACHE_CLASS_NAME, id.toString()).newJavaInstance();
    }

    public String getClientName() throws CacheException {
        return mInternal.getProperty(clientNameI, clientNameJ, 0, "ClientName").getString();
    }

    /**
     * Returns the slot's string exactly as getString gives it.
     */
    public String getInverse() throws CacheException {
        return mInternal.getProperty(inverseI, inverseJ, 0, "Inverse").getString();
    }

    public String getType() throws CacheException {
        return mInternal.getProperty(typeI, typeJ, 0, "Type").getString();
    }
}
