package com.privitec.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.privitec.ObjectManager;

import org.junit.Test;

public class ApplicationSettingsTest {

	@Test
	public void acceptsTheObjectManagerConstantsEachSetterIsFor() {
		ApplicationSettings settings = new ApplicationSettings();
		assertEquals(0, settings.setFetchPolicy(ObjectManager.FETCH_POLICY_LAZY));
		assertEquals(ObjectManager.FETCH_POLICY_LAZY, settings.setFetchPolicy(ObjectManager.FETCH_POLICY_REFETCH_AFTER_SAVE));
		settings.setClientCacheType(ObjectManager.CLIENT_CACHE_WEAK);
		assertEquals(ObjectManager.CLIENT_CACHE_WEAK, settings.getClientCacheType());
		settings.setAccessPolicy(ObjectManager.ACCESS_METHOD_FLEXIBLE);
		assertEquals(ObjectManager.ACCESS_METHOD_FLEXIBLE, settings.getAccessMethod());
	}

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
