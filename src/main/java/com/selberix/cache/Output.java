package com.selberix.cache;

import com.selberix.classes.RegisteredObject;
import com.selberix.objects.CacheException;

/**
 * Java handle for %Compiler.LG.Output, the server's base of the code output streams.
 */
public class Output extends RegisteredObject {
	public Output(CacheObject obj) throws CacheException {
		super(obj);
	}
}
