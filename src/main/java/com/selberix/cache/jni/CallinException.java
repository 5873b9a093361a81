package com.selberix.cache.jni;

import com.selberix.objects.CacheException;

/**
 * Thrown by the native bridge when a call into the server fails.
 */
public class CallinException extends CacheException {

    public CallinException(String message) {
        super(message);
    }
}
