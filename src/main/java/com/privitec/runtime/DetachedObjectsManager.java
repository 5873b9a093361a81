/*
 * Finds the database proxy for an in-memory POJO and works out POJO ids and primary keys, on top
 * of the detached cache manager it extends. findProxy checks the in-memory registry first and only
 * then findProxyInDB, which opens the object either by the POJO's stored id or by a candidate key
 * that findPojoPrimaryKey builds from field values. getId tries the in-memory id, then the id held
 * by the POJO, then a proxy lookup, and writes a found proxy id back onto the POJO.
 * findImplementation maps a Java class to its Cache class, and one ObjectFactory supplies the
 * per-class helpers and holds the fetch policy.
 */
package com.privitec.runtime;

import com.selberix.cache.DetachedCacheManager;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.quick.LightDatabase;
import com.selberix.cache.quick.TableBasedClass;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Logger;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;
import com.privitec.ObjectManagerFactory;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.SQLException;

/**This class extends the functionality of <code>DetachedCacheManager</code>
 * Its responsibilities are to find POJO proxies in the database
 * and to find primary keys of of POJO proxies held in memory.
 * @hidden
 */
public class DetachedObjectsManager extends DetachedCacheManager
{
    /**
     * Created once per manager; every helper lookup and the fetch policy getters and setters go
     * through this factory.
     */
    private ObjectFactory mObjectFactory;

    /**
     * Protected, so callers go through createDetachedObjectsManager, which may return the
     * profiling subclass instead.
     */
    protected DetachedObjectsManager(Database db)
    {
        super(db);

        mObjectFactory = new ObjectFactory();
    }

    public static DetachedObjectsManager createDetachedObjectsManager(Database db){
        // Boolean.getBoolean is true only when the system property is set to "true"; the profiling
        // manager then registers a shutdown hook that writes to System.out.
        if(Boolean.getBoolean("com.selberix.profile.pojoCache")) {
            ProfilingDetachedObjectManager manager = new ProfilingDetachedObjectManager(db);
            Runtime.getRuntime().addShutdownHook(manager.createHook(System.out));
            return manager;
        }
        return new DetachedObjectsManager(db);
    }


    protected int getFetchPolicy()
    {
        return mObjectFactory.getPolicy();
    }

    protected int setFetchPolicy(int policy)
    {
        return mObjectFactory.setPolicy(policy);
    }

    protected void setObjectManagerFactory(ObjectManagerFactory objectManagerFactory)
    {
        mObjectFactory.setObjectManagerFactory(objectManagerFactory);
    }

    /**
     * Synchronized so that the memory check and the database lookup for one POJO are not
     * interleaved with other calls on this manager; returns null when nothing is found.
     */
    public synchronized Persistent findProxy(Object pojo, boolean findInMemoryOnly) throws Exception
    {
        Persistent p = findProxyInMemory(pojo);
        if (p != null)
            return p;

        if (findInMemoryOnly)
            return null;

        return findProxyInDB(pojo);
    }

    private Persistent findProxyInDB(Object pojo) throws Exception
    {
        CacheClass cacheClass;

        try
        {
            // A ClassNotFoundException here covers every failure in findImplementation, since it
            // converts all of its errors to that type.
            cacheClass = findImplementation(pojo.getClass());
        }
        catch (ClassNotFoundException e)
        {
            // No Cache class corresponds to the pojo's class, so there is no proxy for it
            return null;
        }

        ClassLoader loader = ((SysDatabase)mDB).getClassLoader();
        JalapenoHelperInterface helper = mObjectFactory.getHelper(cacheClass, loader);

        Serializable id = helper.getPojoId(pojo);

        // Without a usable id the object can only be found through its candidate key.
        if (id == null || id.equals(""))
        {
            if (helper.hasIdPlaceholder())
            {
                // Only POJOs without an id placeholder are looked up by primary key
                return null;
            }

            CandidateKey ck;

            try
            {
                ck = findPojoPrimaryKey(pojo, cacheClass);
                if (ck == null)
                    return null;
            }
            catch (Exception e1)
            {
                // Non-Cache exceptions are wrapped so that callers see only CacheException from
                // the key lookup.
                if (e1 instanceof CacheException)
                {
                    throw (CacheException)e1;
                }
                throw new CacheException(e1);
            }

            try
            {
                return (Persistent)cacheClass.openByKey(ck);
            }
            catch (CacheException ce)
            {
                // These two error codes are treated as "no such object" and give null rather than
                // an exception.
                if (ce.getCode() == 5809)
                    return null;
                else if (ce.getCode() == 5770)
                    return null;
                // a key with a null part can not refer to an existing object
                else if (ce.getCode() == 400)
                {
                    // For this code null is returned only if some key part is null; a fully
                    // populated key still rethrows the exception.
                    Object keys[] = ck.toArray();
                    for (int ii = 0; ii < keys.length; ii++)
                    {
                        if (keys[ii] == null)
                            return null;
                    }
                }
                throw ce;
            }
        }
        else
        {
            Object p = null;
            try
            {
                p = cacheClass.openObject(new Id(id.toString()));
            }
            catch (CacheException ce)
            {
                // a numeric id of 0 does not refer to an existing object
                if (Number.class.isInstance(id) && ((Number)id).longValue() == 0)
                    return null;

                // If this is an old POJO we will skip this exception
                if (!helper.hasIdPlaceholder())
                    return null;

                throw ce;
            }
            // Registering pairs the proxy with the POJO, so the next findProxyInMemory call finds
            // it without a database round trip.
            register((Persistent)p, pojo);
            return (Persistent)p;
        }

    }

    /** Returns pojo's primary key, or null if its class has no candidate key
     * or all key values of the pojo are null
     */
    public CandidateKey findPojoPrimaryKey(Object pojo, CacheClass cacheClass) throws Exception
    {
        // A null cacheClass is resolved from the POJO's own class.
        if (cacheClass == null)
            cacheClass = findImplementation(pojo.getClass());

        CandidateKeyInfo cki = cacheClass.getBestCandidateKey();
        if (cki == null)
            return null;

        CandidateKey ck = cacheClass.createBestCandidateKey();

        SQLColumn[] columns = cki.getColumns();
        boolean allNulls = true;
        // Slot i of the key is filled from column i. With a two-column key whose values are null
        // and 42, the key holds null and "42" and is returned; if both are null, null is returned.
        for (int i = 0; i < columns.length; i++)
        {
            CacheField f = columns[i].getField();
            if (f == null)
            {
                throw new CacheException("Invalid Column in Primary Key: " + cki.toString() + ": " + columns[i].getName());
            }

            String key;
            // A column that comes from an embedded object is read through the field of its
            // containing column rather than directly from the POJO.
            if (columns[i].isFromEmbeddedObject())
            {
                SQLColumn pCol = columns[i].getContainingColumn();
                if (pCol == null)
                {
                    throw new CacheException("Invalid Column in Primary Key: " + cki.toString() + ": " + columns[i].getName());
                }
                key = setEmbeddedKeyValue(pCol, columns[i].getFieldName(), pojo);
            }
            else
            {
                key = getKeyValue(pojo, f);
            }

            if (key != null)
            {
                allNulls = false;
            }
            ck.set(i, key);
        }
        return allNulls ? null : ck;
    }


    /**
     * Reads the embedded object held by pCol's field on pojo, then the named field of that
     * embedded object; returns null when the embedded object itself is null.
     */
    private String setEmbeddedKeyValue(SQLColumn pCol, String fieldName, Object pojo) throws Exception
    {
        CacheField parentField = pCol.getField();
        JalapenoHelperInterface bridge = getHelper(parentField);
        Object parent = bridge.get(pojo, parentField.getII());
        if (parent == null)
        {
            return null;
        }
        CacheField f2 = parentField.getType().getField(fieldName);

        return getKeyValue(parent, f2);
    }


    /**
     * Uses the helper of the class that declares the field, which is the class whose instances the
     * field is read from.
     */
    private JalapenoHelperInterface getHelper(CacheField field) throws Exception
    {
        CacheClass cacheClass = field.getDeclaringCacheClass();
        ClassLoader loader = ((SysDatabase)mDB).getClassLoader();
        return mObjectFactory.getHelper(cacheClass, loader);
    }


    /**
     * Uses the helper of the field's type, which is the class of the referenced value rather than
     * of its holder.
     */
    private JalapenoHelperInterface getHelperForValue(CacheField field) throws Exception
    {
        CacheClass cacheClass = field.getType();
        ClassLoader loader = ((SysDatabase)mDB).getClassLoader();
        return mObjectFactory.getHelper(cacheClass, loader);
    }


    /**
     * Every key part becomes a String via toString. A referenced persistent object is replaced by
     * its id, taken from its helper or through getId, which may in turn reach the database.
     */
    private String getKeyValue(Object pojo, CacheField field) throws Exception
    {
        Object value;

        JalapenoHelperInterface bridge = getHelper(field);
        value = bridge.get(pojo, field.getII());

        if (value != null && field.isPersistent()) // a referenced persistent object is keyed by its id
        {
            bridge = getHelperForValue(field);
            if (bridge.hasIdPlaceholder())
            {
                value = bridge.getPojoId(value);
            }
            else
            {
                value = getId(value);
            }
        }

        return value == null ? null : value.toString();
    }

    /**
     * Returns null for a POJO that has an id placeholder but no id and no proxy in memory. It can
     * also return null when no database lookup finds a match.
     */
    public Serializable getId(Object pojo) throws Exception
    {
        Id id = findIdInMemory(pojo);
        if (id != null)
            return id;

        CacheClass cacheClass = findImplementation(pojo.getClass());

        ClassLoader loader = ((SysDatabase)mDB).getClassLoader();
        JalapenoHelperInterface helper = mObjectFactory.getHelper(cacheClass, loader);

        Serializable pojoId = helper.getPojoId(pojo);
        // The cheap in-memory proxy lookup runs before any database access.
        if (pojoId == null)
        {
            Persistent proxy = findProxy(pojo, true);

            if (proxy != null)
            {
                pojoId = proxy.getId();
                // Writing the id back means later calls return at the helper's getPojoId step.
                helper.setPojoId(pojo, pojoId);
            }
            else
            {
                // No proxy. Maybe that's not persistent POJO
                if (helper.hasIdPlaceholder())
                {
                    return null;
                }
                else if (mDB.isLightConnection())
                {
                    //light
                    CandidateKey cKey = findPojoPrimaryKey(pojo, cacheClass);
                    if (cKey == null)
                        return null;

                    // On a light connection the id comes from a key existence check and, unlike
                    // the other branches, is not stored on the POJO.
                    pojoId = (Serializable)((LightDatabase)mDB).existsByKey((TableBasedClass)cacheClass, cKey, true);
                }
                else
                {
                    // This lookup can go to the database, and building the key may call getId
                    // again for referenced objects.
                    proxy = findProxy(pojo, false);
                    if (proxy != null)
                    {
                        pojoId = proxy.getId();
                        helper.setPojoId(pojo, pojoId);
                    }
                }
            }
        }

        return pojoId;
    }

    public CacheClass findImplementation(Class c) throws ClassNotFoundException
    {
        // The lookup uses the name from getOriginalClass, so c and that class share one cached
        // entry.
        String javaClassName = ObjectFactory.getOriginalClass(c).getName();

        String cacheClassName = getCacheClassNameFromMap(javaClassName);

        try
        {
            if (cacheClassName != null)
                return mDB.getCacheClass(cacheClassName);

            Field cn = null;
            // look up the CACHE_CLASS_NAME constant
            try
            {
                // A declared field is looked up first so that a non-public constant is found;
                // getField then covers only public inherited fields.
                cn = c.getDeclaredField("CACHE_CLASS_NAME");
            }
            catch (NoSuchFieldException nsfe)
            {
                // not declared by the class itself, try an inherited public field
                cn = c.getField("CACHE_CLASS_NAME");
            }
            // setAccessible lets a private constant be read, and get(null) reads it as a static
            // field.
            cn.setAccessible(true);
            String cacheClass = (String)cn.get(null);
            // Only the constant path stores into the name map; the fallback through
            // findCacheClassForPOJO does not.
            putCacheClassNameIntoMap(javaClassName, cacheClass);
            return mDB.getCacheClass(cacheClass);
        }
        catch (IllegalAccessException e)
        {
            throw new ClassNotFoundException("Insufficient access priviliges to determine Cache Class for Java class " + c.getName(), e);
        }
        catch (NoSuchFieldException e)
        {
            // no constant, look up the Cache class for the POJO class
            try
            {
                // Reached when neither lookup finds the constant, because the NoSuchFieldException
                // from getField propagates to this handler.
                return findCacheClassForPOJO(javaClassName);
            }
            catch (CacheException ce)
            {
                if (Logger.debugOn()) ce.printFullTrace(Logger.out);
                throw new ClassNotFoundException("Can not determine Cache class that corresponds to Java class: " + c.getName(), ce);
            }
            catch (SQLException sqle)
            {
                if (Logger.debugOn()) sqle.printStackTrace(Logger.out);
                throw new ClassNotFoundException("Can not determine Cache class that corresponds to Java class: " + c.getName() + ". Reason: " + sqle.getMessage(), sqle);
            }
        }
        catch (CacheException e)
        {
            // Every failure ends as ClassNotFoundException, the one checked exception this method
            // declares.
            throw new ClassNotFoundException("Can not determine Cache class that produced Java class: " + c.getName(), e);
        }
    }

    /**
     * Exposes the shared factory so other components get their helpers from the same instance.
     */
    public ObjectFactory getObjectFactory()
    {
        return mObjectFactory;
    }
}
