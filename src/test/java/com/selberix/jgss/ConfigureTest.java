/*
 * Runs Configure.main inside the test JVM against a temporary folder set as java.home, feeds its
 * prompts from a byte string on System.in, and captures System.out. A SecurityManager turns
 * System.exit into a SecurityException and records the exit status, so the run can end without
 * stopping the JVM. The test then checks the files written under conf/security and lib/security.
 * restore() puts back System.in, System.out, java.home and the security manager after each test.
 */
package com.selberix.jgss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.Permission;

import org.junit.After;
import org.junit.Test;

import com.selberix.codegenerator.java.JavaRootStandInTest;

/**
 * Configure run in-process, as on a Java 9 or later JDK whose java.home is a folder of the
 * test's own; the answers come on standard input and System.exit is caught.
 */
public class ConfigureTest {
	private final InputStream mIn = System.in;
	private final PrintStream mOut = System.out;
	private final String mHome = System.getProperty("java.home");
	/**
	 * First exit status seen by the security manager; null until main calls System.exit.
	 */
	private Integer mExit;

	@After
	public void restore() {
		System.setSecurityManager(null);
		System.setProperty("java.home", mHome);
		System.setIn(mIn);
		System.setOut(mOut);
	}

	private static void write(File f, String text) throws IOException {
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}

	@Test
	public void firstRunWritesTheFilesInTheJdksSecurityFolders() throws Exception {
		File home = File.createTempFile("jdk", "");
		home.delete();
		// Registered for deletion parent first, so the reverse-order deletion at exit removes the
		// files before their folders and removes home last.
		String[] made = { "", "conf", "conf/security", "lib", "lib/security", "conf/security/java.security",
			"conf/security/krb5.conf", "conf/security/krb5.conf.old", "lib/security/iscLogin.conf" };
		for (int i = 0; i < made.length; i++)
			new File(home, made[i]).deleteOnExit();
		File conf = new File(home, "conf/security");
		File lib = new File(home, "lib/security");
		conf.mkdirs();
		lib.mkdirs();
		// Seed files: an existing krb5.conf, whose content must end up in krb5.conf.old.
		write(new File(conf, "java.security"), "security.provider.1=SUN\n");
		write(new File(conf, "krb5.conf"), "old\n");
		System.setProperty("java.home", home.getPath());
		// replace krb5.conf, realm, primary KDC, no more KDCs
		System.setIn(new ByteArrayInputStream("y\nexample.test\nlocalhost\n\n".getBytes("US-ASCII")));
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		// Autoflush ensures everything printed is in shown before it is checked.
		System.setOut(new PrintStream(shown, true));
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				if (mExit == null)
					mExit = new Integer(status);
				throw new SecurityException("exit " + status);
			}
		});
		try {
			Configure.main(new String[0]);
			// main must end by calling System.exit, so returning normally fails the test.
			fail();
		} catch (SecurityException e) {
			// the run ends in System.exit
		}
		System.setSecurityManager(null);
		assertEquals(new Integer(0), mExit);
		// The written files use the platform line separator, so the expected text is built with
		// it.
		String nl = System.getProperty("line.separator");
		assertTrue(shown.toString().endsWith("Re-run this class to test configuration." + nl));
		assertTrue(JavaRootStandInTest.read(new File(conf, "java.security")).endsWith("login.config.url.1=file:${java.home}/lib/security/iscLogin.conf" + nl));
		assertTrue(JavaRootStandInTest.read(new File(lib, "iscLogin.conf")).indexOf("iscTest {" + nl + "  com.sun.security.auth.module.Krb5LoginModule required useTicketCache=false;") > 0);
		String krb5 = JavaRootStandInTest.read(new File(conf, "krb5.conf"));
		// The realm was typed in lower case and is written in upper case.
		assertTrue(krb5.startsWith("[libdefaults]" + nl + "    default_realm = EXAMPLE.TEST"));
		assertTrue(krb5.indexOf("EXAMPLE.TEST = {" + nl + "        kdc = localhost") > 0);
		assertEquals("old\n", JavaRootStandInTest.read(new File(conf, "krb5.conf.old")));
	}
}
