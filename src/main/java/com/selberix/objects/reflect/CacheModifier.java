package com.selberix.objects.reflect;

/**
 * Bits of the modifier of a method, an argument or a property, and tests on them.
 */
public final class CacheModifier {

	public static final int STATIC = 0x1;
	public static final int BY_REFERENCE = 0x2;
	public static final int HAS_DEFAULT = 0x4;
	public static final int RETURNS_VALUE = 0x8;
	public static final int LITERAL = 0x10;
	public static final int READ_ONLY = 0x40;

	public static boolean isStatic(int modifier) {
		return (modifier & STATIC) != 0;
	}

	public static boolean byReference(int modifier) {
		return (modifier & BY_REFERENCE) != 0;
	}

	public static boolean returnsValue(int modifier) {
		return (modifier & RETURNS_VALUE) != 0;
	}

	public static boolean isLiteral(int modifier) {
		return (modifier & LITERAL) != 0;
	}

	public static boolean isReadOnly(int modifier) {
		return (modifier & READ_ONLY) != 0;
	}
}
