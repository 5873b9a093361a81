/*
 * Drives a gateway process through StandInGatewayClient sessions. It checks that Java objects can
 * be created, called and have their fields read and written by name, and that each call reports
 * its return type and captured output. The single test runs as one ordered script: objects made
 * early, such as counter and sb, are reused later, so the steps cannot be reordered freely. It
 * also compiles a class at run time, builds a jar, and opens a second concurrent session to show
 * that output stays with its own session. gw.stop() runs in finally, whether or not an assertion
 * failed.
 */
package com.selberix.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Arrays;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.Test;

import standin.StandInGatewayClient;

/** The server (the stand-in) drives a Java Gateway. */
public class JavaGatewayTest {

	/**
	 * Target object for the gateway calls: add prints a line so that output capture can be
	 * checked, and returns the running total so that the field and the return value can be
	 * compared.
	 */
	public static class Counter {
		public int count;
		public int add(int n) {
			System.out.println("adding " + n);
			return count += n;
		}
	}

	@Test
	public void servesJavaObjects() throws Exception {
		GatewayProcess gw = new GatewayProcess("com.selberix.gateway.JavaGateway");
		try {
			// Each client() call gives a separate session; c serves the whole script, and c2
			// serves only the concurrency check further down.
			StandInGatewayClient c = gw.client();
			assertEquals(48, c.connect("USER", new String[0], false, 0));
			assertFalse(gw.acceptsThroughAnotherAddress());
			// the server names a nested class with '.'
			String counter = c.create("com.selberix.gateway.JavaGatewayTest.Counter", null, new Object[0]);
			// A fresh Counter starts at 0, so add(5) returns 5; the int result is reported under
			// the server type %Library.Integer, the same pairing TypeMap gives for int.
			assertEquals(new Integer(5), c.call(counter, "add", null, new Object[] { new Integer(5) }));
			assertEquals("%Library.Integer", c.getReturnType());
			// What add printed arrives through getOutput, with the println line ending returned as
			// \n\r; nothing was written to the error stream, so getErrors is null.
			assertEquals("adding 5\n\r", c.getOutput());
			assertNull(c.getErrors());
			// Writing the public field replaces the 5 left by add, so the read-back must see 40,
			// not 45.
			c.setField(counter, "count", new Integer(40));
			assertEquals(new Integer(40), c.getField(counter, "count"));
			// overloaded constructor and method: arguments as (server type, value); a StringBuffer goes as an object
			String sb = c.create("java.lang.StringBuffer", new String[] { "%Library.String" }, new Object[] { "ab" });
			// StringBuffer.append returns the buffer itself, so the gateway answers with the same
			// oref string sb rather than a new one; the declared %Library.Integer picks
			// append(int) among the overloads, giving ab7.
			assertEquals(sb, c.call(sb, "append", new String[] { "%Library.Integer" }, new Object[] { new Integer(7) }));
			assertEquals("ab7", c.call(sb, "toString", null, new Object[0]));
			// a static method returning a new object: the gateway asks the server for an oref
			Object list = c.call("java.util.Collections", "nCopies", null, new Object[] { new Integer(3), "x" });
			// The reported type is the method's declared return type, java.util.List, not the
			// list's runtime class.
			assertEquals("java.util.List", c.getReturnType());
			// list holds the oref the server handed out, so it is cast to String and used like
			// counter.
			assertEquals(new Integer(3), c.call((String) list, "size", null, new Object[0]));

			// No result is checked: loading TreeMap passes as long as no exception is thrown.
			c.loadClass("java.util.TreeMap");
			// createTempFile reserves a unique name; deleting that file and making a directory
			// under the same name gives a fresh class folder.
			File dir = File.createTempFile("classes", "");
			dir.delete();
			dir.mkdir();
			File src = new File(dir, "Extra.java");
			// File.deleteOnExit removes paths in reverse order of registration, so the class file
			// and the source go before the directory that holds them.
			dir.deleteOnExit();
			src.deleteOnExit();
			new File(dir, "Extra.class").deleteOnExit();
			FileWriter w = new FileWriter(src);
			w.write("public class Extra { public static String hello() { return \"hello\"; } }");
			w.close();
			// Compiles Extra into dir with the JDK's built-in compiler, where 0 means success; on
			// a runtime without a compiler, getSystemJavaCompiler returns null and this line
			// throws.
			assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, new String[] { "-d", dir.getPath(), src.getPath() }));
			// Extra is in the default package, so it can be called by its bare name only after dir
			// is on the gateway's class path.
			c.addToClassPath(new String[] { dir.getPath() });
			assertEquals("hello", c.call("Extra", "hello", null, new Object[0]));
			// Listing a directory gives the class names found in it, here just Extra.
			assertEquals(Arrays.asList(new String[] { "Extra" }), Arrays.asList(c.getAvailableClasses(dir.getPath())));
			File jar = File.createTempFile("classes", ".jar");
			jar.deleteOnExit();
			JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
			// The entry path mirrors the package and the binary class name, so the jar holds
			// Counter as the compiler laid it out.
			out.putNextEntry(new ZipEntry("com/selberix/gateway/JavaGatewayTest$Counter.class"));
			InputStream in = Counter.class.getResourceAsStream("JavaGatewayTest$Counter.class");
			// Copies the class bytes one at a time until read returns -1 at end of stream.
			for (int b = in.read(); b != -1; b = in.read())
				out.write(b);
			in.close();
			out.close();
			// Classes from a jar are listed by binary name, with '$' for the nested class, unlike
			// the '.' form that create takes.
			assertEquals(Arrays.asList(new String[] { "com.selberix.gateway.JavaGatewayTest$Counter" }),
					Arrays.asList(c.getAvailableClasses(jar.getPath())));
			// no jar named: an empty list
			assertEquals(0, c.getAvailableClasses("").length);

			// a second session at the same time: each one gets what its own calls print
			StandInGatewayClient c2 = gw.client();
			// c2 gets its own Counter so that the prints of the two sessions can be told apart.
			c2.connect("USER", new String[0], false, 0);
			String counter2 = c2.create("com.selberix.gateway.JavaGatewayTest.Counter", null, new Object[0]);
			c.call(counter, "add", null, new Object[] { new Integer(1) });
			// counter now holds 41 (40 plus 1); c gets back only its own print line, nothing from
			// c2.
			assertEquals("adding 1\n\r", c.getOutput());
			c2.call(counter2, "add", null, new Object[] { new Integer(3) });
			assertEquals("adding 3\n\r", c2.getOutput());
			// After c2 disconnects, c must keep working, which the next call checks.
			c2.disconnect();
			c.call(counter, "add", null, new Object[] { new Integer(2) });
			assertEquals("adding 2\n\r", c.getOutput());

			c.ping();
			// shutdown ends the process, and exitCode then reports a normal exit of 0.
			c.shutdown();
			assertEquals(0, gw.exitCode());
		} finally {
			gw.stop();
		}
	}
}
