package com.selberix.cache.quick;

/**
 * Collection type codes of light binding fields (ColumnBasedField.getCollectionType()) and the
 * element kinds of child tables.
 */
public interface Mappings {
	int COLL_NONE = 0;
	int COLL_ARRAY = 1;
	int COLL_LIST = 8;
	int COLL_PARENT_CHILD = 19;
	int COLL_ONE_TO_MANY = 21;
	int COLL_BINARY_STREAM = 32;
	int COLL_CHARACTER_STREAM = 64;
}
