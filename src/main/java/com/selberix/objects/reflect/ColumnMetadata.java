package com.selberix.objects.reflect;

/**
 * The description of a table column as the generators read it.
 */
public interface ColumnMetadata {

	String getName();

	int getNumber();

	String getExternalName();

	int getJDBCType();

	String getNativeClass();

	/** The name of the setter that writes the column's value into a list. */
	String getInvoker();

	int getDataTypeColumn();

	boolean isRowIdColumn();

	boolean isXClassName();

	boolean isInsertable();

	boolean isForSerialField();

	boolean isStream();

	boolean isCollection();

	boolean isListOfDatatypes();

	boolean isArrayOfDatatypes();

	boolean isElementDatatype();

	boolean isElementObject();

	boolean isElementPersistent();
}
