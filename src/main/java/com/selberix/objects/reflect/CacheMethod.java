package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

/**
 * A server method that can be run: target is the object (null for a class method), args the
 * arguments in order; returns the method's result.
 */
public interface CacheMethod extends CacheMethodMetadata {

	Object invoke(Object target, Object[] args) throws CacheException;
}
