/*
 * Rebuilds plain Java objects by reflection from a serialized list of object records. unmarshall
 * reads the first record and builds the named class from it. Each record is an "oref@..." string,
 * a node count and that many nodes; processOref turns a record into a value map stored in objects.
 * instantiate fills every public non-static field using metadata from the superclass. For object
 * fields it recurses on the referenced oref, reading further records until that oref appears.
 * Built instances are cached by oref, so shared or cyclic references resolve to the same Java
 * object.
 */
package com.selberix.cache.jbind;

import com.selberix.cache.Dataholder;
import com.selberix.jdbc.SysListProxy;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Deserializer extends SerializationSupport {

    /**
     * Maps each oref to the value map of a record already read from input.
     */
    private Map objects;
    /**
     * Maps each oref to its built object; an entry is added before the object's fields are set.
     */
    private Map instances;
    /**
     * Set by unmarshall, and every processOref call reads from it, so unmarshall must run first.
     */
    private Object input;

    public Deserializer(PrintWriter logger) {
    	this(null, logger);
    }
    
    public Deserializer(Map nameMapper, PrintWriter logger) {
    	super(nameMapper, logger);
        objects = new HashMap();
        instances = new HashMap();
    }

    public Object unmarshall(String className, Object input, Map properties) throws SQLException, ClassNotFoundException {
    	this.input = input;
        return instantiate(processOref(), Class.forName(className), properties);
    }

    /**
     * Reads a node count and that many nodes from a separate list with no oref header, and returns
     * the raw map from index to Dataholder.
     */
    public Map processObject(Object objectNodes) throws SQLException {
        int nnodes = SysListProxy.getInteger(objectNodes);
        HashMap nodeValues = new HashMap(nnodes);

        if (logger != null)
            logger.println("Got object; nnodes=" + nnodes);

        for (int i = 0; i < nnodes; i++) {
            // Passing null for the unset properties makes processNode store every node.
            CacheProcessor.processNode(nodeValues, objectNodes, logger, null, 0);
        }
        return nodeValues;
    }

    /**
     * Reads one record header such as "12@...", which gives oref 12, then that many nodes, and
     * stores the result under the oref.
     */
    private int processOref() throws SQLException {
        String orefStr = SysListProxy.getString(input);
        int colon = orefStr.indexOf('@');
        int oref = Integer.parseInt(orefStr.substring(0, colon));
        String metadata = orefStr.substring(colon + 1);
        int nnodes = SysListProxy.getInteger(input);
        HashMap nodeValues = new HashMap(nnodes);

        if (logger != null)
            logger.println("Got oref=" + oref + "; nnodes=" + nnodes);
            
        for (int i = 0; i < nnodes; i++)
            CacheProcessor.processNode(nodeValues, input, logger, null, 0);

        ZObjectValueRep zval = new ZObjectValueRep(nodeValues, null);
        objects.put(new Integer(oref), zval);
        
        return oref;
    }

    private Object instantiate(int oref, Class cls, Map properties) throws SQLException {
        if (logger != null)
            logger.println("Instantiating <" + cls.getName() + ">." + oref);

        // Returning the existing instance is what ends recursion on cyclic references.
        Object built = instances.get(new Integer(oref));
        if (built != null)
            return built;

        ZObjectValueRep zval = (ZObjectValueRep) objects.get(new Integer(oref));
        
        if (zval == null) {
            if (logger != null) 
                logger.println("Looking for oref " + oref + " in input");
            
            // Records passed over on the way are kept in objects, so later lookups find them
            // without reading again.
            while (true) {
                int o = processOref();
                if (o == oref) {
                    zval = (ZObjectValueRep) objects.get(new Integer(oref));
                    break;
                }
            }
        }
        Map md = getMetaData(properties, cls);
        try {
        	Object obj = cls.newInstance();
        	// Registered before the fields are set, so a field pointing back to this oref gets
        	// this same object.
        	instances.put(new Integer(oref), obj);
            Field[] fields = cls.getFields();
            Set fieldNames = new HashSet();
            for (int i = 0; i < fields.length; i++)
                fieldNames.add(fields[i].getName());

            for (int i = 0; i < fields.length; ++i) {
                Field f = fields[i];
                if (Modifier.isStatic(f.getModifiers()))
                    continue;
                if (logger != null)
                    logger.println("Setting field " + f.getName());
                // Any exception while building or setting a field is reported as the SQLException
                // below.
                f.set(obj, getValue(zval, f, md, fieldNames, properties));
            }
            if (logger != null)
                logger.println("Done <" + cls.getName() + ">." + oref);
            return obj;
        } catch (Exception ee) {
    		if (logger != null)
        		ee.printStackTrace(logger);
    		throw new SQLException("Failed to instantiate object of class " + cls.getName() + ": " + ee.getMessage());
        }
    }

    /**
     * Finds the field's node index through its mapped cache name, and throws if no metadata exists
     * for that name. An object field holds an "oref@..." string: null or empty gives a null field,
     * otherwise the referenced object is built with the field's declared type. Other fields are
     * converted by the Dataholder using the field's type name.
     */
    private Object getValue(ZObjectValueRep zval, Field field, Map md, Set fields, Map properties) throws Exception {
        String fieldName = field.getName();
        String cacheName = mNameMapper.cacheFieldNameFor(field, fields);
        
        Metadata meta = (Metadata) md.get(cacheName);
        if (meta == null)
            throw new Exception("No metadata for field " + fieldName + '/' + cacheName);

        Dataholder holder = zval.getProperty(meta.ii);
        if (meta.isObj) {
            String orefStr = holder.getString();
            if (orefStr == null || orefStr.length() == 0)
                return null;
            int colon = orefStr.indexOf('@');
            int oref = Integer.parseInt(orefStr.substring(0, colon));
            String metadata = orefStr.substring(colon + 1);
            return instantiate(oref, field.getType(), properties);
        } else 
            return holder.getObject(field.getType().getName());
    }
    
}
