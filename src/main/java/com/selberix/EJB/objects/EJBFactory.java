package com.selberix.EJB.objects;

import com.selberix.classes.ObjectHandle;

import javax.ejb.EJBException;

/**
 * Makes EJB-side copies of server objects and back. The copy of a proxy of class a.b.X is of
 * the generated class a.b.XEJB.
 */
public class EJBFactory {

	public static CacheGeneratedEJBObject getNewEJBObject(EJBDB ejbdb, ObjectHandle obj, int[] fields) throws EJBException {
		if (obj == null)
			return null;
		CacheGeneratedEJBObject ejb;
		try {
			ejb = (CacheGeneratedEJBObject) Class.forName(obj.getClass().getName() + "EJB").newInstance();
		} catch (Exception e) {
			throw new EJBException(e);
		}
		ejb._load(ejbdb, obj, fields);
		return ejb;
	}

	public static ObjectHandle getNewObjectHandle(EJBDB ejbdb, CacheGeneratedEJBObject ejb) throws EJBException {
		return ejb == null ? null : ejb._store(ejbdb);
	}
}
