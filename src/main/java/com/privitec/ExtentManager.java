package com.privitec;

import java.util.Collection;
import java.util.Map;

/**
 * Manages the extents of persistent classes. Each "something" may be a CacheClass, a Java class
 * or a class name.
 */
public interface ExtentManager {

    public int populate(Object something, int numInstances) throws Exception;

    public Map populate(Collection somethings, int populateSize, int factor) throws Exception;

    public Map populate(Collection somethings, int populateSize, int factor, boolean calculateCount) throws Exception;

    public long getNumberOfInstances(Object something) throws Exception;

    public void deleteClassDefinition(Object something) throws Exception;

    public boolean killExtent(Object something) throws Exception;

    public void rebuildIndices(Class pojo) throws Exception;
}
