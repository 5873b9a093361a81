package com.selberix.cache.quick;

import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.TypeModifierHelper;

/**
 * A light binding field held in one column of its class's table, or for a serial class in one
 * element of its serial storage.
 */
class SimpleField extends QuickCacheField {

	SimpleField(QuickCacheClassNew cc, JavaPropDef pd, boolean forSerialStorage) throws CacheException {
		super(cc, pd, forSerialStorage);
	}

	public boolean isOneToManyRelationship() {
		return getCollectionType() == Mappings.COLL_ONE_TO_MANY;
	}

	public boolean isElementPersistent() {
		return isCollection() && TypeModifierHelper.isPersistent(getTypeModifiers());
	}

	public boolean isElementSerial() {
		return isCollection() && TypeModifierHelper.isSerial(getTypeModifiers());
	}

	public boolean isObject() {
		return !isLiteral() && !isCollection();
	}

	/**
	 * Only a field that holds an embedded object has child fields.
	 */
	public ColumnBasedField getChildField(CacheField embeddedProperty) throws CacheException {
		return null;
	}

	/**
	 * The projection names the column of embedded property City of field Home "Home_City".
	 */
	public String columnNameForEmbProp(String property) {
		return getName() + "_" + property;
	}
}
