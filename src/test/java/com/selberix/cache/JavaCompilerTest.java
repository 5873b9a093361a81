package com.selberix.cache;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Sources named by class name are found under the source root and compiled into the output
 * folder; a source that does not compile is reported as ClassNotFoundException.
 */
public class JavaCompilerTest {
	private static File write(File root, String path, String text) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	@Test
	public void testCompilesByClassName() throws Exception {
		File root = File.createTempFile("javacompiler", "");
		root.delete();
		File out = new File(root, "out");
		out.mkdirs();
		write(root, "src/p/Hello.java", "package p; public class Hello {}");
		JavaCompiler.compile(new String[] {"p.Hello"}, new File(root, "src").getPath(), out.getPath(), null, null);
		assertTrue(new File(out, "p/Hello.class").exists());

		File bad = write(root, "src/p/Bad.java", "package p; public class Bad { int x = ; }");
		try {
			JavaCompiler.compile(new String[] {bad.getPath()}, new File(root, "src").getPath(), out.getPath(), null,
				new PrintStream(new ByteArrayOutputStream()));
			fail("the source does not compile");
		} catch (ClassNotFoundException e) {
			// expected
		}
	}
}
