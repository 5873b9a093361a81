/*
 * Stateless static wrappers for the server class %Library.JavaDoc. Each method calls the server
 * method whose name matches its own through CPPStoredProc.run, passing every argument after db in
 * one Object array in declaration order. The methods share no state, so they can be called in any
 * order and from any caller holding a Database.
 */
package com.selberix.classes;

import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.ObjectHandleHolder;

/**
 * Class methods of %Library.JavaDoc: the server's javadoc templates for the Java proxy generator.
 * Each puts in doc a GlobalCharacterStream holding the javadoc comment for class className.
 */
public class JavaDoc {
	private static String CACHE_CLASS_NAME = "%Library.JavaDoc";

	/**
	 * The common argument order is className, doc, port, flags. The server receives them in that
	 * order, so reordering the array changes what the server gets.
	 */
	public static void genCheckAllFieldsValid(Database db, String className, ObjectHandleHolder doc, String port, String flags)
		throws CacheException {
		// The server method is named by a string literal, so renaming it on either side breaks the
		// call at run time, not at compile time.
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genCheckAllFieldsValid", new Object[] {className, doc, port, flags});
	}

	public static void genCheckAllMethods(Database db, String className, ObjectHandleHolder doc, String port, String flags)
		throws CacheException {
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genCheckAllMethods", new Object[] {className, doc, port, flags});
	}

	/**
	 * propName travels as a fifth argument after flags.
	 */
	public static void genCheckPropNameValid(Database db, String className, ObjectHandleHolder doc, String port, String flags, String propName)
		throws CacheException {
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genCheckPropNameValid", new Object[] {className, doc, port, flags, propName});
	}

	/**
	 * This method and genConstructorDatabaseArg take only the common four arguments and differ
	 * only in the server method they name.
	 */
	public static void genConstructorCacheObject(Database db, String className, ObjectHandleHolder doc, String port, String flags)
		throws CacheException {
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genConstructorCacheObject", new Object[] {className, doc, port, flags});
	}

	public static void genConstructorDatabaseArg(Database db, String className, ObjectHandleHolder doc, String port, String flags)
		throws CacheException {
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genConstructorDatabaseArg", new Object[] {className, doc, port, flags});
	}

	/**
	 * keyName follows flags here, as it does in genCreateKeyWithValue.
	 */
	public static void genCreateKey(Database db, String className, ObjectHandleHolder doc, String port, String flags, String keyName)
		throws CacheException {
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genCreateKey", new Object[] {className, doc, port, flags, keyName});
	}

	public static void genCreateKeyWithValue(Database db, String className, ObjectHandleHolder doc, String port, String flags, String keyName)
		throws CacheException {
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genCreateKeyWithValue", new Object[] {className, doc, port, flags, keyName});
	}

	/**
	 * Only the common four arguments.
	 */
	public static void genCreateObjects(Database db, String className, ObjectHandleHolder doc, String port, String flags)
		throws CacheException {
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genCreateObjects", new Object[] {className, doc, port, flags});
	}

	public static void genDeleteWithId(Database db, String className, ObjectHandleHolder doc, String port, String flags)
		throws CacheException {
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genDeleteWithId", new Object[] {className, doc, port, flags});
	}

	/**
	 * Each AndConcurrency variant passes the same four arguments as its plain counterpart; only
	 * the server method name differs.
	 */
	public static void genDeleteWithIdAndConcurrency(Database db, String className, ObjectHandleHolder doc, String port, String flags)
		throws CacheException {
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genDeleteWithIdAndConcurrency", new Object[] {className, doc, port, flags});
	}

	/**
	 * genExistsWithId and genExistsWithOid pass the same four arguments and differ only in the
	 * server method they name.
	 */
	public static void genExistsWithId(Database db, String className, ObjectHandleHolder doc, String port, String flags)
		throws CacheException {
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genExistsWithId", new Object[] {className, doc, port, flags});
	}

	public static void genExistsWithOid(Database db, String className, ObjectHandleHolder doc, String port, String flags)
		throws CacheException {
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genExistsWithOid", new Object[] {className, doc, port, flags});
	}

	/**
	 * genGetCacheClass and genGetCacheClassName likewise differ only in the server method they
	 * name.
	 */
	public static void genGetCacheClass(Database db, String className, ObjectHandleHolder doc, String port, String flags)
		throws CacheException {
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genGetCacheClass", new Object[] {className, doc, port, flags});
	}

	public static void genGetCacheClassName(Database db, String className, ObjectHandleHolder doc, String port, String flags)
		throws CacheException {
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genGetCacheClassName", new Object[] {className, doc, port, flags});
	}

	/**
	 * Seven arguments: the common four, then propName, type and description, in the order the
	 * array lists them.
	 */
	public static void genGetMethod(Database db, String className, ObjectHandleHolder doc, String port, String flags, String propName, String type, String description)
		throws CacheException {
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genGetMethod", new Object[] {className, doc, port, flags, propName, type, description});
	}

	/**
	 * The four OpenByKey and OpenByQuery variants all pass only the common four arguments.
	 */
	public static void genOpenByKey(Database db, String className, ObjectHandleHolder doc, String port, String flags)
		throws CacheException {
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genOpenByKey", new Object[] {className, doc, port, flags});
	}

	public static void genOpenByKeyAndConcurrency(Database db, String className, ObjectHandleHolder doc, String port, String flags)
		throws CacheException {
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genOpenByKeyAndConcurrency", new Object[] {className, doc, port, flags});
	}

	public static void genOpenByQuery(Database db, String className, ObjectHandleHolder doc, String port, String flags)
		throws CacheException {
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genOpenByQuery", new Object[] {className, doc, port, flags});
	}

	/**
	 * WithArgs takes no extra Java argument; the array is the same as for genOpenByQuery.
	 */
	public static void genOpenByQueryWithArgs(Database db, String className, ObjectHandleHolder doc, String port, String flags)
		throws CacheException {
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genOpenByQueryWithArgs", new Object[] {className, doc, port, flags});
	}

	/**
	 * genOpenWithId and genOpenWithOid, with their AndConcurrency forms, pass only the common
	 * four.
	 */
	public static void genOpenWithId(Database db, String className, ObjectHandleHolder doc, String port, String flags)
		throws CacheException {
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genOpenWithId", new Object[] {className, doc, port, flags});
	}

	public static void genOpenWithIdAndConcurrency(Database db, String className, ObjectHandleHolder doc, String port, String flags)
		throws CacheException {
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genOpenWithIdAndConcurrency", new Object[] {className, doc, port, flags});
	}

	public static void genOpenWithOid(Database db, String className, ObjectHandleHolder doc, String port, String flags)
		throws CacheException {
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genOpenWithOid", new Object[] {className, doc, port, flags});
	}

	public static void genOpenWithOidAndConcurrency(Database db, String className, ObjectHandleHolder doc, String port, String flags)
		throws CacheException {
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genOpenWithOidAndConcurrency", new Object[] {className, doc, port, flags});
	}

	/**
	 * Only the common four arguments.
	 */
	public static void genSaveObjects(Database db, String className, ObjectHandleHolder doc, String port, String flags)
		throws CacheException {
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genSaveObjects", new Object[] {className, doc, port, flags});
	}

	/**
	 * Same seven-argument shape and order as genGetMethod.
	 */
	public static void genSetMethod(Database db, String className, ObjectHandleHolder doc, String port, String flags, String propName, String type, String description)
		throws CacheException {
		CPPStoredProc.run(db, CACHE_CLASS_NAME, "genSetMethod", new Object[] {className, doc, port, flags, propName, type, description});
	}
}
