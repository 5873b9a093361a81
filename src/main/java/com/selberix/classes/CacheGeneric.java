package com.selberix.classes;

import com.selberix.cache.metadata.MetaMetaClass;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.InvalidPropertyException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Checks that a projection still fits the class the server has.
 */
public class CacheGeneric {
	/**
	 * Compares each slot constant ii_&lt;property&gt; of javaClass with the slot the server gives
	 * the property; properties the projection does not know are not checked.
	 */
	public static void checkFieldsLimited(Database db, String className, Class javaClass)
		throws CacheException, IllegalAccessException {
		CacheClass cc = db.getCacheClass(className);
		Field[] fields = javaClass.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			if (!f.getName().startsWith("ii_") || !Modifier.isStatic(f.getModifiers()) || f.getType() != int.class)
				continue;
			String name = f.getName().substring(3);
			CacheField cf = cc.getField(name);
			if (cf == null)
				continue;
			f.setAccessible(true);
			int ii = f.getInt(null);
			if (ii != cf.getII())
				throw new InvalidPropertyException(db, className, name, ii, cf.getII());
		}
	}

	/**
	 * Each property the server lists for a metadata class must have a getter in its Java class.
	 */
	public static void checkMetadataFields(MetaMetaClass cc) throws CacheException {
		Method[] methods = cc.getJavaClass().getMethods();
		CacheField[] fields = cc.getFields();
		for (int i = 0; i < fields.length; i++) {
			String getter = "get" + fields[i].getName();
			boolean found = false;
			for (int j = 0; j < methods.length && !found; j++)
				found = methods[j].getName().equals(getter);
			if (!found)
				throw new CacheException("Metadata class " + cc.getJavaClass().getName() + " has no accessor for "
					+ fields[i].getName() + " of " + cc.getName());
		}
	}
}
