package com.selberix.EJB.objects;

import com.selberix.classes.ObjectHandle;

import javax.ejb.EJBException;

/**
 * A generated EJB-side copy of a server object.
 */
public interface CacheGeneratedEJBObject {

	/**
	 * Copies the server object's properties in; fields lists the property numbers to copy, null
	 * for all.
	 */
	void _load(EJBDB ejbdb, ObjectHandle obj, int[] fields) throws EJBException;

	/** Writes the copy to its server object (a new one when it has none) and returns it. */
	ObjectHandle _store(EJBDB ejbdb) throws EJBException;
}
