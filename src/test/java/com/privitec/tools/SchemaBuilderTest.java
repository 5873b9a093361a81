package com.privitec.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selberix.classes.Dictionary.PropertyDefinition;
import com.selberix.codegenerator.java.JavaRootStandInTest;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.Id;
import com.selberix.objects.Database;
import com.selberix.objects.reflect.CacheClass;

import standin.StandInServer;

/** J7: Java classes mapped to server classes, saved and compiled on the stand-in. */
public class SchemaBuilderTest {

	static StandInServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = StandInServer.start(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.shutdown();
	}

	/** SchemaBuilder run with the settings on SbPerson, into namespace ns; gives its log. */
	static String map(String ns, Properties props) throws Exception {
		props.setProperty("com.selberix.schemabuilder.host", "127.0.0.1");
		props.setProperty("com.selberix.schemabuilder.port", String.valueOf(server.getPort()));
		props.setProperty("com.selberix.schemabuilder.namespace", ns);
		props.setProperty("user", "_SYSTEM");
		props.setProperty("password", "SYS");
		SchemaBuilder sb = new SchemaBuilder(props);
		Connection con = sb.getDB();
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		URL here = SbPerson.class.getProtectionDomain().getCodeSource().getLocation();
		sb.run(con, null, props.getProperty("com.selberix.schemabuilder.generationtype", "0"), new PrintStream(log),
			new URL[] {here}, new String[] {SbPerson.class.getName()});
		con.close();
		return log.toString();
	}

	@Test
	public void classAndItsDependenciesAreMappedAndCompiled() throws Exception {
		String log = map("SCHEMA", new Properties());
		assertTrue(log, log.indexOf("mapped to") > 0);

		Database db = CacheDatabase.getDatabase("jdbc:Cache://127.0.0.1:" + server.getPort() + "/SCHEMA", "_SYSTEM", "SYS");
		try {
			String[] classes = db.utilities().listAllClasses();
			assertEquals(Arrays.asList(new String[] {SbAddress.class.getName(), SbPerson.class.getName()}), Arrays.asList(classes));
			CacheClass person = db.getCacheClass(SbPerson.class.getName());
			assertTrue(person.isPersistent());
			assertEquals("java.lang.String", person.getField("name").getJavaTypeName());
			assertEquals(SbAddress.class.getName(), person.getField("home").getTypeName());
			PropertyDefinition name = (PropertyDefinition) PropertyDefinition.open(db, new Id(SbPerson.class.getName() + "||name"));
			assertEquals("java.lang.String", name.getParameters().get("JAVATYPE"));
		} finally {
			db.close();
		}
	}

	@Test
	public void projectionsGoToTheProjectionPackage() throws Exception {
		File dir = JavaRootStandInTest.tempDir();
		Properties props = new Properties();
		props.setProperty("com.selberix.schemabuilder.generationtype", "1");
		props.setProperty("com.selberix.schemabuilder.projectiondir", dir.getPath() + File.separator);
		map("PROJECT", props);
		File person = new File(dir, "com/privitec/tools/cache/SbPerson.java");
		File address = new File(dir, "com/privitec/tools/cache/SbAddress.java");
		assertTrue(JavaRootStandInTest.read(person).indexOf("public com.privitec.tools.cache.SbAddress gethome()") > 0);
		assertTrue(JavaRootStandInTest.compiles(new File[] {person, address}, JavaRootStandInTest.tempDir()));
	}
}
