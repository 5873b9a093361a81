package com.selberix.cache.jbind;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What Deserializer needs to map Java fields onto the nodes of serialized server objects: the
 * name mapping and, per class, the node index of each property.
 */
public class SerializationSupport {

	/**
	 * Server property names of Java fields: the mapped name, else the field's own name.
	 */
	public static class NameMapper {
		private Map mNames;

		public NameMapper(Map names) {
			mNames = names == null ? new HashMap() : names;
		}

		public String cacheFieldNameFor(Field field, Set fieldNames) {
			String name = (String) mNames.get(field.getName());
			return name == null ? field.getName() : name;
		}
	}

	protected PrintWriter logger;
	protected NameMapper mNameMapper;
	private Map mMetaData = new HashMap();

	public SerializationSupport(Map nameMapper, PrintWriter logger) {
		this.logger = logger;
		mNameMapper = new NameMapper(nameMapper);
	}

	/**
	 * properties maps a Java class name to a Map of server property name -> Integer node index.
	 * The result maps each server property name of the class's public fields to its Metadata; a
	 * field holds an object unless its type is primitive, a String, Number, Boolean, Character or
	 * Date. A class missing from properties gives an empty map.
	 */
	protected Map getMetaData(Map properties, Class cls) {
		Map md = (Map) mMetaData.get(cls);
		if (md != null)
			return md;
		md = new HashMap();
		Map slots = properties == null ? null : (Map) properties.get(cls.getName());
		if (slots != null) {
			Field[] fields = cls.getFields();
			Set names = new HashSet();
			for (int i = 0; i < fields.length; i++)
				names.add(fields[i].getName());
			for (int i = 0; i < fields.length; i++) {
				String name = mNameMapper.cacheFieldNameFor(fields[i], names);
				Integer ii = (Integer) slots.get(name);
				if (ii != null)
					md.put(name, new Metadata(ii.intValue(), isObject(fields[i].getType())));
			}
		}
		mMetaData.put(cls, md);
		return md;
	}

	private static boolean isObject(Class c) {
		return !(c.isPrimitive() || c == String.class || Number.class.isAssignableFrom(c)
			|| c == Boolean.class || c == Character.class || Date.class.isAssignableFrom(c));
	}
}
