/*
 * Reads the properties of a server-side class definition through the serial object mInternal.
 * Plain values go through getProperty and are converted with the matching Dataholder accessor,
 * while nested definitions and lists go through getObjectProperty and are cast to their projection
 * type. Each getter passes its own fixed slot pair and the property's name. open builds an
 * instance from bytes by deserializing under this class's server name. serialize asks a server
 * instance method for those bytes.
 */
package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.SList;

import java.util.List;

/**
 * Projection of the client class definition: everything the bindings read about a server class.
 */
public class JavaClassDef extends SerialObject implements java.io.Serializable {
    /**
     * Fixes the Java serialization identity. Changing it stops streams written with the old value
     * from being read back.
     */
    private static final long serialVersionUID = 6121L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Compiler.LG.JavaClassDef";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int clientClassDefI = 1, clientClassDefJ = 0;
    private static int eagerFetchRequiredI = 2, eagerFetchRequiredJ = 0;
    private static int idPlaceholderI = 3, idPlaceholderJ = 0;
    private static int javaImplementsI = 4, javaImplementsJ = 0;
    private static int tableDefI = 5, tableDefJ = 0;
    private static int versionCheckingI = 6, versionCheckingJ = 0;
    private static int versionPropertyI = 7, versionPropertyJ = 0;
    private static int columnsI = 8, columnsJ = 0;
    private static int foreignKeysI = 9, foreignKeysJ = 0;
    private static int indicesI = 10, indicesJ = 0;
    private static int isChildI = 11, isChildJ = 0;
    private static int javaClassNameI = 12, javaClassNameJ = 0;
    private static int javaIClassNameI = 13, javaIClassNameJ = 0;
    private static int javaPClassNameI = 14, javaPClassNameJ = 0;
    private static int javaPackageI = 15, javaPackageJ = 0;
    private static int methodsI = 16, methodsJ = 0;
    private static int parentI = 17, parentJ = 0;
    private static int parentClassI = 18, parentClassJ = 0;
    private static int propertiesI = 19, propertiesJ = 0;
    private static int rowIdJDBCCodeI = 20, rowIdJDBCCodeJ = 0;
    private static int schemaNameI = 21, schemaNameJ = 0;
    private static int serialStateI = 22, serialStateJ = 0;
    private static int supersI = 23, supersJ = 0;
    private static int tableNameI = 24, tableNameJ = 0;
    private static int typeIdI = 25, typeIdJ = 0;

    public JavaClassDef(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    /**
     * Rebuilds an instance from its serialized form; the database decodes it by this class's
     * layout.
     */
    public static SerialObject open(Database database, byte[] data) throws CacheException {
        // A Database that is not a SysDatabase fails this cast with ClassCastException before
        // anything is decoded.
        CacheObject cacheObject = ((SysDatabase)database).deserializeObject(CACHE_CLASS_NAME, data);
        // The cast throws ClassCastException if the instance built for the decoded object is not a
        // SerialObject.
        return (SerialObject) cacheObject.newJavaInstance();
    }

    public MetaClassDef getClientClassDef() throws CacheException {
        // Object-valued properties use getObjectProperty, which takes no 0 argument. The result is
        // cast to the projection type, so a different kind of object in that slot fails the cast.
        return (MetaClassDef) getObjectProperty(clientClassDefI, clientClassDefJ, "ClientClassDef");
    }

    public boolean getEagerFetchRequired() throws CacheException {
        // Scalar reads pass 0 before the name and convert the returned Dataholder with the
        // accessor that fits the getter's return type.
        return mInternal.getProperty(eagerFetchRequiredI, eagerFetchRequiredJ, 0, "EagerFetchRequired").getBooleanValue();
    }

    public String getIdPlaceholder() throws CacheException {
        return mInternal.getProperty(idPlaceholderI, idPlaceholderJ, 0, "IdPlaceholder").getString();
    }

    public String getJavaImplements() throws CacheException {
        return mInternal.getProperty(javaImplementsI, javaImplementsJ, 0, "JavaImplements").getString();
    }

    public JavaTableDef getTableDef() throws CacheException {
        // The nested table definition comes back as a JavaTableDef projection, cast the same way
        // as ClientClassDef.
        return (JavaTableDef) getObjectProperty(tableDefI, tableDefJ, "TableDef");
    }

    public boolean getVersionChecking() throws CacheException {
        return mInternal.getProperty(versionCheckingI, versionCheckingJ, 0, "VersionChecking").getBooleanValue();
    }

    public String getVersionProperty() throws CacheException {
        return mInternal.getProperty(versionPropertyI, versionPropertyJ, 0, "VersionProperty").getString();
    }

    public List getcolumns() throws CacheException {
        // The list properties are returned as raw java.util.List, and their element types are not
        // checked here.
        return (List) getObjectProperty(columnsI, columnsJ, "columns");
    }

    public List getforeignKeys() throws CacheException {
        return (List) getObjectProperty(foreignKeysI, foreignKeysJ, "foreignKeys");
    }

    public List getindices() throws CacheException {
        return (List) getObjectProperty(indicesI, indicesJ, "indices");
    }

    public boolean getisChild() throws CacheException {
        return mInternal.getProperty(isChildI, isChildJ, 0, "isChild").getBooleanValue();
    }

    public String getjavaClassName() throws CacheException {
        return mInternal.getProperty(javaClassNameI, javaClassNameJ, 0, "javaClassName").getString();
    }

    public String getjavaIClassName() throws CacheException {
        return mInternal.getProperty(javaIClassNameI, javaIClassNameJ, 0, "javaIClassName").getString();
    }

    public String getjavaPClassName() throws CacheException {
        return mInternal.getProperty(javaPClassNameI, javaPClassNameJ, 0, "javaPClassName").getString();
    }

    public String getjavaPackage() throws CacheException {
        return mInternal.getProperty(javaPackageI, javaPackageJ, 0, "javaPackage").getString();
    }

    public List getmethods() throws CacheException {
        return (List) getObjectProperty(methodsI, methodsJ, "methods");
    }

    public String getparent() throws CacheException {
        return mInternal.getProperty(parentI, parentJ, 0, "parent").getString();
    }

    public String getparentClass() throws CacheException {
        return mInternal.getProperty(parentClassI, parentClassJ, 0, "parentClass").getString();
    }

    public List getproperties() throws CacheException {
        return (List) getObjectProperty(propertiesI, propertiesJ, "properties");
    }

    public int getrowIdJDBCCode() throws CacheException {
        // One of two int-valued properties, the other being typeId, both converted with
        // getIntValue.
        return mInternal.getProperty(rowIdJDBCCodeI, rowIdJDBCCodeJ, 0, "rowIdJDBCCode").getIntValue();
    }

    public String getschemaName() throws CacheException {
        return mInternal.getProperty(schemaNameI, schemaNameJ, 0, "schemaName").getString();
    }

    public SList getserialState() throws CacheException {
        // serialState comes back as an SList through getList, not as a projection object.
        return mInternal.getProperty(serialStateI, serialStateJ, 0, "serialState").getList();
    }

    public List getsupers() throws CacheException {
        return (List) getObjectProperty(supersI, supersJ, "supers");
    }

    public String gettableName() throws CacheException {
        return mInternal.getProperty(tableNameI, tableNameJ, 0, "tableName").getString();
    }

    public int gettypeId() throws CacheException {
        return mInternal.getProperty(typeIdI, typeIdJ, 0, "typeId").getIntValue();
    }

    /**
     * Asks the server for the serialized form of this definition. buf and dataSize go by reference:
     * the server fills buf with the bytes and dataSize[0] with their count, and returns a status.
     */
    public byte[] serialize(byte[] buf, int[] dataSize) throws CacheException {
        // Only dataSize[0] is sent, so dataSize needs at least one element, and buf goes as a
        // binary argument.
        Dataholder[] args = new Dataholder[]{new Dataholder(buf), new Dataholder(dataSize[0])};
        // Arguments 1 and 2 are by reference. out[0] holds the status, and out[1] and out[2] hold
        // their new values in that order.
        Dataholder[] out = mInternal.runInstanceMethod("serialize", new int[]{1, 2}, args, 0);
        // If parseStatus throws, dataSize[0] keeps the value the caller passed.
        getDatabase().parseStatus(out[0]);
        // Example: a 300-byte result sets dataSize[0] to 300.
        dataSize[0] = out[2].getIntValue();
        // The bytes are read from out[1], so the returned array need not be the buf object the
        // caller passed.
        return out[1].getBinary();
    }
}
