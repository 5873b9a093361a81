package com.privitec.tools.objects;

import com.selberix.cache.ClassAnalizer;
import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.CacheRelationshipInfo;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Walks a Java class the way the schema builder maps it: its persistent properties, their types,
 * its id and version members. Classes met on the way (property types, superclasses) are
 * collected as dependencies. On its own it defines nothing; CacheClassGenerator overrides the
 * hooks to build the server class.
 */
public class JavaCacheClassMapper {

    /** Property name taken as the id of a persistent class when the mapping names none. */
    private static final String INFERRED_ID = "id";
    /** Property name taken as the version when the mapping names none. */
    private static final String DEFAULT_VERSION = "_Version";

    protected MappingTool mMappingTool;
    /** The class whose mapping was asked for last. */
    protected Class mInitialClass;
    /** Name of the id property when it was inferred rather than named by the mapping. */
    protected String mInferredId;

    private DefaultMappingProvider mDefaultProvider;
    private Set mDependencies = new LinkedHashSet();
    private Set mExclusions = new HashSet();
    private Map mMappedNames = new HashMap();

    public JavaCacheClassMapper() {
        mMappingTool = new MappingTool();
        mDefaultProvider = new DefaultMappingProvider(mMappingTool);
        mMappingTool.mProvider = mDefaultProvider;
    }

    public DefaultMappingProvider getDefaultMappingProvider() {
        return mDefaultProvider;
    }

    /**
     * Uses provider for the mapping; what it leaves open is answered by the default provider.
     */
    public void setMappingProvider(Java2DBMapping provider) {
        provider.setHelperMapping(mDefaultProvider);
        mMappingTool.mProvider = provider;
    }

    public void ignoreNestedGenerics() {
        mDefaultProvider.setIgnoreNestedGenerics(true);
    }

    public void setDefaultReplacement(char character, String replacement) {
        mDefaultProvider.setDefaultReplacement(character, replacement);
    }

    public void setDefaultAccessLevel(int level) {
        mDefaultProvider.setDefaultAccessLevel(level);
    }

    /**
     * @param prefixes Strings; a class whose name starts with one of them is not mapped
     */
    public void addExclusions(Collection prefixes) {
        if (prefixes != null) {
            mExclusions.addAll(prefixes);
        }
    }

    /**
     * @param excludeFiltered true to leave out the classes excluded by now
     * @return the classes met while mapping, in the order they were met
     */
    public Set getDependencies(boolean excludeFiltered) {
        Set result = new LinkedHashSet();
        for (Iterator iter = mDependencies.iterator(); iter.hasNext();) {
            Class c = (Class) iter.next();
            if (!excludeFiltered || !isExcluded(c)) {
                result.add(c);
            }
        }
        return result;
    }

    public void mapClass(Class clazz) throws Exception {
        mInitialClass = clazz;
        mInferredId = null;
        mapClass(new LinkedHashSet(getFields(clazz)), clazz);
    }

    /**
     * @param existingFieldNames the persistent properties of clazz
     */
    protected void mapClass(Set existingFieldNames, Class clazz) throws Exception {
        if (mMappingTool.isClassTransient(clazz)) {
            return;
        }
        mapClassName(clazz);
        Class superclass = clazz.getSuperclass();
        if (mMappingTool.getExtendedClass(clazz) == null && superclass != null && superclass != Object.class) {
            mMappingTool.registerDependency(superclass);
        }
        mapAllFields(existingFieldNames, new HashSet(), clazz);
        mapUnmappedFields(clazz);
    }

    protected String mapClassName(Class clazz) {
        String name = mMappingTool.cacheClassNameFor(clazz);
        mMappedNames.put(name, clazz);
        return name;
    }

    /**
     * Maps the class's own persistent properties; the id property and the version property are
     * handed to handleIdField and enableVersionChecking.
     *
     * @return true when the class has an id property
     */
    protected boolean mapAllFields(Set existingFieldNames, Set exceptions, Class clazz) throws Exception {
        Class superclass = clazz.getSuperclass();
        setupJavaBlock((superclass == null || superclass == Object.class) ? null : superclass.getName(), clazz);
        String idName = mMappingTool.getDatabaseID(clazz);
        int idType = mMappingTool.getDatabaseIDType(clazz);
        String versionName = mMappingTool.getVersionID(clazz);
        if (versionName == null) {
            versionName = DEFAULT_VERSION;
        }
        boolean foundId = false;
        for (Iterator iter = new ArrayList(existingFieldNames).iterator(); iter.hasNext();) {
            PropertyDescriptor prop = (PropertyDescriptor) iter.next();
            String name = prop.getName();
            if (idName != null ? name.equals(idName) : (isInferredId(prop) && !mMappingTool.isSerial(clazz))) {
                if (idName == null) {
                    mInferredId = name;
                    idType = 0;
                }
                handleIdField(clazz, name, idType);
                foundId = true;
                // a placeholder only holds the id; an id key is built on a stored property
                if (idType == 0) {
                    continue;
                }
            }
            if (name.equals(versionName)) {
                enableVersionChecking(prop, existingFieldNames, exceptions);
                continue;
            }
            mapField(prop, existingFieldNames, exceptions);
        }
        return foundId;
    }

    private static boolean isInferredId(PropertyDescriptor prop) {
        if (!INFERRED_ID.equals(prop.getName())) {
            return false;
        }
        Class type = prop.getPropertyType();
        return type == String.class || type == Long.class || type == long.class
            || type == Integer.class || type == int.class;
    }

    /**
     * Maps one property. A property whose type can not be mapped, an excluded class for
     * instance, is left out.
     */
    protected void mapField(Object prop, Set existingFieldNames, Set exceptions) throws Exception {
        String cacheType = mMappingTool.cacheFieldTypeFor(prop);
        if (cacheType == null) {
            return;
        }
        Class type = ((PropertyDescriptor) prop).getPropertyType();
        generateField(prop, existingFieldNames, exceptions, type, cacheType, type.getName());
    }

    /**
     * The version property is mapped like any other property here.
     */
    protected void enableVersionChecking(PropertyDescriptor prop, Set access, Set exceptions) throws Exception {
        mapField(prop, access, exceptions);
    }

    /**
     * @param id 0 for an id placeholder, 1 for an id key
     */
    protected void handleIdField(Class clazz, String fieldName, int id) throws Exception {
        if (id != 0 && id != 1) {
            throw new IllegalArgumentException("Invalid ID type: " + id + " for class " + clazz.getName());
        }
    }

    /**
     * Writes one property of the class being built. The mapper alone builds no class, so here
     * the property's type was only registered (by mapField).
     *
     * @param javaLongName the server type of the property
     * @param javaShortName the Java type name of the property
     */
    protected void generateField(Object prop, Set existingFieldNames, Set exceptions, Class type,
                                 String javaLongName, String javaShortName) throws Exception {
    }

    /**
     * Sets up the Java projection of the class being built; the mapper alone builds none.
     *
     * @param supers the Java superclass name, or null
     */
    protected void setupJavaBlock(String supers, Class clazz) throws Exception {
    }

    /**
     * Registers the types of the properties the mapping adds beyond the Java members.
     */
    protected void mapUnmappedFields(Class clazz) throws Exception {
        for (Iterator iter = mMappingTool.listUnmappedFields(clazz).iterator(); iter.hasNext();) {
            mMappingTool.cacheFieldTypeFor(iter.next());
        }
    }

    public void close() {
        mMappingTool.mProvider.close();
        mDependencies.clear();
        mMappedNames.clear();
    }

    /**
     * @return true when the class's name starts with one of the exclusions: it is not mapped
     */
    boolean isExcluded(Class c) {
        String name = c.getName();
        for (Iterator iter = mExclusions.iterator(); iter.hasNext();) {
            if (name.startsWith((String) iter.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The persistent properties a class declares itself, by its access level and access type:
     * its fields (12001), its getters (12002) or its getter and setter pairs.
     */
    private Collection getFields(Class clazz) {
        int level = mMappingTool.getAccessLevel(clazz);
        int type = mMappingTool.getAccessType(clazz);
        Set props;
        if (type == 12001) {
            props = ClassAnalizer.getPersistableFields(clazz, null, level, false);
        } else {
            props = ClassAnalizer.getGetSetPairs(clazz, level, type == 12002);
        }
        List result = new ArrayList();
        for (Iterator iter = props.iterator(); iter.hasNext();) {
            Object prop = iter.next();
            if (!mMappingTool.isMemberTransient(prop)) {
                result.add(prop);
            }
        }
        return result;
    }

    /**
     * The mapping as the class generator asks for it: the provider's answers, with empty values
     * in place of null where the generator iterates, and dependencies registered with this
     * mapper.
     */
    protected class MappingTool implements MappingToolInterface {

        Java2DBMapping mProvider;

        public boolean registerDependency(Class javaClass) {
            if (javaClass.isPrimitive() || javaClass.isArray() || isExcluded(javaClass)) {
                return false;
            }
            if (javaClass != mInitialClass) {
                mDependencies.add(javaClass);
            }
            return true;
        }

        public String cacheClassNameFor(Class javaClass) {
            return mProvider.cacheClassNameFor(javaClass);
        }

        /**
         * The name of the class in the server: the mapped name, moved to the package the
         * provider names for the class, if any.
         */
        public String cacheMappedClassNameFor(String cacheClassName) {
            Class javaClass = (Class) mMappedNames.get(cacheClassName);
            String pkg = (javaClass == null) ? null : mProvider.packageNameFor(javaClass);
            if (pkg == null) {
                return cacheClassName;
            }
            return pkg + cacheClassName.substring(cacheClassName.lastIndexOf('.'));
        }

        public String cacheClassName(CacheRelationshipInfo relationship) {
            registerDependency(relationship.relatedClass);
            return cacheClassNameFor(relationship.relatedClass);
        }

        public boolean isClassTransient(Class c) { return mProvider.isClassTransient(c); }

        public boolean isMemberTransient(Object member) { return mProvider.isMemberTransient(member); }

        public int getAccessLevel(Class c) { return mProvider.getAccessLevel(c); }

        public int getAccessType(Class c) { return mProvider.getAccessType(c); }

        public String getExtendedClass(Class c) { return mProvider.getExtendedClass(c); }

        public String[] getImplementedClasses(Class c) {
            String[] names = mProvider.getImplementedClasses(c);
            return (names == null) ? new String[0] : names;
        }

        public boolean isSerial(Class c) { return mProvider.isSerial(c); }

        public boolean isPopulatable(Class c) { return mProvider.isPopulatable(c); }

        public boolean isXMLSerializable(Class c) { return mProvider.isXMLSerializable(c); }

        public String sqlTableNameFor(Class c) { return mProvider.sqlTableNameFor(c); }

        public String sqlSchemaNameFor(Class c) { return mProvider.sqlSchemaNameFor(c); }

        public Map getClassParameters(Class c) {
            Map params = mProvider.getClassParameters(c);
            return (params == null) ? new HashMap() : params;
        }

        public CacheIndexInfo[] allIndicesFor(Class c) { return mProvider.allIndicesFor(c); }

        public List getNamedQueries(Class c) {
            List queries = mProvider.getNamedQueries(c);
            return (queries == null) ? new ArrayList() : queries;
        }

        public String getDatabaseID(Class c) { return mProvider.getDatabaseID(c); }

        public int getDatabaseIDType(Class c) { return mProvider.getDatabaseIDType(c); }

        public String getVersionID(Class c) { return mProvider.getVersionID(c); }

        public String getJavaProjectionPackage(Class c) { return mProvider.getJavaProjectionPackage(c); }

        public String getJavaProjectionClassName(Class c) { return mProvider.getJavaProjectionClassName(c); }

        public String cacheFieldNameFor(Object member) { return mProvider.cacheFieldNameFor(member); }

        /**
         * @param existingFieldNames the class's properties, or null; the provider's name does
         *        not depend on them
         */
        public String cacheFieldNameFor(Object member, Set existingFieldNames) {
            return mProvider.cacheFieldNameFor(member);
        }

        public String cacheFieldTypeFor(Object member) { return mProvider.cacheFieldTypeFor(member); }

        public String sqlColumnNameFor(Object member) { return mProvider.sqlColumnNameFor(member); }

        /**
         * The kind without its 0x8000 flag (elements of a literal type), which the class
         * generator does not distinguish.
         */
        public int getPropertyKind(Object member) { return mProvider.getPropertyKind(member) & 0x7FFF; }

        /**
         * A modifiable copy; empty when the provider gives none.
         */
        public Map getPropertyParameters(Object member) {
            Map params = mProvider.getPropertyParameters(member);
            return (params == null) ? new HashMap() : new HashMap(params);
        }

        public boolean isPropertyRequired(Object member) { return mProvider.isPropertyRequired(member); }

        public boolean isFetchTypeEager(Object member) { return mProvider.isFetchTypeEager(member); }

        public CacheRelationshipInfo relationshipFor(Object member) { return mProvider.relationshipFor(member); }

        /**
         * The persistent properties of a class, as mapClass finds them.
         *
         * @param existingFieldNames not needed to find them; may be null
         */
        public Collection getFields(Class c, Set existingFieldNames) {
            return JavaCacheClassMapper.this.getFields(c);
        }

        /**
         * Properties the mapping defines without a Java member; Java2DBMapping has no way to
         * name such properties, so there are none.
         */
        public List listUnmappedFields(Class c) {
            return new ArrayList();
        }
    }
}
