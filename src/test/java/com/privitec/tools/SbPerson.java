/*
 * Holds a name and an SbAddress home behind getters and setters.
 */
package com.privitec.tools;

/** A class that SchemaBuilderTest maps. */
public class SbPerson {
	private String name;
	private SbAddress home;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SbAddress getHome() {
		return home;
	}

	public void setHome(SbAddress home) {
		this.home = home;
	}
}
