package com.privitec.runtime;

import java.util.Iterator;
import java.util.Map;

/**
 * Carries the state of one attach pass, from POJOs to persistent objects: the POJOs already
 * traversed, each with the persistent object it was attached to. An object reached through
 * several paths is attached once.
 */
public class ObjectCopierFromPojo {

    private Map mTraversed;

    /**
     * The manager, loader and merge flag describe the attaching manager; the pass itself needs
     * only the map.
     *
     * @param traversed filled with POJO to persistent object entries as the pass goes on
     */
    public ObjectCopierFromPojo(DetachedObjectsManager manager, ClassLoader loader, Map traversed, boolean mergeChangesOnly) {
        mTraversed = traversed;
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
}
