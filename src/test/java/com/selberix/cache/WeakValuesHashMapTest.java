/*
 * Checks that the map from WeakValuesHashMap.create(false) drops an entry once its value has been
 * garbage collected, and that a map dropped without close() is itself collected. System.gc does
 * not force a collection, so each loop tries up to 250 times with 20 ms pauses, about five seconds
 * in all, before the assertion.
 */
package com.selberix.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.junit.Test;

/** The weak client cache's map of the object manager. */
public class WeakValuesHashMapTest {

	@Test
	public void aCollectedValueIsRemovedAndADroppedMapIsCollected() throws Exception {
		Map map = WeakValuesHashMap.create(false);
		// No other reference to the value exists, so only the map's weak reference holds it.
		map.put("k", new Object());
		for (int i = 0; i < 250 && map.containsKey("k"); i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertFalse(map.containsKey("k"));
		// dropped without close()
		WeakReference dropped = new WeakReference(map);
		map = null;
		for (int i = 0; i < 250 && dropped.get() != null; i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertNull(dropped.get());
	}
}
