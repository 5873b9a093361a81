package com.selberix.cache.quick;

import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;

/**
 * A field of a TableBasedClass: a column of its table, a child table, or an element of serial
 * storage.
 */
public interface ColumnBasedField extends CacheField {

	String getName();

	SQLColumn getSQLColumn();

	/** 1-based position of the column in a loaded row; negative when the field has no column. */
	int getColumnIndexForGet() throws CacheException;

	/** 0-based position of the value in a saved row; negative when the field has no column. */
	int getColumnIndexForSet() throws CacheException;

	/** 0-based position in the serial storage of the declaring class. */
	int getSerialStorageIndex();

	boolean isEmbedded();

	/** Mappings.COLL_*: 0 none, 1 array, 8 list, 19/21 relationships, 32/64 streams. */
	int getCollectionType();

	boolean isRelationship();

	/** A relationship to many children kept in the other class's table (collection type 21). */
	boolean isOneToManyRelationship();

	/** The collection's elements are persistent objects, kept by id. */
	boolean isElementPersistent();

	/** The collection's elements are serial (embedded) objects. */
	boolean isElementSerial();

	/** Not a literal and not a collection: a reference or an embedded object. */
	boolean isObject();

	boolean isChildTable();

	String getChildTableName() throws CacheException;

	TableMetadata getChildTableMetadata() throws CacheException;

	/**
	 * For a field of an embedded object, the field of the owner's table that holds the given
	 * property of the embedded object; null when there is none.
	 */
	ColumnBasedField getChildField(CacheField embeddedProperty) throws CacheException;

	/** The owner table's column name for a property of the embedded object this field holds. */
	String columnNameForEmbProp(String property);
}
