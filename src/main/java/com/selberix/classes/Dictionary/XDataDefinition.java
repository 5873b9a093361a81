package com.selberix.classes.Dictionary;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.CharacterStream;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheWriter;
import com.selberix.objects.Database;

/**
 * Projection of an XData block definition in the dictionary.
 */
public class XDataDefinition extends Persistent implements java.io.Serializable {
    private static final long serialVersionUID = 8109L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Dictionary.XDataDefinition";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int dataI = 1, dataJ = 0;
    private static int nameI = 2, nameJ = 0, nameK = 2;
    private static int parentI = 3, parentJ = 0, parentK = 3;

    public XDataDefinition(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    public XDataDefinition(Database database) throws CacheException {
        super(((SysDatabase)database).newCacheObject(CACHE_CLASS_NAME));
    }

    public CharacterStream getData() throws CacheException {
        return (CharacterStream) getObjectProperty(dataI, dataJ, "Data");
    }

    public String getName() throws CacheException {
        return mInternal.getProperty(nameI, nameJ, 0, "Name").getString();
    }

    public void setName(String value) throws CacheException {
        mInternal.setProperty(nameI, nameJ, nameK, 0, "Name", new Dataholder(value));
    }

    public void setparent(ClassDefinition value) throws CacheException {
        mInternal.setProperty(parentI, parentJ, parentK, 1, "parent", new Dataholder(value));
    }

    /**
     * A writer that appends to the Data stream.
     */
    public java.io.Writer getDataOut() throws CacheException {
        return new CacheWriter(getData());
    }
}
