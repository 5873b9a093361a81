/*
 * Abstract builder through which callers assemble a server class definition: create a class
 * handle, attach parameters, supers and methods to it, then save it. Each create method returns an
 * opaque handle that later calls take as their target, so a handle must be created before it is
 * passed on. The nested InternalAPI adds calls for indices, keys, named queries, relationships,
 * the server version and schema names. A factory supplies the direct implementation bound to one
 * database.
 */
package com.selberix.cache;

import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.ObjectServerInfo;

import java.util.Set;

/**
 * Builds server class definitions step by step: a class, its parameters, supers and methods.
 * Object arguments are the handles that the create methods return; null means the current one.
 */
public abstract class CacheClassBuilder {
	/** Converts Java names to server names where set. */
	protected NameConversionUtil mMapper;

	/**
	 * Each call makes a new direct builder over db.
	 */
	public static CacheClassBuilder createDirectClassBuilder(Database db) {
		return new CacheDirectClassBuilder(db);
	}

	public abstract Object createEmptyClass(String className) throws Exception;

	public abstract void useProcedureBlock(Object classObj, boolean flag) throws Exception;

	/**
	 * Three overloads let a parameter value be given as text, an int or a boolean. Each returns
	 * the parameter's handle.
	 */
	public abstract Object createParameter(Object parentObj, String name, String value) throws Exception;

	public abstract Object createParameter(Object parentObj, String name, int value) throws Exception;

	public abstract Object createParameter(Object parentObj, String name, boolean value) throws Exception;

	public abstract void defineSystem(Object classObj, int val) throws Exception;

	public abstract void addSuper(Object classObj, String superClass) throws Exception;

	public abstract Object createMethod(Object classObj, String name) throws Exception;

	public abstract void defineReturnType(Object methodObj, String retType) throws Exception;

	public abstract void defineIsStatic(Object methodObj, boolean flag) throws Exception;

	public abstract void defineBody(Object methodObj, String body) throws Exception;

	public void defineArguments(Object methodObj, String[] types, String[] names) throws Exception {
		// The short form passes null for the by-reference flags and for the default values, so the
		// full form must accept null for both.
		defineArguments(methodObj, types, names, null, null);
	}

	public abstract void defineArguments(Object methodObj, String[] types, String[] names, boolean[] byRef,
		String[] defaults) throws Exception;

	public abstract Object saveClass(Object classObj) throws Exception;

	/**
	 * The calls that SchemaBuilder makes beyond those of a plain class builder.
	 */
	public abstract static class InternalAPI extends CacheClassBuilder {
		/**
		 * Takes the name of a class that already exists, not a new one, and returns an object
		 * handle.
		 */
		public abstract Object loadExistingClass(String name) throws Exception;

		public abstract void defineIsDatatype(Object classObj) throws Exception;

		public abstract Object createClassParameter(Object parentObj, String name, Object value, String ptype)
			throws Exception;

		public abstract void addPropertyParameter(Object propObj, String key, Object value) throws Exception;

		public abstract Object createIndex(Object classObj, String indexName, String indexSqlName, String properties,
			boolean isPrimaryKey, boolean isUnique, String indexType) throws Exception;

		public abstract void createNamedQuery(String name, String resultClass, String queryText) throws CacheException;

		public abstract Object createIDKey(Object classObj, String keyName, String indexSqlName, String properties)
			throws Exception;

		public abstract Object createForeignKey(Object classObj, String name, String properties, String reference,
			String refType) throws Exception;

		public abstract Object getClientProjectionSettings(Object classObj) throws Exception;

		public abstract void defineRelationship(Object property, String cardinality, String inverseName) throws Exception;

		/**
		 * Three overloads carry a command code alone, with a set of values, or with one text
		 * value.
		 */
		public abstract void define(int command) throws Exception;

		public abstract void define(int command, Set values) throws Exception;

		public abstract void define(int command, String value) throws Exception;

		public abstract ObjectServerInfo getServerVersion() throws CacheException;

		public abstract void setSchemaName(String packageName, String schemaName) throws CacheException;

		/**
		 * Declared without a checked exception, unlike the other calls.
		 */
		public abstract void close();
	}
}
