/*
 * Checks that GenericsProcessor.getCollectionElementType reads the type argument of a field's
 * generic type through a PersistentPropertyDescriptor built from that field. For a Map the value
 * type is expected (Integer), a raw List gives null, and a nested type argument raises
 * IllegalArgumentException unless the boolean flag is true.
 */
package com.privitec.tools.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class GenericsProcessorTest {

	static class Holder {
		List<String> names;
		Map<String, Integer> counts;
		List<List<String>> nested;
		List raw;
	}

	private static PersistentPropertyDescriptor prop(String name) throws Exception {
		// Holder's fields are package-private, so getDeclaredField is needed; getField finds only
		// public fields.
		return new PersistentPropertyDescriptor(Holder.class, Holder.class.getDeclaredField(name));
	}

	@Test
	public void readsTheElementTypeOfAFieldProperty() throws Exception {
		assertEquals(List.class, prop("names").getPropertyType());
		assertEquals(String.class, GenericsProcessor.getCollectionElementType(prop("names"), false));
		assertEquals(Integer.class, GenericsProcessor.getCollectionElementType(prop("counts"), false));
		assertNull(GenericsProcessor.getCollectionElementType(prop("raw"), false));
	}

	@Test(expected = IllegalArgumentException.class)
	public void rejectsNestedGenericsUnlessIgnored() throws Exception {
		// With the flag true, List<List<String>> yields the outer element type List instead of
		// failing; the call below without the flag must then throw for the test to pass.
		assertEquals(List.class, GenericsProcessor.getCollectionElementType(prop("nested"), true));
		GenericsProcessor.getCollectionElementType(prop("nested"), false);
	}
}
