/*
 * Runs the property refactorings rename, push and pull through Property.test and Extract
 * Superclass through ClassRefactoring.test against the REFACTOR namespace, then reads the class
 * definitions back to check the outcome. start loads Person, Invoice, Item, Book and Emp once for
 * all tests, so server state carries over from one test to the next; later tests load their own
 * classes with JavaRootStandInTest.load. One test writes a build file holding a pull-up tag and
 * runs its refactor target in an in-process Ant Project.
 */
package com.privitec.tools.objects.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privitec.tools.objects.ant.AntScriptWriter;
import com.selberix.classes.Dictionary.ClassDefinition;
import com.selberix.classes.Dictionary.IndexDefinition;
import com.selberix.classes.Dictionary.PropertyDefinition;
import com.selberix.codegenerator.java.JavaRootStandInTest;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.Database;
import com.selberix.objects.Id;

import java.io.File;
import java.io.FileWriter;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/** The property refactorings and Extract Superclass, as their commands run them, on the stand-in. */
public class RefactoringTest {

	/**
	 * Shared by all tests: started once in start and shut down once in stop.
	 */
	static StandInServer server;
	static String url;

	@BeforeClass
	public static void start() throws Exception {
		server = StandInServer.start(0);
		url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/REFACTOR";
		File xml = File.createTempFile("ref", ".xml");
		xml.deleteOnExit();
		FileWriter w = new FileWriter(xml);
		// Emp extends Person and has Title, and Book extends Item with Title and Isbn; push, pull
		// and extract act on these superclass links.
		w.write("<Export><Class name=\"Ref.Person\"><Super>%Persistent</Super>"
			+ "<Property name=\"Name\"><Type>%String</Type></Property><Property name=\"Age\"><Type>%Integer</Type></Property></Class>"
			+ "<Class name=\"Ref.Invoice\"><Super>%Persistent</Super><Property name=\"Num\"><Type>%Integer</Type></Property>"
			+ "<Property name=\"Total\"><Type>%Integer</Type></Property></Class>"
			+ "<Class name=\"Ref.Item\"><Super>%Persistent</Super></Class><Class name=\"Ref.Book\"><Super>Ref.Item</Super>"
			+ "<Property name=\"Title\"><Type>%String</Type></Property><Property name=\"Isbn\"><Type>%String</Type></Property></Class>"
			+ "<Class name=\"Ref.Emp\"><Super>Ref.Person</Super><Property name=\"Title\"><Type>%String</Type></Property></Class></Export>");
		w.close();
		Database db = CacheDatabase.getDatabase(url, "_SYSTEM", "SYS");
		db.utilities().loadRemoteFile(xml.getPath(), "ck");
		db.close();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.shutdown();
	}

	@Test
	public void renamePushPullAndExtract() throws Exception {
		// The steps depend on each other: renaming Age to Years gives [Name, Years], pushing Years
		// down to Emp removes it from Person, and pulling Title up from Emp gives Person [Name,
		// Title].
		Property.test(new String[] {"rename", "Ref.Person", "Age", "Years"}, url);
		// properties returns the names sorted, so the expected strings are in alphabetical order.
		assertEquals("[Name, Years]", properties("Ref.Person"));
		Property.test(new String[] {"push", "Ref.Person", "Years", "Ref.Emp"}, url);
		assertEquals("[Name]", properties("Ref.Person"));
		assertEquals("[Title, Years]", properties("Ref.Emp"));
		Property.test(new String[] {"pull", "Ref.Emp", "Title", "Ref.Person"}, url);
		assertEquals("[Name, Title]", properties("Ref.Person"));
		// Extract makes Ref.Base the new superclass of Ref.Person, which is checked through
		// Person's Super in its class definition.
		ClassRefactoring.test(new String[] {"extract", "Ref.Person", "Ref.Base"}, url);
		Database db = CacheDatabase.getDatabase(url, "_SYSTEM", "SYS");
		try {
			assertEquals("Ref.Base", ((ClassDefinition) ClassDefinition.open(db, new Id("Ref.Person"))).getSuper());
		} finally {
			db.close();
		}
	}

	@Test
	public void renameKeepsTheOtherPropertyAndTheValues() throws Exception {
		Class.forName("com.selberix.jdbc.CacheDriver");
		java.sql.Connection con = DriverManager.getConnection(url, "_SYSTEM", "SYS");
		try {
			// A row is inserted before the rename, so the check below shows that the stored values
			// survive it: 7 and 70 come back.
			con.createStatement().executeUpdate("INSERT INTO Ref.Invoice (Num, Total) VALUES (7, 70)");
			Property.test(new String[] {"rename", "Ref.Invoice", "Num", "Number"}, url);
			assertEquals("[Number, Total]", properties("Ref.Invoice"));
			// The query uses the new name Number, so it succeeds only if the SQL column follows
			// the rename.
			ResultSet rs = con.createStatement().executeQuery("SELECT Number, Total FROM Ref.Invoice");
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(1));
			assertEquals(70, rs.getInt(2));
		} finally {
			con.close();
		}
	}

	@Test
	public void pullUpOfTwoPropertiesFromTheWrittenBuildFile() throws Exception {
		File file = File.createTempFile("build", ".xml");
		file.deleteOnExit();
		AntScriptWriter writer = new AntScriptWriter(file.getPath());
		writer.writeProjectFileHeader("demo");
		// The location of the refactoring classes, written as the library path for the build
		// file's tasks.
		writer.writeCacheDBPath(new File(Property.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		writer.writeSetupTarget();
		writer.writeConnectionTarget("127.0.0.1", String.valueOf(server.getPort()), "REFACTOR", "_SYSTEM", "SYS", null);
		// The pull-up tag moves the comma-separated properties Title and Isbn from Ref.Book to
		// Ref.Item, and is passed to writeRefactorTarget as its one refactoring.
		writer.writeRefactorTarget(Arrays.asList(new String[] {AntScriptWriter.createPullUpTag("Ref.Book", "Title,Isbn", "Ref.Item", false)}), null);
		writer.closeProject();
		Project project = new Project();
		project.init();
		ProjectHelper.configureProject(project, file);
		project.executeTarget("refactor");
		// Both properties moved in one run: Item gains them and Book is left with none.
		assertEquals("[Isbn, Title]", properties("Ref.Item"));
		assertEquals("[]", properties("Ref.Book"));
	}

	@Test
	public void renameOfAMissingPropertyFails() throws Exception {
		try {
			Property.test(new String[] {"rename", "Ref.Emp", "Nothing", "Other"}, url);
			fail("renamed a property that does not exist");
		} catch (IllegalArgumentException e) {
			// The exact message is checked, naming both the property and the class.
			assertEquals("No property Nothing in class Ref.Emp", e.getMessage());
		}
	}

	@Test
	public void renameKeepsTheRelationshipOfTheClass() throws Exception {
		// Order and Line refer to each other through the inverse properties Lines and Order;
		// renaming the unrelated No must leave the cardinality and inverse of Lines as they were.
		JavaRootStandInTest.load(server, "REFACTOR", "<Export><Class name=\"Ref.Order\"><Super>%Persistent</Super>"
			+ "<Property name=\"Lines\"><Type>Ref.Line</Type><Cardinality>many</Cardinality><Inverse>Order</Inverse></Property>"
			+ "<Property name=\"No\"><Type>%String</Type></Property></Class>"
			+ "<Class name=\"Ref.Line\"><Super>%Persistent</Super>"
			+ "<Property name=\"Order\"><Type>Ref.Order</Type><Cardinality>one</Cardinality><Inverse>Lines</Inverse></Property></Class></Export>", "ck");
		Database db = CacheDatabase.getDatabase(url, "_SYSTEM", "SYS");
		try {
			Property.test(new String[] {"rename", "Ref.Order", "No", "Number"}, url);
			PropertyDefinition lines = (PropertyDefinition) PropertyDefinition.open(db, new Id("Ref.Order||Lines"));
			assertEquals("many", lines.getCardinality());
			assertEquals("Order", lines.getInverse());
		} finally {
			db.close();
		}
	}

	@Test
	public void renameLeavesAnIndexOnALongerPropertyName() throws Exception {
		// LastName contains "Name", and its index names it; renaming Name must change neither
		// LastName nor the index's property list.
		JavaRootStandInTest.load(server, "REFACTOR", "<Export><Class name=\"Ref.Client\"><Super>%Persistent</Super>"
			+ "<Property name=\"Name\"><Type>%String</Type></Property><Property name=\"LastName\"><Type>%String</Type></Property>"
			+ "<Index name=\"LastIdx\"><Properties>LastName</Properties></Index></Class></Export>", "ck");
		Property.test(new String[] {"rename", "Ref.Client", "Name", "First"}, url);
		assertEquals("[First, LastName]", properties("Ref.Client"));
		Database db = CacheDatabase.getDatabase(url, "_SYSTEM", "SYS");
		try {
			ClassDefinition cd = (ClassDefinition) ClassDefinition.open(db, new Id("Ref.Client"));
			// The class has a single index, so the first value is LastIdx.
			IndexDefinition index = (IndexDefinition) cd.getIndices().values().iterator().next();
			assertEquals("LastName", index.getProperties());
		} finally {
			db.close();
		}
	}

	/**
	 * Opens its own Database and closes it in finally; the names are sorted so the result does not
	 * depend on the order of the properties map.
	 */
	private static String properties(String cls) throws Exception {
		Database db = CacheDatabase.getDatabase(url, "_SYSTEM", "SYS");
		try {
			List names = new ArrayList();
			ClassDefinition cd = (ClassDefinition) ClassDefinition.open(db, new Id(cls));
			for (Iterator i = cd.getProperties().values().iterator(); i.hasNext(); )
				names.add(((PropertyDefinition) i.next()).getName());
			java.util.Collections.sort(names);
			return names.toString();
		} finally {
			db.close();
		}
	}
}
