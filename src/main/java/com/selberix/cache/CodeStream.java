/*
 * Java proxy for the server class named in CACHE_CLASS_NAME. An instance wraps a CacheObject,
 * either the one passed in or one created through the database, and every accessor goes through
 * mInternal. The Val property is exposed as a reader or writer over the same server object. The
 * static sys_ methods forward class-method calls by name through runClassMethod. The check methods
 * compare this Java class with the server class using the slot numbers below.
 */
package com.selberix.cache;

import com.selberix.objects.CacheException;
import com.selberix.objects.CacheReader;
import com.selberix.objects.CacheWriter;
import com.selberix.objects.Database;
import com.selberix.objects.reflect.CacheClass;

import java.io.Serializable;

public class CodeStream extends Output implements Serializable
{
	// connect to cache
	public CodeStream(CacheObject iobj) throws CacheException
	{
		super(iobj);
	}
	public CodeStream(Database cdb) throws CacheException
	{
		// The Database must really be a SysDatabase, otherwise the cast throws ClassCastException
		// before any object is created.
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
		// codeStreamClass is loaded on the first call and reused; two concurrent first calls only
		// repeat the same lookup.
		checkAllFieldsValid(cdb, CACHE_CLASS_NAME, (codeStreamClass == null ? (codeStreamClass = classForName("com.selberix.cache.CodeStream")) : codeStreamClass) );
	}
	
	public static void checkAllMethods(Database cdb) throws CacheException
	{
		checkAllMethods(cdb, CACHE_CLASS_NAME, (codeStreamClass == null ? (codeStreamClass = classForName("com.selberix.cache.CodeStream")) : codeStreamClass) );
	}
	
	public static void checkValValid(Database cdb) throws CacheException
	{
		// Passes the same Val slot numbers that the accessors below use, so the check validates
		// exactly what they read.
		checkZobjValid(cdb, CACHE_CLASS_NAME, "Val", Val_II_Val, Val_JJ_Val, Val_KK_Val);
	}
	
	// accessors
	public CacheReader getValIn() throws CacheException
	{
		// getValIn and getValOut fetch the same Val object and differ only in asking the database
		// for a reader or for a writer over it.
		CacheObject ro = mInternal.getProperty(Val_II_Val, Val_JJ_Val, 1, "Val").getCacheObject();
		return mInternal.getDatabase().getReader(ro);
	}
	
	public CacheWriter getValOut() throws CacheException
	{
		CacheObject ro = mInternal.getProperty(Val_II_Val, Val_JJ_Val, 1, "Val").getCacheObject();
		return mInternal.getDatabase().getWriter(ro);
	}
	
	public static String sys_ClassName(Database cdb, Boolean fu) throws CacheException
	{
		// The Boolean is wrapped as the only argument, and the result is read back as a string.
		Dataholder[] args = new Dataholder[1];
		args[0] = new Dataholder(fu);
		return ((SysDatabase)cdb).runClassMethod(CACHE_CLASS_NAME, "%ClassName", args, 0).getString();
	}
	
	public static String sys_GetParameter(Database cdb) throws CacheException
	{
		Dataholder[] args = new Dataholder[0];
		// The two %GetParameter overloads differ only in sending no argument or one.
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
	private static String CACHE_CLASS_NAME = "%Compiler.LG.CodeStream";
	/**
	 * Val_KK_Val is passed only to checkValValid; the accessors use just the first two numbers.
	 */
	private static int Val_II_Val = 4, Val_JJ_Val = 0, Val_KK_Val = 3;
	
	/** Class object representing this class. */
	static Class codeStreamClass;
	static Class classForName(String className)
	{
	    try { return Class.forName(className); } catch (ClassNotFoundException ex) {
	        NoClassDefFoundError err = new NoClassDefFoundError();
	        err.initCause(ex);
	        throw err;
	    }
	}
	
}
