package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;

/**
 * Projection of the generator flags that JavaClassDefPointer.init passes to the server.
 */
public class GenFlags extends SerialObject implements java.io.Serializable {
    private static final long serialVersionUID = 1557L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Compiler.LG.GenFlags";

    public GenFlags(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }
}
