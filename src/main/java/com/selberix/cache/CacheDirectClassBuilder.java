/*
 * Builds or edits a server-side class definition through dictionary objects: creating or opening
 * the class, then adding superclasses, parameters, properties, indices, foreign keys, XData
 * blocks, methods and a Java projection block, and finally saving. The builder keeps the current
 * class, property, method, XData and Java block in fields, and most methods take an object
 * argument that, when non-null, replaces the current one, so a null argument acts on whatever an
 * earlier call left there. The integer-coded define overloads work on that same state, so codes
 * that touch a property must follow one that sets it. saveClass writes the held objects to the
 * server and close releases them.
 */
package com.selberix.cache;

import com.selberix.classes.Compiler.LG.JavaBlock;
import com.selberix.classes.Dictionary.ClassDefinition;
import com.selberix.classes.Dictionary.CompiledClass;
import com.selberix.classes.Dictionary.ForeignKeyDefinition;
import com.selberix.classes.Dictionary.IndexDefinition;
import com.selberix.classes.Dictionary.MethodDefinition;
import com.selberix.classes.Dictionary.PackageDefinition;
import com.selberix.classes.Dictionary.ParameterDefinition;
import com.selberix.classes.Dictionary.PropertyDefinition;
import com.selberix.classes.Dictionary.XDataDefinition;
import com.selberix.classes.XSQL.DSI.JPAQuery;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.ObjectServerInfo;

import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each builder holds a single current class at a time; createEmptyClass or loadExistingClass must
 * run first, or a non-null class object must be passed, before any method that reads cdef.
 */
public class CacheDirectClassBuilder extends CacheClassBuilder.InternalAPI {

    /**
     * Library key passed to JPAQuery when checking for and deleting an existing named query.
     */
    private static final String JPA_QUERY_LIB = "9";

    private Database mDB;

    /**
     * Current class definition, replaced by a non-null class argument and read by nearly every
     * method.
     */
    private ClassDefinition cdef;
    /**
     * Current property, set by createProperty, the property define codes and each
     * defineXxx(property) call.
     */
    private PropertyDefinition pdef;
    private MethodDefinition mdef;
    /**
     * Most recent XData found or created by createXData; saveClass saves only this one.
     */
    private XDataDefinition xData;
    /**
     * Java projection block of the current class; null after a fresh class is created, so
     * getClientProjectionSettings then builds a new one.
     */
    private JavaBlock javaBlock;

    public CacheDirectClassBuilder(Database db) {
        mDB = db;
    }

    /**
     * Any existing class of that name is deleted first, so the result starts empty and uses
     * procedure blocks.
     */
    public Object createEmptyClass(String className) throws Exception {
        newClassDefinition(className, true);
        cdef.setProcedureBlock(Boolean.TRUE);
        return cdef;
    }

    /**
     * Opens the class and its Java block if the class exists; otherwise it starts a new, unsaved
     * definition with no Java block.
     */
    public Object loadExistingClass(String name) throws Exception {
        newClassDefinition(name, false);
        return cdef;
    }

    public void useProcedureBlock(Object classObj, boolean flag) throws Exception {
        if (classObj != null)
            cdef = (ClassDefinition)classObj;
        cdef.setProcedureBlock(new Boolean(flag));
    }

    public void addSuper(Object classObj, String superClass) throws Exception {
        if (classObj != null)
            cdef = (ClassDefinition)classObj;
        // A null or empty superclass string is replaced outright; otherwise the name is appended
        // after a comma. For example, existing "A,B" with "C" gives "A,B,C", while "B" leaves it
        // unchanged.
        String existing = cdef.getSuper();
        if (existing == null || existing.length() == 0)
            cdef.setSuper(superClass);
        else {
            // Matches the name as a whole entry of the comma-separated list, so an already listed
            // superclass is not added twice.
            if (("," + existing + ",").indexOf("," + superClass + ",") >= 0)
                return;
            cdef.setSuper(new StringBuffer().append(existing).append(",").append(superClass).toString());
        }
    }

    public void defineIsPersistent(Object classObj) throws Exception {
        if (classObj != null)
            cdef = (ClassDefinition)classObj;
        cdef.setClassType("persistent");
    }

    public void defineIsSerial(Object classObj) throws Exception {
        if (classObj != null)
            cdef = (ClassDefinition)classObj;
        cdef.setClassType("serial");
    }

    public void defineIsDatatype(Object classObj) throws Exception {
        if (classObj != null)
            cdef = (ClassDefinition)classObj;
        cdef.setClassType("datatype");
    }

    public void defineIsAbstract(Object classObj) throws Exception {
        if (classObj != null)
            cdef = (ClassDefinition)classObj;
        cdef.setAbstract(new Boolean(true));
    }

    public void defineSystem(Object classObj, int val) throws Exception {
        if (classObj != null)
            cdef = (ClassDefinition)classObj;
        // The int is stored in its decimal string form, so 3 becomes "3".
        cdef.setSystem(String.valueOf(val));
    }

    /**
     * The three overloads differ only in the type string recorded on the parameter; the value is
     * kept as its string form, so true becomes "true".
     */
    public Object createParameter(Object parentObj, String name, String value) throws Exception {
        return createClassParameter(parentObj, name, value, "STRING");
    }

    public Object createParameter(Object parentObj, String name, int value) throws Exception {
        return createClassParameter(parentObj, name, String.valueOf(value), "INTEGER");
    }

    public Object createParameter(Object parentObj, String name, boolean value) throws Exception {
        return createClassParameter(parentObj, name, String.valueOf(value), "BOOLEAN");
    }

    public Object createClassParameter(Object parentObj, String name, Object value, String ptype) throws Exception {
        if (parentObj != null)
            cdef = (ClassDefinition)parentObj;
        ParameterDefinition param = null;
        // An existing parameter with the same name is reused, so calling this twice with one name
        // updates that parameter rather than adding a second one.
        for (ParameterDefinition o : (java.util.List<ParameterDefinition>)cdef.getParameters().asList()) {
            if (name.equals(o.getName())) {
                param = o;
                break;
            }
        }
        // Only a newly created parameter is marked non-final; a reused one keeps its final flag.
        if (param == null) {
            param = new ParameterDefinition(mDB);
            param.setName(name);
            param.setparent(cdef);
            param.setFinal(Boolean.FALSE);
        }
        // A null value clears the default, while a null ptype leaves any existing type unchanged.
        if (value == null)
            param.setDefault(null);
        else
            param.setDefault(value.toString());
        if (ptype != null)
            param.setType(ptype);
        return param;
    }

    public void addPropertyParameter(Object propObj, String key, Object value) throws Exception {
        if (propObj != null)
            pdef = (PropertyDefinition)propObj;
        // Values are put by key, so a repeated key replaces the earlier value for the current
        // property.
        pdef.getParameters().put(key, value);
    }

    public Object createProperty(Object classObj, String name) throws Exception {
        if (mMapper != null)
            name = mMapper.replaceUnderscores(name);
        if (classObj != null)
            cdef = (ClassDefinition)classObj;
        // Code 2010 with no name makes a fresh property parented to the current class, and 2110
        // then names it; the new property becomes pdef and is returned.
        define(2010);
        define(2110, name);
        return pdef;
    }

    public Object createIndex(Object classObj, String index_name, String index_sql_name, String properties, boolean is_primary_key, boolean is_unique, String index_type) throws Exception {
        if (classObj != null)
            cdef = (ClassDefinition)classObj;
        // Indices are matched by name, so an empty name is rejected before any lookup.
        if (index_name == null || index_name.length() == 0)
            throw new CacheException(new StringBuffer().append("Index name is not defined in class ").append(cdef.getName()).append(" for index on properties: ").append(properties).toString());

        IndexDefinition index = null;
        for (IndexDefinition I : (java.util.List<IndexDefinition>)cdef.getIndices().asList()) {
            if (index_name.equals(I.getName())) {
                index = I;
                break;
            }
        }
        // A matching index is reused and has every field overwritten; the type is changed only
        // when a non-empty type is given, so a reused index keeps its old type otherwise.
        if (index == null)
            index = new IndexDefinition(mDB);
        index.setName(index_name);
        index.setparent(cdef);
        index.setProperties(properties);
        index.setPrimaryKey(new Boolean(is_primary_key));
        index.setUnique(new Boolean(is_unique));
        index.setSqlName(index_sql_name);
        if (index_type != null && index_type.length() > 0)
            index.setType(index_type);

        return index;
    }

    public void createNamedQuery(String qname, String querySql, String qtype) throws CacheException {
        // The presence of the compiled query class on the server is the test for named-query
        // support; without it the call fails before touching any query.
        if (!CompiledClass.exists(mDB, new Id(JPAQuery.getCacheClassName())))
            throw new UnsupportedOperationException(
               new StringBuffer().append("Server does not support Named Queries. Your Server version is: ")
               .append(mDB.getServerInfo().cacheObjectVersion).append("\nNamed Queries are supported from 2008.2").toString());

        // A null result counts as not existing; an existing query with the same name is deleted
        // before the new one is added, which makes the call a replace.
        Boolean exists = JPAQuery.IDKExists(mDB, JPA_QUERY_LIB, qname);
        if (exists != null && exists.booleanValue())
            JPAQuery.IDKDelete(mDB, JPA_QUERY_LIB, qname);
        JPAQuery.sys_AddQuery(mDB, qname, querySql, qtype);
    }

    public Object createIDKey(Object classObj, String keyname, String index_sql_name, String properties) throws Exception {
        if (classObj != null)
            cdef = (ClassDefinition)classObj;
        // remove any existing IdKey index
        Iterator it = cdef.getIndices().entrySet().iterator();
        // The iterator's remove drops each index already flagged as IdKey, so the class ends up
        // with at most the new one.
        while (it.hasNext()) {
            IndexDefinition I = (IndexDefinition)((Map.Entry)it.next()).getValue();
            if (I.getIdKey())
                it.remove();
        }
        IndexDefinition index = new IndexDefinition(mDB);
        index.setName(keyname);
        index.setparent(cdef);
        index.setProperties(properties);
        index.setIdKey(Boolean.TRUE);
        index.setUnique(Boolean.TRUE);
        index.setSqlName(index_sql_name);

        return index;
    }

    public Object createForeignKey(Object classObj, String name, String properties, String reference, String reftype) throws Exception {
        if (classObj != null)
            cdef = (ClassDefinition)classObj;
        // Each call makes a new foreign key; unlike indices, no existing key of the same name is
        // looked up.
        ForeignKeyDefinition fk = new ForeignKeyDefinition(mDB);
        fk.setName(name);
        fk.setparent(cdef);
        fk.setProperties(properties);
        fk.setReferencedClass(reference);
        fk.setReferencedKey(reftype);
        return fk;
    }

    public java.io.Writer createXData(Object classObj, String name) throws Exception {
        if (classObj != null)
            cdef = (ClassDefinition)classObj;
        boolean found = false;
        // The loop leaves the last XData it visited in the field; when no name matches, that value
        // is replaced just below.
        for (Iterator it = cdef.getXDatas().asList().iterator(); it.hasNext(); ) {
            xData = (XDataDefinition)it.next();
            if (name.equals(xData.getName())) {
                found = true;
                break;
            }
        }
        if (!found) {
            xData = new XDataDefinition(mDB);
            xData.setparent(cdef);
            xData.setName(name);
        }
        // Data written to this writer reaches the server only when saveClass saves the XData.
        java.io.Writer out = xData.getDataOut();
        return out;
    }

    public Object getClientProjectionSettings(Object classObj) throws Exception {
        if (classObj != null)
            cdef = (ClassDefinition)classObj;
        // Reused across calls until a new or reopened class resets the field, so allowed
        // exceptions and package settings build up on one block.
        if (javaBlock == null) {
            javaBlock = new JavaBlock(mDB);
        }
        return javaBlock;
    }

    public void defineType(Object property, String className) throws Exception {
        // Unlike the class methods, these property setters always take the argument, so a null
        // property causes an exception instead of reusing pdef.
        pdef = (PropertyDefinition)property;
        pdef.setType(className);
    }

    public void defineIsList(Object property) throws Exception {
        pdef = (PropertyDefinition)property;
        pdef.setCollection("list");
    }

    public void defineIsArray(Object property) throws Exception {
        pdef = (PropertyDefinition)property;
        pdef.setCollection("array");
    }

    public void defineIsTransient(Object property, boolean flag) throws Exception {
        pdef = (PropertyDefinition)property;
        pdef.setTransient(new Boolean(flag));
    }

    public void defineIsRequired(Object property, boolean flag) throws Exception {
        pdef = (PropertyDefinition)property;
        pdef.setRequired(new Boolean(flag));
    }

    public void defineRelationship(Object property, String cardinality, String inverseName) throws Exception {
        if (property != null)
            pdef = (PropertyDefinition)property;
        pdef.setRelationship(Boolean.TRUE);
        pdef.setCardinality(cardinality);
        pdef.setInverse(inverseName);
    }

    public Object createMethod(Object classObj, String name) throws Exception {
        if (mMapper != null)
            name = mMapper.replaceUnderscores(name);
        // As in the other methods, a null classObj keeps the current class.
        if (classObj != null)
            cdef = (ClassDefinition)classObj;
        // The new method is parented to the current class and returned; the mdef field is not
        // changed here, and later define calls set it.
        MethodDefinition mdef = new MethodDefinition(mDB);
        mdef.setName(name);
        mdef.setparent(cdef);
        return mdef;
    }

    public void defineReturnType(Object methodObj, String retType) throws Exception {
        mdef = (MethodDefinition)methodObj;
        mdef.setReturnType(retType);
    }

    public void defineIsFinal(Object o, boolean flag) throws Exception {
        // Only methods and class parameters are accepted; any other object is rejected with its
        // runtime class name.
        if (o instanceof MethodDefinition) {
            mdef = (MethodDefinition)o;
            mdef.setFinal(new Boolean(flag));
        } else if (o instanceof ParameterDefinition) {
            ((ParameterDefinition)o).setFinal(new Boolean(flag));
        } else
            throw new Exception(new StringBuffer().append("Unsupported type: ").append(o.getClass().getName()).toString());
    }

    public void defineIsStatic(Object methodObj, boolean flag) throws Exception {
        mdef = (MethodDefinition)methodObj;
        // A true flag makes the method a class method.
        mdef.setClassMethod(new Boolean(flag));
    }

    public void defineBody(Object methodObj, String body) throws Exception {
        mdef = (MethodDefinition)methodObj;
        // The body is written and flushed straight away through the method's implementation
        // writer.
        Writer implementationOut = mdef.getImplementationOut();
        implementationOut.write(body);
        implementationOut.flush();
    }

    /**
     * Builds the formal spec as comma-separated name:type entries, with '&' before by-reference
     * arguments and =default after any non-null default. For types {"Str","Int"}, names {"a","b"},
     * byRef {false,true} and defaults {null,"5"}, the result is "a:Str,&b:Int=5". names, and byRef
     * and defaults when non-null, must be at least as long as types.
     */
    public void defineArguments(Object methodObj, String[] types, String[] names, boolean[] byRef, String[] defaults) throws Exception {
        mdef = (MethodDefinition)methodObj;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < types.length; i++) {
            if (byRef != null && byRef[i])
                sb.append('&');
            sb.append(names[i]).append(':').append(types[i]);
            if (defaults != null && defaults[i] != null)
                sb.append('=').append(defaults[i]);
            if (i < types.length - 1)
                sb.append(',');
        }
        mdef.setFormalSpec(sb.toString());
    }

    public Object saveClass(Object classObj) throws Exception {
        if (classObj != null)
            cdef = (ClassDefinition)classObj;
        // XData is saved before the class, and the Java block is then saved under the saved
        // class's name; the method always returns null.
        if (xData != null)
            xData.save();
        cdef.save();
        if (javaBlock != null)
            javaBlock.sys_Save(cdef.getName());
        return null;
    }

    public void define(int val, Set v) throws Exception {
        switch (val) {
            case 120 : // allowed exceptions
                // Ensures a Java block exists; each element of the set must be a Class, and its
                // name is appended to the allowed exceptions.
                getClientProjectionSettings(null);
                List l = javaBlock.getAllowedExceptions();
                Iterator it = v.iterator();
                while (it.hasNext()) {
                    l.add(((Class)it.next()).getName());
                }
                break;
            default :
                break;
        }
    }

    /**
     * Codes 2010, 2020, 2030 and 2050 select pdef by name, finding an existing property or
     * creating a new one. Codes 2110 to 2220 change the property already in pdef, so one of those
     * lookup codes or createProperty must come first. Unknown codes are ignored.
     */
    public void define(int val, String v) throws Exception {
        switch (val) {
            case 11 :
                cdef.setClientName(v);
                break;
            case 1 :
                // Creating a class through this code is refused because createEmptyClass also
                // handles deleting and resetting the old class.
                throw new IllegalArgumentException("Use createEmptyClass() method instead.");
            case 51 :
                cdef.setSuper(v);
                break;
            case 15 :
                cdef.setSqlTableName(v);
                break;
            case 101 :
                getClientProjectionSettings(null);
                javaBlock.getPackage().setImplementation(v);
                break;
            case 2010 :
                getPropertyDefinition(v);
                break;
            case 2020 :
                getPropertyDefinition(v);
                pdef.setCollection("array");
                break;
            case 2030 :
                getPropertyDefinition(v);
                pdef.setCollection("list");
                break;
            case 2050 :
                getPropertyDefinition(v);
                pdef.setRelationship(Boolean.TRUE);
                break;
            case 2110 :
                pdef.setName(v);
                break;
            case 2130 :
                pdef.setClientName(v);
                break;
            case 2135 :
                pdef.setSqlFieldName(v);
                break;
            case 2120 :
                pdef.setType(v);
                break;
            case 2140 :
                // Code 2140 stores the value under the JAVATYPE parameter of the current property,
                // and 2220 stores it under MAXLEN.
                addPropertyParameter(null, "JAVATYPE", v);
                break;
            case 2220 :
                addPropertyParameter(null, "MAXLEN", v);
                break;
            default : // ignore
                break;
        }
    }

    /**
     * No integer-valued codes are handled, so every call is ignored.
     */
    public void define(int val, int v) throws Exception { // nothing
    }
    
    public ObjectServerInfo getServerVersion() throws com.selberix.objects.CacheException {
        return mDB.getServerInfo();
    }
    /**
     * Opens the package by name, sets its SQL name, saves it and releases it within this one call.
     */
    public void setSchemaName(String packageName, String schemaName) throws com.selberix.objects.CacheException {
        PackageDefinition pkg = (com.selberix.classes.Dictionary.PackageDefinition)PackageDefinition.open(mDB, new Id(packageName));
        pkg.setSQLName(schemaName);
        pkg.save();
        pkg.release();
    }

    /**
     * Codes 2010 to 2050 create a fresh unnamed property, unlike the String overload, which looks
     * one up by name. Code 2900 releases the current pdef without clearing the field. Code 999
     * first checks the client name mapping and saves the class only if that check passes.
     */
    public void define(int val) throws Exception {
        switch (val) {
            case 2010 :
                newPropertyDefinition();
                break;
            case 2020 :
                newPropertyDefinition();
                pdef.setCollection("array");
                break;
            case 2030 :
                newPropertyDefinition();
                pdef.setCollection("list");
                break;
            case 2050 :
                newPropertyDefinition();
                pdef.setRelationship(Boolean.TRUE);
                break;
            case 21 :
                cdef.setClassType("persistent");
                break;
            case 22 :
                cdef.setClassType("serial");
                break;
            case 31 :
                cdef.setAbstract(Boolean.TRUE);
                break;
            case 2230 :
                defineIsRequired(pdef, true);
                break;
            case 2900 :
                pdef.release();
                break;
            case 3100 :
                // Code 3100 sets the CLASSNAME parameter of the current property to the Integer 1.
                addPropertyParameter(null, "CLASSNAME", new Integer(1));
                break;
            case 999 :
                checkClientName();
                cdef.save();
                break;
            default : // ignore
                break;
        }
    }

    /**
     * With no client name, the class name is used. If that Java name already maps to a different
     * class, the method throws; a lookup failure or no mapping lets the save go ahead.
     */
    private void checkClientName() throws CacheException {
        String clientName = cdef.getClientName();
        if (clientName == null || clientName.length() == 0)
            clientName = cdef.getName();
        String m = null;
        try {
            m = ((SysDatabase)mDB).getDetachedObjectsManager().findCacheClassNameForPOJO(clientName);
        } catch (Exception ex) {
            // lookup failures are ignored
        }
        if (m == null)
            return;
        // A mapping back to this same class is accepted, so saving a class again does not fail.
        if (m.equals(cdef.getName()))
            return;
        throw new CacheException(new StringBuffer().append("Java Class ").append(clientName).
                                 append(" is already mapped to class ").append(m).
                                 append(" in Cache. You are trying to remap it to class ").append(cdef.getName()).
                                 append(". Delete Cache class ").append(m).append(" before proceeding.").toString());
    }

    private void newPropertyDefinition() throws CacheException {
        pdef = new PropertyDefinition(mDB);
        pdef.setparent(cdef);
    }

    private void getPropertyDefinition(String name) throws CacheException {
        // Property ids have the form className||propertyName, so property p of class C is looked
        // up as "C||p".
        Id id = new Id(new StringBuffer().append(cdef.getName()).append("||").append(name).toString());
        if (PropertyDefinition.exists(mDB, id)) {
            java.util.List l = cdef.getProperties().asList();
            pdef = null;
            // If no property in memory matches the name, pdef stays null and the lookup fails
            // below.
            for (Iterator it = l.iterator(); it.hasNext(); ) {
                PropertyDefinition p = (PropertyDefinition)it.next();
                if (name.equals(p.getName())) {
                    pdef = p;
                    break;
                }
            }
            // The property exists on the server but not in the class's loaded list, so the lookup
            // fails rather than making a duplicate.
            if(pdef == null)
                throw new CacheException(new StringBuffer().append("Property ").append(name).append(" is not found in class ").append(cdef.getName()).toString());
        } else {
            // A property not found on the server is created, parented to the current class and
            // named, but not yet saved.
            pdef = new PropertyDefinition(mDB);
            pdef.setparent(cdef);
            pdef.setName(name);
        }
    }

    private void newClassDefinition(String className, boolean delete) throws Exception {
        // look up by the normalized full class name
        Id id = new Id(ClassDefinition.NormalizeClassname(mDB, className));
        if (ClassDefinition.exists(mDB, id)) {
            // With delete set, the old class is removed and control falls through to build a new
            // one; without it, the existing class and its Java block are opened and returned
            // early.
            if (delete)
                mDB.utilities().deleteClassDefintion(className);
            else {
                cdef = (ClassDefinition)ClassDefinition.open(mDB, id);
                javaBlock = JavaBlock.open(mDB, cdef.getName());
                return;
            }
        }
        // Every path that creates a new definition runs this unregister step first, including
        // after a delete.
        mDB.utilities().unregisterGlobalForClass(className);

        cdef = new ClassDefinition(mDB);
        cdef.NameSet(className);

        // Clears any Java block from an earlier class, so settings from that class do not carry
        // over into the new one.
        javaBlock = null;
    }

    public void close() {
        // A CacheException from a release is not passed on and does not stop the remaining releases.
        try {
            // Each held object is released in its own try block, so cdef, pdef, mdef, xData and
            // javaBlock are each tried even when an earlier one throws.
            if (cdef != null)
                cdef.release();
        } catch (CacheException cex) {
        }
        try {
            if (pdef != null)
                pdef.release();
        } catch (CacheException cex) {
        }
        try {
            if (mdef != null)
                mdef.release();
        } catch (CacheException cex) {
        }
        try {
            if (xData != null)
                xData.release();
        } catch (CacheException cex) {
        }
        try {
            if (javaBlock != null)
                javaBlock.release();
        } catch (CacheException cex) {
        }
    }
}
