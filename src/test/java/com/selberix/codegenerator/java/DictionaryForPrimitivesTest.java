/*
 * Checks that DictionaryForPrimitives maps wrapper types, accessors and mutators only when
 * GenFlags carries /primitivedatatypes=1. With the flag, java.lang.Integer becomes int and
 * getInteger becomes getIntValue(); without it, the wrapper stays and setInteger becomes
 * setIntegerWrapper. String passes through unchanged either way, and an unknown type such as
 * a.Custom has no accessor.
 */
package com.selberix.codegenerator.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DictionaryForPrimitivesTest {

	@Test
	public void primitivesOnlyWithTheFlag() throws Exception {
		DictionaryForPrimitives prim = new DictionaryForPrimitives(new GenFlags("/primitivedatatypes=1", null, null));
		DictionaryForPrimitives wrap = new DictionaryForPrimitives(new GenFlags("", null, null));
		assertEquals("int", prim.getType("java.lang.Integer"));
		assertEquals("java.lang.Integer", wrap.getType("java.lang.Integer"));
		assertEquals("java.lang.String", prim.getType("java.lang.String"));
		assertEquals("getIntValue()", prim.getAccessor("getInteger"));
		assertEquals("getInteger()", wrap.getAccessor("getInteger"));
		assertEquals("getString()", prim.getAccessor("getString"));
		assertEquals("setIntegerWrapper", wrap.getMutator("setInteger"));
		assertEquals("setInteger", prim.getMutator("setInteger"));
		assertEquals("setString", wrap.getMutator("setString"));
		assertEquals("getDoubleValue()", prim.getAccessor("java.lang.Double", "x"));
		assertNull(prim.getAccessor("a.Custom", ""));
	}
}
