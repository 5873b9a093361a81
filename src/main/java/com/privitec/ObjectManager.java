package com.privitec;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Stores, finds and deletes POJOs in the database. POJOs are copied from and to server objects;
 * settings() controls how.
 */
public interface ObjectManager {

    /** Referenced objects are fetched at once. */
    public static final int FETCH_POLICY_EAGER = 1;
    /** Referenced objects are fetched on first use, through dynamic proxies. */
    public static final int FETCH_POLICY_LAZY = 2;
    /** Saved POJOs are copied back from the database after a save. */
    public static final int FETCH_POLICY_REFETCH_AFTER_SAVE = 16;
    /** Saved POJOs are dropped from the memory cache after a save. */
    public static final int FETCH_POLICY_DISCARD_AFTER_SAVE = 32;

    public static final int CLIENT_CACHE_STRONG = 16;
    public static final int CLIENT_CACHE_WEAK = 32;

    /** Field access through generated helper classes; ASM is required. */
    public static final int ACCESS_METHOD_GENERATE_HELPERS = 256;
    /** Generated helper classes where ASM is available, reflection otherwise. */
    public static final int ACCESS_METHOD_FLEXIBLE = 512;
    /** Field access through reflection. */
    public static final int ACCESS_METHOD_USE_REFLECTION = 1024;

    public Object openById(Class clazz, Object id) throws Exception;

    public Object openByPrimaryKey(Class clazz, Object key) throws Exception;

    public Iterator openByQuery(Class clazz, String query, Object[] parameters) throws Exception;

    public Iterator openByQuery(String query, Object[] parameters) throws Exception;

    public Serializable save(Object object, boolean deep) throws Exception;

    public Serializable insert(Object object, boolean deep) throws Exception;

    public void update(Object object, boolean deep) throws Exception;

    public void insertSimpleFeed(Class clazz, Iterator it) throws Exception;

    public void removeFromDatabase(Object object) throws Exception;

    public void removeFromDatabase(Class clazz, Serializable id) throws Exception;

    public void removeFromDatabaseByPrimaryKey(Class clazz, Object key) throws Exception;

    public Serializable getId(Object object) throws Exception;

    public Object getPrimaryKey(Object object) throws Exception;

    public void attach(Object object) throws Exception;

    public Serializable attach(Object object, boolean deep) throws Exception;

    public Object detach(Object object) throws Exception;

    public void refresh(Object object) throws Exception;

    public void refresh(Object object, boolean deep) throws Exception;

    public void swizzle(Object object) throws Exception;

    public void flush() throws Exception;

    public void startTransaction() throws Exception;

    public void commit() throws Exception;

    public void rollback() throws Exception;

    public boolean isInTransaction() throws Exception;

    public void close() throws Exception;

    public boolean isOpen() throws Exception;

    public Settings settings();

    public Utilities utilities();

    public ExtentManager extentManager();

    public MapFactory getMapFactory();
}
