package com.privitec.tools.objects;

import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.CacheRelationshipInfo;

import java.util.List;
import java.util.Map;

/**
 * Tells how Java classes and their members map to server classes. Members are the objects the
 * mapper introspects (PropertyDescriptors). Methods may return null where the provider has no
 * information.
 */
public interface Java2DBMapping {

    public boolean isClassTransient(Class aClass);

    public boolean isMemberTransient(Object member);

    /** One of the Modifier access flags; see DefaultConfigurator.calcDefaultAccessLevel. */
    public int getAccessLevel(Class aClass);

    /** 12001 fields, 12002 getters only, 12006 getters and setters. */
    public int getAccessType(Class aClass);

    public String cacheClassNameFor(Class javaClass);

    public String packageNameFor(Class javaClass);

    public String sqlTableNameFor(Class javaClass);

    public String sqlSchemaNameFor(Class aClass);

    public String getExtendedClass(Class aClass);

    public String[] getImplementedClasses(Class aClass);

    public boolean isSerial(Class javaClass);

    public boolean isPopulatable(Class aClass);

    public boolean isXMLSerializable(Class aClass);

    public Map getClassParameters(Class aClass);

    public String primaryKeyNameFor(Class javaClass);

    public CacheIndexInfo[] allIndicesFor(Class javaClass);

    public List getNamedQueries(Class aClass);

    /** The name of the member holding the object's id. */
    public String getDatabaseID(Class aClass);

    /** 0 for an id placeholder, 1 for an id key on the id member. */
    public int getDatabaseIDType(Class aClass);

    /** The name of the member holding the object's version. */
    public String getVersionID(Class javaClass);

    public String getJavaProjectionPackage(Class aClass);

    public String getJavaProjectionClassName(Class javaClass);

    public String cacheFieldNameFor(Object member);

    public String cacheFieldTypeFor(Object member);

    public Class javaFieldTypeFor(Object member);

    public String sqlColumnNameFor(Object member);

    /** 0 for a single value; the collection kind otherwise. */
    public int getPropertyKind(Object member);

    public Map getPropertyParameters(Object member);

    public boolean isPropertyRequired(Object member);

    public boolean isFetchTypeEager(Object member);

    public CacheRelationshipInfo relationshipFor(Object member);

    /** The mapping that answers what this one leaves open. */
    public void setHelperMapping(Java2DBMapping delegate);

    public void close();
}
