package com.selberix.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/** J11: a class with only its source is compiled and loaded; a class with neither is not found. */
public class CacheClassLoaderTest {

	@Test
	public void sourceIsCompiledAndLoaded() throws Exception {
		File root = File.createTempFile("ccl", "");
		root.delete();
		File src = new File(root, "src/j11");
		src.mkdirs();
		FileWriter w = new FileWriter(new File(src, "Hello.java"));
		w.write("package j11;\npublic class Hello { public String toString() { return \"hello\"; } }\n");
		w.close();
		String bin = new File(root, "bin").getPath();
		CacheClassLoader loader = new CacheClassLoader(getClass().getClassLoader(), bin, new File(root, "src").getPath(), null);
		assertEquals("hello", loader.loadClass("j11.Hello").newInstance().toString());
		assertTrue(new File(bin, "j11/Hello.class").isFile());
	}

	@Test(expected = ClassNotFoundException.class)
	public void classWithoutSourceIsNotFound() throws Exception {
		File root = File.createTempFile("ccl", "");
		root.delete();
		new CacheClassLoader(getClass().getClassLoader(), new File(root, "bin").getPath(), new File(root, "src").getPath(), null)
			.loadClass("j11.Nothing");
	}
}
