/*
 * Runs an ObjectManager end to end against a StandInServer that is started once for the whole
 * class and shared by every test through the static url. startServer maps OmPerson into the OMTEST
 * namespace with SchemaBuilder and loads an XML export that defines OmAddress, OmMember and
 * OmBadge. Each test opens its own manager, through open() or createObjectManager with a mode, and
 * closes it in finally. Because all tests write to the same namespace in no fixed order, most
 * checks compare an instance count taken before the change with the count after it.
 */
package com.privitec.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.privitec.ApplicationContext;
import com.privitec.ObjectManager;
import com.privitec.tools.SchemaBuilder;
import com.selberix.codegenerator.java.JavaRootStandInTest;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;

import standin.StandInServer;

/**
 * The object manager as a library user runs it, in light mode against the stand-in: OmPerson is
 * mapped by SchemaBuilder, OmMember (with the embedded OmAddress) and OmBadge are imported as class
 * definitions.
 */
public class ObjectManagerStandInTest {

	static StandInServer server;
	static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		// Loading the driver class lets DriverManager resolve the jdbc:Cache URL used below.
		Class.forName("com.selberix.jdbc.CacheDriver");
		// Port 0 lets the server choose a free port, which getPort then reports for every URL in
		// this class.
		server = StandInServer.start(0);
		url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/OMTEST";
		Connection c = DriverManager.getConnection(url, "_SYSTEM", "SYS");
		// Gives the class path root the test classes were loaded from, which SchemaBuilder
		// searches for OmPerson.
		URL classes = OmPerson.class.getProtectionDomain().getCodeSource().getLocation();
		// Maps only OmPerson; its getters expose name, age and friend, so friend becomes a
		// reference to the same class.
		new SchemaBuilder(new Properties()).run(c, null, "0", null, new URL[] {classes}, new String[] {OmPerson.class.getName()});
		c.close();
		// The export is written to a temp file because loadRemoteFile takes a path; the file is
		// removed when the JVM exits.
		File xml = File.createTempFile("member", ".xml");
		xml.deleteOnExit();
		FileWriter w = new FileWriter(xml);
		String p = "com.privitec.runtime.";
		// OmAddress extends %SerialObject, so it is stored inside OmMember's home. OmMember also
		// extends %Library.Populate, which populateFillsAPopulatableClassOnly relies on. OmBadge
		// declares level as %Integer while its Java field is a byte.
		w.write("<Export><Class name=\"" + p + "OmAddress\"><Super>%SerialObject</Super>"
			+ "<Property name=\"city\"><Type>%String</Type></Property><Property name=\"zip\"><Type>%Integer</Type></Property></Class>"
			+ "<Class name=\"" + p + "OmMember\"><Super>%Persistent,%Library.Populate</Super><Property name=\"name\"><Type>%String</Type></Property>"
			+ "<Property name=\"color\"><Type>%String</Type></Property><Property name=\"home\"><Type>" + p + "OmAddress</Type></Property>"
			+ "<Property name=\"tags\"><Type>%String</Type><Collection>list</Collection></Property></Class>"
			+ "<Class name=\"" + p + "OmBadge\"><Super>%Persistent</Super><Property name=\"level\"><Type>%Integer</Type></Property></Class></Export>");
		w.close();
		// The classes are loaded through a Database connection of their own, closed before any
		// test opens a manager.
		Database full = CacheDatabase.getDatabase(url, "_SYSTEM", "SYS");
		full.utilities().loadRemoteFile(xml.getPath(), "ck");
		full.close();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.shutdown();
	}

	/**
	 * A null mode gives the light mode named in the class comment; "full" and unknown modes are
	 * tested separately.
	 */
	static ObjectManager open() throws Exception {
		return ApplicationContext.createObjectManager(url, "_SYSTEM", "SYS", null);
	}

	/**
	 * Builds an unsaved pojo; pass null as friend to end the chain of references.
	 */
	static OmPerson person(String name, int age, OmPerson friend) {
		OmPerson p = new OmPerson();
		p.name = name;
		p.age = age;
		p.friend = friend;
		return p;
	}

	@Test
	public void pojosAreInsertedOpenedQueriedUpdatedAndDeleted() throws Exception {
		ObjectManager om = open();
		try {
			// Bob is never inserted on his own, yet his name is read back through Ada, so
			// inserting with the flag true writes the referenced friend too.
			Object id = om.insert(person("Ada", 36, person("Bob", 40, null)), true);
			OmPerson ada = (OmPerson) om.openById(OmPerson.class, id);
			assertEquals("Ada", ada.name);
			assertEquals("Bob", ada.friend.name);

			ada.age = 37;
			om.update(ada, false);
			// The single match expected here relies on no other test inserting a person aged 37.
			Iterator found = om.openByQuery(OmPerson.class, "age = ?", new Object[] {new Integer(37)});
			assertEquals("Ada", ((OmPerson) found.next()).name);
			assertFalse(found.hasNext());

			// Taken just before the removal, so the check below is not affected by rows other
			// tests left behind.
			long count = om.extentManager().getNumberOfInstances(OmPerson.class);
			om.removeFromDatabase(OmPerson.class, (Serializable) id);
			assertEquals(count - 1, om.extentManager().getNumberOfInstances(OmPerson.class));
		} finally {
			om.close();
		}
	}

	@Test
	public void deepUpdateAfterOpenKeepsOneRowPerReferencedObject() throws Exception {
		ObjectManager om = open();
		try {
			Object id = om.insert(person("Di", 1, person("Do", 2, null)), true);
			// Counted after Di and Do are both stored, so a deep update that inserted Do again
			// would raise this number.
			long count = om.extentManager().getNumberOfInstances(OmPerson.class);
			OmPerson di = (OmPerson) om.openById(OmPerson.class, id);
			di.friend.age = 3;
			om.update(di, true);
			assertEquals(count, om.extentManager().getNumberOfInstances(OmPerson.class));
			assertEquals(3, ((OmPerson) om.openById(OmPerson.class, id)).friend.age);
		} finally {
			om.close();
		}
	}

	@Test
	public void savingAKnownPojoAgainWritesItsNewValues() throws Exception {
		ObjectManager om = open();
		try {
			OmPerson p = person("Cy", 5, null);
			// save returns the id; saving the same pojo again must give that id back and overwrite
			// age, not insert a second row.
			Serializable id = om.save(p, true);
			p.age = 6;
			assertEquals(id, om.save(p, true));
			assertEquals(6, ((OmPerson) om.openById(OmPerson.class, id)).age);
		} finally {
			om.close();
		}
	}

	@Test
	public void commitKeepsAndRollbackDropsInserts() throws Exception {
		ObjectManager om = open();
		try {
			// Trace: "Kept" is committed (+1), "Dropped" is rolled back (+0), "Later" is committed
			// (+1), so the count ends at count + 2.
			long count = om.extentManager().getNumberOfInstances(OmPerson.class);
			om.startTransaction();
			om.insert(person("Kept", 1, null), false);
			om.commit();
			om.startTransaction();
			assertTrue(om.isInTransaction());
			om.insert(person("Dropped", 2, null), false);
			om.rollback();
			assertEquals(count + 1, om.extentManager().getNumberOfInstances(OmPerson.class));
			om.startTransaction();
			om.insert(person("Later", 3, null), false);
			om.commit();
			assertEquals(count + 2, om.extentManager().getNumberOfInstances(OmPerson.class));
		} finally {
			om.close();
		}
	}

	/**
	 * Calling commit with no startTransaction before it must throw CacheException; finally still
	 * closes the manager.
	 */
	@Test(expected = CacheException.class)
	public void commitOutsideATransactionFails() throws Exception {
		ObjectManager om = open();
		try {
			om.commit();
		} finally {
			om.close();
		}
	}

	@Test
	public void bulkInsertSendsBatches() throws Exception {
		ObjectManager om = open();
		try {
			long count = om.extentManager().getNumberOfInstances(OmPerson.class);
			List feed = new ArrayList();
			for (int i = 0; i < 25; i++) {
				feed.add(person("B" + i, i, null));
			}
			// At most 10 pojos per batch, so the 25 pojos need at least three batches, for example
			// 10, 10 and 5.
			om.settings().setMaxBatchSize(10);
			om.insertSimpleFeed(OmPerson.class, feed.iterator());
			assertEquals(count + 25, om.extentManager().getNumberOfInstances(OmPerson.class));
		} finally {
			om.close();
		}
	}

	@Test(timeout = 10000)
	public void concurrentBulkInsertOfAListInsertsEveryPojo() throws Exception {
		ObjectManager om = open();
		try {
			long count = om.extentManager().getNumberOfInstances(OmPerson.class);
			List feed = new ArrayList();
			for (int i = 0; i < 300; i++) {
				feed.add(person("C" + i, 0, null));
			}
			// At most 2 pojos per batch, so the 300 pojos take at least 150 batches with two
			// threads at work; the timeout makes a deadlock fail the test instead of hanging it.
			om.settings().setFetchPolicy(ObjectManager.FETCH_POLICY_DISCARD_AFTER_SAVE);
			om.settings().setConcurrency(2);
			om.settings().setMaxBatchSize(2);
			om.insert(feed, false);
			assertEquals(count + 300, om.extentManager().getNumberOfInstances(OmPerson.class));
		} finally {
			om.close();
		}
	}

	@Test(timeout = 30000)
	public void listsInsertedWhileAConcurrentFeedRunsLetTheFeedFinish() throws Exception {
		final ObjectManager om = open();
		try {
			long count = om.extentManager().getNumberOfInstances(OmPerson.class);
			List feed = new ArrayList();
			for (int i = 0; i < 20000; i++) {
				feed.add(person("F" + i, 0, null));
			}
			om.settings().setConcurrency(2);
			om.settings().setMaxBatchSize(100);
			// feedDone stops the other thread, singles counts its inserts, and failure carries its
			// exception back, because an exception thrown in another thread would not fail this
			// test.
			final AtomicBoolean feedDone = new AtomicBoolean();
			final AtomicInteger singles = new AtomicInteger();
			final Exception[] failure = new Exception[1];
			// each list insert on this thread waits for the feed's batch in progress
			Thread other = new Thread() {
				public void run() {
					try {
						while (!feedDone.get()) {
							om.insert(Collections.singletonList(person("S", 0, null)), false);
							singles.incrementAndGet();
						}
					} catch (Exception e) {
						failure[0] = e;
					}
				}
			};
			// As a daemon thread it cannot keep the JVM alive if it blocks.
			other.setDaemon(true);
			other.start();
			// Waits until at least one single insert has finished, or the thread has died, so the
			// feed starts while list inserts are already running.
			while (singles.get() == 0 && other.isAlive()) {
				Thread.sleep(1);
			}
			om.insertSimpleFeed(OmPerson.class, feed.iterator());
			feedDone.set(true);
			// join runs before failure and singles are read, so both hold the other thread's final
			// values.
			other.join();
			if (failure[0] != null) {
				throw failure[0];
			}
			// a list insert waits for the feed's last batch
			om.insert(Collections.singletonList(person("L", 0, null)), false);
			// Trace: the starting count, plus 20000 from the feed, plus each single insert, plus 1
			// for "L".
			assertEquals(count + 20000 + singles.get() + 1, om.extentManager().getNumberOfInstances(OmPerson.class));
		} finally {
			om.close();
		}
	}

	@Test
	public void embeddedObjectEnumAndListComeBack() throws Exception {
		ObjectManager om = open();
		try {
			OmMember m = new OmMember();
			m.name = "M";
			m.color = OmColor.GREEN;
			m.home = new OmAddress();
			m.home.city = "Oslo";
			m.home.zip = 1234;
			m.tags = new ArrayList(Arrays.asList(new String[] {"a", "b"}));
			Object id = om.insert(m, true);
			// Closing and reopening makes the values come back from the server rather than from
			// the first manager.
			om.close();
			om = open();
			OmMember back = (OmMember) om.openById(OmMember.class, id);
			// assertSame holds because each enum constant is a single instance, so the stored
			// string must map back to GREEN itself.
			assertSame(OmColor.GREEN, back.color);
			assertEquals("Oslo", back.home.city);
			assertEquals(1234, back.home.zip);
			assertEquals(Arrays.asList(new String[] {"a", "b"}), back.tags);
		} finally {
			om.close();
		}
	}

	@Test
	public void fullModeKeepsAList() throws Exception {
		// "full" is the other mode that createObjectManager accepts.
		ObjectManager om = ApplicationContext.createObjectManager(url, "_SYSTEM", "SYS", "full");
		try {
			OmMember m = new OmMember();
			m.name = "F";
			m.home = new OmAddress();
			m.tags = new ArrayList(Arrays.asList(new String[] {"x", "y"}));
			Object id = om.insert(m, true);
			OmMember back = (OmMember) om.openById(OmMember.class, id);
			assertEquals("F", back.name);
			assertEquals(m.tags, back.tags);
			om.startTransaction();
			back.name = "G";
			om.update(back, false);
			// After rollback the in-memory back.name is "F" again, so in full mode rollback also
			// restores the opened object's fields.
			om.rollback();
			assertEquals("F", back.name);
		} finally {
			om.close();
		}
	}

	@Test
	public void fullModeKeepsAnUnsetEmbeddedObjectEmpty() throws Exception {
		ObjectManager om = ApplicationContext.createObjectManager(url, "_SYSTEM", "SYS", "full");
		try {
			OmMember m = new OmMember();
			m.name = "U";
			Object id = om.insert(m, true);
			// home is left unset and must stay null after the insert, and again after reopening in
			// a new manager, rather than come back as an empty OmAddress.
			assertNull(m.home);
			om.close();
			om = ApplicationContext.createObjectManager(url, "_SYSTEM", "SYS", "full");
			OmMember back = (OmMember) om.openById(OmMember.class, id);
			assertEquals("U", back.name);
			assertNull(back.home);
		} finally {
			om.close();
		}
	}

	@Test
	public void lazyReferencesAreProxiesThatLoadOnUse() throws Exception {
		// No try/finally here: the manager is closed by hand before the proxy is used, to show the
		// proxy loads on its own.
		ObjectManager om = open();
		Object id = om.insert(person("Lu", 7, person("Lo", 8, null)), true);
		// The lazy policy is set only after the insert, so it affects just the openById below,
		// which leaves friend as an unloaded proxy.
		om.settings().setFetchPolicy(ObjectManager.FETCH_POLICY_LAZY);
		OmPerson lu = (OmPerson) om.openById(OmPerson.class, id);
		assertTrue(ObjectFactory.isProxy(lu.friend));
		assertFalse(ObjectFactory.isLoaded(lu.friend));
		// detach must hand back a plain OmPerson, not a proxy class.
		assertSame(OmPerson.class, om.detach(lu).getClass());
		om.close();
		// the proxy opens a new manager through the ApplicationContext that made this one
		assertEquals("Lo", lu.friend.getName());
	}

	@Test
	public void generatedFieldHelpersCopyThePojos() throws Exception {
		ObjectManager om = open();
		try {
			// Switches from reflection to generated helpers; the cast below reaches getHelper to
			// check which kind the manager chose.
			om.settings().setAccessPolicy(ObjectManager.ACCESS_METHOD_GENERATE_HELPERS);
			OmPerson p = person("Gen", 9, null);
			Object id = om.insert(p, false);
			assertFalse(((CacheObjectManager) om).getHelper(p) instanceof JalapenoReflectionHelper);
			assertEquals("Gen", ((OmPerson) om.openById(OmPerson.class, id)).name);
			OmBadge b = new OmBadge();
			b.level = 3;
			// OmBadge's byte field must round-trip through a property the export declares as
			// %Integer.
			assertEquals(3, ((OmBadge) om.openById(OmBadge.class, om.insert(b, false))).level);
		} finally {
			om.close();
		}
	}

	@Test
	public void killExtentEmptiesTheClass() throws Exception {
		ObjectManager om = open();
		try {
			om.insert(person("K", 1, null), false);
			// killExtent reports true and leaves no OmPerson; other tests still pass after it
			// because they only compare counts taken in the same test.
			assertTrue(om.extentManager().killExtent(OmPerson.class));
			assertEquals(0, om.extentManager().getNumberOfInstances(OmPerson.class));
		} finally {
			om.close();
		}
	}

	@Test
	public void populateFillsAPopulatableClassOnly() throws Exception {
		ObjectManager om = open();
		try {
			long count = om.extentManager().getNumberOfInstances(OmMember.class);
			// populate returns how many objects it made: 3 for OmMember, which extends
			// %Library.Populate, and 0 for OmPerson.
			assertEquals(3, om.extentManager().populate(OmMember.class, 3));
			assertEquals(count + 3, om.extentManager().getNumberOfInstances(OmMember.class));
			assertEquals(0, om.extentManager().populate(OmPerson.class, 3));
		} finally {
			om.close();
		}
	}

	@Test
	public void aPojoIsWrittenAsXmlAndReadBack() throws Exception {
		ObjectManager om = open();
		try {
			OmMember m = new OmMember();
			// The ampersand checks escaping: it must be written as &amp; and read back as "&".
			m.name = "A&B";
			m.home = new OmAddress();
			m.home.city = "Bergen";
			m.home.zip = 5003;
			m.tags = new ArrayList(Arrays.asList(new String[] {"p", "q"}));
			String xml = om.utilities().serializeToXML(m);
			assertTrue(xml, xml.startsWith("<OmMember><name>A&amp;B</name>"));
			OmMember back = (OmMember) om.utilities().readFromXML(OmMember.class, xml);
			assertEquals("A&B", back.name);
			assertEquals("Bergen", back.home.city);
			assertEquals(5003, back.home.zip);
			assertEquals(m.tags, back.tags);
			// Opens a document with root element "all"; after two adds and close it starts with an
			// XML declaration, and reading it back gives a List of both members.
			Object doc = om.utilities().startXMLDocument("all", null, null);
			om.utilities().addToXMLDocument(doc, m);
			om.utilities().addToXMLDocument(doc, m);
			xml = om.utilities().closeXMLDocument(doc);
			assertTrue(xml, xml.startsWith("<?xml") && xml.endsWith("</OmMember></all>"));
			assertEquals(2, ((List) om.utilities().readFromXML(OmMember.class, xml)).size());
		} finally {
			om.close();
		}
	}

	@Test
	public void aPojoWhoseServerSuperclassNameStartsWithItsOwnNameIsReadFromXml() throws Exception {
		// OmNoteBase's name begins with "OmNote", so reading the XML must resolve the element to
		// OmNote itself and not its superclass.
		JavaRootStandInTest.load(server, "OMTEST", "<Export><Class name=\"com.privitec.runtime.OmNoteBase\"><Super>%Persistent</Super></Class>"
			+ "<Class name=\"com.privitec.runtime.OmNote\"><Super>com.privitec.runtime.OmNoteBase</Super>"
			+ "<Property name=\"text\"><Type>%String</Type></Property></Class></Export>", "ck");
		ObjectManager om = open();
		try {
			OmNote n = new OmNote();
			n.text = "hi";
			String xml = om.utilities().serializeToXML(n);
			assertEquals("hi", ((OmNote) om.utilities().readFromXML(OmNote.class, xml)).text);
		} finally {
			om.close();
		}
	}

	@Test
	public void anUnknownModeIsRejected() throws Exception {
		try {
			// "fast" is not a known mode, so this must throw IllegalArgumentException with a
			// message before any manager exists.
			ApplicationContext.createObjectManager(url, "_SYSTEM", "SYS", "fast");
			fail();
		} catch (IllegalArgumentException expected) {
			assertNotNull(expected.getMessage());
		}
	}
}

/** SchemaBuilder maps the properties that have getters. */
class OmPerson {
	/**
	 * Package-private so tests set fields directly; SchemaBuilder maps only these three because
	 * each has a getter.
	 */
	String name;
	int age;
	OmPerson friend;

	public String getName() {
		return name;
	}

	public int getAge() {
		return age;
	}

	public OmPerson getFriend() {
		return friend;
	}
}

/**
 * Written into OmMember's color, which the export declares as %String.
 */
enum OmColor { RED, GREEN }

class OmAddress {
	/**
	 * Match the city and zip properties of the %SerialObject by name.
	 */
	String city;
	int zip;
}

class OmMember {
	/**
	 * Each field matches an export property by name; tags holds the list collection of %String.
	 */
	String name;
	OmColor color;
	OmAddress home;
	List<String> tags;
}

class OmBadge {
	/**
	 * A byte here while the export declares level as %Integer.
	 */
	byte level;

	public byte getLevel() {
		return level;
	}
}

class OmNote {
	/**
	 * The one property of OmNote in its export.
	 */
	String text;
}
