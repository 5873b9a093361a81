package com.selberix.cache.quick;

import com.selberix.classes.RelationshipObject;
import com.selberix.objects.CacheException;

import java.util.List;

/**
 * <em>QuickRelationshipObject</em> is extension of <CODE>QuickCollectionObject</CODE>, which is private implementation of
 * <CODE>CacheCasObject</CODE> interface.
 * <P>
 * <CODE>QuickRelationshipObject</CODE> is used by the <CODE>LightConnection</CODE> to emulate Cache CasObjects.
 * This class entend <CODE>QuickdCollectionObject</CODE> class because it uses all implementatino of that class.
 * Note that it creates a <CODE>RelationshipObject</CODE> rather than a <CODE>CollectionObject</CODE>.
 */

public class QuickRelationshipObject extends QuickCollectionObject {

	/**
	 * Constructor of the class.
	 * @param tableClass the pointer to <CODE>TableBasedClass</CODE>
	 * @param o collection class
	 */
	public QuickRelationshipObject(TableBasedClass tableClass, Object o) {
		// The collection object is kept exactly as the parent class stores it.
		super(tableClass, o);
	}

	/**
	 * Creates a new instance of the object.
	 * Creates and returns an object of the type appropriate for this
	 * object.<P>
	 * In his class creates a <CODE>RelationshipObject</CODE>.
	 *
	 * @return	Java object for this
	 */
	public Object newJavaInstance() throws CacheException {
		// The stored collection must be a List, or the cast throws ClassCastException; the same
		// collection is wrapped, not copied.
		return new RelationshipObject( 	( List ) getCollection( ), getDatabase( ) );
	}
}
