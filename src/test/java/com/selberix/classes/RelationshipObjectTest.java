/*
 * Checks that a RelationshipObject over the list a, b, c, after its first entry is removed through
 * the entry-set iterator, reports the next entry's key so that elementAt and _removeAt on that key
 * reach the same element, b.
 */
package com.selberix.classes;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

/** A list-backed relationship: entries removed through the iterator keep the later keys in step. */
public class RelationshipObjectTest {

	@Test
	public void keysAfterRemovalThroughIteratorMatchPositions() throws Exception {
		RelationshipObject rel = new RelationshipObject(new ArrayList(Arrays.asList(new String[] {"a", "b", "c"})), null);
		Iterator it = rel.entrySet().iterator();
		it.next();
		it.remove();
		Map.Entry e = (Map.Entry) it.next();
		assertEquals("b", e.getValue());
		assertEquals("b", rel.elementAt((String) e.getKey()));
		// Removing b by the key the iterator gave must leave only c; a key still counting from the
		// removed a would point at c instead.
		rel._removeAt(e.getKey());
		assertEquals(Arrays.asList(new String[] {"c"}), rel.asList());
	}
}
