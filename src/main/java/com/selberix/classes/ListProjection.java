/*
 * Presents a server list through java.util.List by turning each call into a server instance call.
 * size asks the server for Count each time, get adds one to the index and defers to elementAt, and
 * writes go through update or RemoveAt. After a write, changed lets subclasses drop cached
 * elements, and modCount makes AbstractList iterators fail fast.
 */
package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheCollectionException;
import com.selberix.objects.CacheException;

import java.io.Serializable;
import java.util.AbstractList;

/**
 * A server list as a java.util.List: Java index i is the server's position i + 1. Server errors
 * come as CacheCollectionException.
 */
abstract class ListProjection extends AbstractList implements ObjectHandle, Serializable {
	protected CacheObject mInternal;

	ListProjection(CacheObject obj) {
		mInternal = obj;
	}

	public CacheObject getProxy() {
		return mInternal;
	}

	public int getOref() throws CacheException {
		return mInternal.getOref();
	}

	public SysDatabase getDatabase() {
		return mInternal.getDatabase();
	}

	/** The element at server position index. */
	protected abstract Object elementAt(int index) throws CacheException;

	protected abstract Dataholder holder(Object element);

	/** Called after the server list changed. */
	protected void changed() throws CacheException {
	}

	Dataholder call(String method, Dataholder[] args) throws CacheException {
		return mInternal.runInstanceMethod(method, args, 0);
	}

	/**
	 * changed and the modCount bump run only after parseStatus accepts the status. A failed write
	 * leaves buffers and iterators as they were.
	 */
	private void update(String method, Dataholder[] args) {
		try {
			getDatabase().parseStatus(call(method, args));
			changed();
			modCount++;
		} catch (CacheException e) {
			throw new CacheCollectionException(e);
		}
	}

	public int size() {
		try {
			return call("Count", new Dataholder[0]).getIntValue();
		} catch (CacheException e) {
			throw new CacheCollectionException(e);
		}
	}

	/**
	 * The bounds check costs a server Count call before the element itself is fetched.
	 */
	public Object get(int i) {
		if (i < 0 || i >= size())
			throw new IndexOutOfBoundsException("Index: " + i);
		try {
			return elementAt(i + 1);
		} catch (CacheException e) {
			throw new CacheCollectionException(e);
		}
	}

	/**
	 * get runs first, both to check bounds and to return the old value. SetAt then takes the value
	 * first and the position second.
	 */
	public Object set(int i, Object element) {
		Object old = get(i);
		update("SetAt", new Dataholder[] {holder(element), new Dataholder(i + 1)});
		return old;
	}

	/**
	 * i may equal size, which appends. For example, on a 3-element list, add(3, x) sends InsertAt
	 * at server position 4.
	 */
	public void add(int i, Object element) {
		if (i < 0 || i > size())
			throw new IndexOutOfBoundsException("Index: " + i);
		update("InsertAt", new Dataholder[] {holder(element), new Dataholder(i + 1)});
	}

	public Object remove(int i) {
		Object old = get(i);
		try {
			call("RemoveAt", new Dataholder[] {new Dataholder(i + 1)});
			changed();
			modCount++;
		} catch (CacheException e) {
			throw new CacheCollectionException(e);
		}
		return old;
	}

	public void clear() {
		update("Clear", new Dataholder[0]);
	}

	/**
	 * The Java object for an element value: its projection, or null for no object.
	 */
	static Object toObject(SysDatabase db, Dataholder value) throws CacheException {
		// A value carries either a CacheObject or an oref number. A null or 0 oref means no
		// object, and any other oref is looked up under the RegisteredObject class name.
		CacheObject obj = value.getCacheObject();
		if (obj == null) {
			Integer oref = value.getInteger();
			if (oref == null || oref.intValue() == 0)
				return null;
			obj = db.getCacheObjectUnsafe(RegisteredObject.getCacheClassName(), oref.intValue());
		}
		return obj.newJavaInstance(true);
	}
}
