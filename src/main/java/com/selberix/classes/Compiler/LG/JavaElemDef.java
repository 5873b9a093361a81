package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;

/**
 * Projection of the Java side of a property, argument or return value. Integer values are
 * dictionary codes.
 */
public class JavaElemDef extends SerialObject implements java.io.Serializable {
    private static final long serialVersionUID = 2747L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Compiler.LG.JavaElemDef";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int accessorNameI = 1, accessorNameJ = 0;
    private static int cacheTypeI = 2, cacheTypeJ = 0;
    private static int nameI = 3, nameJ = 0;
    private static int typeI = 4, typeJ = 0;

    public JavaElemDef(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    public Integer getAccessorName() throws CacheException {
        return mInternal.getProperty(accessorNameI, accessorNameJ, 0, "AccessorName").getInteger();
    }

    public JavaClassDefPointer getcacheType() throws CacheException {
        return (JavaClassDefPointer) getObjectProperty(cacheTypeI, cacheTypeJ, "cacheType");
    }

    public String getname() throws CacheException {
        return mInternal.getProperty(nameI, nameJ, 0, "name").getString();
    }

    public Integer gettype() throws CacheException {
        return mInternal.getProperty(typeI, typeJ, 0, "type").getInteger();
    }
}
