/*
 * A field descriptor whose reads and writes, by oref or by object, are delegated to
 * JBindFieldHelper along with the owning database. It can also open a stream on a stream-typed
 * property. getWriter and getBStream look up the property by the field's name on the given cache
 * object, take the cache object it references, and return that object's Java instance as a writer
 * or output stream.
 */
package com.selberix.cache.jbind;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.metadata.AbstractCacheField;
import com.selberix.classes.BinaryStream;
import com.selberix.classes.CharacterStream;
import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;

import java.io.OutputStream;
import java.io.Writer;

/**
 *  CacheField whose value access goes through JBindFieldHelper.
 */
public class JBindCacheField extends AbstractCacheField
{
	/**
	 * The database passed to every helper call.
	 */
	SysDatabase mDB;

	public JBindCacheField(SysDatabase db, CacheClass cc, JavaPropDef jpd)
	throws CacheException
	{
		super(cc, jpd);
		mDB = db;
	}

	public Object get(Object obj) throws CacheException
	{
		return JBindFieldHelper.get(this, mDB, obj);
	}

	public Object get(int oref) throws CacheException
	{
		// Reads by oref through the helper's read-write path.
		return JBindFieldHelper.getRW(this, mDB, oref);
	}


	public void set(int oref, Object obj) throws CacheException
	{
		JBindFieldHelper.set(this, mDB, oref, obj);
	}

	public void set(Object obj1, Object obj2) throws CacheException
	{
		JBindFieldHelper.set(this, mDB, obj1, obj2);
	}


	public Writer getWriter(CacheObject obj) throws CacheException
	{
		String name = getName();
		Dataholder dh = obj.getProperty(name, true);
		CacheObject sysObj = dh.getCacheObject();

		// The referenced object's Java instance must be a CharacterStream, or this cast throws
		// ClassCastException.
		CharacterStream stream =
		(CharacterStream)sysObj.newJavaInstance();

		return stream.getWriter();
	}



	public OutputStream getBStream(CacheObject obj) throws CacheException
	{
		String name = getName();
		Dataholder dh = obj.getProperty(name, true);
		CacheObject sysObj = dh.getCacheObject();

		// The referenced object's Java instance must be a BinaryStream, or this cast throws
		// ClassCastException.
		BinaryStream stream = (BinaryStream) sysObj.newJavaInstance();

		return stream.getOutputStream();
	}
}
