/*
 * Imports an Address serial class and a Person class into namespace GENSQL on a StandInServer,
 * then calls Generator.main with command-line connection options, a class name, an output class
 * and a source directory. The written PersonCommands.java is checked for an update method whose
 * columns include the flattened Home fields and for a loadWithState method. It is then compiled
 * with JavaRootStandInTest's helper.
 */
package com.selberix.codegenerator.sql;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import com.selberix.codegenerator.java.JavaRootStandInTest;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.Database;

import standin.StandInServer;

/** Against the stand-in: Generator's main writes the command class of Sample.Person, and it compiles. */
public class GeneratorStandInTest {

	/** The sample classes that main's fixed column lists name (Home projected as Home_Street ... Home_Zip). */
	static final String CLASSES = "<Export><Class name=\"Sample.Address\"><Super>%SerialObject</Super>"
		+ "<Property name=\"Street\"><Type>%String</Type></Property><Property name=\"City\"><Type>%String</Type></Property>"
		+ "<Property name=\"State\"><Type>%String</Type></Property><Property name=\"Zip\"><Type>%String</Type></Property></Class>"
		+ "<Class name=\"Sample.Person\"><Super>%Persistent</Super>"
		+ "<Property name=\"SSN\"><Type>%String</Type></Property><Property name=\"Name\"><Type>%String</Type></Property>"
		+ "<Property name=\"DOB\"><Type>%Date</Type></Property><Property name=\"Home\"><Type>Address</Type></Property>"
		+ "<Property name=\"Salary\"><Type>%Numeric</Type></Property><Property name=\"FavoriteColors\"><Type>%String</Type><Collection>list</Collection></Property></Class></Export>";

	@Test
	public void mainWritesACommandClassThatCompiles() throws Exception {
		// Loads the driver class so its static initialisation has run before the jdbc:Cache URL
		// below is used.
		Class.forName("com.selberix.jdbc.CacheDriver");
		StandInServer server = StandInServer.start(0);
		try {
			File xml = File.createTempFile("sample", ".xml");
			xml.deleteOnExit();
			FileWriter w = new FileWriter(xml);
			w.write(CLASSES);
			w.close();
			String port = String.valueOf(server.getPort());
			Database db = CacheDatabase.getDatabase("jdbc:Cache://127.0.0.1:" + port + "/GENSQL", "_SYSTEM", "SYS");
			// Here the classes go in through importClass with flags ck; the path is the temp file
			// just written.
			db.utilities().importClass(xml.getPath(), "ck");
			db.close();

			File src = JavaRootStandInTest.tempDir();
			// -outclass sqlcommands.PersonCommands becomes sqlcommands/PersonCommands.java under
			// srcdir, the file read next.
			Generator.main(new String[] {"-host", "127.0.0.1", "-port", port, "-namespace", "GENSQL", "-user", "_SYSTEM",
				"-password", "SYS", "-cacheclass", "Sample.Person", "-outclass", "sqlcommands.PersonCommands", "-srcdir", src.getPath()});

			File out = new File(src, "sqlcommands/PersonCommands.java");
			String text = JavaRootStandInTest.read(out);
			// rowid comes first, followed by Home_Street, so the embedded Home property appears as
			// underscore-joined columns.
			assertTrue(text.indexOf("public void update (int rowid, java.lang.String Home_Street") > 0);
			assertTrue(text.indexOf("public Object[] loadWithState (int rowid)") > 0);
			// The class is compiled on its own, so it needs nothing beyond the test class path.
			assertTrue(JavaRootStandInTest.compiles(new File[] {out}, JavaRootStandInTest.tempDir()));
		} finally {
			server.shutdown();
		}
	}
}
