/*
 * Wraps a server-side class-definition object so Java code can create, open, test, delete and edit
 * class definitions. Static methods cast the Database to SysDatabase and key every server call on
 * CACHE_CLASS_NAME. Instance accessors go through the inherited mInternal handle: reads use
 * getProperty(I, J, 0, name) and writes use setProperty(I, J, K, 0, name, Dataholder). The member
 * collections (indices, parameters, properties, storages, XData) come from getObjectProperty as
 * RelationshipObject. NameSet and NormalizeClassname run server methods instead of writing slots
 * directly.
 */
package com.selberix.classes.Dictionary;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.Persistent;
import com.selberix.classes.RegisteredObject;
import com.selberix.classes.RelationshipObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;

/**
 * Projection of a class definition in the dictionary; its members are reached through the
 * relationships.
 */
public class ClassDefinition extends Persistent implements java.io.Serializable {
    /**
     * Each projection in this package has its own 81xx value, and Java serialization rejects a
     * stream whose value differs. Changing it breaks reading instances that were serialized
     * earlier.
     */
    private static final long serialVersionUID = 8101L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Dictionary.ClassDefinition";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int abstractI = 1, abstractJ = 0, abstractK = 1;
    private static int classTypeI = 2, classTypeJ = 0, classTypeK = 2;
    private static int clientNameI = 3, clientNameJ = 0, clientNameK = 3;
    private static int indicesI = 4, indicesJ = 0;
    private static int nameI = 5, nameJ = 0;
    private static int parametersI = 6, parametersJ = 0;
    private static int procedureBlockI = 7, procedureBlockJ = 0, procedureBlockK = 7;
    private static int propertiesI = 8, propertiesJ = 0;
    private static int sqlTableNameI = 9, sqlTableNameJ = 0, sqlTableNameK = 9;
    private static int storagesI = 10, storagesJ = 0;
    private static int superI = 11, superJ = 0, superK = 11;
    private static int systemI = 12, systemJ = 0, systemK = 12;
    private static int xDatasI = 13, xDatasJ = 0;

    /**
     * Wraps a server object that already exists. The Database constructor below makes a fresh one
     * instead.
     */
    public ClassDefinition(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    public ClassDefinition(Database database) throws CacheException {
        // Asks the database for a new server object of this class. Because of the cast, any
        // Database that is not a SysDatabase throws ClassCastException here.
        super(((SysDatabase)database).newCacheObject(CACHE_CLASS_NAME));
    }

    public static RegisteredObject open(Database database, Id id) throws CacheException {
        // The id is sent in its string form. The opened server object builds its own Java wrapper
        // through newJavaInstance, so callers cast the RegisteredObject to ClassDefinition to
        // reach the accessors.
        return (RegisteredObject) ((SysDatabase)database).openCacheObject(CACHE_CLASS_NAME, id.toString()).newJavaInstance();
    }

    public static boolean exists(Database database, Id id) throws CacheException {
        // Pairs the id with this class's server name in an Oid, so the check is limited to objects
        // of this class.
        return ((SysDatabase)database).existsObject(new Oid(id, CACHE_CLASS_NAME));
    }

    /**
     * Deletes by class name and id without opening the object first.
     */
    public static void delete(Database database, Id id) throws CacheException {
        ((SysDatabase)database).deleteObject(CACHE_CLASS_NAME, id);
    }

    public void setAbstract(Boolean value) throws CacheException {
        // Booleans are wrapped in a Dataholder the same way strings are. Every setter in this
        // class passes 0 as the fifth argument.
        mInternal.setProperty(abstractI, abstractJ, abstractK, 0, "Abstract", new Dataholder(value));
    }

    public void setClassType(String value) throws CacheException {
        mInternal.setProperty(classTypeI, classTypeJ, classTypeK, 0, "ClassType", new Dataholder(value));
    }

    public String getClientName() throws CacheException {
        return mInternal.getProperty(clientNameI, clientNameJ, 0, "ClientName").getString();
    }

    public void setClientName(String value) throws CacheException {
        mInternal.setProperty(clientNameI, clientNameJ, clientNameK, 0, "ClientName", new Dataholder(value));
    }

    /**
     * The collection is read as an object property, not a slot value. The cast throws
     * ClassCastException if the server returns another kind of object.
     */
    public RelationshipObject getIndices() throws CacheException {
        return (RelationshipObject) getObjectProperty(indicesI, indicesJ, "Indices");
    }

    public String getName() throws CacheException {
        return mInternal.getProperty(nameI, nameJ, 0, "Name").getString();
    }

    public RelationshipObject getParameters() throws CacheException {
        return (RelationshipObject) getObjectProperty(parametersI, parametersJ, "Parameters");
    }

    public void setProcedureBlock(Boolean value) throws CacheException {
        mInternal.setProperty(procedureBlockI, procedureBlockJ, procedureBlockK, 0, "ProcedureBlock", new Dataholder(value));
    }

    public RelationshipObject getProperties() throws CacheException {
        return (RelationshipObject) getObjectProperty(propertiesI, propertiesJ, "Properties");
    }

    public void setSqlTableName(String value) throws CacheException {
        mInternal.setProperty(sqlTableNameI, sqlTableNameJ, sqlTableNameK, 0, "SqlTableName", new Dataholder(value));
    }

    public RelationshipObject getStorages() throws CacheException {
        return (RelationshipObject) getObjectProperty(storagesI, storagesJ, "Storages");
    }

    public String getSuper() throws CacheException {
        return mInternal.getProperty(superI, superJ, 0, "Super").getString();
    }

    public void setSuper(String value) throws CacheException {
        mInternal.setProperty(superI, superJ, superK, 0, "Super", new Dataholder(value));
    }

    public void setSystem(String value) throws CacheException {
        mInternal.setProperty(systemI, systemJ, systemK, 0, "System", new Dataholder(value));
    }

    public RelationshipObject getXDatas() throws CacheException {
        return (RelationshipObject) getObjectProperty(xDatasI, xDatasJ, "XDatas");
    }

    /**
     * The full class name for a short or package-less one, as the server resolves it.
     */
    public static String NormalizeClassname(Database database, String name) throws CacheException {
        // The single name travels as a one-element argument array. The trailing 0 matches the one
        // NameSet uses, and in both cases the result is read as a plain value.
        Dataholder[] args = new Dataholder[]{new Dataholder(name)};
        return ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "NormalizeClassname", args, 0).getString();
    }

    /**
     * Sets the name through the server's setter, which checks it.
     */
    public void NameSet(String name) throws CacheException {
        Dataholder res = mInternal.runInstanceMethod("NameSet", new Dataholder[]{new Dataholder(name)}, 0);
        // The setter's result is not returned to the caller. It is handed to the database's
        // parseStatus, which interprets the server status.
        getDatabase().parseStatus(res);
    }
}
