package com.selberix.EJB.objects;

import com.selberix.EJB.util.Log;
import com.selberix.classes.ListOfObjects;
import com.selberix.classes.ObjectHandle;
import com.selberix.objects.CacheCollectionException;
import com.selberix.objects.CacheException;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;

import javax.ejb.EJBException;

/**
 * EJB Wrapper class for a ListOfObjects PersistentObject.  This wrapper Implements the
 * CacheSerial interface, and automatically handles Saving and Loding of Objects contained
 * with the ListOfObjects.
 */
public class EJBListOfObjects extends AbstractList
	implements Serializable, CacheSerial
{
	private ArrayList list = null;

	public EJBListOfObjects(){
		list = new ArrayList();
	}

	/**
	 * CacheSerial interface implmentation.  Loads the Objects referenced by the 
	 * ListOfObjects object into the EJBLevelOfObjects.
	 * 
	 * @param EJBDB ejbdb
	 * @param Object source - the Cache PersistentObject for ListOfObjects.
	 */	
	public void serialLoad(EJBDB ejbdb, Object src) throws EJBException {
		// Replaces any earlier contents rather than appending. src must be an AbstractList whose
		// elements are ObjectHandle; anything else fails with ClassCastException.
		list = new ArrayList();
		Iterator _iter = ((AbstractList)src).iterator();
		int count = 0;
		while(_iter.hasNext()){
			Object tmpobj = (Object)null;
			try {
				ObjectHandle obh = (ObjectHandle)_iter.next();
				// Does nothing, but declares CacheCollectionException, so the try block can throw
				// it and the catch below stays valid.
				fakeout();
				// Each handle is wrapped in a new EJB object, keeping the source order.
				CacheGeneratedEJBObject csto = EJBFactory.getNewEJBObject(ejbdb,obh,(int[])null);
				list.add(csto);
			} catch (CacheCollectionException ce) {
				StringWriter sw = new StringWriter();
				ce.printFullTrace(sw);
				Log.logerror("CacheCollectionException, printFullTrace:"+sw.toString());
				Log.logerror("CacheCollectionException"+ce.getMessage());
				// The first failing element ends the load, and list keeps only the elements added
				// before it.
				throw new EJBException(ce.getMessage()+":"+sw.toString());
			}
		}
	}

	/**
	 * CacheSerial interface implmentation.  Loads the EJBLevelOfObjects Objects into the PersistentObject for
	 * ListOfObjects, and Saves the contained objects within the PersistentObject for ListOfObjects
	 * 
	 * @param EJBDB ejbdb
	 * @param Object source - the Cache PersistentObject for ListOfObjects.
	 */	
	public void serialStore(EJBDB ejbdb, Object src) 
		throws EJBException
	{
		((AbstractList)src).clear();
		// src was cleared first, so afterwards it holds exactly these elements in this order. If
		// an element is not a CacheGeneratedEJBObject, the cast throws and src is left partly
		// filled.
		Iterator _iter = list.iterator();
		while(_iter.hasNext()){
			Object tmpobj = (Object)null;
			Object n = (Object)null;
			ObjectHandle objectHandle;
			objectHandle = EJBFactory.getNewObjectHandle(ejbdb,(CacheGeneratedEJBObject)_iter.next());
			((AbstractList)src).add(objectHandle);
		}
	}

	/**
	 * retrieves an Object from the EJBListOfObjects collection
	 * 
	 * @param int index
	 * @return Object at index.
	 */
	public Object get(int where) {
		return list.get(where);
	}
	
	/**
	 * set a particular element
	 * 
	 * @param int index to set 
	 * @param Object the object to set where
	 * @return Object which was in the position before this set is invoked.
	 */	
	public Object set(int where,Object obj){
		Object o = list.set(where,obj);
		return o;
	}

	/**
	 * add an element to the EJBListOfObjects class
	 * 
	 * @param Object obj
	 * @return boolean success
	 */		
	public boolean add(Object obj){
		boolean b = list.add(obj);
		return b;
	}

	/**
	 * add an element to the EJBListOfObjects class
	 *
	 * @param int index - where the object will be added
	 * @param Object obj - the element.
	 */		
	public void add(int where,Object obj){
		list.add(where,obj);
	}

	/**
	 * remove an object from the EJBListOfObjects class
	 *
	 * @param int index - where to remove.
	 * @return Object removed Object
	 */		
	public Object remove(int where){
		Object o = list.remove(where);
		return o;
	}

	/**
	 * reports the size of the EJBListOfObject
	 *
	 * @return int size of the EJBListOfObject
	 */	
	public int size(){
		return list.size();
	}

	/**
	 * reports the Cache Class type of the wrapped object
	 *
	 * @return String corresponding to the Cache class type
	 */	
	public String _getCacheClass(){
		// The server class name that this wrapper maps to.
		return "%Library.ListOfObjects";
	}

	/**
	 * _newCacheObject.  Called internally by EJBFactory to create a new,
	 * empty collection object whilst serializing
	 * 
	 * @param EJBDB ejbdb
	 * @return ObjectHandle newly minted.
	 */
	public ObjectHandle _newCacheObject(EJBDB ejbdb) throws com.selberix.objects.CacheException {
		// A new, empty server-side list on the database behind ejbdb.
		return new ListOfObjects(ejbdb.db);
	}


	private void fakeout() throws com.selberix.objects.CacheCollectionException {
	}

}
