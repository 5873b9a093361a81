/*
 * Checks TypeMap's static translations between Java class names and server class and type names in
 * both directions, its test for Java data types, and that changes to a map from getCacheTypes do
 * not carry into the next call.
 */
package com.selberix.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TypeMapTest {

	@Test
	public void mapsNamesAndTypes() {
		// Dots and letters pass through while each '_' and '$' is replaced, turning a.b_c$D into
		// a.bucdD.
		assertEquals("a.bucdD", TypeMap.getCacheClassName("a.b_c$D"));
		// A name already starting with % is taken as a server name and returned unchanged.
		assertEquals("%Library.ObjectHandle", TypeMap.getCacheClassName("%Library.ObjectHandle"));
		assertEquals("%Library.Integer", TypeMap.getCacheTypes().get("java.lang.Long"));
		assertEquals(int.class, TypeMap.getJavaClass("%Library.Integer"));
		// A server name with no Java mapping gives null rather than an exception.
		assertNull(TypeMap.getJavaClass("a.B"));
		assertTrue(TypeMap.isJavaDataType("char"));
		assertFalse(TypeMap.isJavaDataType("java.lang.Object"));
		// callers add to the map they get, which must not change the next one
		TypeMap.getCacheTypes().put("x.Y", "x.Y");
		assertNull(TypeMap.getCacheTypes().get("x.Y"));
	}
}
