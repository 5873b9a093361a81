/*
 * Java proxy for the server class named in CACHE_CLASS_NAME. It is built the same way as
 * CodeStream, from a given CacheObject or one created through the database, but it extends
 * RegisteredObject. It exposes two properties, each with a check method, a getter and a setter
 * that share that property's three slot numbers: Dir as a string, and Streams as a Map built from
 * a server object. The static sys_ methods forward class-method calls by name through
 * runClassMethod.
 */
package com.selberix.cache;

import com.selberix.classes.RegisteredObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.reflect.CacheClass;

import java.io.Serializable;
import java.util.Map;

public class CodeStreamColn extends RegisteredObject implements Serializable
{
	// connect to cache
	public CodeStreamColn(CacheObject iobj) throws CacheException
	{
		super(iobj);
	}
	public CodeStreamColn(Database cdb) throws CacheException
	{
		super(((SysDatabase)cdb).newCacheObject(CACHE_CLASS_NAME));
	}
	
	// static methods
	public static String getCacheClassName()
	{
		return CACHE_CLASS_NAME;
	}
	
	public CacheClass getCacheClass() throws CacheException
	{
		return mInternal.getCacheClass();
	}
	
	public static void checkAllFieldsValid(Database cdb) throws CacheException
	{
		// The class is loaded on the first call and stored in codeStreamCollnClass, then reused by
		// checkAllMethods as well.
		checkAllFieldsValid(cdb, CACHE_CLASS_NAME, (codeStreamCollnClass == null ? (codeStreamCollnClass = classForName("com.selberix.cache.CodeStreamColn")) : codeStreamCollnClass) );
	}
	
	public static void checkAllMethods(Database cdb) throws CacheException
	{
		checkAllMethods(cdb, CACHE_CLASS_NAME, (codeStreamCollnClass == null ? (codeStreamCollnClass = classForName("com.selberix.cache.CodeStreamColn")) : codeStreamCollnClass) );
	}
	
	public static void checkDirValid(Database cdb) throws CacheException
	{
		checkZobjValid(cdb, CACHE_CLASS_NAME, "Dir", Dir_II_Val, Dir_JJ_Val, Dir_KK_Val);
	}
	
	// accessors
	public String getDir() throws CacheException
	{
		// Dir is read with flag 0 and converted with getString. Streams, which holds an object,
		// uses flag 1 instead.
		return mInternal.getProperty(Dir_II_Val, Dir_JJ_Val, 0, "Dir").getString();
	}
	
	public void setDir(String nn) throws CacheException
	{
		Dataholder d = new Dataholder(nn);
		// The setter passes all three Dir slot numbers, while the getter uses only the first two,
		// so the setter and the check method must stay in step.
		mInternal.setProperty(Dir_II_Val, Dir_JJ_Val, Dir_KK_Val, 0, "Dir", d);
	}
	
	public static void checkStreamsValid(Database cdb) throws CacheException
	{
		checkZobjValid(cdb, CACHE_CLASS_NAME, "Streams", Streams_II_Val, Streams_JJ_Val, Streams_KK_Val);
	}
	
	// accessors
	public Map getStreams() throws CacheException
	{
		// If the server holds no Streams object, the getter returns null instead of an empty Map.
		CacheObject ro = mInternal.getProperty(Streams_II_Val, Streams_JJ_Val, 1, "Streams").getCacheObject();
		if(ro == null) {
		    return null;
		} else {
		    // newJavaInstance builds the Java-side object; the cast throws ClassCastException if
		    // that object is not a Map.
		    return (Map)(ro.newJavaInstance());
		}
	}
	
	public void setStreams(Map nn) throws CacheException
	{
		Dataholder d = new Dataholder(nn);
		// Flag 1 matches the getter, so the Map is stored as an object property rather than as a
		// string.
		mInternal.setProperty(Streams_II_Val, Streams_JJ_Val, Streams_KK_Val, 1, "Streams", d);
	}
	
	public static String sys_ClassName(Database cdb, Boolean fu) throws CacheException
	{
		Dataholder[] args = new Dataholder[1];
		args[0] = new Dataholder(fu);
		return ((SysDatabase)cdb).runClassMethod(CACHE_CLASS_NAME, "%ClassName", args, 0).getString();
	}
	
	public static String sys_GetParameter(Database cdb) throws CacheException
	{
		Dataholder[] args = new Dataholder[0];
		return ((SysDatabase)cdb).runClassMethod(CACHE_CLASS_NAME, "%GetParameter", args, 0).getString();
	}
	
	public static String sys_GetParameter(Database cdb, String p1) throws CacheException
	{
		Dataholder[] args = new Dataholder[1];
		args[0] = new Dataholder(p1);
		return ((SysDatabase)cdb).runClassMethod(CACHE_CLASS_NAME, "%GetParameter", args, 0).getString();
	}
	
	public static Integer sys_IsA(Database cdb, String p1) throws CacheException
	{
		Dataholder[] args = new Dataholder[1];
		args[0] = new Dataholder(p1);
		return ((SysDatabase)cdb).runClassMethod(CACHE_CLASS_NAME, "%IsA", args, 0).getInteger();
	}
	
	public static String sys_PackageName(Database cdb) throws CacheException
	{
		Dataholder[] args = new Dataholder[0];
		return ((SysDatabase)cdb).runClassMethod(CACHE_CLASS_NAME, "%PackageName", args, 0).getString();
	}
	
	// local constants
	private static String CACHE_CLASS_NAME = "%Compiler.LG.CodeStreamColn";
	/**
	 * Each property has its own triple. Dir and Streams differ in every slot except the second,
	 * which is 0 for both.
	 */
	private static int Dir_II_Val = 1, Dir_JJ_Val = 0, Dir_KK_Val = 1;
	private static int Streams_II_Val = 3, Streams_JJ_Val = 0, Streams_KK_Val = 2;
	
	/** Class object representing this class. */
	static Class codeStreamCollnClass;
	/**
	 * Same as the helper in CodeStream: a missing class is rethrown as NoClassDefFoundError with
	 * the original exception attached as its cause.
	 */
	static Class classForName(String className)
	{
	    try { return Class.forName(className); } catch (ClassNotFoundException ex) {
	        NoClassDefFoundError err = new NoClassDefFoundError();
	        err.initCause(ex);
	        throw err;
	    }
	}
	
}
