/*
 * Creates, opens, tests, clones and edits property definitions. Static open and exists cast the
 * Database to SysDatabase and key on CACHE_CLASS_NAME. Instance accessors read and write mInternal
 * slots 1 to 12, mostly as strings or Booleans. Parameters come back as a Map from
 * getObjectProperty. The parent slot works in both directions: getparent returns the owning
 * ClassDefinition, and setparent links to one using the object flag 1.
 */
package com.selberix.classes.Dictionary;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.Persistent;
import com.selberix.classes.RegisteredObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;

import java.util.Map;

/**
 * Projection of a property definition in the dictionary.
 */
public class PropertyDefinition extends Persistent implements java.io.Serializable {
    private static final long serialVersionUID = 8104L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Dictionary.PropertyDefinition";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int cardinalityI = 1, cardinalityJ = 0, cardinalityK = 1;
    private static int clientNameI = 2, clientNameJ = 0, clientNameK = 2;
    private static int collectionI = 3, collectionJ = 0, collectionK = 3;
    private static int inverseI = 4, inverseJ = 0, inverseK = 4;
    private static int nameI = 5, nameJ = 0, nameK = 5;
    /**
     * Parameters has no K and no setter. It is reached only as an object through getParameters.
     */
    private static int parametersI = 6, parametersJ = 0;
    private static int relationshipI = 7, relationshipJ = 0, relationshipK = 7;
    private static int requiredI = 8, requiredJ = 0, requiredK = 8;
    private static int sqlFieldNameI = 9, sqlFieldNameJ = 0, sqlFieldNameK = 9;
    private static int transientI = 10, transientJ = 0, transientK = 10;
    private static int typeI = 11, typeJ = 0, typeK = 11;
    private static int parentI = 12, parentJ = 0, parentK = 12;

    public PropertyDefinition(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    public PropertyDefinition(Database database) throws CacheException {
        super(((SysDatabase)database).newCacheObject(CACHE_CLASS_NAME));
    }

    public static RegisteredObject open(Database database, Id id) throws CacheException {
        // The id is sent as a string. The wrapper comes back as a RegisteredObject, and callers
        // cast it to PropertyDefinition.
        return (RegisteredObject) ((SysDatabase)database).openCacheObject(CACHE_CLASS_NAME, id.toString()).newJavaInstance();
    }

    public static boolean exists(Database database, Id id) throws CacheException {
        // The Oid pairs the id with this class's server name, so only property definitions are
        // checked.
        return ((SysDatabase)database).existsObject(new Oid(id, CACHE_CLASS_NAME));
    }

    /**
     * A new object with this one's property values, not yet saved.
     */
    public RegisteredObject constructClone() throws CacheException {
        // The empty argument array and the trailing 1 match the other constructClone methods in
        // this package, where an object is returned.
        Dataholder res = mInternal.runInstanceMethod("%ConstructClone", new Dataholder[]{}, 1);
        return (RegisteredObject) res.getCacheObject().newJavaInstance();
    }

    public String getCardinality() throws CacheException {
        // Cardinality is read and written as a plain string, with no conversion in this class.
        return mInternal.getProperty(cardinalityI, cardinalityJ, 0, "Cardinality").getString();
    }

    public void setCardinality(String value) throws CacheException {
        mInternal.setProperty(cardinalityI, cardinalityJ, cardinalityK, 0, "Cardinality", new Dataholder(value));
    }

    public void setClientName(String value) throws CacheException {
        mInternal.setProperty(clientNameI, clientNameJ, clientNameK, 0, "ClientName", new Dataholder(value));
    }

    public void setCollection(String value) throws CacheException {
        mInternal.setProperty(collectionI, collectionJ, collectionK, 0, "Collection", new Dataholder(value));
    }

    public String getInverse() throws CacheException {
        return mInternal.getProperty(inverseI, inverseJ, 0, "Inverse").getString();
    }

    public void setInverse(String value) throws CacheException {
        mInternal.setProperty(inverseI, inverseJ, inverseK, 0, "Inverse", new Dataholder(value));
    }

    public String getName() throws CacheException {
        return mInternal.getProperty(nameI, nameJ, 0, "Name").getString();
    }

    public void setName(String value) throws CacheException {
        mInternal.setProperty(nameI, nameJ, nameK, 0, "Name", new Dataholder(value));
    }

    public Map getParameters() throws CacheException {
        // Unlike ClassDefinition, which returns its parameters as a RelationshipObject, this class
        // casts the object property to a raw Map. The cast throws ClassCastException if the server
        // returns another type.
        return (Map) getObjectProperty(parametersI, parametersJ, "Parameters");
    }

    public Boolean getRelationship() throws CacheException {
        // Read with getBoolean, so it matches the Boolean that setRelationship writes to slot 7.
        return mInternal.getProperty(relationshipI, relationshipJ, 0, "Relationship").getBoolean();
    }

    public void setRelationship(Boolean value) throws CacheException {
        mInternal.setProperty(relationshipI, relationshipJ, relationshipK, 0, "Relationship", new Dataholder(value));
    }

    public void setRequired(Boolean value) throws CacheException {
        mInternal.setProperty(requiredI, requiredJ, requiredK, 0, "Required", new Dataholder(value));
    }

    public void setSqlFieldName(String value) throws CacheException {
        mInternal.setProperty(sqlFieldNameI, sqlFieldNameJ, sqlFieldNameK, 0, "SqlFieldName", new Dataholder(value));
    }

    public void setTransient(Boolean value) throws CacheException {
        mInternal.setProperty(transientI, transientJ, transientK, 0, "Transient", new Dataholder(value));
    }

    public void setType(String value) throws CacheException {
        mInternal.setProperty(typeI, typeJ, typeK, 0, "Type", new Dataholder(value));
    }

    public ClassDefinition getparent() throws CacheException {
        // Reads slot 12 as an object and casts it to ClassDefinition. This is the same slot
        // setparent writes.
        return (ClassDefinition) getObjectProperty(parentI, parentJ, "parent");
    }

    public void setparent(ClassDefinition value) throws CacheException {
        // The value is an object, so the fifth argument is 1. Every other setter here passes 0.
        mInternal.setProperty(parentI, parentJ, parentK, 1, "parent", new Dataholder(value));
    }
}
