package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.SList;

/**
 * Projection of the server side of a property, argument or return value. classType is 1 for a
 * persistent, 2 for a serial, 3 for a datatype class, 4 for a binary and 5 for a character stream;
 * collectionType is the dictionary code of "ARRAY" or "LIST".
 */
public class MetaElemDef extends SerialObject implements java.io.Serializable {
    private static final long serialVersionUID = 2746L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Compiler.LG.MetaElemDef";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int classTypeI = 1, classTypeJ = 0;
    private static int clientTypeIdI = 2, clientTypeIdJ = 0;
    private static int collectionTypeI = 3, collectionTypeJ = 0;
    private static int colnElemInverseI = 4, colnElemInverseJ = 0;
    private static int colnElemTypeI = 5, colnElemTypeJ = 0;
    private static int displayListI = 6, displayListJ = 0;
    private static int nameI = 7, nameJ = 0;
    private static int valueListI = 8, valueListJ = 0;

    public MetaElemDef(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    public Integer getclassType() throws CacheException {
        return mInternal.getProperty(classTypeI, classTypeJ, 0, "classType").getInteger();
    }

    public Integer getclientTypeId() throws CacheException {
        return mInternal.getProperty(clientTypeIdI, clientTypeIdJ, 0, "clientTypeId").getInteger();
    }

    public Integer getcollectionType() throws CacheException {
        return mInternal.getProperty(collectionTypeI, collectionTypeJ, 0, "collectionType").getInteger();
    }

    public String getcolnElemInverse() throws CacheException {
        return mInternal.getProperty(colnElemInverseI, colnElemInverseJ, 0, "colnElemInverse").getString();
    }

    public Integer getcolnElemType() throws CacheException {
        return mInternal.getProperty(colnElemTypeI, colnElemTypeJ, 0, "colnElemType").getInteger();
    }

    public SList getdisplayList() throws CacheException {
        return mInternal.getProperty(displayListI, displayListJ, 0, "displayList").getList();
    }

    public String getname() throws CacheException {
        return mInternal.getProperty(nameI, nameJ, 0, "name").getString();
    }

    public SList getvalueList() throws CacheException {
        return mInternal.getProperty(valueListI, valueListJ, 0, "valueList").getList();
    }
}
