package com.privitec.runtime;

import java.util.Iterator;
import java.util.Map;

/**
 * Carries the state of one attach pass, from POJOs to persistent objects: the POJOs already
 * traversed, each with the persistent object it was attached to. An object reached through
 * several paths is attached once.
 */
public class ObjectCopierFromPojo {

    private DetachedObjectsManager mManager;
    private ClassLoader mClassLoader;
    private Map mTraversed;
    private boolean mMergeChangesOnly;

    /**
     * @param traversed filled with POJO to persistent object entries as the pass goes on
     * @param mergeChangesOnly true to merge only changed properties into existing objects
     */
    public ObjectCopierFromPojo(DetachedObjectsManager manager, ClassLoader loader, Map traversed, boolean mergeChangesOnly) {
        mManager = manager;
        mClassLoader = loader;
        mTraversed = traversed;
        mMergeChangesOnly = mergeChangesOnly;
    }

    public boolean isTraversed(Object pojo) {
        return mTraversed.containsKey(pojo);
    }

    /**
     * @return the persistent object pojo was attached to in this pass, or null
     */
    public Object getTraversed(Object pojo) {
        return mTraversed.get(pojo);
    }

    public void traversed(Object pojo, Object persistent) {
        mTraversed.put(pojo, persistent);
    }

    /**
     * Map.Entry elements, POJO to persistent object.
     */
    public Iterator getTraversedEntries() {
        return mTraversed.entrySet().iterator();
    }

    public DetachedObjectsManager getManager() {
        return mManager;
    }

    public ClassLoader getClassLoader() {
        return mClassLoader;
    }

    public boolean mergeChangesOnly() {
        return mMergeChangesOnly;
    }
}
