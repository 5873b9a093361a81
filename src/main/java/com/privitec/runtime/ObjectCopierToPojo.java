package com.privitec.runtime;

import com.selberix.classes.CacheRootObject;

import java.util.Map;

/**
 * Copies server objects into POJOs after a save. The map records the objects copied so far, so
 * objects shared in a graph are copied once until reset().
 */
public class ObjectCopierToPojo {

    private boolean mAllowProxy;
    private Map mCopied;

    public ObjectCopierToPojo(DetachedObjectsManager manager, boolean allowProxy, ClassLoader loader, Map copied) {
        mAllowProxy = allowProxy;
        mCopied = copied;
    }

    /**
     * @param depth -1 copies the whole graph as the manager's proxy setting allows; -2 copies one
     *        level, referenced objects coming as placeholders (lazy proxies under the lazy fetch
     *        policy)
     */
    public void copyTo(CacheRootObject source, Object pojo, int depth) throws Exception {
        if (mCopied.containsKey(source)) {
            return;
        }
        source.copyTo(pojo, mCopied, depth == -2 ? true : mAllowProxy);
    }

    public void reset() {
        mCopied.clear();
    }
}
