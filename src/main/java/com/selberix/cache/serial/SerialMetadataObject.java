/*
 * Holds either the decoded values of one serial-class object or the elements of one collection,
 * and the constructor used decides which. An object gets mClass and mValues, a collection gets
 * mCollection, and getProperty and newJavaInstance branch on that. The object constructor pulls
 * each field's value off the shared list cursor through SerialField.readValue, which may decode
 * nested serial objects and collections through the factory. Every write-like call either throws
 * or is ignored, so after construction only the state bits and user data change.
 */
package com.selberix.cache.serial;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A metadata object read from its serialized form. An object of a serial class holds one value per
 * storage element of its class, decoded at once; a collection holds its elements as Java values.
 * Nothing is written back: set, save, delete and instance methods throw CacheException, and the
 * reference counting calls do nothing.
 */
class SerialMetadataObject implements CacheObject {

	private SerialObjectFactory mDB;
	private SerialCacheClass mClass;
	private String mTypeName;
	/**
	 * getProperty looks values up by the field's layout index while the constructor fills them in
	 * getFields order, so the i-th field must have index i.
	 */
	private Dataholder[] mValues;
	/**
	 * A List, or a Map for an array collection; null for a serial-class object, which is how
	 * newJavaInstance picks its branch.
	 */
	private Object mCollection;
	private int mOref;
	private int mState;
	private Object mUserData;

	SerialMetadataObject(SerialObjectFactory db, SerialCacheClass cls, Object list, int oref) throws CacheException {
		mDB = db;
		mClass = cls;
		mTypeName = cls.getName();
		mOref = oref;
		CacheField[] fields = cls.getFields();
		mValues = new Dataholder[fields.length];
		// Fields are read in order because each readValue consumes the next item of list; once the
		// list is at its end, each remaining field reads null.
		for(int i = 0; i < fields.length; i++){
			mValues[i] = Dataholder.create(((SerialField)fields[i]).readValue(list));
		}
	}

	/**
	 * collection is a List, or a Map for an array collection.
	 */
	SerialMetadataObject(SerialObjectFactory db, String typeName, Object collection, int oref) {
		mDB = db;
		mTypeName = typeName;
		mCollection = collection;
		mOref = oref;
	}

	public CacheObject getMe() {
		return this;
	}

	/**
	 * The i and j positions are ignored; the lookup goes by name, and only flag 1 counts as
	 * resolve.
	 */
	public Dataholder getProperty(int i, int j, int flag, String name) throws CacheException {
		return getProperty(name, flag == 1);
	}

	/**
	 * A property that the class's layout does not hold reads as unset.
	 */
	public Dataholder getProperty(String name, boolean resolve) throws CacheException {
		if(mClass == null){
			throw new CacheException("A collection of " + mTypeName + " has no property " + name);
		}
		SerialField field = (SerialField)mClass.getField(name);
		// For a field with layout index 2, the third decoded value is returned; the resolve flag
		// plays no part in the lookup.
		return field == null ? new Dataholder() : mValues[field.getIndex()];
	}

	public void setProperty(int i, int j, int k, int flag, String name, Dataholder value) throws CacheException {
		setProperty(name, value);
	}

	public void setProperty(String name, Dataholder value) throws CacheException {
		throw new CacheException("Set is not supported for metadata read from its serialized form");
	}

	public int save(boolean flag) throws CacheException {
		throw new CacheException("Save is not supported for metadata read from its serialized form");
	}

	/**
	 * Goes through save, so it throws the same exception.
	 */
	public int saveRequiredFields() throws CacheException {
		return save(false);
	}

	public Object getSerialState(Object output) throws CacheException {
		throw new CacheException("Object of class " + mTypeName + " is not serializable.");
	}

	public String getTypeName() {
		return mTypeName;
	}

	public void delete() throws CacheException {
		throw new CacheException("Delete is not supported for metadata read from its serialized form");
	}

	public boolean isClosed() {
		return false;
	}

	public int getOref() {
		return mOref;
	}

	public Object getZRef() {
		return new Integer(mOref);
	}

	public SysDatabase getDatabase() {
		return mDB;
	}

	public void setCacheClass(CacheClass cls) throws CacheException {
	}

	public Object newJavaInstance() throws CacheException {
		return newJavaInstance(false);
	}

	/**
	 * A collection gives a fresh copy of its elements each time, so callers may change it.
	 */
	public Object newJavaInstance(boolean flag) throws CacheException {
		// The copy is a new HashMap or ArrayList over the same element values.
		if(mCollection instanceof Map){
			return new HashMap((Map)mCollection);
		}
		if(mCollection != null){
			return new ArrayList((List)mCollection);
		}
		// A serial-class object: its class builds the Java instance from this object's values.
		return mClass.newInstance(this, flag);
	}

	public CacheClass getCacheClass() throws CacheException {
		return mClass;
	}

	/**
	 * Serial values have no identity of their own.
	 */
	public Id getId() throws CacheException {
		return null;
	}

	public Oid getOid() throws CacheException {
		return null;
	}

	public void forceClose() throws CacheException {
	}

	public void increaseReferenceCount() throws CacheException {
	}

	public void decreaseReferenceCount() throws CacheException {
	}

	public Dataholder runInstanceMethod(String name, Dataholder[] args, int flags) throws CacheException {
		// The single-result form goes through the array form, which always throws, so no result is
		// ever indexed.
		return runInstanceMethod(name, new int[0], args, flags)[0];
	}

	public Dataholder[] runInstanceMethod(String name, int[] byRef, Dataholder[] args, int flags) throws CacheException {
		throw new CacheException("Method " + name + " can not be run on metadata read from its serialized form");
	}

	public void setUserData(Object data) {
		mUserData = data;
	}

	public Object getUserData() {
		return mUserData;
	}

	public void increaseCount() throws CacheException {
	}

	public void decreaseCount() throws CacheException {
	}

	public void assertNotClosed(boolean flag) throws CacheException {
	}

	public String toOrefString() throws CacheException {
		return String.valueOf(mOref) + '@' + mTypeName;
	}

	public int getState() {
		return mState;
	}

	public void clearReadState() {
		// Clears only the low four bits: 0xff01 becomes 0xff00.
		mState &= ~0xF;
	}

	public void setStateReadDirty() {
		mState |= 0xff01;
	}

	public Object getPojo() {
		return null;
	}

	public void setPojo(Object pojo) throws CacheException {
	}

	public String toString() {
		return mOref + "@" + mTypeName;
	}
}
