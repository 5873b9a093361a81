package com.selberix.objects;

/**
 * A CacheException passed on unchecked, where a generated accessor's Java method declares no
 * exception that could carry it (CacheClassGenerator names it for such accessors).
 */
public class CacheRunTimeException extends RuntimeException {

	public CacheRunTimeException(CacheException cause) {
		super(cause.getMessage(), cause);
	}
}
