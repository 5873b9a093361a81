package com.selberix.objects;

import com.selberix.cache.quick.LightDatabase;
import com.selberix.classes.CacheRootObject;

import java.sql.SQLException;
import java.util.Iterator;

/**
 * Turns the objects of an iterator over server objects into detached POJOs as they are read.
 */
public class POJOIterator implements Iterator {
	private Iterator mIterator;
	private boolean mAllowProxy;

	public POJOIterator(Iterator objects, boolean allowProxy) {
		mIterator = objects;
		mAllowProxy = allowProxy;
	}

	public boolean hasNext() {
		return mIterator.hasNext();
	}

	/** A CacheRootObject comes back as its detached POJO; anything else as it is. */
	public Object next() {
		Object o = mIterator.next();
		if (!(o instanceof CacheRootObject)) return o;
		try {
			return ((CacheRootObject) o).detach(mAllowProxy);
		} catch (CacheException e) {
			throw new CacheCollectionException(e);
		} catch (Exception e) {
			throw new CacheCollectionException(new CacheException(e, "Failed to detach " + o));
		}
	}

	public void remove() {
		mIterator.remove();
	}

	/** Closes the statement behind the iterated objects. */
	public void closeStatement() throws SQLException {
		LightDatabase.closeStatement(mIterator);
	}
}
