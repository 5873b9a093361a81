package com.privitec.runtime;

import com.privitec.MapFactory;
import com.selberix.objects.reflect.CacheClass;

import java.util.Map;

/**
 * Makes ObjectBackedMaps over the POJOs of an object manager, using the manager's helpers.
 */
public class CacheMapFactory implements MapFactory {

    private CacheObjectManager mManager;

    public CacheMapFactory(CacheObjectManager manager) {
        mManager = manager;
    }

    public Map newMap(Class pojoClass) throws Exception {
        CacheClass cacheClass = mManager.findImplementation(pojoClass);
        JalapenoHelperInterface helper = mManager.getHelper(cacheClass);
        return new ObjectBackedMap(helper.newInstance(), cacheClass, helper);
    }

    public Map asMap(Object pojo) throws Exception {
        if (pojo instanceof ObjectBackedMap) {
            return (Map) pojo;
        }
        CacheClass cacheClass = mManager.findImplementation(pojo.getClass());
        return new ObjectBackedMap(pojo, cacheClass, mManager.getHelper(cacheClass));
    }
}
