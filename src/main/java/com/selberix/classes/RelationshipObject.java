package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheException;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Java handle for %Library.RelationshipObject: the objects on the many side of a relationship,
 * by key. The light binding gives it a Java list instead of a server object; the keys are then
 * the positions 1, 2, ...
 */
public class RelationshipObject extends ArrayProjection {
	private static String CACHE_CLASS_NAME = "%Library.RelationshipObject";

	private List mList;
	private SysDatabase mDB;

	public RelationshipObject(CacheObject obj) throws CacheException {
		super(obj);
	}

	public RelationshipObject(List list, SysDatabase db) {
		super(null);
		mList = list;
		mDB = db;
	}

	public SysDatabase getDatabase() {
		return mList != null ? mDB : super.getDatabase();
	}

	protected Object elementAt(String key) throws CacheException {
		if (mList != null) {
			int i = Integer.parseInt(key) - 1;
			return i >= 0 && i < mList.size() ? mList.get(i) : null;
		}
		return ListProjection.toObject(getDatabase(), call("GetAt", new Dataholder[] {new Dataholder(key)}));
	}

	protected Dataholder holder(Object element) {
		return new Dataholder((ObjectHandle) element);
	}

	public int size() {
		return mList != null ? mList.size() : super.size();
	}

	/**
	 * The related objects in key order.
	 */
	public List asList() {
		return mList != null ? mList : new ArrayList(values());
	}

	/**
	 * The related objects in key order; remove() takes one out of the relationship.
	 */
	public Iterator iterator() {
		return values().iterator();
	}

	/**
	 * Removes the object under key from the relationship.
	 */
	public void _removeAt(Object key) throws CacheException {
		if (mList != null)
			mList.remove(Integer.parseInt(key.toString()) - 1);
		else
			call("RemoveAt", new Dataholder[] {new Dataholder(key.toString())});
	}

	public Set entrySet() {
		if (mList == null)
			return super.entrySet();
		return new AbstractSet() {
			public int size() {
				return mList.size();
			}

			public Iterator iterator() {
				final Iterator it = mList.iterator();
				return new Iterator() {
					private int mKey = 0;

					public boolean hasNext() {
						return it.hasNext();
					}

					public Object next() {
						Object element = it.next();
						return new AbstractMap.SimpleEntry(String.valueOf(++mKey), element);
					}

					public void remove() {
						it.remove();
						mKey--;
					}
				};
			}
		};
	}
}
