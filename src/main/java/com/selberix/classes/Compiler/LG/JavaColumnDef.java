/*
 * Exposes the stored attributes of one column projection as read-only getters over the wrapped
 * server object. The constructor hands the CacheObject to SerialObject, which supplies mInternal.
 * Each getter then reads one property by its slot pair and property name and unwraps it as
 * Integer, int, boolean or String, so each call goes to mInternal rather than to a field of this
 * class. Nothing is stored or written here, and any read may throw CacheException.
 */
package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;

/**
 * Projection of one SQL column of a class or child table. Integer values are dictionary codes.
 */
public class JavaColumnDef extends SerialObject implements java.io.Serializable {
    /**
     * Version stamp for Java serialization; changing it makes instances serialized under the old
     * value fail to deserialize.
     */
    private static final long serialVersionUID = 4412L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Compiler.LG.JavaColumnDef";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int collectionTypeI = 1, collectionTypeJ = 0;
    private static int dataTypeI = 2, dataTypeJ = 0;
    private static int dataTypeColumnI = 3, dataTypeColumnJ = 0;
    private static int externalNameI = 4, externalNameJ = 0;
    private static int insertableI = 5, insertableJ = 0;
    private static int invokerI = 6, invokerJ = 0;
    private static int isReferenceI = 7, isReferenceJ = 0;
    private static int jDBCCodeI = 8, jDBCCodeJ = 0;
    private static int nativeClassI = 9, nativeClassJ = 0;
    private static int referenceClassI = 10, referenceClassJ = 0;
    private static int toBeInstantiatedFromEmbeddedI = 11, toBeInstantiatedFromEmbeddedJ = 0;
    private static int updateableI = 12, updateableJ = 0;
    private static int classTypeI = 13, classTypeJ = 0;
    private static int colNumberI = 14, colNumberJ = 0;
    private static int containingColumnI = 15, containingColumnJ = 0;
    private static int isContainedInEmbeddedI = 16, isContainedInEmbeddedJ = 0;
    private static int isDefinedInSuperI = 17, isDefinedInSuperJ = 0;
    private static int isEmbeddedI = 18, isEmbeddedJ = 0;
    private static int isHiddenI = 19, isHiddenJ = 0;
    private static int isRowIDI = 20, isRowIDJ = 0;
    private static int isXClassNameI = 21, isXClassNameJ = 0;
    private static int nameI = 22, nameJ = 0;
    private static int propNameI = 23, propNameJ = 0;

    /**
     * Passes the server object to SerialObject, which is where the mInternal read by every getter
     * below comes from.
     */
    public JavaColumnDef(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    /**
     * Returned boxed as an Integer, like the other dictionary-coded getters here, rather than
     * unwrapped to a primitive int; for example a code held at slot (1,0) is handed to the caller
     * as that Integer.
     */
    public Integer getCollectionType() throws CacheException {
        return mInternal.getProperty(collectionTypeI, collectionTypeJ, 0, "CollectionType").getInteger();
    }

    public Integer getDataType() throws CacheException {
        return mInternal.getProperty(dataTypeI, dataTypeJ, 0, "DataType").getInteger();
    }

    /**
     * Unlike getDataType, which reads slot 2 as a boxed Integer code, DataTypeColumn at slot 3 is
     * unwrapped with getIntValue to a primitive int.
     */
    public int getDataTypeColumn() throws CacheException {
        return mInternal.getProperty(dataTypeColumnI, dataTypeColumnJ, 0, "DataTypeColumn").getIntValue();
    }

    public String getExternalName() throws CacheException {
        return mInternal.getProperty(externalNameI, externalNameJ, 0, "ExternalName").getString();
    }

    /**
     * Insertable, Updateable and the is… attributes come from getBooleanValue as primitive
     * boolean, so the caller gets true or false and never null.
     */
    public boolean getInsertable() throws CacheException {
        return mInternal.getProperty(insertableI, insertableJ, 0, "Insertable").getBooleanValue();
    }

    public Integer getInvoker() throws CacheException {
        return mInternal.getProperty(invokerI, invokerJ, 0, "Invoker").getInteger();
    }

    public boolean getIsReference() throws CacheException {
        return mInternal.getProperty(isReferenceI, isReferenceJ, 0, "IsReference").getBooleanValue();
    }

    /**
     * JDBCCode is read as a primitive int, while the dictionary-coded attributes next to it,
     * NativeClass and ReferenceClass, stay boxed Integers.
     */
    public int getJDBCCode() throws CacheException {
        return mInternal.getProperty(jDBCCodeI, jDBCCodeJ, 0, "JDBCCode").getIntValue();
    }

    public Integer getNativeClass() throws CacheException {
        return mInternal.getProperty(nativeClassI, nativeClassJ, 0, "NativeClass").getInteger();
    }

    public Integer getReferenceClass() throws CacheException {
        return mInternal.getProperty(referenceClassI, referenceClassJ, 0, "ReferenceClass").getInteger();
    }

    public boolean getToBeInstantiatedFromEmbedded() throws CacheException {
        return mInternal.getProperty(toBeInstantiatedFromEmbeddedI, toBeInstantiatedFromEmbeddedJ, 0, "ToBeInstantiatedFromEmbedded").getBooleanValue();
    }

    public boolean getUpdateable() throws CacheException {
        return mInternal.getProperty(updateableI, updateableJ, 0, "Updateable").getBooleanValue();
    }

    /**
     * From here on the property names start lower-case and the getter names copy them as they
     * stand: classType is read by getclassType under the string "classType".
     */
    public int getclassType() throws CacheException {
        return mInternal.getProperty(classTypeI, classTypeJ, 0, "classType").getIntValue();
    }

    /**
     * colNumber and containingColumn, at slots 14 and 15, are both unwrapped to primitive ints.
     */
    public int getcolNumber() throws CacheException {
        return mInternal.getProperty(colNumberI, colNumberJ, 0, "colNumber").getIntValue();
    }

    public int getcontainingColumn() throws CacheException {
        return mInternal.getProperty(containingColumnI, containingColumnJ, 0, "containingColumn").getIntValue();
    }

    public boolean getisContainedInEmbedded() throws CacheException {
        return mInternal.getProperty(isContainedInEmbeddedI, isContainedInEmbeddedJ, 0, "isContainedInEmbedded").getBooleanValue();
    }

    public boolean getisDefinedInSuper() throws CacheException {
        return mInternal.getProperty(isDefinedInSuperI, isDefinedInSuperJ, 0, "isDefinedInSuper").getBooleanValue();
    }

    public boolean getisEmbedded() throws CacheException {
        return mInternal.getProperty(isEmbeddedI, isEmbeddedJ, 0, "isEmbedded").getBooleanValue();
    }

    public boolean getisHidden() throws CacheException {
        return mInternal.getProperty(isHiddenI, isHiddenJ, 0, "isHidden").getBooleanValue();
    }

    public boolean getisRowID() throws CacheException {
        return mInternal.getProperty(isRowIDI, isRowIDJ, 0, "isRowID").getBooleanValue();
    }

    public boolean getisXClassName() throws CacheException {
        return mInternal.getProperty(isXClassNameI, isXClassNameJ, 0, "isXClassName").getBooleanValue();
    }

    /**
     * The string attributes ExternalName, name and propName are unwrapped with getString and
     * returned exactly as that read hands them back.
     */
    public String getname() throws CacheException {
        return mInternal.getProperty(nameI, nameJ, 0, "name").getString();
    }

    public String getpropName() throws CacheException {
        return mInternal.getProperty(propNameI, propNameJ, 0, "propName").getString();
    }
}
