package com.selberix.cache.quick;

/**
 * Collection type codes of light binding fields (ColumnBasedField.getCollectionType()).
 */
public interface Mappings {
	int COLL_ARRAY = 1;
	int COLL_LIST = 8;
	int COLL_ONE_TO_MANY = 21;
}
