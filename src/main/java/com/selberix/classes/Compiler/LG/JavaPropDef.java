/*
 * Gives read access to one property projection. It returns scalar attributes unwrapped from
 * mInternal and three linked projections fetched through getObjectProperty and cast: the
 * JavaTableDef in TableDef, the JavaElemDef in jprop and the MetaElemDef in prop. From here a
 * caller can reach the property's Java-side element through getjprop, its server-side element
 * through getprop, and its table through getTableDef, and from the table its constraints. Each
 * getter issues its own property read, and this class keeps no copies of the values.
 */
package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;

import java.util.List;

/**
 * Projection of one property of a class definition, with its storage slots and accessors.
 */
public class JavaPropDef extends SerialObject implements java.io.Serializable {
    /**
     * Java serialization version; instances serialized under a different value will not
     * deserialize.
     */
    private static final long serialVersionUID = 3307L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Compiler.LG.JavaPropDef";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int accessPolicyI = 1, accessPolicyJ = 0;
    /**
     * Slots run from 1 to 23 in declaration order, with J 0 throughout; ii and jj are ordinary
     * slots 14 and 17.
     */
    private static int declaredTypeI = 2, declaredTypeJ = 0;
    private static int getterI = 3, getterJ = 0;
    private static int tableDefI = 4, tableDefJ = 0;
    private static int calculatedI = 5, calculatedJ = 0;
    private static int childTableColumnsI = 6, childTableColumnsJ = 0;
    private static int childTableNameI = 7, childTableNameJ = 0;
    private static int definedGetI = 8, definedGetJ = 0;
    private static int definedSetI = 9, definedSetJ = 0;
    private static int hasGetI = 10, hasGetJ = 0;
    private static int hasGetAsMtdI = 11, hasGetAsMtdJ = 0;
    private static int hasSetI = 12, hasSetJ = 0;
    private static int hasSetAsMtdI = 13, hasSetAsMtdJ = 0;
    private static int iiI = 14, iiJ = 0;
    private static int isRequiredI = 15, isRequiredJ = 0;
    private static int isTransientI = 16, isTransientJ = 0;
    private static int jjI = 17, jjJ = 0;
    private static int jpropI = 18, jpropJ = 0;
    private static int modFlagI = 19, modFlagJ = 0;
    private static int projectsAsChildTableI = 20, projectsAsChildTableJ = 0;
    private static int propI = 21, propJ = 0;
    private static int relationshipClassifierI = 22, relationshipClassifierJ = 0;
    private static int sqlComputedI = 23, sqlComputedJ = 0;

    public JavaPropDef(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    /**
     * AccessPolicy and DeclaredType are boxed Integers, while calculated, definedGet and
     * definedSet are primitive ints rather than booleans; only the has… and is… attributes,
     * projectsAsChildTable and sqlComputed come back as boolean.
     */
    public Integer getAccessPolicy() throws CacheException {
        return mInternal.getProperty(accessPolicyI, accessPolicyJ, 0, "AccessPolicy").getInteger();
    }

    public Integer getDeclaredType() throws CacheException {
        return mInternal.getProperty(declaredTypeI, declaredTypeJ, 0, "DeclaredType").getInteger();
    }

    public String getGetter() throws CacheException {
        return mInternal.getProperty(getterI, getterJ, 0, "Getter").getString();
    }

    /**
     * The cast expects the object stored at slot (4,0) to be a JavaTableDef; any other type raises
     * ClassCastException at this line.
     */
    public JavaTableDef getTableDef() throws CacheException {
        return (JavaTableDef) getObjectProperty(tableDefI, tableDefJ, "TableDef");
    }

    public int getcalculated() throws CacheException {
        return mInternal.getProperty(calculatedI, calculatedJ, 0, "calculated").getIntValue();
    }

    /**
     * Raw List, so the cast does not check the types of its elements.
     */
    public List getchildTableColumns() throws CacheException {
        return (List) getObjectProperty(childTableColumnsI, childTableColumnsJ, "childTableColumns");
    }

    public String getchildTableName() throws CacheException {
        return mInternal.getProperty(childTableNameI, childTableNameJ, 0, "childTableName").getString();
    }

    public int getdefinedGet() throws CacheException {
        return mInternal.getProperty(definedGetI, definedGetJ, 0, "definedGet").getIntValue();
    }

    public int getdefinedSet() throws CacheException {
        return mInternal.getProperty(definedSetI, definedSetJ, 0, "definedSet").getIntValue();
    }

    public boolean gethasGet() throws CacheException {
        return mInternal.getProperty(hasGetI, hasGetJ, 0, "hasGet").getBooleanValue();
    }

    public boolean gethasGetAsMtd() throws CacheException {
        return mInternal.getProperty(hasGetAsMtdI, hasGetAsMtdJ, 0, "hasGetAsMtd").getBooleanValue();
    }

    public boolean gethasSet() throws CacheException {
        return mInternal.getProperty(hasSetI, hasSetJ, 0, "hasSet").getBooleanValue();
    }

    public boolean gethasSetAsMtd() throws CacheException {
        return mInternal.getProperty(hasSetAsMtdI, hasSetAsMtdJ, 0, "hasSetAsMtd").getBooleanValue();
    }

    /**
     * Read as a primitive int from slot (14,0); getjj reads slot (17,0) the same way.
     */
    public int getii() throws CacheException {
        return mInternal.getProperty(iiI, iiJ, 0, "ii").getIntValue();
    }

    public boolean getisRequired() throws CacheException {
        return mInternal.getProperty(isRequiredI, isRequiredJ, 0, "isRequired").getBooleanValue();
    }

    public boolean getisTransient() throws CacheException {
        return mInternal.getProperty(isTransientI, isTransientJ, 0, "isTransient").getBooleanValue();
    }

    public int getjj() throws CacheException {
        return mInternal.getProperty(jjI, jjJ, 0, "jj").getIntValue();
    }

    /**
     * jprop and prop hold this property's JavaElemDef and MetaElemDef. Both are fetched with
     * getObjectProperty and cast, so a value of the wrong type on the server shows up as
     * ClassCastException.
     */
    public JavaElemDef getjprop() throws CacheException {
        return (JavaElemDef) getObjectProperty(jpropI, jpropJ, "jprop");
    }

    public int getmodFlag() throws CacheException {
        return mInternal.getProperty(modFlagI, modFlagJ, 0, "modFlag").getIntValue();
    }

    public boolean getprojectsAsChildTable() throws CacheException {
        return mInternal.getProperty(projectsAsChildTableI, projectsAsChildTableJ, 0, "projectsAsChildTable").getBooleanValue();
    }

    public MetaElemDef getprop() throws CacheException {
        return (MetaElemDef) getObjectProperty(propI, propJ, "prop");
    }

    /**
     * relationshipClassifier is a primitive int at slot 22, and sqlComputed after it is a boolean
     * at slot 23.
     */
    public int getrelationshipClassifier() throws CacheException {
        return mInternal.getProperty(relationshipClassifierI, relationshipClassifierJ, 0, "relationshipClassifier").getIntValue();
    }

    public boolean getsqlComputed() throws CacheException {
        return mInternal.getProperty(sqlComputedI, sqlComputedJ, 0, "sqlComputed").getBooleanValue();
    }
}
