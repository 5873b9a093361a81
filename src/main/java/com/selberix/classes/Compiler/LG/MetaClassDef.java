/*
 * Reads the attributes of one class-definition projection from the wrapped server object: an int
 * classType, boolean flags, the name, package and superclass strings, and two lists, dict and
 * queries, that are fetched as objects. Each getter passes its slot pair and property name to
 * mInternal or to getObjectProperty, so this class holds no values of its own.
 */
package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;

import java.util.List;

/**
 * Projection of the language-independent part of a class definition.
 */
public class MetaClassDef extends SerialObject implements java.io.Serializable {
    private static final long serialVersionUID = 1553L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Compiler.LG.MetaClassDef";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int classTypeI = 1, classTypeJ = 0;
    /**
     * Slots run from 1 to 11 with J 0 for all; package sits at 9 and super at 11.
     */
    private static int dictI = 2, dictJ = 0;
    private static int hasDeleteIdI = 3, hasDeleteIdJ = 0;
    private static int hasExistsIdI = 4, hasExistsIdJ = 0;
    private static int hasOpenI = 5, hasOpenJ = 0;
    private static int hasOpenIdI = 6, hasOpenIdJ = 0;
    private static int isAbstractI = 7, isAbstractJ = 0;
    private static int nameI = 8, nameJ = 0;
    private static int packageI = 9, packageJ = 0;
    private static int queriesI = 10, queriesJ = 0;
    private static int superI = 11, superJ = 0;

    public MetaClassDef(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    public int getclassType() throws CacheException {
        return mInternal.getProperty(classTypeI, classTypeJ, 0, "classType").getIntValue();
    }

    /**
     * dict and queries come back as raw Lists, so the cast does not check element types, and a
     * value that is not a List raises ClassCastException.
     */
    public List getdict() throws CacheException {
        return (List) getObjectProperty(dictI, dictJ, "dict");
    }

    public boolean gethasDeleteId() throws CacheException {
        return mInternal.getProperty(hasDeleteIdI, hasDeleteIdJ, 0, "hasDeleteId").getBooleanValue();
    }

    public boolean gethasExistsId() throws CacheException {
        return mInternal.getProperty(hasExistsIdI, hasExistsIdJ, 0, "hasExistsId").getBooleanValue();
    }

    public boolean gethasOpen() throws CacheException {
        return mInternal.getProperty(hasOpenI, hasOpenJ, 0, "hasOpen").getBooleanValue();
    }

    public boolean gethasOpenId() throws CacheException {
        return mInternal.getProperty(hasOpenIdI, hasOpenIdJ, 0, "hasOpenId").getBooleanValue();
    }

    public boolean getisAbstract() throws CacheException {
        return mInternal.getProperty(isAbstractI, isAbstractJ, 0, "isAbstract").getBooleanValue();
    }

    public String getname() throws CacheException {
        return mInternal.getProperty(nameI, nameJ, 0, "name").getString();
    }

    /**
     * package and super are Java keywords and cannot be used in method names, so the getters are
     * get_package and get_super, while the strings passed to the read stay "package" and "super".
     */
    public String get_package() throws CacheException {
        return mInternal.getProperty(packageI, packageJ, 0, "package").getString();
    }

    public List getqueries() throws CacheException {
        return (List) getObjectProperty(queriesI, queriesJ, "queries");
    }

    public String get_super() throws CacheException {
        return mInternal.getProperty(superI, superJ, 0, "super").getString();
    }
}
