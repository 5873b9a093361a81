package com.selberix.objects;

import java.io.IOException;

/**
 * A CacheException met while reading or writing a server stream, as an IOException.
 */
public class CacheIOException extends IOException {

	public CacheIOException(CacheException cause) {
		super(cause.getMessage());
		initCause(cause);
	}
}
