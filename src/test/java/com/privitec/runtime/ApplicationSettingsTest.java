/*
 * Checks that ApplicationSettings rejects a constant from the wrong family. A fetch policy given
 * as the access policy throws IllegalArgumentException and leaves the reflection access method in
 * place. An access-method constant given as the client cache type throws as well.
 */
package com.privitec.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.privitec.ObjectManager;

import org.junit.Test;

public class ApplicationSettingsTest {

	@Test
	public void rejectsAFetchPolicyAsAccessMethodAndKeepsTheOldValue() {
		ApplicationSettings settings = new ApplicationSettings();
		settings.setAccessPolicy(ObjectManager.ACCESS_METHOD_USE_REFLECTION);
		try {
			settings.setAccessPolicy(ObjectManager.FETCH_POLICY_EAGER);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(ObjectManager.ACCESS_METHOD_USE_REFLECTION, settings.getAccessMethod());
		try {
			settings.setClientCacheType(ObjectManager.ACCESS_METHOD_GENERATE_HELPERS);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
