package com.privitec.tools;

import java.util.List;

/** A class that SchemaBuilderTest maps by its Hibernate descriptor, SbItem.hbm.xml. */
public class SbItem {
	private long id;
	private int version;
	private String title;
	private List tags;
	private String note;
}
