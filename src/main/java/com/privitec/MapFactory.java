package com.privitec;

import java.util.Map;

/**
 * Presents POJOs as maps of their properties. A map made here may be passed wherever the object
 * manager expects a POJO; the POJO behind it is used.
 */
public interface MapFactory {

    /**
     * Creates a new instance of the given POJO class and returns it as a map.
     */
    public Map newMap(Class pojoClass) throws Exception;

    /**
     * Returns the given POJO as a map, keyed by its property names.
     */
    public Map asMap(Object pojo) throws Exception;
}
