/*
 * Exercises CacheClassLoader, which is built from a parent loader, a bin directory, a src
 * directory and an optional Database. Without a database it compiles sources from src into bin and
 * loads them, and throws ClassNotFoundException for a class whose source is missing or does not
 * compile. With a database it generates the proxy of a server class, and the proxy is used to save
 * an object with a binary stream and a numeric property and to open it again.
 */
package com.selberix.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;

import org.junit.Test;

import com.selberix.classes.Persistent;
import com.selberix.codegenerator.java.JavaRootStandInTest;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.Database;
import com.selberix.objects.Oid;

import standin.StandInServer;

/**
 * A class with only its source is compiled and loaded; a class with neither, or with a source
 * that does not compile, is not found; a server class's proxy is generated from the database, and
 * its objects are made and opened with it.
 */
public class CacheClassLoaderTest {

	@Test
	public void sourceIsCompiledAndLoaded() throws Exception {
		// createTempFile followed by delete reserves a unique name, which then serves as a
		// directory.
		File root = File.createTempFile("ccl", "");
		root.delete();
		File src = new File(root, "src/j11");
		src.mkdirs();
		FileWriter w = new FileWriter(new File(src, "Hello.java"));
		w.write("package j11;\npublic class Hello { public String toString() { return \"hello\"; } }\n");
		w.close();
		String bin = new File(root, "bin").getPath();
		// No database is given, so only sources under src can supply classes.
		CacheClassLoader loader = new CacheClassLoader(getClass().getClassLoader(), bin, new File(root, "src").getPath(), null);
		assertEquals("hello", loader.loadClass("j11.Hello").newInstance().toString());
		// The compiled class is written under bin in its package directory.
		assertTrue(new File(bin, "j11/Hello.class").isFile());
	}

	@Test
	public void classWithoutSourceOrWithOneThatDoesNotCompileIsNotFound() throws Exception {
		File root = File.createTempFile("ccl", "");
		root.delete();
		File src = new File(root, "src/j11");
		src.mkdirs();
		FileWriter w = new FileWriter(new File(src, "Bad.java"));
		// The source has a syntax error; the test expects a ClassNotFoundException rather than a
		// compiler error from loadClass.
		w.write("package j11; public class Bad { int x = ; }");
		w.close();
		CacheClassLoader loader = new CacheClassLoader(getClass().getClassLoader(), new File(root, "bin").getPath(),
			new File(root, "src").getPath(), null);
		String[] names = {"j11.Nothing", "j11.Bad"};
		for (int i = 0; i < names.length; i++) {
			try {
				loader.loadClass(names[i]);
				// fail throws an AssertionError, which the catch below does not catch, so the test
				// fails if either class loads.
				fail(names[i]);
			} catch (ClassNotFoundException expected) {
			}
		}
	}

	@Test
	public void proxyIsGeneratedFromTheDatabase() throws Exception {
		StandInServer server = StandInServer.start(0);
		JavaRootStandInTest.load(server, "LOADER", "<Export><Class name=\"Shop.Item\"><Super>%Persistent</Super>"
			+ "<Property name=\"Photo\"><Type>%GlobalBinaryStream</Type></Property>"
			+ "<Property name=\"Price\"><Type>%Numeric</Type></Property></Class></Export>", "ck");
		Database db = CacheDatabase.getDatabase("jdbc:Cache://127.0.0.1:" + server.getPort() + "/LOADER", "_SYSTEM", "SYS");
		try {
			// A fresh directory receives the generated source and classes.
			File root = JavaRootStandInTest.tempDir();
			CacheClassLoader loader = new CacheClassLoader(getClass().getClassLoader(), new File(root, "bin").getPath(),
				new File(root, "src").getPath(), db);
			Class item = loader.loadClass("Shop.Item");
			// With the loader set on the database, objects opened later are built from the
			// generated class, which the check on q.getClass() relies on.
			db.setClassLoader(loader);

			// The generated class has a constructor taking a Database, which makes a new object.
			Persistent p = (Persistent) item.getConstructor(new Class[] {Database.class}).newInstance(new Object[] {db});
			OutputStream out = (OutputStream) item.getMethod("getPhotoOut", new Class[0]).invoke(p, new Object[0]);
			// (byte) 200 is the Java byte -56; a value above 127 checks that stored bytes are not
			// changed by sign.
			out.write(new byte[] {1, 2, (byte) 200});
			out.close();
			item.getMethod("setPrice", new Class[] {BigDecimal.class}).invoke(p, new Object[] {new BigDecimal("12.5")});
			p.save();
			Oid oid = p.getOid();
			((SysDatabase) db).closeAllObjects();

			Persistent q = (Persistent) Persistent._open(db, oid);
			assertEquals(item, q.getClass());
			assertEquals(new BigDecimal("12.5"), item.getMethod("getPrice", new Class[0]).invoke(q, new Object[0]));
			InputStream in = (InputStream) item.getMethod("getPhotoIn", new Class[0]).invoke(q, new Object[0]);
			byte[] b = new byte[8];
			// An 8-byte buffer receives exactly 3 bytes, the number written.
			assertEquals(3, in.read(b));
			assertEquals((byte) 200, b[2]);
		} finally {
			db.close();
			server.shutdown();
		}
	}
}
