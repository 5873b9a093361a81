package com.selberix.cache.jbind;

import com.selberix.cache.Dataholder;
import com.selberix.classes.Compiler.LG.JavaMethodDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClassMetadata;

/**
 * A method of a class of the full binding: class and instance methods run on the server.
 */
public class JBindCacheMethod extends ReadOnlyCacheMethod {

	private JBindDatabase mJBind;

	public JBindCacheMethod(JBindDatabase db, CacheClassMetadata implClass, JBindCacheClassNew declClass,
		JavaMethodDef md) throws CacheException {
		super(db, implClass, declClass, md);
		mJBind = db;
	}

	public Dataholder[] runMethodLow(int oref, String className, String methodName, int[] byRefIndices,
		Dataholder[] args, int returnType) throws CacheException {
		return mJBind.runMethod(oref, className, methodName, byRefIndices, args, returnType);
	}
}
