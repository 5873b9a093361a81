/*
 * Java-side proxy for the database class named in CACHE_CLASS_NAME, which exposes one list-valued
 * property, makeDefs. Instances are built by wrapping a CacheObject obtained from a SysDatabase,
 * through the constructors, createClientObject or the open overloads. Static methods forward to
 * SysDatabase by that class name, either to open or delete objects directly or to run a named
 * class method through runClassMethod. Every path casts the supplied Database to SysDatabase
 * before doing any work.
 */
package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.ObjectHandle;
import com.selberix.classes.RegisteredObject;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;
import com.selberix.objects.reflect.CacheClass;

/**
 * Holds no state of its own beyond what the superclass keeps. Each operation is keyed by the
 * single class-name string below.
 */
public class ClientMakeDef extends com.selberix.classes.SerialObject implements java.io.Serializable {

	/**
	 * Static but not final, so every method reads it at call time. The open, delete, check and
	 * runClassMethod calls all pass this same string.
	 */
	private static String CACHE_CLASS_NAME = "%Compiler.LG.ClientMakeDef";

	/**
	 * Wraps an already obtained CacheObject without contacting the database; createClientObject
	 * relies on this constructor.
	 */
	public ClientMakeDef(CacheObject internal) throws CacheException {
		super(internal);
	}

	/**
	 * Asks SysDatabase for an object of this class identified by id. A Database that is not a
	 * SysDatabase fails with ClassCastException before anything is created.
	 */
	public ClientMakeDef(Database database, String id) throws CacheException {
		super(((SysDatabase)database).newCacheObject(CACHE_CLASS_NAME, id));
	}

	/**
	 * Uses newClientObject rather than newCacheObject, then wraps the result through the
	 * CacheObject constructor.
	 */
	public static RegisteredObject createClientObject(Database db) throws CacheException {
		CacheObject source = ((SysDatabase)db).newClientObject(CACHE_CLASS_NAME);
		return new ClientMakeDef(source);
	}

	/**
	 * Rebuilds an object from a byte stream. The result comes from newJavaInstance, so the cast to
	 * SerialObject throws ClassCastException if the instance is of another type.
	 */
	public static SerialObject open(Database database, byte[] stream) throws CacheException {
		CacheObject source = ((SysDatabase)database).deserializeObject(CACHE_CLASS_NAME, stream);
		return (SerialObject)source.newJavaInstance();
	}

	/**
	 * Same as the id constructor, but without an id.
	 */
	public ClientMakeDef(Database database) throws CacheException {
		super(((SysDatabase)database).newCacheObject(CACHE_CLASS_NAME));
	}

	/**
	 * Underscore variant that only forwards to open with the same arguments.
	 */
	public static com.selberix.classes.RegisteredObject _open(Database database, Oid oid) throws CacheException {
		return open(database, oid);
	}

	/**
	 * Only the raw data of the Oid is sent, so a null oid fails with NullPointerException before
	 * any database call.
	 */
	public static com.selberix.classes.RegisteredObject open(Database database, Oid oid) throws CacheException {
		CacheObject source = ((SysDatabase)database).openCacheObject(CACHE_CLASS_NAME, oid.getData());
		return (com.selberix.classes.RegisteredObject)source.newJavaInstance();
	}

	/**
	 * Forwards unchanged, including the timeout value.
	 */
	public static com.selberix.classes.RegisteredObject _open(Database database, Oid oid, int concurrencyTimeout) throws CacheException {
		return open(database, oid, concurrencyTimeout);
	}

	/**
	 * Like the two-argument open, but passes concurrencyTimeout through as the third argument of
	 * openCacheObject.
	 */
	public static com.selberix.classes.RegisteredObject open(Database database, Oid oid, int concurrencyTimeout) throws CacheException {
		CacheObject source = ((SysDatabase)database).openCacheObject(CACHE_CLASS_NAME, oid.getData(), concurrencyTimeout);
		return (com.selberix.classes.RegisteredObject)source.newJavaInstance();
	}

	/**
	 * Deletes through SysDatabase.deleteObject directly. Unlike sys_Delete, nothing here passes a
	 * result to parseStatus.
	 */
	public static void delete(Database database, Id id) throws CacheException {
		((SysDatabase)database).deleteObject(CACHE_CLASS_NAME, id);
	}

	/**
	 * The concurrency value is passed straight through; this method does not check it.
	 */
	public static void delete(Database database, Id id, int concurrency) throws CacheException {
		((SysDatabase)database).deleteObject(CACHE_CLASS_NAME, id, concurrency);
	}

	/**
	 * Alias that forwards to delete.
	 */
	public static void _deleteId(Database database, Id id) throws CacheException {
		delete(database, id);
	}

	/**
	 * Alias that forwards to the concurrency form of delete.
	 */
	public static void _deleteId(Database database, Id id, int concurrency) throws CacheException {
		delete(database, id, concurrency);
	}

	public static String getCacheClassName() {
		return CACHE_CLASS_NAME;
	}

	/**
	 * Instance method, so it reads from the inherited mInternal rather than from the database
	 * argument used by the static methods.
	 */
	public CacheClass getCacheClass() throws CacheException {
		return mInternal.getCacheClass();
	}

	//Dynamic access to caché object defined validations and properties.

	public static void checkAllFieldsValid(Database database) throws CacheException	{
		// Hands both the database class name and this Java class to the inherited check of the
		// same name.
		checkAllFieldsValid(database, CACHE_CLASS_NAME, ClientMakeDef.class);
	}

	public static void checkAllMethods(Database database) throws CacheException {
		// Same pattern as checkAllFieldsValid, for methods.
		checkAllMethods(database, CACHE_CLASS_NAME, ClientMakeDef.class);
	}
	/**
	 * Index triple for makeDefs. The getter uses only ii and jj, while checkmakeDefsValid passes
	 * all three.
	 */
	static private int ii_makeDefs = 2;
	static private int jj_makeDefs = 0;
	static private int kk_makeDefs = 1;

	public static void checkmakeDefsValid(Database database) throws CacheException {
		// Runs the inherited checkZobjValid with the property name and its three indices.
		checkZobjValid(database, CACHE_CLASS_NAME, "makeDefs", ii_makeDefs, jj_makeDefs, kk_makeDefs);
	}

	public java.util.List getmakeDefs() throws CacheException {
		// Passes 1 as the third getProperty argument, where the String getters in
		// ClientMakeDefElem pass 0. The property value is read as a CacheObject, not as a String.
		CacheObject src = mInternal.getProperty(ii_makeDefs, jj_makeDefs, 1, "makeDefs").getCacheObject();
		// When the property holds no object, the caller gets null rather than an empty list.
		if (src == null) return null;
		// newJavaInstance supplies the Java object; the cast throws ClassCastException if it is
		// not a List.
		return (java.util.List) src.newJavaInstance();
	}

	public static String sys_ClassName(Database database, boolean fulName) throws CacheException {
		// Arguments reach runClassMethod as a Dataholder array whose positions match the class
		// method's parameters. Every call in this file passes 0 as the last argument.
		Dataholder[] arrayOfDataholder = new Dataholder[1];
		arrayOfDataholder[0] = new Dataholder(fulName);
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME,"%ClassName",arrayOfDataholder,0);
		return localDataholder.getString();
	}

	public static void sys_Delete(Database database)
			throws CacheException {
		Dataholder[] arrayOfDataholder = new Dataholder[0];
		// The zero-argument form sends an empty array.
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME,"%Delete",arrayOfDataholder,0);
		// The holder is treated as a status and handed to parseStatus, so nothing is returned to
		// the caller.
		database.parseStatus(localDataholder);
	}

	public static void sys_Delete(Database database, Oid oid) throws CacheException {
		Dataholder[] arrayOfDataholder = new Dataholder[1];
		arrayOfDataholder[0] = new Dataholder(oid);
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME,"%Delete",arrayOfDataholder,0);
		database.parseStatus(localDataholder);
	}

	public static void sys_Delete(Database database, Oid oid, int concurrency) throws CacheException {
		Dataholder[] arrayOfDataholder = new Dataholder[2];
		arrayOfDataholder[0] = new Dataholder(oid);
		// Position matters: oid goes in slot 0 and concurrency in slot 1.
		arrayOfDataholder[1] = new Dataholder(concurrency);
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME,"%Delete",arrayOfDataholder,0);
		database.parseStatus(localDataholder);
	}

	/**
	 * Takes the id as a plain String, whereas delete takes an Id object.
	 */
	public static void sys_DeleteId(Database database, String id) throws CacheException {
		Dataholder[] arrayOfDataholder = new Dataholder[1];
		arrayOfDataholder[0] = new Dataholder(id);
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME,"%DeleteId",arrayOfDataholder,0);
		database.parseStatus(localDataholder);
	}

	public static void sys_DeleteId(Database database, String id, int concurrency)
			throws CacheException {
		Dataholder[] arrayOfDataholder = new Dataholder[2];
		arrayOfDataholder[0] = new Dataholder(id);
		arrayOfDataholder[1] = new Dataholder(concurrency);
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME,"%DeleteId",arrayOfDataholder,0);
		database.parseStatus(localDataholder);
	}

	public static int sys_Extends(Database database, String className) throws CacheException {
		Dataholder[] holderArray = new Dataholder[1];
		holderArray[0] = new Dataholder(className);
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME,"%Extends", holderArray,0);
		// Returns the answer as an int read with getIntValue, not as a boolean.
		return localDataholder.getIntValue();
	}

	public static String sys_GetParameter(Database database) throws CacheException {
		Dataholder[] arrayOfDataholder = new Dataholder[0];
		// Sends no parameter name.
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "%GetParameter", arrayOfDataholder, 0);
		return localDataholder.getString();
	}

	public static String sys_GetParameter(Database database, String paramName) throws CacheException {
		Dataholder[] arrayOfDataholder = new Dataholder[1];
		arrayOfDataholder[0] = new Dataholder(paramName);
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "%GetParameter", arrayOfDataholder, 0);
		return localDataholder.getString();
	}

	public static int sys_IsA(Database database, String className) throws CacheException {
		Dataholder[] arrayOfDataholder = new Dataholder[1];
		arrayOfDataholder[0] = new Dataholder(className);
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "%IsA", arrayOfDataholder, 0);
		// Like sys_Extends, the reply comes back as an int.
		return localDataholder.getIntValue();
	}

	public static boolean sys_OnBeforeAddToSync(Database database, String oid, ObjectHandle handlerError, int options, String deviceToken)
			throws CacheException {
		// Four positional arguments in fixed order: oid, handlerError, options, deviceToken. The
		// reply is read as a boolean.
		Dataholder[] arrayOfDataholder = new Dataholder[4];
		arrayOfDataholder[0] = new Dataholder(oid);
		arrayOfDataholder[1] = new Dataholder(handlerError);
		arrayOfDataholder[2] = new Dataholder(options);
		arrayOfDataholder[3] = new Dataholder(deviceToken);
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "%OnBeforeAddToSync", arrayOfDataholder, 0);
		return localDataholder.getBooleanValue();
	}

	//Gets the package name

	public static String sys_PackageName(Database database) throws CacheException {
		Dataholder[] arrayOfDataholder = new Dataholder[0];
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "%PackageName", arrayOfDataholder, 0);
		return localDataholder.getString();
	}

	/*
	   Converts the given expression that is represented using logical format,
       to the corresponding expression in ODBC format
	*/

	public static String LogicalToOdbc(Database database) throws CacheException {
		// Sends an empty argument array, so no value is supplied for conversion.
		Dataholder[] arrayOfDataholder = new Dataholder[0];
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "LogicalToOdbc", arrayOfDataholder, 0);
		return localDataholder.getString();
	}

	/*
        Converts the given expression that is represented using logical format,
        to the corresponding expression in ODBC format
    */

	public static String LogicalToOdbc(Database database, String val) throws CacheException {
		// The single value travels in slot 0 and the converted result comes back as a String.
		Dataholder[] arrayOfDataholder = new Dataholder[1];
		arrayOfDataholder[0] = new Dataholder(val);
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "LogicalToOdbc", arrayOfDataholder, 0);
		return localDataholder.getString();
	}


	/*
       Converts the given expression that is represented using ODBC format,
       to the corresponding expression in logical format
    */

	public static String OdbcToLogical(Database database) throws CacheException {
		// Sends no value, like the zero-argument LogicalToOdbc.
		Dataholder[] arrayOfDataholder = new Dataholder[0];
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "OdbcToLogical", arrayOfDataholder, 0);
		return localDataholder.getString();
	}

	/*
       Converts the given expression that is represented using ODBC format,
       to the corresponding expression in logical format
    */

	public static String OdbcToLogical(Database database, String val) throws CacheException {
		// Reverse direction of LogicalToOdbc, using the same one-argument layout.
		Dataholder[] arrayOfDataholder = new Dataholder[1];
		arrayOfDataholder[0] = new Dataholder(val);
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "OdbcToLogical", arrayOfDataholder, 0);
		return localDataholder.getString();
	}

}
