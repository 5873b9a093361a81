/*
 * Starts one JavaGateway process for the whole class through GatewayProcess and opens a single
 * StandInGatewayClient session. It then provokes errors: an unknown class, an unknown method, a
 * released object, an exception inside the called method and a missing jar. Each must surface as a
 * GatewayException whose message holds the expected text, and assertError then pings the same
 * session to show it still answers. Because every test shares that session, one that broke it
 * would also fail the tests after it.
 */
package com.selberix.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInGatewayClient;

/** Errors come back as an EXCEPTION_RAISED reply with the stack trace, and the session goes on. */
public class GatewayErrorsTest {

	private static GatewayProcess gw;
	private static StandInGatewayClient c;

	@BeforeClass
	public static void start() throws Exception {
		gw = new GatewayProcess("com.selberix.gateway.JavaGateway");
		c = gw.client();
		c.connect("USER", new String[0], true, 0);
	}

	@AfterClass
	public static void stop() throws Exception {
		// c is null when client() or the constructor failed before it was set, and then only the
		// process is stopped.
		if (c != null)
			c.disconnect();
		gw.stop();
	}

	private static void assertError(GatewayException e, String text) throws Exception {
		assertTrue(e.getMessage(), e.getMessage().indexOf(text) >= 0);
		// The ping after each error is what shows the session survived it.
		c.ping();
	}

	@Test
	public void unknownClass() throws Exception {
		try {
			// Both create and loadClass must give the same ClassNotFoundException text for a
			// missing class.
			c.create("no.such.Thing", null, new Object[0]);
			fail();
		} catch (GatewayException e) {
			assertError(e, "java.lang.ClassNotFoundException: no.such.Thing");
		}
		try {
			c.loadClass("no.such.Thing");
			fail();
		} catch (GatewayException e) {
			assertError(e, "java.lang.ClassNotFoundException: no.such.Thing");
		}
	}

	@Test
	public void unknownMember() throws Exception {
		try {
			c.call("java.lang.Math", "noSuchMethod", null, new Object[0]);
			fail();
		} catch (GatewayException e) {
			assertError(e, "Member not found: noSuchMethod");
		}
	}

	@Test
	public void releasedObject() throws Exception {
		// create returns the gateway's handle for the new object; after release the same handle no
		// longer resolves.
		String sb = c.create("java.lang.StringBuilder", new String[0], new Object[0]);
		c.release(sb);
		try {
			c.call(sb, "length", null, new Object[0]);
			fail();
		} catch (GatewayException e) {
			assertError(e, "Corresponding Java object not found");
		}
	}

	@Test
	public void exceptionOfTheCalledMethod() throws Exception {
		try {
			// valueOf is called with one argument typed %Library.String; x is not a number, so the
			// exception comes from Integer itself.
			c.call("java.lang.Integer", "valueOf", new String[] { "%Library.String" }, new Object[] { "x" });
			fail();
		} catch (GatewayException e) {
			assertError(e, "java.lang.NumberFormatException");
		}
	}

	@Test
	public void missingJar() throws Exception {
		try {
			// The path names no existing file, so the listing fails before any class is read.
			c.getAvailableClasses("/no/such.jar");
			fail();
		} catch (GatewayException e) {
			assertError(e, "Jar file not found: /no/such.jar");
		}
	}
}
