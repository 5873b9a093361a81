package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.InvalidMethodException;
import com.selberix.objects.InvalidPropertyException;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Java handle for %Library.RegisteredObject, the base of every projection of a server class.
 * The static checks compare a projection with the class the server has now.
 */
public class RegisteredObject extends CacheRootObject {
	private static String CACHE_CLASS_NAME = "%Library.RegisteredObject";

	public RegisteredObject(CacheObject obj) throws CacheException {
		super(obj);
	}

	public static String getCacheClassName() {
		return CACHE_CLASS_NAME;
	}

	/** The object held by property slot i, j as its Java projection; null when there is none. */
	protected Object getObjectProperty(int i, int j, String name) throws CacheException {
		CacheObject obj = mInternal.getProperty(i, j, 1, name).getCacheObject();
		return obj == null ? null : obj.newJavaInstance();
	}

	/**
	 * Throws InvalidPropertyException when the server keeps the property in another slot than
	 * the projection was generated with.
	 */
	protected static void checkZobjValid(Database db, String className, String propertyName, int ii, int jj, int kk)
		throws CacheException {
		CacheField f = ((SysDatabase) db).getCacheClass(className).getField(propertyName);
		if (f == null)
			throw new InvalidPropertyException(db, className, propertyName, ii, -1,
				"Property " + propertyName + " does not exist in class " + className);
		if (f.getII() != ii)
			throw new InvalidPropertyException(db, className, propertyName, ii, f.getII());
	}

	/**
	 * Runs the projection's check...Valid method of each property of the server class; a property
	 * without one is missing from the projection.
	 */
	protected static void checkAllFieldsValid(Database db, String className, Class javaClass)
		throws CacheException {
		CacheField[] fields = ((SysDatabase) db).getCacheClass(className).getFields();
		for (int i = 0; i < fields.length; i++) {
			String name = fields[i].getName();
			Method m;
			try {
				m = javaClass.getMethod("check" + name.replace('%', '_') + "Valid", new Class[] {Database.class});
			} catch (NoSuchMethodException e) {
				throw new InvalidPropertyException(db, className, name, -1, fields[i].getII(),
					"Property " + name + " of class " + className + " is missing in " + javaClass.getName());
			}
			try {
				m.invoke(null, new Object[] {db});
			} catch (InvocationTargetException e) {
				if (e.getTargetException() instanceof CacheException)
					throw (CacheException) e.getTargetException();
				throw new CacheException(e.getTargetException());
			} catch (IllegalAccessException e) {
				throw new CacheException(e);
			}
		}
	}

	/**
	 * Throws InvalidMethodException for a method of the server class that the projection lacks;
	 * a %-method is projected as sys_ and the rest of its name.
	 */
	protected static void checkAllMethods(Database db, String className, Class javaClass)
		throws CacheException {
		CacheMethod[] methods = ((SysDatabase) db).getCacheClass(className).getMethods();
		Method[] javaMethods = javaClass.getMethods();
		for (int i = 0; i < methods.length; i++) {
			String name = methods[i].getName();
			String javaName = name.startsWith("%") ? "sys_" + name.substring(1) : name;
			boolean found = false;
			for (int j = 0; j < javaMethods.length && !found; j++)
				found = javaMethods[j].getName().equals(javaName);
			if (!found)
				throw new InvalidMethodException(db, className, name,
					"Method " + name + " of class " + className + " is missing in " + javaClass.getName());
		}
	}
}
