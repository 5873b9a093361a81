package com.selberix.cache.jbind;

import com.selberix.cache.Dataholder;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerSensitive;
import com.selberix.objects.SystemError;

import java.util.Map;

/**
 * The client-side cache of the full binding: object values sent by the server with each reply,
 * and properties set on the client that have not been sent yet.
 */
public interface CacheIface {

	/** True when a live object holds a cached object value for the oref. */
	boolean find(int oref) throws SystemError;

	/** Drops the cached object value of the oref. */
	void remove(int oref) throws SystemError;

	/** Merges the changed object values of a reply and notifies the sensitive objects. */
	void getData(Object reply, Map sensitive, CacheServerSensitive ignore, boolean addToTemp)
		throws CacheException;

	/** Writes the properties set since the last call into the request. */
	void putData(Object request) throws CacheException;

	void checkIfInTempMap(JBindCacheObject co) throws CacheException;

	void clearTempMap();

	/** A property set on the client and not sent yet, or null. */
	Dataholder getProperty(int oref, int propIndex, int level, String name) throws CacheException;

	void setProperty(int oref, int index, int type, String name, Dataholder dh) throws CacheException;

	/** 1 for the base processor, 2 for the lazy one. */
	int getType();
}
