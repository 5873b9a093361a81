package com.privitec.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selberix.classes.Dictionary.PropertyDefinition;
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

	@Test
	public void classAndItsDependenciesAreMappedAndCompiled() throws Exception {
		Properties props = new Properties();
		props.setProperty("com.selberix.schemabuilder.host", "127.0.0.1");
		props.setProperty("com.selberix.schemabuilder.port", String.valueOf(server.getPort()));
		props.setProperty("com.selberix.schemabuilder.namespace", "SCHEMA");
		props.setProperty("user", "_SYSTEM");
		props.setProperty("password", "SYS");
		SchemaBuilder sb = new SchemaBuilder(props);
		Connection con = sb.getDB();
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		URL here = SbPerson.class.getProtectionDomain().getCodeSource().getLocation();
		sb.run(con, null, "0", new PrintStream(log), new URL[] {here}, new String[] {SbPerson.class.getName()});
		con.close();
		assertTrue(log.toString(), log.toString().indexOf("mapped to") > 0);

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
}
