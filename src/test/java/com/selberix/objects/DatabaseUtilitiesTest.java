/*
 * Runs DatabaseUtilities against a StandInServer. Two classes loaded from an export file are
 * listed in name order, and a third is imported and deleted. Util.A is compiled, filled with three
 * generated rows and re-indexed, and after Util.B is deleted only Util.A is listed. Compiling an
 * unknown class must throw.
 */
package com.selberix.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Test;

import standin.StandInServer;

/** Classes imported, listed, compiled and deleted through DatabaseUtilities. */
public class DatabaseUtilitiesTest {

	@Test
	public void importedClassesAreListedAndDeleted() throws Exception {
		StandInServer server = StandInServer.start(0);
		Database db = CacheDatabase.getDatabase("jdbc:Cache://127.0.0.1:" + server.getPort() + "/UTIL", "_SYSTEM", "SYS");
		try {
			File xml = File.createTempFile("cls", ".xml");
			xml.deleteOnExit();
			FileWriter w = new FileWriter(xml);
			w.write("<Export><Class name=\"Util.A\"><Super>%Persistent,%Populate</Super><Property name=\"N\"><Type>%String</Type></Property></Class>"
				+ "<Class name=\"Util.B\"><Super>%Persistent</Super></Class></Export>");
			w.close();
			DatabaseUtilities u = db.utilities();
			// The flags "ck" hold a c, which asks StandInClassImport to compile the loaded
			// classes.
			u.loadRemoteFile(xml.getPath(), "ck");
			assertEquals(Arrays.asList(new String[] {"Util.A", "Util.B"}), Arrays.asList(u.listAllClasses()));
			File c = File.createTempFile("clc", ".xml");
			c.deleteOnExit();
			w = new FileWriter(c);
			w.write("<Export><Class name=\"Util.C\"><Super>%SerialObject</Super></Class></Export>");
			w.close();
			assertEquals("Util.C", u.importClass(c.getPath(), "ck")[0]);
			u.deleteClassDefintion("Util.C");
			assertTrue(u.compileCacheClass("Util.A", "").indexOf("Util.A") >= 0);
			assertEquals(3, u.populateClass("Util.A", 3));
			u.rebuildIndices("Util.A,Util.B");
			java.sql.ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM Util.A WHERE N IS NOT NULL");
			rs.next();
			// Counting the rows whose N is set shows that populateClass filled the property and
			// did not only create three rows.
			assertEquals(3, rs.getInt(1));
			u.deleteClassDefintion("Util.B");
			assertEquals(Arrays.asList(new String[] {"Util.A"}), Arrays.asList(u.listAllClasses()));
			// Only a CacheException lets the test pass; the empty catch takes it as the expected
			// outcome.
			try {
				u.compileCacheClass("Util.Nothing", "");
				fail("compiled a class that does not exist");
			} catch (CacheException e) {
			}
		} finally {
			db.close();
			server.shutdown();
		}
	}
}
