package com.selberix.objects.reflect;

/**
 * Bits of the type modifier of a class, a property, an argument or a column: the collection kind,
 * the stream kind and the kind of the (element) class.
 */
public interface TypeModifiers {

	int ARRAY = 0x1;
	int LIST = 0x8;
	int COLLECTION = ARRAY | LIST;
	int RELATIONSHIP = 0x10;
	int BINARY_STREAM = 0x20;
	int CHARACTER_STREAM = 0x40;
	int STREAM = BINARY_STREAM | CHARACTER_STREAM;
	int DATATYPE = 0x100;
	int OBJECT = 0x200;
	int PERSISTENT = 0x1000 | OBJECT;
	int SERIAL = 0x2000 | OBJECT;
}
