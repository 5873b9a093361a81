package com.selberix.objects.reflect;

/**
 * The kind tests of a typed element (a property, an argument, a column), read from its
 * TypeModifiers bits.
 */
public abstract class AbstractTypeInfoImpl implements TypeModifiers {

	public abstract int getTypeModifiers();

	private boolean has(int bits) {
		return (getTypeModifiers() & bits) != 0;
	}

	public boolean isCollection() {
		return TypeModifierHelper.isCollection(getTypeModifiers());
	}

	public boolean isList() {
		return has(LIST);
	}

	/** A keyed collection (an array), not a list. */
	public boolean isTrulyArray() {
		return has(ARRAY);
	}

	public boolean isStream() {
		return has(STREAM);
	}

	public boolean isBinaryStream() {
		return has(BINARY_STREAM);
	}

	public boolean isCharacterStream() {
		return has(CHARACTER_STREAM);
	}

	public boolean isElementDatatype() {
		return TypeModifierHelper.isDatatype(getTypeModifiers());
	}

	public boolean isElementObject() {
		return has(OBJECT);
	}

	public boolean isElementPersistent() {
		return TypeModifierHelper.isPersistent(getTypeModifiers());
	}

	public boolean isListOfDatatypes() {
		return isList() && isElementDatatype();
	}

	public boolean isArrayOfDatatypes() {
		return isTrulyArray() && isElementDatatype();
	}

	public boolean isListOfObjects() {
		return isList() && isElementObject();
	}

	public boolean isArrayOfObjects() {
		return isTrulyArray() && isElementObject();
	}
}
