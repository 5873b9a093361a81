/*
 * Gives fixed answers to the CacheField questions about accessors, computation, keys, child tables
 * and collections, so a concrete field only supplies its name, type and value access. Every method
 * here returns null or false; a subclass whose field has a getter, a child table or a collection
 * must override the matching methods together.
 */
package com.selberix.cache.metadata;

import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.TableMetadata;

/**
 * The common part of the fields that hold a single literal value: no accessor methods,
 * computation, key, child table, relationship or collection. SerialField overrides the type
 * questions.
 */
public abstract class PlainField implements CacheField {

	public String getGetter() {
		return null;
	}

	public String getInverseFieldName() {
		return null;
	}

	public TableMetadata getChildTableMetadata() {
		return null;
	}

	public boolean definedGet() {
		return false;
	}

	public boolean hasGet() {
		return false;
	}

	public boolean hasGetAsMethod() {
		return false;
	}

	public boolean hasSet() {
		return false;
	}

	public boolean hasSetAsMethod() {
		return false;
	}

	public boolean isCalculated() {
		return false;
	}

	public boolean isChildTable() {
		return false;
	}

	public boolean isIncludedInBestKey() {
		return false;
	}

	public boolean isRequired() {
		return false;
	}

	public boolean isTransient() {
		return false;
	}

	public String getElementTypeName() {
		return null;
	}

	public String getGetAccessorName() {
		return null;
	}

	public boolean isArrayOfDatatypes() {
		return false;
	}

	public boolean isArrayOfObjects() {
		return false;
	}

	/**
	 * Kept false to agree with a collection type of 0, as ColumnOnlyField reports; a subclass with
	 * a nonzero collection type needs this and the list and array tests overridden as well.
	 */
	public boolean isCollection() {
		return false;
	}

	public boolean isElementDatatype() {
		return false;
	}

	public boolean isList() {
		return false;
	}

	public boolean isListOfDatatypes() {
		return false;
	}

	public boolean isListOfObjects() {
		return false;
	}

	public boolean isPersistent() {
		return false;
	}

	public boolean isSerial() {
		return false;
	}

	public boolean isTrulyArray() {
		return false;
	}
}
