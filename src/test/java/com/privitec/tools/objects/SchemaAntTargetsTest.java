/*
 * Writes a build file with AntScriptWriter, loads it into an in-process Ant Project, and runs its
 * populate, killExtent and deleteSchema targets against a server started by StandInServer. Before
 * the targets run, SchemaBuilder creates the server classes for SbPerson over JDBC, as the
 * buildschema target would. The result is checked by listing the server's classes afterwards.
 */
package com.privitec.tools.objects;

import static org.junit.Assert.assertEquals;

import com.privitec.tools.SbPerson;
import com.privitec.tools.SchemaBuilder;
import com.privitec.tools.objects.ant.AntScriptWriter;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.Database;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Properties;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Test;

import standin.StandInServer;

/** The build file AntScriptWriter writes, run in-process against the stand-in. */
public class SchemaAntTargetsTest {

	@Test
	public void populateKillExtentAndDeleteSchemaRun() throws Exception {
		// Port 0 lets the server pick a free port; getPort then supplies it to both the build file
		// and the JDBC URL.
		StandInServer server = StandInServer.start(0);
		try {
			File file = File.createTempFile("build", ".xml");
			file.deleteOnExit();
			// The directory or jar that SbPerson was loaded from, written into the build file as
			// its output path.
			String classes = new File(SbPerson.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
			AntScriptWriter writer = new AntScriptWriter(file.getPath());
			writer.writeProjectFileHeader("demo");
			// The location of the task classes, written as the library path that the build file's
			// tasks are loaded from.
			writer.writeCacheDBPath(new File(KillExtentTask.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
			writer.writeProjectOutPath(classes);
			writer.writeSetupTarget();
			writer.writeConnectionTarget("127.0.0.1", String.valueOf(server.getPort()), "ANT", "_SYSTEM", "SYS", null);
			writer.writeClasses(Arrays.asList(new String[] {SbPerson.class.getName()}));
			writer.writeKillExtentTarget();
			writer.writeDeleteSchemaTarget();
			writer.writePopulateTarget(3, 1);
			writer.closeProject();

			Project project = new Project();
			project.init();
			// configureProject only parses the file; nothing runs until executeTarget is called.
			ProjectHelper.configureProject(project, file);
			// the classes are built by SchemaBuilder as the buildschema target does (SchemaBuilderTest)
			Class.forName("com.selberix.jdbc.CacheDriver");
			Connection c = DriverManager.getConnection("jdbc:Cache://127.0.0.1:" + server.getPort() + "/ANT", "_SYSTEM", "SYS");
			// The schema must exist before populate runs, so it is built here over a separate
			// connection, which is closed before the targets run.
			new SchemaBuilder(new Properties()).run(c, null, "0", null, new URL[] {new File(classes).toURI().toURL()},
				new String[] {SbPerson.class.getName()});
			c.close();
			project.executeTarget("populate");
			project.executeTarget("killExtent");
			project.executeTarget("deleteSchema");
			// Only SbAddress is expected to remain: the SbPerson class is gone after deleteSchema.
			assertEquals(Arrays.asList(new String[] {"com.privitec.tools.SbAddress"}), Arrays.asList(listClasses(server)));
		} finally {
			// Shutting down in finally keeps a failing assertion from leaving the server running.
			server.shutdown();
		}
	}

	private static String[] listClasses(StandInServer server) throws Exception {
		Database db = CacheDatabase.getDatabase("jdbc:Cache://127.0.0.1:" + server.getPort() + "/ANT", "_SYSTEM", "SYS");
		try {
			return db.utilities().listAllClasses();
		} finally {
			db.close();
		}
	}
}
