/*
 * Reads and partly edits a storage definition of a class. The data and ID locations can be read
 * and written through mInternal slots 2 and 3. Data, name and parent are read-only here: Data
 * comes back as a RelationshipObject of data nodes, and parent as the owning ClassDefinition. The
 * class has no constructor that creates a server object.
 */
package com.selberix.classes.Dictionary;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.classes.Persistent;
import com.selberix.classes.RelationshipObject;
import com.selberix.objects.CacheException;

/**
 * Projection of a storage definition in the dictionary.
 */
public class StorageDefinition extends Persistent implements java.io.Serializable {
    private static final long serialVersionUID = 8111L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Dictionary.StorageDefinition";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int dataI = 1, dataJ = 0;
    private static int dataLocationI = 2, dataLocationJ = 0, dataLocationK = 2;
    private static int idLocationI = 3, idLocationJ = 0, idLocationK = 3;
    /**
     * Name and parent have no K, so this class only reads them.
     */
    private static int nameI = 4, nameJ = 0;
    private static int parentI = 5, parentJ = 0;

    public StorageDefinition(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    public RelationshipObject getData() throws CacheException {
        // The data nodes come from getObjectProperty as a RelationshipObject. The cast throws
        // ClassCastException if the server returns another type.
        return (RelationshipObject) getObjectProperty(dataI, dataJ, "Data");
    }

    public String getDataLocation() throws CacheException {
        return mInternal.getProperty(dataLocationI, dataLocationJ, 0, "DataLocation").getString();
    }

    public void setDataLocation(String value) throws CacheException {
        mInternal.setProperty(dataLocationI, dataLocationJ, dataLocationK, 0, "DataLocation", new Dataholder(value));
    }

    public String getIdLocation() throws CacheException {
        return mInternal.getProperty(idLocationI, idLocationJ, 0, "IdLocation").getString();
    }

    public void setIdLocation(String value) throws CacheException {
        mInternal.setProperty(idLocationI, idLocationJ, idLocationK, 0, "IdLocation", new Dataholder(value));
    }

    public String getName() throws CacheException {
        return mInternal.getProperty(nameI, nameJ, 0, "Name").getString();
    }

    public ClassDefinition getparent() throws CacheException {
        // Reads slot 5 as an object and casts it to the owning ClassDefinition.
        return (ClassDefinition) getObjectProperty(parentI, parentJ, "parent");
    }
}
