package com.privitec.tools;

import javax.persistence.Entity;
import javax.persistence.Id;

/** The entity of SbOrder's lines; its id is assigned. */
@Entity
public class SbLine {
	@Id
	private String code;
	private int quantity;
}
