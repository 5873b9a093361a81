/*
 * Maps RtPerson, RtCustomer and RtOwner with SchemaBuilder on a freshly started StandInServer. The
 * tests then check that what one ObjectManager writes, another manager reads back. Most tests
 * close the writing manager and read through a new one, so the result comes from the server.
 * Instance counts from extentManager are compared before and after, because all tests share one
 * database. The package-private classes at the end are the mapped types.
 */
package com.privitec.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.privitec.ApplicationContext;
import com.privitec.ObjectManager;
import com.privitec.tools.SchemaBuilder;
import com.selberix.objects.CacheException;

import standin.StandInServer;

/**
 * POJOs mapped by SchemaBuilder, written and read back through new managers against the
 * stand-in: commits, rollbacks, deletes, null fields, a full mode query, an id property, references.
 */
public class ObjectManagerRoundTripTest {

	static StandInServer server;
	static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		// Loading the driver class lets DriverManager resolve the jdbc:Cache URL.
		Class.forName("com.selberix.jdbc.CacheDriver");
		server = StandInServer.start(0);
		// The URL is built from getPort, the port the started server actually reports.
		url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/OMTRIP";
		Connection c = DriverManager.getConnection(url, "_SYSTEM", "SYS");
		// The location of the test classes, which SchemaBuilder receives so it can load the listed
		// classes by name.
		URL classes = RtPerson.class.getProtectionDomain().getCodeSource().getLocation();
		// Only the three top-level classes are listed. RtAddress, RtPlace and RtHome are still
		// stored by the tests, and RtHome is counted through extentManager.
		new SchemaBuilder(new Properties()).run(c, null, "0", null, new URL[] {classes},
			new String[] {RtPerson.class.getName(), RtCustomer.class.getName(), RtOwner.class.getName()});
		c.close();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.shutdown();
	}

	static ObjectManager open(String mode) throws Exception {
		// The mode is null in most tests and "full" in aFullModeQueryMayComeFirst.
		return ApplicationContext.createObjectManager(url, "_SYSTEM", "SYS", mode);
	}

	/**
	 * Fills every property. home gets the city Oslo, and phones is a mutable ArrayList of "111"
	 * and "222", so aLaterCommitKeepsAnUpdate can append to it.
	 */
	static RtPerson person(String name, int age) {
		RtPerson p = new RtPerson();
		p.name = name;
		p.age = age;
		p.home = new RtAddress();
		p.home.city = "Oslo";
		p.phones = new ArrayList(Arrays.asList(new String[] {"111", "222"}));
		return p;
	}

	/**
	 * Reads through a brand-new manager and closes it, so the result reflects what the server
	 * holds, not the writer's copy.
	 */
	static RtPerson reopen(Object id) throws Exception {
		ObjectManager om = open(null);
		try {
			return (RtPerson) om.openById(RtPerson.class, id);
		} finally {
			om.close();
		}
	}

	@Test
	public void aLaterCommitKeepsAnUpdate() throws Exception {
		ObjectManager om = open(null);
		Object id = om.insert(person("Ann", 30), true);
		// older copies of Ann, opened before the update
		for (int i = 0; i < 20; i++)
			om.openById(RtPerson.class, id);
		// The update goes through the copy opened last, while the twenty earlier copies are left
		// untouched.
		RtPerson ann = (RtPerson) om.openById(RtPerson.class, id);
		ann.age = 31;
		ann.phones.add("444");
		// The update runs outside a transaction. The later transaction only inserts Ben, and its
		// commit must not undo or overwrite Ann's change.
		om.update(ann, true);
		om.startTransaction();
		om.insert(person("Ben", 40), true);
		om.commit();
		om.close();
		RtPerson back = reopen(id);
		assertEquals(31, back.age);
		// The list must come back in insertion order: the two original numbers, then the added
		// one.
		assertEquals(Arrays.asList(new String[] {"111", "222", "444"}), back.phones);
	}

	@Test
	public void aDeletedObjectIsGoneAfterTheCommit() throws Exception {
		ObjectManager om = open(null);
		try {
			Object id = om.insert(person("Del", 50), true);
			// Del is loaded once before the delete, so the later open must fail even though this
			// manager already read the object.
			om.openById(RtPerson.class, id);
			om.startTransaction();
			om.removeFromDatabase(RtPerson.class, (Serializable) id);
			om.commit();
			try {
				om.openById(RtPerson.class, id);
				fail();
			} catch (CacheException expected) {
				// Besides being a CacheException, the failure must carry code 5809.
				assertEquals(5809, expected.getCode());
			}
		} finally {
			om.close();
		}
	}

	@Test
	public void nullCollectionAndReferenceFieldsAreStored() throws Exception {
		ObjectManager om = open(null);
		// Only name is set, so home and phones stay null and must come back null.
		RtPerson p = new RtPerson();
		p.name = "Nil";
		om.startTransaction();
		Object id = om.insert(p, true);
		om.commit();
		om.close();
		RtPerson back = reopen(id);
		assertEquals("Nil", back.name);
		assertNull(back.home);
		assertNull(back.phones);
	}

	@Test
	public void aFullModeQueryMayComeFirst() throws Exception {
		ObjectManager om = open(null);
		om.insert(person("Q", 77), true);
		om.close();
		// The row was inserted by a manager with a null mode, so the query is the first call the
		// "full" manager makes.
		om = open("full");
		try {
			Iterator found = om.openByQuery(RtPerson.class, "age = ?", new Object[] {new Integer(77)});
			assertEquals("Q", ((RtPerson) found.next()).name);
		} finally {
			om.close();
		}
	}

	@Test
	public void anIdPropertyCarriesTheIdToAnotherManager() throws Exception {
		ObjectManager om = open(null);
		// The count before the insert; the later update must not add a second row.
		long count = om.extentManager().getNumberOfInstances(RtCustomer.class);
		RtCustomer c = new RtCustomer();
		c.name = "C";
		om.insert(c, true);
		om.close();
		// After insert, the id property holds the new object's id, written back into the POJO.
		assertNotNull(c.id);
		om = open(null);
		try {
			c.name = "D";
			// attach on a new manager must report that same id. The two are compared as strings,
			// so the id's Java type does not matter.
			assertEquals(c.id.toString(), String.valueOf(om.attach(c, true)));
			om.update(c, true);
			// The total grows by one, so the update after attach changed the existing row instead
			// of inserting another.
			assertEquals(count + 1, om.extentManager().getNumberOfInstances(RtCustomer.class));
			assertEquals("D", ((RtCustomer) om.openById(RtCustomer.class, c.id)).name);
		} finally {
			om.close();
		}
	}

	@Test
	public void aReferenceInsertedWithItsOwnerIsKept() throws Exception {
		ObjectManager om = open(null);
		RtCustomer c = new RtCustomer();
		c.name = "R";
		// The place is never inserted on its own, so inserting c must store it too.
		c.place = new RtPlace();
		c.place.name = "Bergen";
		om.insert(c, true);
		om.close();
		om = open(null);
		try {
			assertEquals("Bergen", ((RtCustomer) om.openById(RtCustomer.class, c.id)).place.name);
		} finally {
			om.close();
		}
	}

	@Test
	public void aRollbackDropsTheObjectItInserted() throws Exception {
		ObjectManager om = open(null);
		try {
			long count = om.extentManager().getNumberOfInstances(RtPerson.class);
			om.startTransaction();
			om.insert(person("Dropped", 3), true);
			om.rollback();
			assertEquals(count, om.extentManager().getNumberOfInstances(RtPerson.class));
		} finally {
			om.close();
		}
	}

	@Test
	public void aTransactionAfterARollbackCommits() throws Exception {
		ObjectManager om = open(null);
		try {
			Object id = om.insert(person("A", 1), true);
			long count = om.extentManager().getNumberOfInstances(RtPerson.class);
			om.startTransaction();
			// a is opened inside the transaction, changed and updated there.
			RtPerson a = (RtPerson) om.openById(RtPerson.class, id);
			om.insert(person("Dropped", 3), true);
			a.age = 99;
			om.update(a, false);
			om.rollback();
			// After the rollback, the Java object shows its age of 1 again, not the 99 set inside
			// the transaction.
			assertEquals(1, a.age);
			om.startTransaction();
			// A new transaction on the same manager must commit normally: the count rises by one
			// for Late and not at all for Dropped.
			om.insert(person("Late", 4), true);
			om.commit();
			assertEquals(count + 1, om.extentManager().getNumberOfInstances(RtPerson.class));
		} finally {
			om.close();
		}
	}

	@Test
	public void aReferencedObjectWithAnIdPropertyIsStoredOnce() throws Exception {
		ObjectManager om = open(null);
		try {
			long count = om.extentManager().getNumberOfInstances(RtHome.class);
			RtOwner o = new RtOwner();
			o.home = new RtHome();
			o.home.city = "Oslo";
			om.insert(o, true);
			// Inserting the owner stores its home exactly once, and it fills o.home.id.
			assertEquals(count + 1, om.extentManager().getNumberOfInstances(RtHome.class));
			assertNotNull(o.home.id);
			om.close();
			om = open(null);
			// The owner loaded by a new manager must point to a home with the same id, so the
			// reference is to the stored RtHome and not a second copy.
			assertEquals(o.home.id, ((RtOwner) om.openById(RtOwner.class, o.id)).home.id);
		} finally {
			om.close();
		}
	}
}

/** SchemaBuilder maps the properties that have getters. */
class RtAddress {
	String city;

	public String getCity() {
		return city;
	}
}

/**
 * Mapped through four getters. home gives an object reference and phones a list of strings, and
 * these are the two properties that nullCollectionAndReferenceFieldsAreStored leaves null.
 */
class RtPerson {
	String name;
	int age;
	RtAddress home;
	List<String> phones;

	public String getName() {
		return name;
	}

	public int getAge() {
		return age;
	}

	public RtAddress getHome() {
		return home;
	}

	public List<String> getPhones() {
		return phones;
	}
}

class RtPlace {
	String name;

	public String getName() {
		return name;
	}
}

/** Its id property becomes the class's id placeholder; _Version is its version property. */
class RtCustomer {
	/**
	 * Null until insert writes the object's id back, as anIdPropertyCarriesTheIdToAnotherManager
	 * checks.
	 */
	Long id;
	String name;
	RtPlace place;
	int _Version;

	public Long getId() {
		return id;
	}

	public int get_Version() {
		return _Version;
	}

	public String getName() {
		return name;
	}

	public RtPlace getPlace() {
		return place;
	}
}

/** A referenced class with an id property. */
class RtHome {
	/**
	 * Null until the owner's insert fills it, as aReferencedObjectWithAnIdPropertyIsStoredOnce
	 * checks.
	 */
	Long id;
	String city;

	public Long getId() {
		return id;
	}

	public String getCity() {
		return city;
	}
}

class RtOwner {
	Long id;
	RtHome home;

	public Long getId() {
		return id;
	}

	public RtHome getHome() {
		return home;
	}
}
