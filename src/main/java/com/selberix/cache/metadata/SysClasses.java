package com.selberix.cache.metadata;

/**
 * Java classes that have a system counterpart "com.selberix.classes.Sys" + simple name, used to
 * verify them against the server. SYS_CLASSES is sorted for binary search.
 */
public interface SysClasses {

	String[] SYS_CLASSES = {
		"com.selberix.classes.ArrayOfDataTypes",
		"com.selberix.classes.ArrayOfObjects",
		"com.selberix.classes.ListOfDataTypes",
		"com.selberix.classes.ListOfObjects"
	};

	/**
	 * Position of the simple name in each entry of SYS_CLASSES.
	 */
	int SYS_CLASSES_NAME_POS = "com.selberix.classes.".length();
}
