package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.privitec.runtime.DetachedObjectsManager;
import com.privitec.runtime.JalapenoHelperInterface;
import com.privitec.runtime.ObjectCopierFromPojo;
import com.privitec.runtime.ObjectFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Root of the Java projections of server classes. It holds the binding's object (mInternal) and
 * copies values between the server object and plain Java objects (POJOs): detach, copyTo and
 * attach.
 */
public abstract class CacheRootObject implements ObjectHandle, Serializable {
	protected CacheObject mInternal;

	protected CacheRootObject(CacheObject obj) throws CacheException {
		mInternal = obj;
	}

	public CacheObject getProxy() {
		return mInternal;
	}

	public int getOref() throws CacheException {
		return mInternal.getOref();
	}

	public Object getZRef() throws CacheException {
		return mInternal.getZRef();
	}

	public SysDatabase getDatabase() {
		return mInternal.getDatabase();
	}

	public CacheClass getCacheClass() throws CacheException {
		return mInternal.getCacheClass();
	}

	/**
	 * Closes the server object when this handle is done with it.
	 */
	public void release() throws CacheException {
		mInternal.forceClose();
	}

	public boolean equals(Object o) {
		return (o instanceof CacheRootObject) && mInternal.equals(((CacheRootObject) o).mInternal);
	}

	public int hashCode() {
		return mInternal.hashCode();
	}

	/**
	 * A new POJO of this object's class with this object's values.
	 *
	 * @param allowProxy true lets referenced objects come as lazy proxies
	 */
	public Object detach(boolean allowProxy) throws Exception {
		CacheClass cc = getCacheClass();
		Object pojo = manager().getObjectFactory().newPOJO(pojoClass(cc), cc, this, false);
		copyTo(pojo, new HashMap(), allowProxy);
		return pojo;
	}

	/**
	 * Copies every property into pojo. Referenced objects become POJOs too; copied maps each
	 * object done so far to its POJO, so a graph is copied once.
	 */
	public void copyTo(Object pojo, Map copied, boolean allowProxy) throws Exception {
		copied.put(this, pojo);
		CacheClass cc = getCacheClass();
		JalapenoHelperInterface helper = helper(cc);
		// a stored object's id goes to the POJO's id placeholder
		if (this instanceof Persistent && helper.hasIdPlaceholder() && mInternal.getId() != null)
			helper.setPojoId(pojo, mInternal.getId());
		CacheField[] fields = cc.getFields();
		for (int i = 0; i < fields.length; i++) {
			CacheField f = fields[i];
			Object v = f.get(this);
			if (v instanceof Map) {
				Map m = manager().getObjectFactory().newMap(helper.getJavaType(f.getII()));
				Iterator it = ((Map) v).entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry e = (Map.Entry) it.next();
					m.put(e.getKey(), toPojo(e.getValue(), copied, allowProxy));
				}
				v = m;
			} else if (v instanceof Collection) {
				Collection c = manager().getObjectFactory().newList(helper.getJavaType(f.getII()), false);
				Iterator it = ((Collection) v).iterator();
				while (it.hasNext())
					c.add(toPojo(it.next(), copied, allowProxy));
				v = c;
			} else {
				v = toPojo(v, copied, allowProxy);
			}
			helper.set(pojo, f.getII(), v);
		}
	}

	/**
	 * Copies this object's values into pojo, with referenced objects as lazy proxies where the
	 * fetch policy allows.
	 */
	public void swizzleOneLevel(Object pojo) throws Exception {
		copyTo(pojo, new HashMap(), true);
	}

	private Object toPojo(Object v, Map copied, boolean allowProxy) throws Exception {
		if (!(v instanceof CacheRootObject))
			return v;
		CacheRootObject ro = (CacheRootObject) v;
		if (copied.containsKey(ro))
			return copied.get(ro);
		CacheClass cc = ro.getCacheClass();
		Object pojo = manager().getObjectFactory().newPOJO(pojoClass(cc), cc, ro, allowProxy);
		if (ro instanceof Persistent)
			manager().register(ro, pojo);
		if (ObjectFactory.isProxy(pojo)) {
			copied.put(ro, pojo);
		} else {
			ro.copyTo(pojo, copied, allowProxy);
		}
		return pojo;
	}

	/**
	 * Copies pojo's properties into this object.
	 *
	 * @param recurse true copies referenced POJOs into their objects as well; otherwise only
	 *        references without an object yet are copied
	 * @return each POJO attached, mapped to its object
	 */
	public Map attach(Object pojo, boolean recurse) throws Exception {
		Map traversed = new HashMap();
		attachFields(pojo, traversed, null, recurse, false);
		return traversed;
	}

	/**
	 * As attach, with the required properties only and no recursion.
	 */
	public Map attachRequiredProperties(Object pojo) throws Exception {
		Map traversed = new HashMap();
		attachFields(pojo, traversed, null, false, true);
		return traversed;
	}

	/**
	 * Deep attach that records the POJOs and their objects in copier.
	 */
	public void attach(Object pojo, ObjectCopierFromPojo copier) throws Exception {
		attachFields(pojo, null, copier, true, false);
	}

	private void attachFields(Object pojo, Map traversed, ObjectCopierFromPojo copier, boolean recurse,
		boolean requiredOnly) throws Exception {
		if (copier != null)
			copier.traversed(pojo, this);
		else
			traversed.put(pojo, this);
		CacheClass cc = getCacheClass();
		JalapenoHelperInterface helper = helper(cc);
		CacheField[] fields = cc.getFields();
		for (int i = 0; i < fields.length; i++) {
			CacheField f = fields[i];
			if (requiredOnly && !f.isRequired())
				continue;
			Object v = helper.get(pojo, f.getII());
			// values, streams and collections of values go as they are
			if (v != null && !f.isStream()) {
				if (!f.isCollection()) {
					if (!f.isLiteral())
						v = toObject(v, traversed, copier, recurse);
				} else if (!f.isElementDatatype()) {
					v = toObjects(v, traversed, copier, recurse);
				}
			}
			f.set(this, v);
		}
	}

	/**
	 * A map or collection of POJOs as one of their objects.
	 */
	private Object toObjects(Object v, Map traversed, ObjectCopierFromPojo copier, boolean recurse)
		throws Exception {
		if (v instanceof Map) {
			Map m = new HashMap();
			Iterator it = ((Map) v).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				m.put(e.getKey(), toObject(e.getValue(), traversed, copier, recurse));
			}
			return m;
		}
		List l = new ArrayList();
		Iterator it = ((Collection) v).iterator();
		while (it.hasNext())
			l.add(toObject(it.next(), traversed, copier, recurse));
		return l;
	}

	private Object toObject(Object pojo, Map traversed, ObjectCopierFromPojo copier, boolean recurse)
		throws Exception {
		if (pojo == null || pojo instanceof ObjectHandle)
			return pojo;
		Object done = copier != null ? copier.getTraversed(pojo) : traversed.get(pojo);
		if (done != null)
			return done;
		DetachedObjectsManager manager = manager();
		CacheRootObject ro = manager.findProxy(pojo, false);
		boolean created = ro == null;
		if (created)
			ro = (CacheRootObject) manager.findImplementation(pojo.getClass()).newInstance((String) null);
		if (created || recurse) {
			ro.attachFields(pojo, traversed, copier, recurse, false);
		} else if (copier != null) {
			copier.traversed(pojo, ro);
		} else {
			traversed.put(pojo, ro);
		}
		return ro;
	}

	private DetachedObjectsManager manager() {
		return getDatabase().getDetachedObjectsManager();
	}

	private JalapenoHelperInterface helper(CacheClass cc) throws Exception {
		return manager().getObjectFactory().getHelper(cc, getDatabase().getClassLoader());
	}

	private Class pojoClass(CacheClass cc) throws CacheException, ClassNotFoundException {
		ClassLoader loader = getDatabase().getClassLoader();
		if (loader == null)
			loader = getClass().getClassLoader();
		return Class.forName(cc.getJavaPojoName(), true, loader);
	}
}
