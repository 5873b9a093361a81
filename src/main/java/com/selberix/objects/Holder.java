package com.selberix.objects;

import com.selberix.cache.Dataholder;

import java.io.Serializable;

/**
 * A by-reference argument of a server method: the caller's value goes in, the value the server
 * hands back comes out in the subclass's public value field.
 */
public abstract class Holder implements Serializable {

	public abstract Object getValue();

	/** Takes the value that the server returned for the argument. */
	public abstract void setValue(Dataholder value) throws CacheException;
}
