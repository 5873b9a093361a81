package com.selberix.EJB.objects;

import javax.ejb.EJBException;

/**
 * An EJB-side value that copies itself from and to a server object (src).
 */
public interface CacheSerial {

	void serialLoad(EJBDB ejbdb, Object src) throws EJBException;

	void serialStore(EJBDB ejbdb, Object src) throws EJBException;
}
