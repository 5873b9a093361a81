/*
 * Checks that FlagParser splits a slash-separated flag string into key-value pairs and gives an
 * empty map for an empty string and 1 for a bare flag. It also checks that what GenFlags.toString
 * writes parses back to the same string.
 */
package com.selberix.codegenerator.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selberix.objects.CacheException;

import java.util.HashMap;

import org.junit.Test;

public class FlagParserTest {

	@Test
	public void parsesPairs() throws CacheException {
		HashMap h = new FlagParser("/documatichost=h1/newcollections=0").getKeyValuePairs();
		assertEquals("h1", h.get("documatichost"));
		assertEquals("0", h.get("newcollections"));
		assertTrue(new FlagParser("").getKeyValuePairs().isEmpty());
		// a flag without a value is switched on
		assertEquals("1", new FlagParser("/primitivedatatypes").getKeyValuePairs().get("primitivedatatypes"));
		// the flags GenFlags writes read back the same
		GenFlags g = new GenFlags("/newcollections=0/primitivedatatypes=1", "h", "7");
		assertEquals(g.toString(), new GenFlags(g.toString(), null, null).toString());
	}
}
