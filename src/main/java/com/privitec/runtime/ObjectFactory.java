/*
 * Creates the objects the persistence runtime fills in: plain POJO instances or lazy proxies,
 * lists, maps, and per-class accessor helpers. The constructor reads the fetch policy and the
 * access method once from system properties. newPOJO uses the policy to choose between direct
 * instantiation and a proxy from a lazily created ProxyGenerator. getHelper caches one helper per
 * class name and prefers a generated helper only while no adaptors are registered, and setAdaptor
 * prunes that cache when the first adaptor arrives. The static proxy checks all stop early on
 * dynamicProxyFactoryInitialized, so while it is false no object is treated as a proxy.
 */
package com.privitec.runtime;

import com.selberix.cache.LazyList;
import com.selberix.classes.CacheRootObject;
import com.selberix.classes.SerialObject;
import com.selberix.codegenerator.helpers.PojoHelperGen;
import com.selberix.objects.CacheException;
import com.selberix.objects.Logger;
import com.selberix.objects.reflect.CacheClass;
import com.privitec.Adaptor;
import com.privitec.ApplicationContext;
import com.privitec.ObjectManagerFactory;
import com.privitec.runtime.dynamic.Proxy;
import com.privitec.runtime.dynamic.ProxyGenerator;
import com.privitec.runtime.dynamic.Shadow;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @exclude
 */
public class ObjectFactory
{
    /**
     * Fetch policy: 1 creates POJOs directly and 2 returns dynamic proxies. Any other value makes
     * newPOJO throw for requests that are not forced to be eager.
     */
    private int mPolicy;
    /**
     * Created on first use by proxyGenerator(), which only the lazy branch of newPOJO calls.
     */
    private ProxyGenerator mProxyGenerator;

    /**
     * Passed to each proxy and read by injectDatasource, where only an ApplicationContext supplies
     * a data source.
     */
    private ObjectManagerFactory mObjectManagerFactory = null;

    /**
     * Global switch read by the static proxy helpers; while it is false, every object counts as a
     * loaded non-proxy.
     */
    public static boolean dynamicProxyFactoryInitialized = false;

    /**
     * Both flags come from the access_method property. GENERATE sets both, FLEXIBLE sets only
     * mGenerateHelpers, and REFLECTION sets neither. getHelper clears mGenerateHelpers after an
     * ASM load failure when mRequireASM is false.
     */
    public boolean mGenerateHelpers = false;
    public boolean mRequireASM = false;
    /**
     * Maps a class name to its helper and is created on the first getHelper call; because it is
     * keyed by name, same-named classes from different loaders share one entry.
     */
    private Map mHelperMap = null;

    /**
     * Stays null until the first setAdaptor call; this same set instance is passed to each
     * reflection helper.
     */
    private Set mAdaptors;

    public ObjectFactory()
    {
        // An unrecognized property value throws IllegalArgumentException here, so a bad setting
        // makes construction fail.
        determineDefaultPolicy();
        mProxyGenerator = null;
    }

    /**
     * @param clazz java class of POJO object we are trying to create
     * @param cacheClass metadata for target class
     * @param shadow persistent object used to fetch POJO (may be null, may be SerialObject)
     * @param isPlaceholder true only if we are trying to create POJO based on reference from another persistent object
     * @return POJO or proxy to POJO (depending on current policy)
     */
    public Object newPOJO(Class clazz, CacheClass cacheClass, CacheRootObject shadow, boolean isPlaceholder)
        throws IllegalAccessException, InstantiationException, CacheException
    {
        // Placeholders, meaning references from another object, may be proxied; direct requests
        // start out eager.
        boolean eagerFetch = !isPlaceholder;

        // A serial shadow, a class whose metadata demands eager fetch, or a final class forces a
        // real instance whatever the policy. A proxy extends the POJO class, so it cannot be made
        // for a final class.
        if (shadow instanceof SerialObject) {
            eagerFetch = true;
        }

        if (cacheClass.eagerFetchRequiredForPOJO()) {
            eagerFetch = true;
        }

        if (Modifier.isFinal(clazz.getModifiers())) {
            eagerFetch = true;
        }

        if (eagerFetch) {
            return clazz.newInstance();
        }

        // Example: a placeholder for a non-final class under policy 2 returns a proxy bound to
        // shadow; the same request under policy 1 returns clazz.newInstance().
        switch (mPolicy) {
            case 1: // eager
                return clazz.newInstance();

            case 2: // lazy
                return proxyGenerator().getDynamicProxy(clazz, shadow, mObjectManagerFactory);

            default:
                throw new IllegalStateException("Policy is undefined.");
        }
    }

    /**
     * Sets specific adaptor to be used during serialization and/or deserialization operations.
     */
    public void setAdaptor(Adaptor adaptor)
    {
        // Only the first call creates the set and prunes the helper cache. Later calls just add,
        // and while the set is non-empty getHelper builds no generated helpers.
        if (mAdaptors == null) {
            mAdaptors = new HashSet();
            // First adaptor: reflection helpers get the adaptor set, all other cached helpers are dropped
            if (mHelperMap != null) {
                Iterator i = mHelperMap.values().iterator();
                while (i.hasNext()) {
                    Object helper = i.next();
                    if (helper instanceof JalapenoReflectionHelper) {
                        ((JalapenoReflectionHelper) helper).setAdaptors(mAdaptors);
                    } else {
                        i.remove();
                    }
                }
            }
        }
        // Adding an equal adaptor twice has no effect because the set keeps no duplicates.
        mAdaptors.add(adaptor);
    }

    public boolean removeAdaptor(Adaptor adaptor)
    {
        // Returns false before any adaptor was set or when the adaptor is absent. Removing one
        // does not bring back helpers that setAdaptor dropped.
        if (mAdaptors == null) return false;
        return mAdaptors.remove(adaptor);
    }

    public void removeAllAdaptors()
    {
        if (mAdaptors == null) return;
        // The set object is kept rather than nulled, so helpers given it see it empty and a later
        // setAdaptor skips the cache pruning.
        mAdaptors.clear();
    }

    /**
     * synchronized guards the lazily created map and the check-then-put sequence below.
     */
    public synchronized JalapenoHelperInterface getHelper(CacheClass clz, ClassLoader classLoader)
            throws Exception
    {
        if (mHelperMap == null) {
            mHelperMap = new HashMap();
        }
        JalapenoHelperInterface help = (JalapenoHelperInterface) mHelperMap.get(clz.getName());
        // A cached helper is returned as is, even if adaptors were added or removed after it was
        // built.
        if (help != null) return help;
        if (mGenerateHelpers && (mAdaptors == null || mAdaptors.isEmpty())) {
            // Generated helpers are only used when no adaptors are present
            try {
                help = PojoHelperGen.getHelper(clz, classLoader);
            } catch (ClassNotFoundException e) {
                // On either load failure the method rethrows when ASM is required. Otherwise it
                // reports the failure, turns generation off for all later calls and falls back to
                // reflection below.
                printASMinitializationErrorMessage(e);
                if (mRequireASM) {
                    throw e;
                }

                System.err.println("Error initializing ASM library - Reflection will be used: " + e.getMessage());
                if (Logger.debugOn()) {
                    Logger.out.println("Error initializing ASM library");
                    e.printStackTrace(Logger.out);
                }
                mGenerateHelpers = false;
            } catch (NoClassDefFoundError e) {
                printASMinitializationErrorMessage(e);
                if (mRequireASM) {
                    throw e;
                }

                System.err.println("Error initializing ASM library - Reflection will be used: " + e.getMessage());
               if (Logger.debugOn()) {
                    Logger.out.println("Error initializing ASM library");
                    e.printStackTrace(Logger.out);
               }
               mGenerateHelpers = false;
            }
        }
        // Reached when generation is off, adaptors are present, or generation failed or gave no
        // helper.
        if (help == null) {
            help = new JalapenoReflectionHelper(clz, classLoader, mAdaptors);
        }
        // Both kinds of helper are cached, so each class name is resolved at most once until
        // setAdaptor prunes the map.
        mHelperMap.put(clz.getName(), help);

        return help;
    }

    private static void printASMinitializationErrorMessage(Throwable e)
    {
        System.err.println("Error initializing ASM library");
        final String msg = e.getMessage();
        if (msg != null) {
            // The install hint is printed only when the message names the ASM package path; any
            // other failure gets just the first line.
            if (msg.indexOf("org/objectweb/asm") >= 0) {
                System.err.println("ASM Library is required to generate helper accessors for POJO classes.");
                System.err.println("Either set ACCESS_METHOD to REFLECTION or add ObjectWeb ASM 3.1 library to your classpath");
                System.err.println("Go to http://download.forge.objectweb.org/asm/asm-3.1.jar to download it");
                System.err.println("See http://asm.ow2.org/ for more information.");
            }
        }
    }


    /**
     * Creates new List of specific type. If clazz is an interface or abstract, or cannot be instantiated,
     * an ArrayList or a lazy list is created instead.
     */
    public List newList(Class clazz, boolean lazyList) throws IllegalAccessException
    {
        // Interfaces and abstract types cannot be instantiated, so a LazyList (lazyList true) or
        // an ArrayList stands in. Example: List.class with lazyList false yields an ArrayList.
        if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
            return createDefaultListType(lazyList);
        }

        try {
            return (List) clazz.newInstance();
        } catch (InstantiationException e) {
            return createDefaultListType(lazyList);
        }
    }

    private static List createDefaultListType(boolean lazyList)
    {
        if (lazyList) return new LazyList();
        return new ArrayList();
    }

    public Map newMap(Class clazz) throws IllegalAccessException
    {
        // There is no interface check here: Map.class fails newInstance with
        // InstantiationException and becomes a HashMap.
        try {
            return (Map) clazz.newInstance();
        } catch (InstantiationException e) {
            return new HashMap();
        }
    }

    public static boolean isProxy(Object o)
    {
        if (!dynamicProxyFactoryInitialized) return false;
        return Proxy.isProxy(o);
    }

    public static boolean isLoaded(Object o)
    {
        if (!dynamicProxyFactoryInitialized) return true; // Dynamic proxy support is disabled - won't be any proxies :)
        // With proxy support on, only a proxy can be unloaded; any other argument counts as loaded.
        if (o == null || !Proxy.isProxy(o)) return true;
        // The cast relies on every proxy implementing Shadow.
        return ((Shadow) o).isLoaded();
    }
    /**
     * So far only Shadow know this knowledge
     */
    public static boolean isUnswizzledShadow(Object o)
    {
        if (!dynamicProxyFactoryInitialized) return false;
        if (o == null) return false;
        if (Proxy.isProxy(o)) {
            // A proxy counts as unswizzled while it is not loaded; null and non-proxies return
            // false.
            return !((Shadow) o).isLoaded();
        }

        return false;
    }

    public static void unswizzle(Object o)
    {
        if (!dynamicProxyFactoryInitialized) return; // Dynamic proxy support is disabled - won't be any proxies :)
        if (o == null) return;
        // Only proxies have state to unswizzle; any other object is ignored.
        if (Proxy.isProxy(o)) {
            ((Shadow) o).unswizzle();
        }
    }

    public static Class getOriginalClass(Object pojo)
    {
        Class type;
        // A proxy class extends the POJO class, so its superclass is the real type.
        if (ObjectFactory.isProxy(pojo)) {
            type = pojo.getClass().getSuperclass();
        } else {
            type = pojo.getClass();
        }

        return type;
    }

    public static Class getOriginalClass(Class type)
    {
        // Unlike the Object overload, this ignores dynamicProxyFactoryInitialized and tests for
        // the Shadow interface directly. The Shadow class is looked up once and cached.
        if (shadowType == null) shadowType = loadClass("com.privitec.runtime.dynamic.Shadow");
        // Example: for a generated subclass of Customer that implements Shadow this returns
        // Customer, and for Customer itself it also returns Customer.
        if (shadowType.isAssignableFrom(type)) {
            type = type.getSuperclass();
        }
        return type;
    }

    public void injectDatasource(LazyList list)
    {
        // Leaves the list without a data source unless the factory is an ApplicationContext.
        if (mObjectManagerFactory == null) return;
        if (!(mObjectManagerFactory instanceof ApplicationContext)) return;

        list.injectInitializerData(((ApplicationContext)mObjectManagerFactory).getDataSource());
    }

    protected int getPolicy()
    {
        return mPolicy;
    }

    /**
     * Returns the previous value, which a caller can pass back later to restore it.
     */
    protected int setPolicy(int policy)
    {
        final int oldPolicy = mPolicy;
        mPolicy = policy;
        return oldPolicy;
    }

    private final void determineDefaultPolicy()
    {
        String fetchPolicy;
        // Example: lazy in any case gives policy 2, while EAGER, DEFAULT or an unset property
        // gives 1. Any other text throws.
        fetchPolicy = System.getProperty("com.privitec.fetch_policy");

        if ("EAGER".equalsIgnoreCase(fetchPolicy)) {
            mPolicy = 1;
        } else if ("LAZY".equalsIgnoreCase(fetchPolicy)) {
            mPolicy = 2;
        } else if ("DEFAULT".equalsIgnoreCase(fetchPolicy)) {
            mPolicy = 1;
        } else if (fetchPolicy != null) {
            // null value does not need to result in a exception
            throw new IllegalArgumentException("Illegal fetch policy: " + fetchPolicy);

        } else {
            mPolicy = 1;
        }

        // The variable is reused for the access method. An unset property keeps the field
        // defaults, which leave generation off.
        fetchPolicy = System.getProperty("com.privitec.access_method");
        if (fetchPolicy != null) {
            if ("GENERATE".equalsIgnoreCase(fetchPolicy)) {
                mGenerateHelpers = true;
                mRequireASM = true;
            } else if ("REFLECTION".equalsIgnoreCase(fetchPolicy)) {
                mGenerateHelpers = false;
                mRequireASM = false;
            } else if ("FLEXIBLE".equalsIgnoreCase(fetchPolicy)) {
                mGenerateHelpers = true;
                mRequireASM = false;
            } else {
                throw new IllegalArgumentException("Illegal access policy: " + fetchPolicy);
            }
        }
        
    }

    private ProxyGenerator proxyGenerator()
    {
        if (mProxyGenerator == null) {
            mProxyGenerator = new ProxyGenerator();
        }

        return mProxyGenerator;
    }

    public ObjectManagerFactory getObjectManagerFactory() {
        return mObjectManagerFactory;
    }

    public void setObjectManagerFactory(ObjectManagerFactory objectManagerFactory) {
        this.mObjectManagerFactory = objectManagerFactory;
    }

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            // A missing class surfaces as NoClassDefFoundError, with the ClassNotFoundException as
            // its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

    /**
     * Holds the Shadow class for getOriginalClass(Class), filled on its first call.
     */
    private static Class shadowType;
}
