package com.selberix.classes.XSQL.DSI;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;

/**
 * Projection of the server's store of named queries. Queries are kept by library and name.
 */
public class JPAQuery extends Persistent implements java.io.Serializable {
    private static final long serialVersionUID = 8201L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%XSQL.DSI.JPAQuery";

    public JPAQuery(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    public static String getCacheClassName() {
        return CACHE_CLASS_NAME;
    }

    public static Boolean IDKExists(Database database, String library, String name) throws CacheException {
        Dataholder[] args = new Dataholder[]{new Dataholder(library), new Dataholder(name)};
        return ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "IDKExists", args, 0).getBoolean();
    }

    public static void IDKDelete(Database database, String library, String name) throws CacheException {
        Dataholder[] args = new Dataholder[]{new Dataholder(library), new Dataholder(name)};
        database.parseStatus(((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "IDKDelete", args, 0));
    }

    /**
     * Stores the query text under its name; type is the query language.
     */
    public static void sys_AddQuery(Database database, String name, String sql, String type) throws CacheException {
        Dataholder[] args = new Dataholder[]{new Dataholder(name), new Dataholder(sql), new Dataholder(type)};
        database.parseStatus(((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "%AddQuery", args, 0));
    }
}
