package com.selberix.cache.quick;

import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheField;

import java.util.HashMap;
import java.util.Map;

/**
 * A field holding an embedded (serial) object. In a table its properties are columns of the
 * owner's table, bound here as child fields by property name; in serial storage the object is one
 * element.
 */
class FieldForEmeddedObj extends SimpleField {

	private Map mChildren = new HashMap();

	FieldForEmeddedObj(QuickCacheClassNew cc, JavaPropDef pd, boolean forSerialStorage) throws CacheException {
		super(cc, pd, forSerialStorage);
	}

	/**
	 * child is a field of the embedded class bound to a column of the owner's table.
	 */
	void addChild(QuickCacheField child) {
		mChildren.put(child.getName(), child);
	}

	public ColumnBasedField getChildField(CacheField embeddedProperty) throws CacheException {
		if (embeddedProperty == null)
			return null;
		return (ColumnBasedField) mChildren.get(embeddedProperty.getName());
	}
}
