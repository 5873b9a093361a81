package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;

/**
 * Projection of the server side of a method argument; JavaMtdArgDef adds the Java side.
 */
public class MetaMtdArgDef extends SerialObject implements java.io.Serializable {
    private static final long serialVersionUID = 1556L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Compiler.LG.MetaMtdArgDef";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int argI = 1, argJ = 0;
    private static int defaultValI = 2, defaultValJ = 0;
    private static int isByRefI = 3, isByRefJ = 0;
    private static int isDefaultI = 4, isDefaultJ = 0;

    public MetaMtdArgDef(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    public MetaElemDef getarg() throws CacheException {
        return (MetaElemDef) getObjectProperty(argI, argJ, "arg");
    }

    public String getdefaultVal() throws CacheException {
        return mInternal.getProperty(defaultValI, defaultValJ, 0, "defaultVal").getString();
    }

    public boolean getisByRef() throws CacheException {
        return mInternal.getProperty(isByRefI, isByRefJ, 0, "isByRef").getBooleanValue();
    }

    public boolean getisDefault() throws CacheException {
        return mInternal.getProperty(isDefaultI, isDefaultJ, 0, "isDefault").getBooleanValue();
    }
}
