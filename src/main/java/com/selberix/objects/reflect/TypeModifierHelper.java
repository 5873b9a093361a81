/*
 * Answers kind questions about a TypeModifiers value by masking its bits.
 */
package com.selberix.objects.reflect;

/**
 * Tests on TypeModifiers bits.
 */
public final class TypeModifierHelper implements TypeModifiers {

	public static boolean isCollection(int modifier) {
		return (modifier & COLLECTION) != 0;
	}

	public static boolean isDatatype(int modifier) {
		return (modifier & DATATYPE) != 0;
	}

	/**
	 * Both PERSISTENT bits must be set, so 0x1200 passes and OBJECT alone (0x200) fails. isSerial
	 * works the same way.
	 */
	public static boolean isPersistent(int modifier) {
		return (modifier & PERSISTENT) == PERSISTENT;
	}

	public static boolean isSerial(int modifier) {
		return (modifier & SERIAL) == SERIAL;
	}
}
