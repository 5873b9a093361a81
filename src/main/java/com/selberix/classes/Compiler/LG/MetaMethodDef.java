/*
 * Reads the server-side attributes of one method projection. The flags, the first-default-argument
 * int and the method name come from mInternal, and its result element is fetched as a MetaElemDef
 * through getObjectProperty.
 */
package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;

/**
 * Projection of the server side of a method; JavaMethodDef adds the Java side.
 */
public class MetaMethodDef extends SerialObject implements java.io.Serializable {
    private static final long serialVersionUID = 1555L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Compiler.LG.MetaMethodDef";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int conflictingSignatureI = 1, conflictingSignatureJ = 0;
    /**
     * Six slots, 1 to 6, each with J 0, one per getter.
     */
    private static int firstDefaultArgI = 2, firstDefaultArgJ = 0;
    private static int isClassMtdI = 3, isClassMtdJ = 0;
    private static int isSpecialMethodI = 4, isSpecialMethodJ = 0;
    private static int methodNameI = 5, methodNameJ = 0;
    private static int resI = 6, resJ = 0;

    public MetaMethodDef(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    public boolean getconflictingSignature() throws CacheException {
        return mInternal.getProperty(conflictingSignatureI, conflictingSignatureJ, 0, "conflictingSignature").getBooleanValue();
    }

    /**
     * Returned as a primitive int, so the caller never gets null here.
     */
    public int getfirstDefaultArg() throws CacheException {
        return mInternal.getProperty(firstDefaultArgI, firstDefaultArgJ, 0, "firstDefaultArg").getIntValue();
    }

    public boolean getisClassMtd() throws CacheException {
        return mInternal.getProperty(isClassMtdI, isClassMtdJ, 0, "isClassMtd").getBooleanValue();
    }

    public boolean getisSpecialMethod() throws CacheException {
        return mInternal.getProperty(isSpecialMethodI, isSpecialMethodJ, 0, "isSpecialMethod").getBooleanValue();
    }

    public String getmethodName() throws CacheException {
        return mInternal.getProperty(methodNameI, methodNameJ, 0, "methodName").getString();
    }

    /**
     * Named get_res while the property string is "res". The cast expects a MetaElemDef at slot
     * (6,0) and throws ClassCastException for anything else.
     */
    public MetaElemDef get_res() throws CacheException {
        return (MetaElemDef) getObjectProperty(resI, resJ, "res");
    }
}
