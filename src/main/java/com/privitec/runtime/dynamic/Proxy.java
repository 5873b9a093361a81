package com.privitec.runtime.dynamic;

import com.selberix.classes.CacheRootObject;
import com.selberix.objects.CacheException;
import com.privitec.ObjectManagerFactory;
import com.privitec.runtime.ObjectFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.Factory;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * The interceptor behind a lazy POJO proxy. The proxy is an instance of a generated subclass of
 * the POJO class; its data is copied in from the server object on the first method call.
 */
public class Proxy implements MethodInterceptor {

    private CacheRootObject mObject;
    private boolean mLoaded = false;
    private boolean mLoading = false;

    protected Proxy(CacheRootObject object) {
        mObject = object;
    }

    /**
     * Creates an instance of the proxy class clazz standing for object. With a factory the proxy
     * can reopen the object after its database was closed.
     */
    public static Object createDynamicProxy(CacheRootObject object, Class clazz, ObjectManagerFactory factory)
            throws IllegalAccessException, InstantiationException, CacheException {
        Proxy interceptor = (factory == null) ? new Proxy(object) : new ReconnectableProxy(object, factory);
        Object instance = clazz.newInstance();
        ((Factory) instance).setCallbacks(new Callback[] {interceptor});
        ObjectFactory.dynamicProxyFactoryInitialized = true;
        return instance;
    }

    public static boolean isProxy(Object o) {
        return (o instanceof Shadow) && (o instanceof Factory)
            && (((Factory) o).getCallback(0) instanceof Proxy);
    }

    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
        // Methods the POJO class inherits from Object (identity equals and hashCode, finalize)
        // read no data, so they do not fetch it.
        if (mLoading || method.getDeclaringClass() == Object.class) {
            return proxy.invokeSuper(obj, args);
        }
        if (method.getDeclaringClass() == Shadow.class) {
            String name = method.getName();
            if (name.equals("isLoaded")) {
                return Boolean.valueOf(mLoaded);
            }
            if (name.equals("unswizzle")) {
                mLoaded = false;
                return null;
            }
            fetch(obj);
            return null;
        }
        fetch(obj);
        if (method.getDeclaringClass() == ProxyGenerator.WriteReplaceInterface.class) {
            return plainCopy(obj);
        }
        return proxy.invokeSuper(obj, args);
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * Copies the server object's data into state, the proxy instance.
     */
    protected void load(Object state) throws Exception {
        mLoading = true;
        try {
            mObject.copyTo(state, new HashMap(), true);
            mLoaded = true;
        } finally {
            mLoading = false;
        }
    }

    /**
     * Called when the server object's database is closed before the data was loaded. This proxy
     * can not reconnect: it returns whether the data is already loaded.
     */
    protected boolean handleDatabaseClosed(Object state) throws Exception {
        return isLoaded();
    }

    protected void replaceStaticProxy(CacheRootObject object) {
        mObject = object;
    }

    private void fetch(Object state) throws Exception {
        if (mLoaded) {
            return;
        }
        if (mObject.getProxy().isClosed()) {
            if (!handleDatabaseClosed(state)) {
                throw new IllegalStateException("Object of class " + state.getClass().getSuperclass().getName()
                    + " can not be loaded: its database is closed.");
            }
            return;
        }
        load(state);
    }

    /**
     * A plain instance of the POJO class with the proxy's field values, written in place of the
     * proxy by serialization.
     */
    private static Object plainCopy(Object obj) throws Exception {
        Class type = obj.getClass().getSuperclass();
        Object copy = type.newInstance();
        for (Class c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            Field[] fields = c.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                if (Modifier.isStatic(fields[i].getModifiers())) continue;
                fields[i].setAccessible(true);
                fields[i].set(copy, fields[i].get(obj));
            }
        }
        return copy;
    }
}
