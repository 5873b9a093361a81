/*
 * A by-reference object argument; the server's answer comes back as a Java instance of the
 * returned object.
 */
package com.selberix.objects;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.classes.ObjectHandle;

public class ObjectHandleHolder extends Holder {

	public ObjectHandle value;

	public ObjectHandleHolder(ObjectHandle value) {
		this.value = value;
	}

	public void set(ObjectHandle value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Dataholder value) throws CacheException {
		CacheObject object = value.getCacheObject();
		// A null server object leaves value null rather than calling newJavaInstance.
		this.value = object == null ? null : (ObjectHandle) object.newJavaInstance();
	}
}
