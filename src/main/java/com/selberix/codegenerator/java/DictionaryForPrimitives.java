package com.selberix.codegenerator.java;

import java.util.HashMap;

/**
 * Java types and accessor texts for generated code. With the primitivedatatypes flag, wrapper
 * types become primitives, Dataholder getters the ones returning primitives and SysListProxy
 * setters the ones taking primitives; without it the wrappers are kept.
 */
public class DictionaryForPrimitives {
	/**
	 * Per row: wrapper class, primitive, Dataholder getter of the wrapper, Dataholder getter of
	 * the primitive, SysListProxy setter of the primitive (the wrapper one adds "Wrapper").
	 */
	private static final String[][] TYPES = {
		{ "java.lang.Integer", "int", "getInteger", "getIntValue", "setInteger" },
		{ "java.lang.Long", "long", "getLong", "getLongValue", "setLong" },
		{ "java.lang.Double", "double", "getDouble", "getDoubleValue", "setDouble" },
		{ "java.lang.Boolean", "boolean", "getBoolean", "getBooleanValue", "setBoolean" } };

	private boolean mPrimitives;
	private HashMap mByType = new HashMap();
	private HashMap mByGetter = new HashMap();
	private HashMap mBySetter = new HashMap();

	public DictionaryForPrimitives(GenFlags flags) {
		mPrimitives = flags.getPrimitiveDataTypes();
		for (int i = 0; i < TYPES.length; i++) {
			mByType.put(TYPES[i][0], TYPES[i]);
			mByGetter.put(TYPES[i][2], TYPES[i]);
			mBySetter.put(TYPES[i][4], TYPES[i]);
		}
	}

	/** The Java type to write for a type name; "java.lang.Integer" gives "int" with primitives. */
	public String getType(String javaType) {
		String[] row = (String[]) mByType.get(javaType);
		return (row != null && mPrimitives) ? row[1] : javaType;
	}

	/** The Dataholder call for a server accessor name: "getInteger" gives "getIntValue()" with primitives. */
	public String getAccessor(String accessor) {
		String[] row = (String[]) mByGetter.get(accessor);
		if (row != null)
			return (mPrimitives ? row[3] : row[2]) + "()";
		return accessor + "()";
	}

	/**
	 * The Dataholder call for a property of the given declared type; otherwise the property's
	 * own getter; null when there is neither, so the caller falls back to getObject.
	 */
	public String getAccessor(String declaredType, String getter) {
		String[] row = (String[]) mByType.get(declaredType);
		if (row != null)
			return (mPrimitives ? row[3] : row[2]) + "()";
		if (getter == null || getter.equals(""))
			return null;
		return getter + "()";
	}

	/** The SysListProxy setter for a column's invoker: "setInteger" gives "setIntegerWrapper" without primitives. */
	public String getMutator(String invoker) {
		if (!mPrimitives && mBySetter.containsKey(invoker))
			return invoker + "Wrapper";
		return invoker;
	}
}
