/*
 * Turns Java classes and their properties into class definitions by sending numbered define
 * commands, parameters, indices, relationships, named queries and schema names to the builder held
 * in mBuilder. mapClass handles one class: it creates or loads the class, builds the superclass
 * and interface list, collects key property names into mPrimaryKeyProperties and then maps the
 * fields. Field generation that runs after that, including mapUnmappedFields, reads that set to
 * choose the string length limit. The define and createPropertyParameter wrappers do nothing when
 * mBuilder is null, while other methods call the builder directly. Several static Class fields are
 * filled by name through loadClass on first use.
 */
package com.privitec.tools.objects;

import com.selberix.cache.CacheClassBuilder;
import com.selberix.cache.ClassGenerationConstants;
import com.selberix.classes.Compiler.LG.JavaBlock;
import com.selberix.classes.Compiler.LG.JavaBlockNameSet;
import com.selberix.objects.CacheException;
import com.selberix.objects.ObjectServerInfo;
import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.CacheRelationshipInfo;
import com.selberix.objects.reflect.TypeModifiers;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Builder commands are passed as numeric ids, so the order of the define calls in each method is
 * the order in which the builder receives them.
 */
public class CacheClassGenerator extends JavaCacheClassMapper implements TypeModifiers, ClassGenerationConstants {

    /**
     * Names of the properties that appear in primary, unique or ID-key indices of the class being
     * mapped; mapClass clears it and refills it before the fields are generated.
     */
    private Set mPrimaryKeyProperties;

    /**
     * Receives every definition; only the wrapper methods check it for null, and the remaining
     * methods call it directly.
     */
    private CacheClassBuilder.InternalAPI mBuilder;

    /**
     * Default MAXLEN written for string-typed simple properties that have no MAXLEN parameter of
     * their own.
     */
    private int mMaxStringLength = 4096;

    /**
     * Used instead of mMaxStringLength when the property's name is in mPrimaryKeyProperties.
     */
    private int mMaxStringLengthInKey = 128;

    /**
     * When true, createEmptyClass asks the builder for an empty class; when false, it loads the
     * existing class.
     */
    protected boolean mDeleteOldClasses = true;

    public CacheClassGenerator(CacheClassBuilder builder) {
        // The cast requires the passed builder to also implement InternalAPI, otherwise
        // construction fails with ClassCastException.
        mBuilder = (CacheClassBuilder.InternalAPI) builder;
        mPrimaryKeyProperties = new HashSet();
    }

    public int getMaxStringLength() {
        return mMaxStringLength;
    }

    public void setMaxStringLength(int maxStringLength) {
        mMaxStringLength = maxStringLength;
    }

    public int getMaxStringLengthInKey() {
        return mMaxStringLengthInKey;
    }

    public void setMaxStringLengthInKey(int maxStringLengthInKey) {
        mMaxStringLengthInKey = maxStringLengthInKey;
    }

    /**
     * Servers older than 5.2 (for example 4.x or 5.1) take the older path, which only accepts
     * _Version; 5.2 and later map the property and name its field in the VERSIONPROPERTY
     * parameter.
     */
    protected void enableVersionChecking(PropertyDescriptor prop, Set access, Set exceptions) throws Exception {
        ObjectServerInfo server = mBuilder.getServerVersion();
        // older servers only support the built-in _Version property
        if ((server.getMajorObjectVersion() < 5)
                || ((server.getMajorObjectVersion() == 5) && server.getMinorObjectVersion() < 2)) {
            enableVersionChecking51J(prop.getName());
            return;
        }
        // The property is mapped before its field name is looked up, so the parameter refers to a
        // field that has already been defined.
        mapField(prop, access, exceptions);
        String field = mMappingTool.cacheFieldNameFor(prop, access);
        mBuilder.createParameter(null, "VERSIONPROPERTY", field);
    }

    /**
     * Any property name other than _Version is rejected with a CacheException, and VERSIONCHECKING
     * is then set to 1.
     */
    private void enableVersionChecking51J(String prop) throws Exception {
        if (!prop.equals("_Version")) {
            throw new CacheException("This implementation only supports _Version for version checking.");
        }
        mBuilder.createParameter(null, "VERSIONCHECKING", 1);
    }

    /**
     * Id type 0 only records the field as the ID placeholder in the client projection settings;
     * type 1 builds an ID key named after the field plus "Key" (field "code" gives key "codeKey")
     * over that field; any other value throws.
     */
    protected void handleIdField(Class clazz, String fieldName, int id) throws Exception {
        switch (id) {
            case 0:
                setupIdPlaceHolder(fieldName);
                break;
            case 1:
                String idProp = fieldName + "Key";
                createIDKey(idProp, fieldName);
                break;
            default:
                throw new IllegalArgumentException("Invalid ID type: "
                        + id + " for class " + clazz.getName());
        }
    }

    private void setupIdPlaceHolder(String fieldName) throws Exception {
        JavaBlock projectionSettings = (JavaBlock) mBuilder.getClientProjectionSettings(null);
        projectionSettings.setIdPlaceholder(fieldName);
    }

    /**
     * Collects the naming, column, parameter, eager-fetch and required information for one
     * property and passes it to the private overload. processExceptions also updates the
     * exceptions set shared by all fields of the class.
     */
    protected void generateField(Object prop, Set existingFieldNames, Set exceptions, Class type, String javaLongName, String javaShortName) throws Exception {
        String javaName = DefaultMappingProvider.javaFieldNameFor(prop);
        int kind = mMappingTool.getPropertyKind(prop);
        String name = mMappingTool.cacheFieldNameFor(prop, existingFieldNames);
        String column = mMappingTool.sqlColumnNameFor(prop);
        processExceptions(prop, exceptions);
        Map parameters = mMappingTool.getPropertyParameters(prop);
        final boolean eager = mMappingTool.isFetchTypeEager(prop);
        if (eager) {
            parameters.put("ACCESSPOLICY", "eager");
        }
        boolean required = mMappingTool.isPropertyRequired(prop);
        generateField(name, javaName, column, kind, prop, javaLongName, javaShortName, type, parameters, required);
    }

    /**
     * Chooses the attribute form from the numeric kind. Kinds 1, 257 and 513 give arrays. Kinds 8,
     * 264 and 520 give lists, with the flag set when javaType is non-null and not an array. Kinds
     * 0, 17, 19 and 21 give simple attributes or relationships. Kinds 32 and 64 give streams, and
     * kind 96 is resolved to 64 or 32. Any other kind throws.
     */
    private void generateField(String cacheName, String javaName, String sqlColumn, int kind, Object prop, String javaLongName, String javaShortName, Class javaType, Map parameters, boolean required) throws Exception {
        boolean writeJavaName = true;
        final boolean singleItem = (javaType != null && !javaType.isArray());
        CacheRelationshipInfo rels;
        switch (kind) {
            case 1:
            case 257:
            case 513:
                writeArrayAttribute(cacheName, javaLongName, false, javaType);
                break;
            case 8:
            case 264:
            case 520:
                writeListAttribute(cacheName, javaLongName, singleItem, javaType);
                break;
            case 0:
            case 17:
            case 19:
            case 21:
                rels = mMappingTool.relationshipFor(prop);
                if (rels == null) {
                    writeSimpleAttribute(cacheName, javaLongName, javaShortName, parameters);
                } else {
                    writeRelationship(cacheName, javaShortName, rels);
                }
                break;
            case 32:
            case 64:
                writeStreamAttribute(cacheName, kind, javaShortName, javaName);
                writeJavaName = false;
                break;
            case 96:
                // Kind 96 becomes a character stream (64) for text types, for example
                // java.lang.String, and a binary stream (32) otherwise.
                if (isText(javaShortName, javaType)) {
                    kind = 64;
                    writeStreamAttribute(cacheName, kind, javaShortName, javaName);
                } else {
                    kind = 32;
                    writeStreamAttribute(cacheName, kind, javaShortName, javaName);
                }
                writeJavaName = false;
                break;
            default:
                throw new CacheException(
                        "Property " + javaName + " has unknown kind: " + kind);
        }
        // Stream kinds write their own Java name in writeStreamAttribute, so the separate Java
        // name is written only for the other kinds and only when it differs from the cache name.
        if (writeJavaName && ((javaName != null) && (!cacheName.equals(javaName)))) {
            define(2130, javaName);
        }
        for (Iterator iterator = parameters.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry parameter = (Map.Entry) iterator.next();
            Object param = parameter.getValue();
            // An empty string parameter value is passed to the builder as null.
            if ((param instanceof String) && ((String) param).length() == 0) {
                param = null;
            }
            createPropertyParameter((String) parameter.getKey(), param);
        }
        if (sqlColumn != null) {
            define(2135, sqlColumn);
        }
        if (required) {
            define(2230);
        }
        // Issued last for every property, after its name, type, parameters, column and required
        // flag.
        define(2900);
    }

    /**
     * This and the other static Class fields are filled by loadClass on first use and then reused.
     */
    private static Class stringClass;

    private static Class stringBufferClass;

    private static Class charSequenceClass;

    private boolean isText(String javaShortName, Class javaType) {
        // The comparisons use fully qualified names, so a short name of "String" does not match
        // here, although the later check against javaType can still succeed.
        if ((stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass).getName().equals(javaShortName)) {
            return true;
        }
        if ((stringBufferClass == null ? stringBufferClass = loadClass("java.lang.StringBuffer") : stringBufferClass).getName().equals(javaShortName)) {
            return true;
        }
        if ((charSequenceClass == null ? charSequenceClass = loadClass("java.lang.CharSequence") : charSequenceClass).getName().equals(javaShortName)) {
            return true;
        }
        // Any type assignable to CharSequence counts as text, which covers String, StringBuilder
        // and StringBuffer even when the name checks fail.
        if ((javaType != null) && (charSequenceClass == null ? charSequenceClass = loadClass("java.lang.CharSequence") : charSequenceClass).isAssignableFrom(javaType)) {
            return true;
        }
        return false;
    }

    private static Class cacheExceptionClass;

    /**
     * Exceptions of Method-based properties are narrowed by getExceptionToThrow; for other
     * properties, CacheException is added only when nothing has been collected yet.
     */
    private static void processExceptions(Object prop, Set exceptions) {
        if (prop instanceof Method) {
            getExceptionToThrow((Method) prop, exceptions);
        } else if (exceptions.isEmpty()) {
            exceptions.add(cacheExceptionClass == null ? cacheExceptionClass = loadClass("com.selberix.objects.CacheException") : cacheExceptionClass);
        }
    }

    /**
     * The type name written with command 2120 is the second argument. A default MAXLEN is added
     * only when no MAXLEN parameter exists and the type name ends with "String" but not with
     * "CacheString". For example, "%Library.String" gets 128 for a key property and 4096
     * otherwise, while a name ending in "CacheString" gets none.
     */
    private void writeSimpleAttribute(String caché, String cStringer, String java, Map params) throws Exception {
        define(2010, caché);
        define(2120, cStringer);
        final boolean hasMaxLength = params.containsKey("MAXLEN");
        String maxLength = String.valueOf(mMaxStringLength);
        if (mPrimaryKeyProperties.contains(caché)) {
            maxLength = String.valueOf(mMaxStringLengthInKey);
        }
        if (!hasMaxLength) {
            if (cStringer.endsWith("String") && !cStringer.endsWith("CacheString")) {
                define(2220, maxLength);
            }
        }
        if (java != null) {
            define(2140, java);
        }
    }

    /**
     * Kind 64 maps to a global character stream and kind 32 to a global binary stream; the Java
     * names are written only when the short name is non-null and outside java.io.
     */
    private void writeStreamAttribute(String cacheName, int kind, String javaShortName, String javaName) throws Exception {
        define(2010, cacheName);
        String type;
        switch (kind) {
            case 64:
                type = "%Library.GlobalCharacterStream";
                break;
            case 32:
                type = "%Library.GlobalBinaryStream";
                break;
            default:
                throw new CacheException("Unknown stream type: " + kind);
        }
        define(2120, type);
        if ((javaShortName != null) && !javaShortName.startsWith("java.io.")) {
            define(2140, javaShortName);
            define(2130, javaName);
        }
    }

    private void writeRelationship(String caché, String java, CacheRelationshipInfo relationshipInfo) throws Exception {
        define(2050, caché);
        String inverseField = relationshipInfo.inverseField;
        define(2120, mMappingTool.cacheClassName(relationshipInfo));
        if (java != null) {
            define(2140, java);
        }
        final boolean needsFK = false;
        String relationshipType;
        String fkeyName = null;
        // The relationship type comes from two flags: parent-child gives "children" for the many
        // side and "parent" otherwise, and other relationships give "many" or "one".
        if (relationshipInfo.parentChild) {
            if (relationshipInfo.pointsToManyOrChildren) {
                relationshipType = "children";
            } else {
                relationshipType = "parent";
            }
        } else {
            if (relationshipInfo.pointsToManyOrChildren) {
                relationshipType = "many";
            } else {
                relationshipType = "one";
            }
        }
        mBuilder.defineRelationship(null, relationshipType, inverseField);
        if (needsFK) {
            mBuilder.createForeignKey(null, caché + "FKey", caché, mMappingTool.cacheClassName(relationshipInfo), fkeyName);
        }
    }

    private static Class mapInterfaceClass;

    private static Class listInterfaceClass;

    /**
     * The Java type name is written unless javaType equals java.util.Map exactly, so a
     * HashMap-typed property still gets its class name; the boolean argument issues command 3100
     * only when true.
     */
    private void writeArrayAttribute(String cacheName, String cacheShortName, boolean json, Class javaType) throws Exception {
        define(2020, cacheName);
        define(2120, cacheShortName);
        define(3100, json);
        if ((javaType != null)
                && (!(mapInterfaceClass == null ? mapInterfaceClass = loadClass("java.util.Map") : mapInterfaceClass).equals(javaType))) {
            define(2140, javaType.getName());
        }
    }

    /**
     * Same pattern as writeArrayAttribute, with java.util.List as the type that is left out.
     */
    private void writeListAttribute(String cacheName, String cacheShortName, boolean json, Class javaType) throws Exception {
        define(2030, cacheName);
        define(2120, cacheShortName);
        define(3100, json);
        if ((javaType != null)
                && (!(listInterfaceClass == null ? listInterfaceClass = loadClass("java.util.List") : listInterfaceClass).equals(javaType))) {
            define(2140, javaType.getName());
        }
    }

    private static Class objectClass;

    /**
     * Transient classes produce nothing. The class is created before the enum check, so an enum is
     * generated into the newly created class and the method returns early.
     */
    protected void mapClass(Set existingFieldNames, Class clazz) throws Exception {
        if (mMappingTool.isClassTransient(clazz)) {
            return;
        }
        String longClassName = mapClassName(clazz);
        String packageName = DefaultMappingProvider.javaPackageName(clazz);
        String shortClassName = mMappingTool.cacheMappedClassNameFor(longClassName);
        createEmptyClass(shortClassName);
        // The long name is recorded separately only when the mapping tool shortened it.
        if (!shortClassName.equals(longClassName)) {
            define(11, longClassName);
        }
        String superClassName = mMappingTool.getExtendedClass(clazz);
        if (generateEnum(clazz, superClassName)) {
            return;
        }
        boolean serial = mMappingTool.isSerial(clazz);
        final boolean persistent = serial ? false : true;
        // With no explicitly extended class and a superclass that is absent or java.lang.Object, a
        // persistent class extends %Library.Persistent and a serial class extends
        // %Library.SerialObject. Otherwise it extends the mapped name of the Java superclass,
        // which is also registered as a dependency.
        if (superClassName == null) {
            Class superclass = clazz.getSuperclass();
            if ((superclass == null)
                    || superclass.equals(objectClass == null ? objectClass = loadClass("java.lang.Object") : objectClass)) {
                if (persistent) {
                    superClassName = "%Library.Persistent";
                } else {
                    if (serial) {
                        superClassName = "%Library.SerialObject";
                    } else {
                        superClassName = "%Library.RegisteredObject";
                    }
                }
            } else {
                superClassName = mMappingTool.cacheClassNameFor(superclass);
                mMappingTool.registerDependency(superclass);
            }
        }
        // Persistent classes issue 21, then 31 if abstract, then the SQL table name; serial
        // classes issue 22.
        if (persistent) {
            define(21);
            if (Modifier.isAbstract(clazz.getModifiers())) {
                define(31);
            }
            define(15, mMappingTool.sqlTableNameFor(clazz));
        } else {
            if (serial) {
                define(22);
            }
        }
        String[] interfaces = mMappingTool.getImplementedClasses(clazz);
        boolean addPopulate = true;
        boolean addXMLAdaptor = true;
        // Implemented classes are appended comma-separated after the superclass, for example
        // "%Library.Persistent,%Library.Populate". Populate and XML.Adaptor are added only if they
        // are not already in the list and the mapping tool allows them.
        for (int ln = 0; ln < interfaces.length; ln++) {
            if ("%Library.Populate".equals(interfaces[ln])) {
                addPopulate = false;
            } else if ("%XML.Adaptor".equals(interfaces[ln])) {
                addXMLAdaptor = false;
            }
            superClassName += "," + interfaces[ln];
        }
        if (addPopulate && mMappingTool.isPopulatable(clazz)) {
            superClassName += "," + "%Library.Populate";
        }
        if (addXMLAdaptor && mMappingTool.isXMLSerializable(clazz)) {
            superClassName += "," + "%XML.Adaptor";
        }
        define(51, superClassName);
        Map clazzParams = mMappingTool.getClassParameters(clazz);
        // Only String-valued class parameters are written, with empty strings passed as null;
        // values of other types are skipped.
        for (Iterator iter = clazzParams.entrySet().iterator(); iter.hasNext();) {
            Map.Entry element = (Map.Entry) iter.next();
            String key = (String) element.getKey();
            if (!(element.getValue() instanceof String)) {
                continue;
            }
            String value = (String) element.getValue();
            if (value.length() == 0) {
                value = null;
            }
            mBuilder.createClassParameter(null, key, value, "STRING");
        }
        if (packageName != null) {
            define(101, packageName);
        }
        Set exceptions = new HashSet();
        // Indices are read for mInitialClass rather than for the clazz argument.
        CacheIndexInfo[] cacheIndexInfo = mMappingTool.allIndicesFor(mInitialClass);
        Map columnToProp = null;
        // Clearing the set keeps key names from a previously mapped class from shortening string
        // lengths in this one.
        mPrimaryKeyProperties.clear();
        if (cacheIndexInfo != null) {
            for (int i = 0; i < cacheIndexInfo.length; i++) {
                CacheIndexInfo idx = cacheIndexInfo[i];
                // Only primary, unique and ID-key indices contribute names. Explicit property
                // lists are split on whitespace and commas, for example "a, b" gives a and b.
                // Column lists are translated through columnToProp, and unknown columns are
                // ignored here.
                if (idx.isPrimaryKey() || idx.isUnique() || idx.isIdKey()) {
                    String props = idx.getProperties();
                    if (props == null) {
                        if (columnToProp == null) {
                            columnToProp = mapColumnsToProperties(existingFieldNames);
                        }
                        String[] columnNames = idx.getColumnArray();
                        for (int j = 0; j < columnNames.length; j++) {
                            String propName = (String) columnToProp.get(columnNames[j]);
                            if (propName != null) {
                                mPrimaryKeyProperties.add(propName);
                            }
                        }
                    } else {
                        StringTokenizer tokenizer = new StringTokenizer(props, " \t\n\r\f,");
                        while (tokenizer.hasMoreTokens()) {
                            mPrimaryKeyProperties.add(tokenizer.nextToken());
                        }
                    }
                }
            }
        }
        // The collected exceptions are written (120) only when an ID was found and CacheException
        // is not among them.
        final boolean foundId = mapAllFields(existingFieldNames, exceptions, clazz);
        mapUnmappedFields(clazz);
        if (foundId && !exceptions.contains(cacheExceptionClass == null ? cacheExceptionClass = loadClass("com.selberix.objects.CacheException") : cacheExceptionClass)) {
            define(120, exceptions);
        }
        if (cacheIndexInfo != null) {
            Map namedIndices = new HashMap(cacheIndexInfo.length);
            for (int i = 0; i < cacheIndexInfo.length; i++) {
                CacheIndexInfo idx = cacheIndexInfo[i];
                String props = idx.getProperties();
                String name = idx.getName();
                // Two indices with the same name abort mapping with a CacheException that lists
                // both property sets.
                if (namedIndices.containsKey(name)) {
                    CacheIndexInfo other = (CacheIndexInfo) namedIndices.get(name);
                    String error = "Duplicate index defintion for index: " + name + ".";
                    if (other != null) {
                        error += " One is defined for properties: " + other.getProperties() + "; another is for properties: " + props;
                    }
                    throw new CacheException(error);
                }
                namedIndices.put(name, idx);
                // Indices given by columns are translated to property names, and an index with no
                // columns at all is skipped. Explicit property lists have embedded serial
                // properties expanded into their sub-fields.
                if ((props == null) || (props.length() == 0)) {
                    String[] columnNames = idx.getColumnArray();
                    if (columnNames == null) {
                        continue;
                    }
                    if (columnToProp == null) {
                        columnToProp = mapColumnsToProperties(existingFieldNames);
                    }
                    props = composeProps(columnNames, columnToProp);
                } else {
                    props = mapEmbeddedPropsInKey(props, existingFieldNames);
                }
                // An ID key takes precedence over primary-key handling, and everything else goes
                // to a general index.
                if (idx.isIdKey()) {
                    createIDKey(idx.getObjectName(), props);
                } else if (idx.isPrimaryKey()) {
                    createPKIndex(idx, props);
                } else {
                    mBuilder.createIndex(null, idx.getObjectName(), idx.getSQLName(), props, idx.isPrimaryKey(), idx.isUnique(), idx.getType());
                }
            }
        }
        // Sent after all fields and indices and before the named queries.
        define(999);
        List namedQueries = mMappingTool.getNamedQueries(clazz);
        for (Iterator iterator = namedQueries.iterator(); iterator.hasNext();) {
            NamedQuery query = (NamedQuery) iterator.next();
            Class resultClass = query.getResultClass();
            String cacheResultClass = null;
            // A named query's result class is sent by its mapped name, or as null when the query
            // has none.
            if (resultClass != null) {
                cacheResultClass = mMappingTool.cacheClassNameFor(resultClass);
            }
            mBuilder.createNamedQuery(query.getName(), cacheResultClass, query.getQueryText());
        }
        // The schema is attached to the package part of the short class name, for example
        // "Demo.Person" gives "Demo"; a name without a dot, or with its only dot first, uses
        // "User".
        if (persistent) {
            String sqlSchema = mMappingTool.sqlSchemaNameFor(clazz);
            if (sqlSchema != null) {
                int idx = shortClassName.lastIndexOf('.');
                String caché;
                if (idx > 0) {
                    caché = shortClassName.substring(0, idx);
                } else {
                    caché = "User";
                }
                mBuilder.setSchemaName(caché, sqlSchema);
            }
        }
    }

    private static Class internalApiClass;

    private static Class classClass;

    /**
     * The enum helper is located reflectively. If it is absent, the method returns false and
     * mapClass continues with normal class mapping; otherwise the Boolean result of
     * EnumUtilities.generateEnum decides whether mapping stops.
     */
    private boolean generateEnum(Class clazz, String supers) throws Exception {
        Class enumUtils;
        try {
            enumUtils = Class.forName("com.privitec.tools.objects.EnumUtilities", true,
                    this.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            return false;
        }
        return (Boolean) enumUtils.getMethod("generateEnum", classClass == null ? classClass = loadClass("java.lang.Class") : classClass, internalApiClass == null
                ? internalApiClass = loadClass("com.selberix.cache.CacheClassBuilder$InternalAPI")
                : internalApiClass, stringClass == null ? stringClass = loadClass("java.lang.String")
                : stringClass).invoke(null, clazz, mBuilder, supers);
    }

    /**
     * Joins the property names for the given columns with commas, for example ["FIRST","LAST"]
     * gives "first,last" if those are the mapped names. Any unknown column throws, and an empty
     * array yields null.
     */
    private static String composeProps(String[] columnNames, Map columnToProp) throws CacheException {
        String props = null;
        for (int j = 0; j < columnNames.length; j++) {
            String propName = (String) columnToProp.get(columnNames[j]);
            if (propName == null) {
                throw new CacheException("Invalid column name: " + columnNames[j] +
                        " in unique constraint.");
            }
            if (j == 0) {
                props = propName;
            } else {
                props += "," + propName;
            }
        }
        return props;
    }

    /**
     * Maps each SQL column to its cache field name, using the field name as the column when none
     * is set; a later property with the same column replaces an earlier one.
     */
    private Map mapColumnsToProperties(Set existingFieldNames) {
        Map retval = new HashMap(existingFieldNames.size());
        for (Iterator iterator = existingFieldNames.iterator(); iterator.hasNext();) {
            Object prop = iterator.next();
            String name = mMappingTool.cacheFieldNameFor(prop, null);
            String column = mMappingTool.sqlColumnNameFor(prop);
            if (column == null) {
                column = name;
            }
            retval.put(column, name);
        }
        return retval;
    }

    /**
     * Expands key properties whose type is serial into their sub-fields. For example, "addr,id",
     * where addr is serial with fields street and zip, becomes "addr.street,addr.zip,id". Every
     * element of existingFieldNames must be a PropertyDescriptor because of the cast. If no serial
     * property is listed, the original string is returned with its original separators.
     */
    private String mapEmbeddedPropsInKey(String props, Set existingFieldNames) {
        Map propToType = new HashMap();
        for (Iterator iterator = existingFieldNames.iterator(); iterator.hasNext();) {
            PropertyDescriptor obj = (PropertyDescriptor) iterator.next();
            String name = mMappingTool.cacheFieldNameFor(obj, null);
            Class type = obj.getPropertyType();
            propToType.put(name, type);
        }
        StringTokenizer tokenizer = new StringTokenizer(props, " \t\n\r\f,");
        boolean embeddedFound = false;
        while (tokenizer.hasMoreTokens()) {
            String name = tokenizer.nextToken();
            Class type = (Class) propToType.get(name);
            if ((type != null) && mMappingTool.isSerial(type)) {
                embeddedFound = true;
                break;
            }
        }
        if (!embeddedFound) {
            return props;
        }
        // expand embedded (serial) properties into their individual fields
        StringBuffer expandedProps = new StringBuffer();
        StringTokenizer propTokens = new StringTokenizer(props, " \t\n\r\f,");
        while (propTokens.hasMoreTokens()) {
            String name = propTokens.nextToken();
            Class type = (Class) propToType.get(name);
            if ((type != null) && mMappingTool.isSerial(type)) {
                for (Iterator iterator = mMappingTool.getFields(type, null).iterator(); iterator.hasNext();) {
                    PropertyDescriptor obj = (PropertyDescriptor) iterator.next();
                    String prop = mMappingTool.cacheFieldNameFor(obj, null);
                    expandedProps.append(name).append('.').append(prop);
                    // A comma follows each sub-field unless it is the last sub-field of the last
                    // token.
                    if (iterator.hasNext() || propTokens.hasMoreTokens()) {
                        expandedProps.append(',');
                    }
                }
            } else {
                expandedProps.append(name);
                if (propTokens.hasMoreTokens()) {
                    expandedProps.append(',');
                }
            }
        }
        return expandedProps.toString();
    }

    /**
     * Unmapped fields have no Java name, short name or type. This means kind 96 always becomes a
     * binary stream, since isText(null, null) is false, and no Java names are written.
     */
    protected void mapUnmappedFields(Class clazz) throws Exception {
        List unmappedFields = mMappingTool.listUnmappedFields(clazz);
        for (Iterator iterator = unmappedFields.iterator(); iterator.hasNext();) {
            Object fld = iterator.next();
            String cacheFieldName = mMappingTool.cacheFieldNameFor(fld);
            String columnName = mMappingTool.sqlColumnNameFor(fld);
            int kind = mMappingTool.getPropertyKind(fld);
            String typeShortName = mMappingTool.cacheFieldTypeFor(fld);
            Class javaType = null;
            generateField(cacheFieldName, null, columnName, kind, fld, typeShortName, null, javaType, mMappingTool.getPropertyParameters(fld), mMappingTool.isPropertyRequired(fld));
        }
    }

    /**
     * Replaces the class with an empty one or loads the existing one, depending on
     * mDeleteOldClasses.
     */
    protected void createEmptyClass(String className) throws Exception {
        if (mBuilder == null) {
            return;
        }
        if (mDeleteOldClasses) {
            mBuilder.createEmptyClass(className);
        } else {
            mBuilder.loadExistingClass(className);
        }
    }

    protected void define(int commandId, Set objectParam) throws Exception {
        if (mBuilder == null) {
            return;
        }
        mBuilder.define(commandId, objectParam);
    }

    protected void define(int commandId, String stringParam) throws Exception {
        if (mBuilder == null) {
            return;
        }
        mBuilder.define(commandId, stringParam);
    }

    /**
     * Boolean commands are flags: true issues the bare command and false issues nothing, so
     * define(3100, false) sends no command at all.
     */
    protected void define(int commandId, boolean booleanParam) throws Exception {
        if (mBuilder == null) {
            return;
        }
        if (booleanParam) {
            mBuilder.define(commandId);
        }
    }

    protected void define(int commandId) throws Exception {
        if (mBuilder == null) {
            return;
        }
        mBuilder.define(commandId);
    }

    protected void createPropertyParameter(String paramName, Object paramValue) throws Exception {
        if (mBuilder == null) {
            return;
        }
        mBuilder.addPropertyParameter(null, paramName, paramValue);
    }

    private static Class runtimeExceptionClass;

    /**
     * Builds the set of exceptions a property can legally throw from its method's declared
     * exceptions. A declared type that CacheException can be assigned to adds both CacheException
     * and that type, so "throws Throwable" gives {CacheException, Throwable}. Any other type is
     * added if it has a public one-argument constructor accepting a CacheException. If nothing
     * qualifies, CacheRunTimeException is used.
     */
    private static void getExceptionToThrow(Method method, Set exceptions) {
        Class cacheRuntimeException = (runtimeExceptionClass == null
                ? runtimeExceptionClass = loadClass("com.selberix.objects.CacheRunTimeException")
                : runtimeExceptionClass);
        Set set = new HashSet();
        Class[] throwables = method.getExceptionTypes();
        for (int ln = 0; ln < throwables.length; ln++) {
            Class exc = throwables[ln];
            if (exc.isAssignableFrom(cacheExceptionClass == null ? cacheExceptionClass = loadClass("com.selberix.objects.CacheException") : cacheExceptionClass)) {
                set.add(cacheExceptionClass == null ? cacheExceptionClass = loadClass("com.selberix.objects.CacheException") : cacheExceptionClass);
                set.add(exc);
            } else {
                Constructor[] constructors = exc.getConstructors();
                for (int ln2 = 0; ln2 < constructors.length; ln2++) {
                    Class[] params = constructors[ln2].getParameterTypes();
                    if (params.length == 1) {
                        if (params[0].isAssignableFrom(cacheExceptionClass == null ? cacheExceptionClass = loadClass("com.selberix.objects.CacheException") : cacheExceptionClass)) {
                            set.add(exc);
                        }
                    }
                }
            }
        }
        if (set.isEmpty()) {
            set.add(cacheRuntimeException);
        }
        // The first property seeds the shared set directly; later properties keep only the
        // collected exceptions that are subtypes of their legal set, and the runtime exception is
        // always kept.
        if (exceptions.isEmpty()) {
            exceptions.addAll(set);
            return;
        }
        for (Iterator iterator = exceptions.iterator(); iterator.hasNext();) {
            Class next = (Class) iterator.next();
            if (next.equals(cacheRuntimeException)) {
                continue;
            }
            boolean found = false;
            for (Iterator iterator2 = set.iterator(); iterator2.hasNext();) {
                Class legal = (Class) iterator2.next();
                if (legal.isAssignableFrom(next)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                iterator.remove();
            }
        }
        // If the intersection empties the set, the runtime exception is put back so that it is
        // never left empty.
        if (exceptions.isEmpty()) {
            exceptions.add(cacheRuntimeException);
        }
    }

    public void deleteOldClasses(boolean deleteOldClasses) {
        mDeleteOldClasses = deleteOldClasses;
    }

    /**
     * Falls back to the index's own property list. A single-property key is skipped when
     * mInferredId is set, so "id" creates no index but "a,b" creates a unique primary index.
     */
    public void createPKIndex(CacheIndexInfo cacheIndexInfo, String props) throws Exception {
        if (props == null) {
            props = cacheIndexInfo.getProperties();
        }
        if ((props != null)
                && (props.indexOf(',') < 0
                && mInferredId != null)) {
            return;
        }
        mBuilder.createIndex(null, cacheIndexInfo.getObjectName(), cacheIndexInfo.getSQLName(),
                props, true, true, cacheIndexInfo.getType());
    }

    /**
     * The same name is used for both the object and SQL names of the ID key.
     */
    public void createIDKey(String idProp, String props) throws Exception {
        mBuilder.createIDKey(null, idProp, idProp, props);
    }

    /**
     * Splits the class name at the last dot, so "com.x.Person" gives package "com.x" and short
     * name "Person", while a name with no package gives "" and the whole name. Interfaces are
     * recorded as implemented and stored in the interface slot, and classes in the pojo slot.
     */
    protected void setupJavaBlock(String supers, Class clazz) throws Exception {
        JavaBlock projectionSettings = (JavaBlock) mBuilder.getClientProjectionSettings(null);
        projectionSettings.setExtends(supers);
        String name = clazz.getName();
        int dot = name.lastIndexOf('.');
        String pack = (dot > 0) ? name.substring(0, dot) : "";
        String shortName = (dot > 0) ? name.substring(dot + 1) : name;
        JavaBlockNameSet packages = projectionSettings.getPackage();
        JavaBlockNameSet names = projectionSettings.getJavaShortName();
        if (clazz.isInterface()) {
            projectionSettings.setImplements(name);
            packages.setInterface(pack);
            names.setInterface(shortName);
        } else {
            packages.setPojo(pack);
            names.setPojo(shortName);
        }
        String implPackage = mMappingTool.getJavaProjectionPackage(clazz);
        if (implPackage != null) {
            packages.setImplementation(implPackage);
        }
        String implClass = mMappingTool.getJavaProjectionClassName(clazz);
        if (implClass != null) {
            names.setImplementation(implClass);
        }
        projectionSettings.setResolveNameCollisions(false);
        // Access type 12001 additionally marks eager fetching as required in the projection
        // settings.
        if (mMappingTool.getAccessType(clazz) == 12001) {
            projectionSettings.setEagerFetchRequired(true);
        }
    }

    public void save() throws Exception {
        mBuilder.saveClass(null);
    }

    /**
     * The builder is closed before the inherited close runs.
     */
    public void close() {
        mBuilder.close();
        super.close();
    }

    /**
     * A ClassNotFoundException becomes an unchecked NoClassDefFoundError with the cause attached,
     * so the static and inline lookups need no throws clause.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError ex = (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
            throw ex;
        }
    }

}
