/*
 * Query metadata whose prepareQuery builds a CacheQuery over this metadata, bound to the database
 * of the class the query belongs to.
 */
package com.selberix.cache.metadata;

import com.selberix.cache.SysDatabase;
import com.selberix.classes.Compiler.LG.MetaQueryDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheQuery;
import com.selberix.objects.reflect.CacheClass;

public class JDBCCacheQuery extends CacheQueryMetadataImpl {
    public JDBCCacheQuery( CacheClass cls, MetaQueryDef queryDef ) 
    throws CacheException {
        super( cls, queryDef );
    }
    
    public CacheQuery prepareQuery()
    throws CacheException {
        return  new CacheQuery( getDatabase(), this );
    }
    
    /**
     * Read from the owning class on each call rather than stored.
     */
    protected SysDatabase getDatabase() {
        return mClass.getDatabase();
    }
}
