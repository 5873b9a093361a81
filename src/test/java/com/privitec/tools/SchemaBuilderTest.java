/*
 * Runs SchemaBuilder against a StandInServer started once for the class, each test in its own
 * namespace so classes one test builds never show up in another's listAllClasses. build and map
 * set host, port, namespace and credentials as Properties, run the builder over classes found on
 * the test class path and return the log it printed. Results are then checked through a Database,
 * plain JDBC metadata, an ObjectManager or generated projection sources.
 */
package com.privitec.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.privitec.ApplicationContext;
import com.privitec.ObjectManager;
import com.selberix.classes.Dictionary.PropertyDefinition;
import com.selberix.codegenerator.java.JavaRootStandInTest;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.Id;
import com.selberix.objects.Database;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.classes.Compiler.LG.JavaBlock;

import standin.StandInServer;

/** Java classes mapped to server classes, saved and compiled on the stand-in. */
public class SchemaBuilderTest {

	static StandInServer server;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the server pick a free port, which build, map and open read through getPort.
		server = StandInServer.start(0);
	}

	/** Runs SchemaBuilder on the classes into namespace ns with the settings (key, value, ...); its output. */
	static String build(String ns, String[] settings, Class[] classes) throws Exception {
		Properties props = new Properties();
		props.setProperty("com.selberix.schemabuilder.host", "127.0.0.1");
		props.setProperty("com.selberix.schemabuilder.port", String.valueOf(server.getPort()));
		props.setProperty("com.selberix.schemabuilder.namespace", ns);
		props.setProperty("user", "_SYSTEM");
		props.setProperty("password", "SYS");
		// settings holds key, value pairs, so its length must be even; each key gets the builder
		// prefix, e.g. {"exclude", name} sets com.selberix.schemabuilder.exclude.
		for (int i = 0; i < settings.length; i += 2)
			props.setProperty("com.selberix.schemabuilder." + settings[i], settings[i + 1]);
		SchemaBuilder sb = new SchemaBuilder(props);
		// getDB opens its connection from the properties set above; it is closed once run returns.
		Connection con = sb.getDB();
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		URL here = SbPerson.class.getProtectionDomain().getCodeSource().getLocation();
		String[] names = new String[classes.length];
		for (int i = 0; i < classes.length; i++)
			names[i] = classes[i].getName();
		// The PrintStream collects everything run prints into log, which build returns as a
		// string.
		sb.run(con, null, "0", new PrintStream(log), new URL[] {here}, names);
		con.close();
		return log.toString();
	}

	static Database open(String ns) throws Exception {
		return CacheDatabase.getDatabase("jdbc:Cache://127.0.0.1:" + server.getPort() + "/" + ns, "_SYSTEM", "SYS");
	}

	@Test
	public void anExcludedClassIsNotBuilt() throws Exception {
		// SbPerson is excluded, so only SbAddress is built even though SbPerson refers to it.
		build("EXCLUDE", new String[] {"exclude", SbPerson.class.getName()}, new Class[] {SbPerson.class, SbAddress.class});
		Database db = open("EXCLUDE");
		try {
			assertEquals(Arrays.asList(new String[] {SbAddress.class.getName()}), Arrays.asList(db.utilities().listAllClasses()));
		} finally {
			db.close();
		}
	}

	@Test
	public void theDefaultJavaProjectionPackageIsTheProjectionsPackage() throws Exception {
		build("PROJECTION", new String[] {"defaultjavaprojectionpackage", "demo.proj"}, new Class[] {SbAddress.class});
		Database db = open("PROJECTION");
		try {
			assertEquals("demo.proj", JavaBlock.open(db, SbAddress.class.getName()).getPackage().getImplementation());
		} finally {
			db.close();
		}
	}

	/** The sorted columns of a table of the package's schema. */
	static String columns(String ns, String table) throws Exception {
		// Reads the table from the com_privitec_tools schema and sorts the column names, so the
		// result does not depend on column order, e.g. "[CODE, ID, QUANTITY, X__CLASSNAME]".
		Connection con = DriverManager.getConnection("jdbc:Cache://127.0.0.1:" + server.getPort() + "/" + ns, "_SYSTEM", "SYS");
		try {
			ResultSetMetaData md = con.createStatement().executeQuery("SELECT * FROM com_privitec_tools." + table).getMetaData();
			List names = new ArrayList();
			for (int i = 1; i <= md.getColumnCount(); i++)
				names.add(md.getColumnName(i));
			Collections.sort(names);
			return names.toString();
		} finally {
			con.close();
		}
	}

	@Test
	public void annotatedClassesAreMappedAsTheirAnnotationsTell() throws Exception {
		// SbPerson carries no @Entity and is not built, while SbLine is built though not passed,
		// reached through targetEntity.
		build("JPA", new String[] {"metadata", "annotations"}, new Class[] {SbOrder.class, SbPerson.class});
		Database db = open("JPA");
		try {
			assertEquals(Arrays.asList(new String[] {SbLine.class.getName(), SbOrder.class.getName()}), Arrays.asList(db.utilities().listAllClasses()));
			assertEquals(SbLine.class.getName(), db.getCacheClass(SbOrder.class.getName()).getField("lines").getElementTypeName());
		} finally {
			db.close();
		}
		// ORDERS comes from @Table, and NOTE is absent because note is @Transient; SbLine has no
		// @Table and keeps its class name.
		assertEquals("[ID, LINES, NUMBER, VERSION, X__CLASSNAME]", columns("JPA", "ORDERS"));
		assertEquals("[CODE, ID, QUANTITY, X__CLASSNAME]", columns("JPA", "SbLine"));
	}

	@Test
	public void aClassIsMappedAsItsHibernateDescriptorTells() throws Exception {
		// The table ITEMS and the %Library.String element type of tags come from SbItem.hbm.xml;
		// SbPerson is passed but not built.
		build("HBM", new String[] {"metadata", "hibernate"}, new Class[] {SbItem.class, SbPerson.class});
		Database db = open("HBM");
		try {
			assertEquals(Arrays.asList(new String[] {SbItem.class.getName()}), Arrays.asList(db.utilities().listAllClasses()));
			assertEquals("%Library.String", db.getCacheClass(SbItem.class.getName()).getField("tags").getElementTypeName());
		} finally {
			db.close();
		}
		assertEquals("[ID, TAGS, TITLE, VERSION, X__CLASSNAME]", columns("HBM", "ITEMS"));
	}

	@Test
	public void aColumnIsNamedAfterItsSqlFieldName() throws Exception {
		// BOOK_TITLE is used both in the openByQuery condition and in plain SQL, so the column
		// must carry the @Column name.
		build("BOOKS", new String[] {"metadata", "annotations"}, new Class[] {SbBook.class});
		String url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/BOOKS";
		ObjectManager om = ApplicationContext.createObjectManager(url, "_SYSTEM", "SYS", null);
		try {
			SbBook book = new SbBook();
			book.title = "Emma";
			om.insert(book, true);
			assertEquals("Emma", ((SbBook) om.openByQuery(SbBook.class, "BOOK_TITLE = ?", new Object[] {"Emma"}).next()).title);
		} finally {
			om.close();
		}
		Connection con = DriverManager.getConnection(url, "_SYSTEM", "SYS");
		try {
			ResultSet rs = con.createStatement().executeQuery("SELECT BOOK_TITLE FROM com_privitec_tools.BOOKS");
			assertTrue(rs.next());
			assertEquals("Emma", rs.getString(1));
		} finally {
			con.close();
		}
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
		// The log must contain "mapped to" somewhere after its first character.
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
			// A property definition is opened by an Id of the form class name, "||", property
			// name.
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
		// With generation type "1" the sources are written under projectiondir, in the cache
		// subpackage of com.privitec.tools.
		props.setProperty("com.selberix.schemabuilder.generationtype", "1");
		props.setProperty("com.selberix.schemabuilder.projectiondir", dir.getPath() + File.separator);
		map("PROJECT", props);
		File person = new File(dir, "com/privitec/tools/cache/SbPerson.java");
		File address = new File(dir, "com/privitec/tools/cache/SbAddress.java");
		assertTrue(JavaRootStandInTest.read(person).indexOf("public com.privitec.tools.cache.SbAddress gethome()") > 0);
		// Both files are compiled together because the SbPerson projection refers to the SbAddress
		// one.
		assertTrue(JavaRootStandInTest.compiles(new File[] {person, address}, JavaRootStandInTest.tempDir()));
	}
}
