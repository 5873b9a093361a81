/*
 * Concrete query metadata that returns null from prepareQuery and takes its database from the
 * declaring class; naming, statement text and parameter details are inherited from
 * CacheQueryMetadataImpl.
 */
package com.selberix.cache.metadata;

import com.selberix.cache.SysDatabase;
import com.selberix.classes.Compiler.LG.MetaQueryDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheQuery;
import com.selberix.objects.reflect.CacheClass;

public class CacheQueryIntrospector extends CacheQueryMetadataImpl {
    public CacheQueryIntrospector(CacheClass cacheClass,
                                  MetaQueryDef queryDef) throws CacheException {
        super(cacheClass, queryDef);
    }

    public CacheQuery prepareQuery() throws CacheException {
        return null;
    }

    protected SysDatabase getDatabase() {
        return mClass.getDatabase();
    }
}
