package com.selberix.cache.metadata;

import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheArgument;
import com.selberix.objects.reflect.CacheClass;

import java.util.Iterator;

/**
 * A server method as MethodHelper.invokeLow calls it: its metadata and the low-level call.
 */
public interface MethodInvocator {

	String getName();

	int getModifiers();

	CacheClass getImplementationClass();

	Iterator getArgumentIterator() throws CacheException;

	CacheArgument[] getArgumentTypes() throws CacheException;

	String getJavaReturnTypeName() throws CacheException;

	SysDatabase getDatabase();

	/**
	 * Runs the method on the object with that oref, or as a class method of className. Slot 0 of
	 * the result is the return value and slot i+1 the output of argument byRefIndices[i] (1-based).
	 * returnType is 0 for a literal, 1 for an object and 3 for no value.
	 */
	Dataholder[] runMethodLow(int oref, String className, String methodName, int[] byRefIndices,
			Dataholder[] args, int returnType) throws CacheException;
}
