/*
 * Maps java.util.Map calls onto instance methods of the server array held in mInternal. size runs
 * Count, put runs SetAt and remove runs RemoveAt, and the last two call the changed hook
 * afterwards. get is delegated to the subclass's elementAt. Iteration first collects every key by
 * walking Next, then fetches each value only when its entry is produced.
 */
package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheCollectionException;
import com.selberix.objects.CacheException;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A server array (keyed collection) as a java.util.Map with String keys, in the server's key
 * order. Server errors come as CacheCollectionException.
 */
abstract class ArrayProjection extends AbstractMap implements ObjectHandle, Serializable {
	protected CacheObject mInternal;

	ArrayProjection(CacheObject obj) {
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

	/** The element under key. */
	protected abstract Object elementAt(String key) throws CacheException;

	protected abstract Dataholder holder(Object element);

	/** Called after the server array changed. */
	protected void changed() throws CacheException {
	}

	Dataholder call(String method, Dataholder[] args) throws CacheException {
		return mInternal.runInstanceMethod(method, args, 0);
	}

	public int size() {
		try {
			return call("Count", new Dataholder[0]).getIntValue();
		} catch (CacheException e) {
			throw new CacheCollectionException(e);
		}
	}

	public Object get(Object key) {
		try {
			// A null key gives null with no server call. Any other key is turned into its string,
			// so Integer 3 and "3" name the same element.
			return key == null ? null : elementAt(key.toString());
		} catch (CacheException e) {
			throw new CacheCollectionException(e);
		}
	}

	public Object put(Object key, Object value) {
		// The old value is read first, which costs an extra server call, because the Map contract
		// returns the previous value.
		Object old = get(key);
		try {
			// The arguments go value first, then key. A null key gets past get but then fails on
			// toString before SetAt is sent.
			getDatabase().parseStatus(call("SetAt", new Dataholder[] {holder(value), new Dataholder(key.toString())}));
			changed();
		} catch (CacheException e) {
			throw new CacheCollectionException(e);
		}
		return old;
	}

	public Object remove(Object key) {
		Object old = get(key);
		try {
			call("RemoveAt", new Dataholder[] {new Dataholder(key.toString())});
			// changed runs only when RemoveAt did not throw, so subclasses reset their state after
			// a completed change.
			changed();
		} catch (CacheException e) {
			throw new CacheCollectionException(e);
		}
		return old;
	}

	/** The keys in server order, walked with Next from "". */
	List keys() throws CacheException {
		List keys = new ArrayList();
		// The empty string starts the walk, and each call returns the key after the one given.
		// Example: for keys a and b, the walk goes "" to a, a to b, and b to "", which ends it
		// with [a, b].
		String key = "";
		while (true) {
			key = call("Next", new Dataholder[] {new Dataholder(key)}).getString();
			if (key == null || key.length() == 0)
				return keys;
			keys.add(key);
		}
	}

	public Set entrySet() {
		return new AbstractSet() {
			public int size() {
				return ArrayProjection.this.size();
			}

			public Iterator iterator() {
				final List keys;
				try {
					// Keys are read once per iterator, so keys added later are not visited.
					keys = keys();
				} catch (CacheException e) {
					throw new CacheCollectionException(e);
				}
				return new Iterator() {
					private int mNext = 0;

					public boolean hasNext() {
						return mNext < keys.size();
					}

					public Object next() {
						Object key = keys.get(mNext++);
						// Each value is fetched from the server when next is called, not when the
						// keys were read.
						return new AbstractMap.SimpleEntry(key, get(key));
					}

					public void remove() {
						// Removes the key last returned by next. Called before any next,
						// keys.get(-1) throws.
						ArrayProjection.this.remove(keys.get(mNext - 1));
					}
				};
			}
		};
	}
}
