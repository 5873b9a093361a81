/*
 * Gives SchemaBuilderTest a JPA entity: table ORDERS, generated id, version, bounded non-null
 * number, lines and an unmapped note.
 */
package com.privitec.tools;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.Version;

/** An entity that SchemaBuilderTest maps by its JPA annotations. */
@Entity
@Table(name = "ORDERS")
public class SbOrder {
	@Id
	@GeneratedValue
	private Long id;
	@Version
	private int version;
	@Column(length = 20, nullable = false)
	private String number;
	/**
	 * A raw List gives no element type, so targetEntity names SbLine.
	 */
	@OneToMany(targetEntity = SbLine.class)
	private List lines;
	@Transient
	private String note;
}
