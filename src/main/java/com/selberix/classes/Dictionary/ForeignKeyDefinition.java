/*
 * Builds a foreign key definition for a class. A caller creates one with the Database constructor,
 * fills in the name, properties, referenced class and referenced key through the string setters,
 * and links it to its owning ClassDefinition with setparent. Every member here is write-only, and
 * each setter writes slot (I, 0, I) of mInternal. There is no open or exists in this class.
 */
package com.selberix.classes.Dictionary;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;

/**
 * Projection of a foreign key definition in the dictionary.
 */
public class ForeignKeyDefinition extends Persistent implements java.io.Serializable {
    private static final long serialVersionUID = 8108L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Dictionary.ForeignKeyDefinition";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int nameI = 1, nameJ = 0, nameK = 1;
    private static int propertiesI = 2, propertiesJ = 0, propertiesK = 2;
    private static int referencedClassI = 3, referencedClassJ = 0, referencedClassK = 3;
    private static int referencedKeyI = 4, referencedKeyJ = 0, referencedKeyK = 4;
    private static int parentI = 5, parentJ = 0, parentK = 5;

    public ForeignKeyDefinition(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    public ForeignKeyDefinition(Database database) throws CacheException {
        // The cast means only a SysDatabase is accepted. The new server object is keyed on
        // CACHE_CLASS_NAME.
        super(((SysDatabase)database).newCacheObject(CACHE_CLASS_NAME));
    }

    public void setName(String value) throws CacheException {
        mInternal.setProperty(nameI, nameJ, nameK, 0, "Name", new Dataholder(value));
    }

    public void setProperties(String value) throws CacheException {
        mInternal.setProperty(propertiesI, propertiesJ, propertiesK, 0, "Properties", new Dataholder(value));
    }

    public void setReferencedClass(String value) throws CacheException {
        mInternal.setProperty(referencedClassI, referencedClassJ, referencedClassK, 0, "ReferencedClass", new Dataholder(value));
    }

    public void setReferencedKey(String value) throws CacheException {
        mInternal.setProperty(referencedKeyI, referencedKeyJ, referencedKeyK, 0, "ReferencedKey", new Dataholder(value));
    }

    public void setparent(ClassDefinition value) throws CacheException {
        // The owning ClassDefinition is wrapped in a Dataholder and passed with 1 as the fifth
        // argument. This is the only setter here that passes 1; the string setters pass 0.
        mInternal.setProperty(parentI, parentJ, parentK, 1, "parent", new Dataholder(value));
    }
}
