package com.selberix.cache;

import java.util.Map;

/**
 * Base of databases that can hand out Java objects which server objects stand for, by the handle
 * that the server object carries.
 */
public abstract class ExternalObjectProvider {
	/** Handle to Java object; null when this database maps no external objects. */
	protected Map mObjectMapper;

	public boolean hasObjectMapper() {
		return mObjectMapper != null;
	}

	public Object getExternalObject(Object handle) {
		return mObjectMapper == null ? null : mObjectMapper.get(handle);
	}
}
