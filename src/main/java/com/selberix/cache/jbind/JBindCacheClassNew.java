/*
 * Class metadata bound to a JBindDatabase. It registers itself with the database when constructed
 * and builds JBind-specific members as its metadata is read. The create methods act as factories:
 * nested classes use this same type and database, fields become JBindCacheField, methods become
 * JBindCacheMethod, and arguments become a plain introspector. close counts down mReferences and
 * removes the class from the database once the count reaches zero.
 */
package com.selberix.cache.jbind;

import com.selberix.cache.SysDatabase;
import com.selberix.cache.metadata.AbstractCacheClass;
import com.selberix.cache.metadata.CacheArgumentIntrospector;
import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.classes.Compiler.LG.JavaMethodDef;
import com.selberix.classes.Compiler.LG.JavaMtdArgDef;
import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheArgument;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheMethod;

public class JBindCacheClassNew extends AbstractCacheClass
{
	/**
	 * Starts at 0 here. close unregisters the class when the count drops to zero or below, so the
	 * first close removes it unless the count was raised beforehand.
	 */
	protected int mReferences;
	private JBindDatabase	mDB;

	public JBindCacheClassNew(JBindDatabase db, String name, boolean critical, boolean syschk)
	throws CacheException
	{
		// Metadata by name is loaded through the database's read-only view.
		super(db.getReadOnlyDatabase(true), name, critical, syschk);

		// Registration happens before mDB is assigned, so getDatabase still returns null during
		// addClass.
		db.addClass(this, null);

		mDB = db;
	}

	public JBindCacheClassNew(JBindDatabase db, JavaClassDef ajcd)
	throws CacheException
	{
		super(ajcd);

		db.addClass(this, null);

		mDB = db;
	}


	public SysDatabase getDatabase()
	{
		return mDB;
	}

	public CacheClass createClass(JavaClassDef ajcd) throws CacheException
	{
		return new JBindCacheClassNew(mDB, ajcd);
	}

	public CacheClass createClass(String aClass) throws CacheException
	{
		return new JBindCacheClassNew(mDB, aClass, false, false);
	}

	public CacheField createField(JavaPropDef ajpd) throws CacheException
	{
		return new JBindCacheField(mDB, this, ajpd);
	}

	public CacheMethod createMethod(CacheClassMetadata cm, JavaMethodDef md )
	throws CacheException
	{
		return new JBindCacheMethod(mDB, cm, this, md);
	}

	public CacheArgument createArgument(JavaMtdArgDef mad) throws CacheException
	{
		return new CacheArgumentIntrospector(this, mad);
	}


	public void close()
	{
		mReferences--;

		if (mReferences > 0)
			return;

		mDB.removeClass(this);
	}
}
