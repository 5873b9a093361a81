package com.selberix.gateway;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Names of Java types on the server side: the server data type of each Java data type, and the
 * server class name of any other Java class.
 */
public class TypeMap {

	/**
	 * Java data type, server data type; the first row of each server type is its Java class. These
	 * are the types whose values the gateway marshals; any other class goes as an object.
	 */
	private static final Object[][] DATA_TYPES = {
		{ "int", "%Library.Integer", int.class },
		{ "java.lang.Integer", "%Library.Integer", null },
		{ "short", "%Library.Integer", null },
		{ "java.lang.Short", "%Library.Integer", null },
		{ "long", "%Library.Integer", null },
		{ "java.lang.Long", "%Library.Integer", null },
		{ "double", "%Library.Float", double.class },
		{ "java.lang.Double", "%Library.Float", null },
		{ "float", "%Library.Float", null },
		{ "java.lang.Float", "%Library.Float", null },
		{ "boolean", "%Library.Boolean", boolean.class },
		{ "java.lang.Boolean", "%Library.Boolean", null },
		{ "byte", "%Library.Binary", byte.class },
		{ "java.lang.String", "%Library.String", String.class },
		{ "char", "%Library.String", null },
		{ "java.sql.Date", "%Library.Date", java.sql.Date.class },
		{ "java.sql.Time", "%Library.Time", java.sql.Time.class },
		{ "java.sql.Timestamp", "%Library.TimeStamp", java.sql.Timestamp.class } };

	/** Packages whose classes get no server proxies. */
	private static final String[] EXCLUSIONS = { "java.", "javax.", "sun.", "com.sun.", "jdk." };

	/**
	 * A new map on each call, as callers add their own entries to it.
	 */
	public static HashMap getCacheTypes() {
		HashMap map = new HashMap();
		for (int i = 0; i < DATA_TYPES.length; i++)
			map.put(DATA_TYPES[i][0], DATA_TYPES[i][1]);
		return map;
	}

	public static ArrayList getInitialExclusions() {
		ArrayList list = new ArrayList();
		for (int i = 0; i < EXCLUSIONS.length; i++)
			list.add(EXCLUSIONS[i]);
		return list;
	}

	public static boolean isJavaDataType(String javaType) {
		for (int i = 0; i < DATA_TYPES.length; i++) {
			if (DATA_TYPES[i][0].equals(javaType))
				return true;
		}
		return false;
	}

	/**
	 * The Java class that stands for a server data type, for example int for %Library.Integer;
	 * null for any other name.
	 */
	public static Class getJavaClass(String cacheType) {
		for (int i = 0; i < DATA_TYPES.length; i++) {
			if (DATA_TYPES[i][2] != null && DATA_TYPES[i][1].equals(cacheType))
				return (Class) DATA_TYPES[i][2];
		}
		return null;
	}

	/**
	 * Server names allow neither '_' nor '$': "a.b_c$D" becomes "a.bucdD". Names of server
	 * classes (starting with '%') are kept.
	 */
	public static String getCacheClassName(String javaName) {
		if (javaName == null || javaName.startsWith("%"))
			return javaName;
		StringBuffer sb = new StringBuffer(javaName.length());
		for (int i = 0; i < javaName.length(); i++) {
			char c = javaName.charAt(i);
			if (c == '_')
				sb.append('u');
			else if (c == '$')
				sb.append('d');
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/** Property names follow the same rule as class names. */
	public static String getCachePropertyName(String javaName) {
		return getCacheClassName(javaName);
	}
}
