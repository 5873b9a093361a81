package com.selberix.objects.reflect;

/**
 * The type of a typed element: a field, an argument or a method result.
 */
public interface CacheElementInfo {

	String getJavaTypeName();

	/** The client type id of the element's type: 0 no value, 4 an object, others a literal. */
	int getClientTypeId();

	/** The java.sql.Types code of the element's type. */
	int getJDBCType();
}
