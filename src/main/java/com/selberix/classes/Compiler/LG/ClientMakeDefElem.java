/*
 * Java-side proxy for the database class named in CACHE_CLASS_NAME, with three String properties:
 * className, isStale and timeStamp. Objects come from the constructors, createClientObject or
 * open, and each wraps a CacheObject obtained from a SysDatabase. Each property is read through
 * getProperty and written through setProperty on the inherited mInternal, using a fixed static
 * index triple per property. The static methods forward to SysDatabase by class name to open,
 * delete or run named class methods.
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
 * All instance state lives in the superclass; this class adds only static index constants.
 */
public class ClientMakeDefElem extends com.selberix.classes.SerialObject implements java.io.Serializable {

	/**
	 * Not final; every database call in this class reads it when it runs.
	 */
	private static String CACHE_CLASS_NAME = "%Compiler.LG.ClientMakeDefElem";

	/**
	 * Wraps an existing CacheObject and makes no database call of its own.
	 */
	public ClientMakeDefElem(CacheObject internal) throws CacheException {
		super(internal);
	}

	/**
	 * The cast to SysDatabase happens first, so any other Database implementation fails with
	 * ClassCastException.
	 */
	public ClientMakeDefElem(Database database, String id) throws CacheException {
		super(((SysDatabase) database).newCacheObject(CACHE_CLASS_NAME, id));
	}

	/**
	 * Gets a client object from newClientObject and wraps it with the CacheObject constructor.
	 */
	public static RegisteredObject createClientObject(Database db) throws CacheException {
		CacheObject source = ((SysDatabase)db).newClientObject(CACHE_CLASS_NAME);
		return new ClientMakeDefElem(source);
	}

	/**
	 * Deserializes the bytes under this class name, then casts the result of newJavaInstance to
	 * SerialObject.
	 */
	public static SerialObject open(Database database, byte[] stream) throws CacheException {
		CacheObject source = ((SysDatabase)database).deserializeObject(CACHE_CLASS_NAME, stream);
		return (SerialObject)source.newJavaInstance();
	}

	/**
	 * Creates an object of this class without supplying an id.
	 */
	public ClientMakeDefElem(Database database) throws CacheException {
		super(((SysDatabase)database).newCacheObject(CACHE_CLASS_NAME));
	}

	/**
	 * Forwards unchanged to open.
	 */
	public static com.selberix.classes.RegisteredObject _open(Database database, Oid oid) throws CacheException {
		return open(database, oid);
	}

	/**
	 * Sends oid.getData() rather than the Oid itself, so a null oid throws NullPointerException.
	 */
	public static com.selberix.classes.RegisteredObject open(Database database, Oid oid) throws CacheException {
		CacheObject source = ((SysDatabase)database).openCacheObject(CACHE_CLASS_NAME, oid.getData());
		return (com.selberix.classes.RegisteredObject)source.newJavaInstance();
	}

	/**
	 * Forwards unchanged to the timeout form of open.
	 */
	public static com.selberix.classes.RegisteredObject _open(Database database, Oid oid, int concurrencyTimeout) throws CacheException {
		return open(database, oid, concurrencyTimeout);
	}

	/**
	 * The timeout is passed through to openCacheObject as given.
	 */
	public static com.selberix.classes.RegisteredObject open(Database database, Oid oid, int concurrencyTimeout) throws CacheException {
		CacheObject source = ((SysDatabase)database).openCacheObject(CACHE_CLASS_NAME, oid.getData(), concurrencyTimeout);
		return (com.selberix.classes.RegisteredObject)source.newJavaInstance();
	}

	/**
	 * Calls deleteObject directly; no status value is parsed here.
	 */
	public static void delete(Database database, Id id) throws CacheException {
		((SysDatabase)database).deleteObject(CACHE_CLASS_NAME, id);
	}

	/**
	 * The concurrency argument reaches deleteObject unchanged.
	 */
	public static void delete(Database database, Id id, int concurrency) throws CacheException {
		((SysDatabase)database).deleteObject(CACHE_CLASS_NAME, id, concurrency);
	}

	/**
	 * Forwards to delete.
	 */
	public static void _deleteId(Database database, Id id) throws CacheException {
		delete(database, id);
	}

	/**
	 * Forwards to the concurrency form of delete.
	 */
	public static void _deleteId(Database database, Id id, int concurrency) throws CacheException {
		delete(database, id, concurrency);
	}

	public static String getCacheClassName() {
		return CACHE_CLASS_NAME;
	}

	/**
	 * Reads from the instance's mInternal, unlike the static methods, which take a Database.
	 */
	public CacheClass getCacheClass() throws CacheException {
		return mInternal.getCacheClass();
	}

	//Dynamic access to caché object defined validations and properties.

	public static void checkAllFieldsValid(Database database) throws CacheException	{
		// Passes this Java class along with the database class name to the inherited check.
		checkAllFieldsValid(database, CACHE_CLASS_NAME, ClientMakeDefElem.class);
	}

	public static void checkAllMethods(Database database) throws CacheException {
		// Same shape as checkAllFieldsValid.
		checkAllMethods(database, CACHE_CLASS_NAME, ClientMakeDefElem.class);
	}

	/**
	 * Index triple for className. The getter and setter both use ii and jj, but only the setter
	 * and checkclassNameValid use kk.
	 */
	static private int ii_className = 1;
	static private int jj_className = 0;
	static private int kk_className = 1;

	public static void checkclassNameValid(Database database) throws CacheException {
		// Uses the same three indices that the accessors use; if the constants change, the check
		// changes with them.
		checkZobjValid(database, CACHE_CLASS_NAME, "className", ii_className, jj_className, kk_className);
	}

	public String getclassName() throws CacheException {
		// The third argument is 0 here, while ClientMakeDef.getmakeDefs passes 1 for its
		// object-valued property. The value is read back as a String.
		return mInternal.getProperty(ii_className, jj_className, 0, "className").getString();
	}

	public void setclassName(String tval) throws CacheException {
		// The value is wrapped in a Dataholder before being stored; a null tval is passed to the
		// Dataholder constructor as is.
		Dataholder wrapper = new Dataholder(tval);
		// Argument order is ii, jj, kk, 0, then the name and the holder. This differs from the
		// getter, which passes no kk.
		mInternal.setProperty(ii_className, jj_className, kk_className, 0, "className", wrapper);
	}

	/**
	 * Index triple for isStale. Here ii and kk are both 2, following the same pattern as className
	 * (1, 0, 1) and timeStamp (3, 0, 3).
	 */
	static private int ii_isStale = 2;
	static private int jj_isStale = 0;
	static private int kk_isStale = 2;

	public static void checkisStaleValid(Database database) throws CacheException {
		// Checks isStale with its own triple.
		checkZobjValid(database, CACHE_CLASS_NAME, "isStale", ii_isStale, jj_isStale, kk_isStale);
	}

	public String getisStale() throws CacheException {
		// Read as a String even though the name suggests a flag, so any conversion is left to the
		// caller.
		return mInternal.getProperty(ii_isStale, jj_isStale, 0, "isStale").getString();
	}

	public void setisStale(String tval) throws CacheException {
		// Stored as a String Dataholder with the same argument layout as setclassName.
		Dataholder wrapper = new Dataholder(tval);
		mInternal.setProperty(ii_isStale, jj_isStale, kk_isStale, 0, "isStale", wrapper);
	}

	/**
	 * Index triple for timeStamp: ii 3, jj 0, kk 3.
	 */
	static private int ii_timeStamp = 3;
	static private int jj_timeStamp = 0;
	static private int kk_timeStamp = 3;

	public static void checktimeStampValid(Database database) throws CacheException{
		// Checks timeStamp with its own triple.
		checkZobjValid(database, CACHE_CLASS_NAME, "timeStamp", ii_timeStamp, jj_timeStamp, kk_timeStamp);
	}

	public String gettimeStamp() throws CacheException {
		// Returned as a String, with no date parsing in this class.
		return mInternal.getProperty(ii_timeStamp, jj_timeStamp, 0, "timeStamp").getString();
	}

	public void settimeStamp(String tval) throws CacheException {
		// Wraps the String and writes it with the timeStamp indices.
		Dataholder wrapper = new Dataholder(tval);
		mInternal.setProperty(ii_timeStamp, jj_timeStamp, kk_timeStamp, 0, "timeStamp", wrapper);
	}


	public static String sys_ClassName(Database database, boolean fulName)
			throws CacheException {
		// A one-slot array carries fulName to the class method; as everywhere in this file,
		// runClassMethod gets 0 as its last argument.
		Dataholder[] arrayOfDataholder = new Dataholder[1];
		arrayOfDataholder[0] = new Dataholder(fulName);
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME,"%ClassName",arrayOfDataholder,0);
		return localDataholder.getString();
	}

	public static void sys_Delete(Database database)
			throws CacheException {
		Dataholder[] arrayOfDataholder = new Dataholder[0];
		// With an empty argument array, the returned holder goes to parseStatus instead of being
		// returned.
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME,"%Delete",arrayOfDataholder,0);
		database.parseStatus(localDataholder);
	}

	public static void sys_Delete(Database database, Oid oid)
			throws CacheException {
		Dataholder[] arrayOfDataholder = new Dataholder[1];
		arrayOfDataholder[0] = new Dataholder(oid);
		// The oid goes as the only argument, and the result is again handled by parseStatus.
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME,"%Delete",arrayOfDataholder,0);
		database.parseStatus(localDataholder);
	}

	public static void sys_Delete(Database database, Oid oid, int concurrency)
			throws CacheException {
		Dataholder[] arrayOfDataholder = new Dataholder[2];
		arrayOfDataholder[0] = new Dataholder(oid);
		// Slot order is oid first, then concurrency.
		arrayOfDataholder[1] = new Dataholder(concurrency);
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME,"%Delete",arrayOfDataholder,0);
		database.parseStatus(localDataholder);
	}


	public static void sys_DeleteId(Database database, String id) throws CacheException {
		Dataholder[] arrayOfDataholder = new Dataholder[1];
		// The id is sent as a String, unlike delete, which takes an Id.
		arrayOfDataholder[0] = new Dataholder(id);
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME,"%DeleteId",arrayOfDataholder,0);
		database.parseStatus(localDataholder);
	}

	public static void sys_DeleteId(Database database, String id, int concurrency)
			throws CacheException {
		Dataholder[] arrayOfDataholder = new Dataholder[2];
		arrayOfDataholder[0] = new Dataholder(id);
		arrayOfDataholder[1] = new Dataholder(concurrency);
		// The id goes in slot 0 and concurrency in slot 1.
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME,"%DeleteId",arrayOfDataholder,0);
		database.parseStatus(localDataholder);
	}

	public static int sys_Extends(Database database, String className)
			throws CacheException {
		Dataholder[] arrayOfDataholder = new Dataholder[1];
		arrayOfDataholder[0] = new Dataholder(className);
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME,"%Extends", arrayOfDataholder,0);
		// The answer is read with getIntValue, so callers receive an int rather than a boolean.
		return localDataholder.getIntValue();
	}

	public static String sys_GetParameter(Database database)
			throws CacheException {
		Dataholder[] arrayOfDataholder = new Dataholder[0];
		// Runs %GetParameter with no parameter name.
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "%GetParameter", arrayOfDataholder, 0);
		return localDataholder.getString();
	}

	public static String sys_GetParameter(Database database, String paramName)
			throws CacheException {
		Dataholder[] arrayOfDataholder = new Dataholder[1];
		arrayOfDataholder[0] = new Dataholder(paramName);
		// The parameter name is the only argument; the reply is read as a String.
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "%GetParameter", arrayOfDataholder, 0);
		return localDataholder.getString();
	}

	public static int sys_IsA(Database database, String className)
			throws CacheException {
		Dataholder[] arrayOfDataholder = new Dataholder[1];
		arrayOfDataholder[0] = new Dataholder(className);
		// Returns the int from getIntValue, just as sys_Extends does.
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "%IsA", arrayOfDataholder, 0);
		return localDataholder.getIntValue();
	}

	public static boolean sys_OnBeforeAddToSync(Database database, String oid, ObjectHandle handlerError, int options, String deviceToken)
			throws CacheException {
		// The four values must stay in this order (oid, handlerError, options, deviceToken),
		// because the position in the array decides which parameter each one fills.
		Dataholder[] arrayOfDataholder = new Dataholder[4];
		arrayOfDataholder[0] = new Dataholder(oid);
		arrayOfDataholder[1] = new Dataholder(handlerError);
		arrayOfDataholder[2] = new Dataholder(options);
		arrayOfDataholder[3] = new Dataholder(deviceToken);
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "%OnBeforeAddToSync", arrayOfDataholder, 0);
		// The reply is read with getBooleanValue.
		return localDataholder.getBooleanValue();
	}

	//Gets the package name

	public static String sys_PackageName(Database database) throws CacheException {
		Dataholder[] arrayOfDataholder = new Dataholder[0];
		// Takes no arguments and returns the reply as a String.
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "%PackageName", arrayOfDataholder, 0);
		return localDataholder.getString();
	}

	/*
    Converts the given expression that is represented using logical format,
    to the corresponding expression in ODBC format
    */

	public static String LogicalToOdbc(Database database) throws CacheException {
		// The zero-argument overload sends an empty array.
		Dataholder[] arrayOfDataholder = new Dataholder[0];
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "LogicalToOdbc", arrayOfDataholder, 0);
		return localDataholder.getString();
	}

	/*
        Converts the given expression that is represented using logical format,
        to the corresponding expression in ODBC format
    */

	public static String LogicalToOdbc(Database database, String val) throws CacheException {
		// Sends val as the only argument and returns the converted String.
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
		// No value is sent.
		Dataholder[] arrayOfDataholder = new Dataholder[0];
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "OdbcToLogical", arrayOfDataholder, 0);
		return localDataholder.getString();
	}

	/*
    Converts the given expression that is represented using ODBC format,
    to the corresponding expression in logical format
    */

	public static String OdbcToLogical(Database database, String val) throws CacheException {
		// Mirrors the one-argument LogicalToOdbc, but runs OdbcToLogical.
		Dataholder[] arrayOfDataholder = new Dataholder[1];
		arrayOfDataholder[0] = new Dataholder(val);
		Dataholder localDataholder = ((SysDatabase)database).runClassMethod(CACHE_CLASS_NAME, "OdbcToLogical", arrayOfDataholder, 0);
		return localDataholder.getString();
	}

}
