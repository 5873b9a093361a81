package com.privitec.tools;

/** The class SbPerson refers to. */
public class SbAddress {
	private String city;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
