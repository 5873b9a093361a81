package com.privitec.tools;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/** An entity whose key column SchemaBuilderTest reads by its own name. */
@Entity
@Table(name = "BOOKS")
public class SbBook {
	@Id
	@Column(name = "BOOK_TITLE")
	String title;
}
