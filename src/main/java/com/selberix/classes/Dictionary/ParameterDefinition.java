/*
 * Creates, edits and clones class parameter definitions. A caller makes one with the Database
 * constructor, sets the name, type, default and Final flag through mInternal slots 1 to 4, and
 * links it to its ClassDefinition with setparent on slot 5. constructClone runs the server's
 * %ConstructClone, and the returned object builds its own Java wrapper.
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
 * Projection of a class parameter definition in the dictionary.
 */
public class ParameterDefinition extends Persistent implements java.io.Serializable {
    private static final long serialVersionUID = 8106L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Dictionary.ParameterDefinition";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int defaultI = 1, defaultJ = 0, defaultK = 1;
    private static int finalI = 2, finalJ = 0, finalK = 2;
    private static int nameI = 3, nameJ = 0, nameK = 3;
    private static int typeI = 4, typeJ = 0, typeK = 4;
    private static int parentI = 5, parentJ = 0, parentK = 5;

    public ParameterDefinition(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    public ParameterDefinition(Database database) throws CacheException {
        super(((SysDatabase)database).newCacheObject(CACHE_CLASS_NAME));
    }

    /**
     * A new object with this one's property values, not yet saved.
     */
    public RegisteredObject constructClone() throws CacheException {
        // %ConstructClone is called with an empty argument array and 1 as the trailing flag, which
        // is used where an object is returned. Callers cast the RegisteredObject to
        // ParameterDefinition before using these accessors.
        Dataholder res = mInternal.runInstanceMethod("%ConstructClone", new Dataholder[]{}, 1);
        return (RegisteredObject) res.getCacheObject().newJavaInstance();
    }

    public String getDefault() throws CacheException {
        // The default is kept as a string no matter what the parameter's type is.
        return mInternal.getProperty(defaultI, defaultJ, 0, "Default").getString();
    }

    public void setDefault(String value) throws CacheException {
        mInternal.setProperty(defaultI, defaultJ, defaultK, 0, "Default", new Dataholder(value));
    }

    public void setFinal(Boolean value) throws CacheException {
        mInternal.setProperty(finalI, finalJ, finalK, 0, "Final", new Dataholder(value));
    }

    public String getName() throws CacheException {
        return mInternal.getProperty(nameI, nameJ, 0, "Name").getString();
    }

    public void setName(String value) throws CacheException {
        mInternal.setProperty(nameI, nameJ, nameK, 0, "Name", new Dataholder(value));
    }

    public void setType(String value) throws CacheException {
        mInternal.setProperty(typeI, typeJ, typeK, 0, "Type", new Dataholder(value));
    }

    public void setparent(ClassDefinition value) throws CacheException {
        // The owning ClassDefinition is passed as an object, which is why the fifth argument is 1
        // instead of 0.
        mInternal.setProperty(parentI, parentJ, parentK, 1, "parent", new Dataholder(value));
    }
}
