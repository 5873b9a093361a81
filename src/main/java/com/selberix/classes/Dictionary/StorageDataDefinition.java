package com.selberix.classes.Dictionary;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.classes.Persistent;
import com.selberix.classes.RegisteredObject;
import com.selberix.classes.RelationshipObject;
import com.selberix.objects.CacheException;

/**
 * Projection of a data node of a storage definition.
 */
public class StorageDataDefinition extends Persistent implements java.io.Serializable {
    private static final long serialVersionUID = 8112L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Dictionary.StorageDataDefinition";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int valuesI = 1, valuesJ = 0;
    private static int parentI = 2, parentJ = 0, parentK = 2;

    public StorageDataDefinition(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    /**
     * A new object with this one's property values, not yet saved.
     */
    public RegisteredObject constructClone() throws CacheException {
        Dataholder res = mInternal.runInstanceMethod("%ConstructClone", new Dataholder[]{}, 1);
        return (RegisteredObject) res.getCacheObject().newJavaInstance();
    }

    public RelationshipObject getValues() throws CacheException {
        return (RelationshipObject) getObjectProperty(valuesI, valuesJ, "Values");
    }

    public void setparent(StorageDefinition value) throws CacheException {
        mInternal.setProperty(parentI, parentJ, parentK, 1, "parent", new Dataholder(value));
    }
}
