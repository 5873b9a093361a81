package com.selberix.classes.Dictionary;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheException;

/**
 * Projection of one value slot of a storage data node.
 */
public class StorageDataValueDefinition extends Persistent implements java.io.Serializable {
    private static final long serialVersionUID = 8113L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Dictionary.StorageDataValueDefinition";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int valueI = 1, valueJ = 0, valueK = 1;
    private static int parentI = 2, parentJ = 0;

    public StorageDataValueDefinition(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    public String getValue() throws CacheException {
        return mInternal.getProperty(valueI, valueJ, 0, "Value").getString();
    }

    public void setValue(String value) throws CacheException {
        mInternal.setProperty(valueI, valueJ, valueK, 0, "Value", new Dataholder(value));
    }

    public StorageDataDefinition getparent() throws CacheException {
        return (StorageDataDefinition) getObjectProperty(parentI, parentJ, "parent");
    }
}
