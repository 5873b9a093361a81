package com.selberix.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

import com.selberix.codegenerator.java.JavaRootStandInTest;

import standin.StandInServer;

/** L9 generate Java: %SYSTEM.OBJ.ExportJava through DatabaseUtilities.generateClass writes proxies that compile. */
public class GenerateJavaStandInTest {

	@Test
	public void generatedProxiesCompile() throws Exception {
		StandInServer server = JavaRootStandInTest.serverWithClasses("EXPJAVA");
		Database db = CacheDatabase.getDatabase("jdbc:Cache://127.0.0.1:" + server.getPort() + "/EXPJAVA", "_SYSTEM", "SYS");
		try {
			File root = JavaRootStandInTest.tempDir();
			String[] names = db.utilities().generateClass("Sample.Person", root.getPath() + File.separator);
			File person = new File(root, "Sample/Person.java");
			assertTrue(JavaRootStandInTest.read(person).indexOf("public class Person extends com.selberix.classes.Persistent") >= 0);
			File[] written = new File[names.length];
			for (int i = 0; i < names.length; i++)
				written[i] = new File(names[i]);
			assertEquals(2, written.length);
			assertTrue(JavaRootStandInTest.compiles(written, JavaRootStandInTest.tempDir()));
			try {
				db.utilities().generateClass("Sample.Nothing", root.getPath() + File.separator);
				fail("generated a class that does not exist");
			} catch (CacheException e) {
			}
		} finally {
			db.close();
			server.shutdown();
		}
	}
}
