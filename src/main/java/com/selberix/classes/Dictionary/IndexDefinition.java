/*
 * Creates, edits and clones index definitions. New ones come from the Database constructor, and a
 * caller sets the name, properties, type, SQL name and the IdKey, PrimaryKey and Unique flags,
 * then links the index to its ClassDefinition with setparent. Every accessor reads or writes slot
 * (I, 0[, I]) through mInternal. constructClone runs the server's %ConstructClone and wraps the
 * returned object.
 */
package com.selberix.classes.Dictionary;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.Persistent;
import com.selberix.classes.RegisteredObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;

/**
 * Projection of an index definition in the dictionary.
 */
public class IndexDefinition extends Persistent implements java.io.Serializable {
    private static final long serialVersionUID = 8107L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Dictionary.IndexDefinition";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int idKeyI = 1, idKeyJ = 0, idKeyK = 1;
    private static int nameI = 2, nameJ = 0, nameK = 2;
    private static int primaryKeyI = 3, primaryKeyJ = 0, primaryKeyK = 3;
    private static int propertiesI = 4, propertiesJ = 0, propertiesK = 4;
    private static int sqlNameI = 5, sqlNameJ = 0, sqlNameK = 5;
    private static int typeI = 6, typeJ = 0, typeK = 6;
    private static int uniqueI = 7, uniqueJ = 0, uniqueK = 7;
    /**
     * The parent slot takes an object reference rather than a plain value, which is why setparent
     * passes a different flag.
     */
    private static int parentI = 8, parentJ = 0, parentK = 8;

    public IndexDefinition(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    public IndexDefinition(Database database) throws CacheException {
        super(((SysDatabase)database).newCacheObject(CACHE_CLASS_NAME));
    }

    /**
     * A new object with this one's property values, not yet saved.
     */
    public RegisteredObject constructClone() throws CacheException {
        // %ConstructClone takes no arguments. The trailing 1 is used where the server result is an
        // object; ClassDefinition passes 0 where it reads a plain result. The returned object
        // builds its own wrapper, so a caller casts the RegisteredObject to IndexDefinition to use
        // these accessors.
        Dataholder res = mInternal.runInstanceMethod("%ConstructClone", new Dataholder[]{}, 1);
        return (RegisteredObject) res.getCacheObject().newJavaInstance();
    }

    public Boolean getIdKey() throws CacheException {
        // Read with getBoolean, so the Boolean setters and this getter share slot 1 in both
        // directions.
        return mInternal.getProperty(idKeyI, idKeyJ, 0, "IdKey").getBoolean();
    }

    public void setIdKey(Boolean value) throws CacheException {
        mInternal.setProperty(idKeyI, idKeyJ, idKeyK, 0, "IdKey", new Dataholder(value));
    }

    public String getName() throws CacheException {
        return mInternal.getProperty(nameI, nameJ, 0, "Name").getString();
    }

    public void setName(String value) throws CacheException {
        mInternal.setProperty(nameI, nameJ, nameK, 0, "Name", new Dataholder(value));
    }

    public void setPrimaryKey(Boolean value) throws CacheException {
        mInternal.setProperty(primaryKeyI, primaryKeyJ, primaryKeyK, 0, "PrimaryKey", new Dataholder(value));
    }

    public String getProperties() throws CacheException {
        // The indexed properties come back as a single string, the same form setProperties writes.
        return mInternal.getProperty(propertiesI, propertiesJ, 0, "Properties").getString();
    }

    public void setProperties(String value) throws CacheException {
        mInternal.setProperty(propertiesI, propertiesJ, propertiesK, 0, "Properties", new Dataholder(value));
    }

    public void setSqlName(String value) throws CacheException {
        mInternal.setProperty(sqlNameI, sqlNameJ, sqlNameK, 0, "SqlName", new Dataholder(value));
    }

    public void setType(String value) throws CacheException {
        mInternal.setProperty(typeI, typeJ, typeK, 0, "Type", new Dataholder(value));
    }

    public void setUnique(Boolean value) throws CacheException {
        mInternal.setProperty(uniqueI, uniqueJ, uniqueK, 0, "Unique", new Dataholder(value));
    }

    public void setparent(ClassDefinition value) throws CacheException {
        // Passes 1 as the fifth argument because the value is a ClassDefinition object. All other
        // setters here pass 0.
        mInternal.setProperty(parentI, parentJ, parentK, 1, "parent", new Dataholder(value));
    }
}
