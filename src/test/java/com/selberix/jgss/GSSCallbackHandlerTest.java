/*
 * Checks how GSSCallbackHandler answers a login's callbacks from the standard streams. A name
 * given to its constructor answers the NameCallback without reading input, a TextOutputCallback is
 * printed behind its kind, and a password is read up to the line end. Without a given name, the
 * first input line is the name and the next one the password. Each test replaces System.in and
 * System.out, and restore puts back the streams saved when the test instance was built.
 */
package com.selberix.jgss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;

import org.junit.After;
import org.junit.Test;

/**
 * The callbacks a LoginContext hands over during a Kerberos login (Configure's iscTest entry).
 * Configure itself is driven in ConfigureTest.
 */
public class GSSCallbackHandlerTest {
	private final InputStream mIn = System.in;
	private final PrintStream mOut = System.out;

	/**
	 * Runs after every test, failed ones too, so a replaced stream never reaches the next test.
	 */
	@After
	public void restore() {
		System.setIn(mIn);
		System.setOut(mOut);
	}

	@Test
	public void testGivenNameAndTypedPassword() throws Exception {
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		System.setOut(new PrintStream(shown, true));
		System.setIn(new ByteArrayInputStream("s3\rcret\r\n".getBytes("US-ASCII")));
		NameCallback nc = new NameCallback("Kerberos username: ");
		PasswordCallback pc = new PasswordCallback("Kerberos password for alice:", false);
		// The name "alice" given here answers nc, so the single input line is read only as the
		// password.
		new GSSCallbackHandler("alice", null).handle(new Callback[] {
			new TextOutputCallback(TextOutputCallback.ERROR, "clock skew"), nc, pc });
		assertEquals("alice", nc.getName());
		// a lone CR stays in the password, CR LF ends it
		assertEquals("s3\rcret", new String(pc.getPassword()));
		assertTrue(shown.toString().startsWith("ERROR: clock skew"));
		// The password prompt is printed with a space added after its colon: "...alice:" appears
		// as "...alice: ".
		assertTrue(shown.toString().indexOf("Kerberos password for alice: ") > 0);
		// the masking of the prompt has stopped, even when the input came before it started
		int size = shown.size();
		Thread.sleep(50);
		assertEquals(size, shown.size());

		System.setIn(new ByteArrayInputStream("\n".getBytes("US-ASCII")));
		PasswordCallback empty = new PasswordCallback("Password:", false);
		// With only a line feed to read, the handler leaves the callback without a password, so
		// getPassword gives null rather than an empty array.
		new GSSCallbackHandler().handle(new Callback[] { empty });
		assertNull(empty.getPassword());
	}

	@Test
	public void testNameAndPasswordPipedOnSeparateLines() throws Exception {
		System.setOut(new PrintStream(new ByteArrayOutputStream(), true));
		// With no name given, the first LF-ended line answers the NameCallback and the second the
		// PasswordCallback, in array order.
		System.setIn(new ByteArrayInputStream("alice\ns3cret\n".getBytes("US-ASCII")));
		NameCallback nc = new NameCallback("Kerberos username: ");
		PasswordCallback pc = new PasswordCallback("Kerberos password:", false);
		new GSSCallbackHandler().handle(new Callback[] { nc, pc });
		assertEquals("alice", nc.getName());
		assertEquals("s3cret", new String(pc.getPassword()));
	}
}
