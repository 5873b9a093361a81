package com.selberix.cache.jbind;

import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.metadata.CacheMethodIntrospector;
import com.selberix.cache.metadata.MethodHelper;
import com.selberix.cache.metadata.MethodInvocator;
import com.selberix.classes.Compiler.LG.JavaMethodDef;
import com.selberix.classes.ObjectHandle;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClassMetadata;

/**
 * A method of a class read through a ReadOnlyDatabase: class methods run on the server, instance
 * methods are refused, since the objects are read-only.
 */
public class ReadOnlyCacheMethod extends CacheMethodIntrospector implements MethodInvocator {

	private ReadOnlyDatabase mDB;

	public ReadOnlyCacheMethod(ReadOnlyDatabase db, CacheClassMetadata implClass,
		CacheClassMetadata declClass, JavaMethodDef md) throws CacheException {
		super(implClass, declClass, md);
		mDB = db;
	}

	public SysDatabase getDatabase() {
		return mDB;
	}

	public Dataholder[] runMethodLow(int oref, String className, String methodName, int[] byRefIndices,
		Dataholder[] args, int returnType) throws CacheException {
		if (oref > 0)
			throw new CacheException(ReadOnlyDatabase.readOnly("Running instance methods"));
		return mDB.runMethod(0, className, methodName, byRefIndices, args, returnType);
	}

	/**
	 * Runs the method on the object (an ObjectHandle or an Integer oref; null for a class method)
	 * and returns its result as a Java value.
	 */
	public Object invoke(Object obj, Object[] args) throws CacheException {
		int oref = 0;
		if (obj instanceof ObjectHandle)
			oref = ((ObjectHandle) obj).getOref();
		else if (obj instanceof Integer)
			oref = ((Integer) obj).intValue();
		return MethodHelper.invokeLow(this, oref, args, false);
	}
}
