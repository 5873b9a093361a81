package com.selberix.classes.Dictionary;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.Persistent;
import com.selberix.classes.RegisteredObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;

/**
 * Projection of a package definition in the dictionary.
 */
public class PackageDefinition extends Persistent implements java.io.Serializable {
    private static final long serialVersionUID = 8110L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Dictionary.PackageDefinition";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int sQLNameI = 1, sQLNameJ = 0, sQLNameK = 1;

    public PackageDefinition(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    public static RegisteredObject open(Database database, Id id) throws CacheException {
        return (RegisteredObject) ((SysDatabase)database).openCacheObject(CACHE_CLASS_NAME, id.toString()).newJavaInstance();
    }

    public void setSQLName(String value) throws CacheException {
        mInternal.setProperty(sQLNameI, sQLNameJ, sQLNameK, 0, "SQLName", new Dataholder(value));
    }
}
