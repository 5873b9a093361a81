/*
 * Builds runtime subclasses of a given class with cglib's Enhancer, adding the
 * WriteReplaceInterface and Shadow interfaces, and hands each generated class with the proxied
 * object and factory to Proxy.createDynamicProxy to get the instance. Generated classes are kept
 * per generator instance, while the callback and interface classes are loaded once into shared
 * static fields.
 */
package com.privitec.runtime.dynamic;

import com.selberix.classes.CacheRootObject;
import com.selberix.objects.CacheException;
import com.privitec.ObjectManagerFactory;

import java.io.ObjectStreamException;
import java.util.HashMap;
import java.util.Map;

import net.sf.cglib.proxy.Enhancer;

public class ProxyGenerator {
	
	private Map mEnhancedClasses = new HashMap();
	
	public Object getDynamicProxy(Class orig, CacheRootObject proxy, ObjectManagerFactory factory) 
			throws IllegalAccessException, InstantiationException, CacheException
	{
		// On a miss a new class is generated and stored, so each original class is enhanced once
		// per generator.
		Class clazz = (Class)mEnhancedClasses.get(orig);
		if (clazz == null) {
			final Enhancer enhancer = new Enhancer();
			// With cglib's own cache off, mEnhancedClasses is the only reuse of generated classes.
			enhancer.setUseCache(false);
			// Calls made from within the superclass constructor are not routed to the interceptor.
			enhancer.setInterceptDuringConstruction(false);
			enhancer.setCallbackType(mMethodInterceptorClass != null ? mMethodInterceptorClass :
				(mMethodInterceptorClass = loadClass("net.sf.cglib.proxy.MethodInterceptor")));
			enhancer.setSuperclass(orig);
			enhancer.setInterfaces(new Class[] {
				mWriteReplaceInterfaceClass != null ? mWriteReplaceInterfaceClass : 
					(mWriteReplaceInterfaceClass = loadClass(
							"com.privitec.runtime.dynamic.ProxyGenerator$WriteReplaceInterface")),
				mShadowClass != null ? mShadowClass : (mShadowClass = loadClass("com.privitec.runtime.dynamic.Shadow"))
			});

			// Generated classes are cached per original class.
			clazz = enhancer.createClass();
			mEnhancedClasses.put(orig, clazz);
		}
		return Proxy.createDynamicProxy(proxy, clazz, factory);
	}

	/**
	 * Loads <code>className</code>, returning the found class.
	 * 
	 * @param className Fully qualified name of the class to load, e.g., "com.acme.MyClass"
	 * @throws NoClassDefFoundError if <code>className</code> could not be found or loaded
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			// The lookup failure stays attached as the cause of the error.
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(cnfe);
		}
	}

	/**
	 * Filled lazily on first use and shared by every generator.
	 */
	static Class mMethodInterceptorClass, mWriteReplaceInterfaceClass, mShadowClass;

	public interface WriteReplaceInterface {
		public Object writeReplace() throws ObjectStreamException;
	}
}
