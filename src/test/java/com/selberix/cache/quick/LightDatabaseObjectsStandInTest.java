/*
 * Defines two classes on a StandInServer by loading an XML export through a full database: a
 * persistent member and an embedded address. It then checks the light binding over that server.
 * The tests cover an embedded object stored with its owner, a character stream written before the
 * first save, a list set and read through its CacheField, opening and deleting by the unique Code
 * key, and equality of two instances of one row. startServer, stopServer and url are static
 * because LightDatabaseMariaDBTest also uses them to reach the class loaded here.
 */
package com.selberix.cache.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.classes.Persistent;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Database;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;

import standin.StandInServer;

/** Embedded objects and lists of light objects. */
public class LightDatabaseObjectsStandInTest {

	/**
	 * Must equal LightMember's Java name below; LightDatabaseMariaDBTest reuses it.
	 */
	static final String MEMBER = "com.selberix.cache.quick.LightMember";
	static StandInServer server;
	static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		// Loads the JDBC driver class before any jdbc:Cache URL is opened.
		Class.forName("com.selberix.jdbc.CacheDriver");
		server = StandInServer.start(0);
		// Kept static so LightDatabaseMariaDBTest can hand it to its Importer.
		url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/LIGHTOBJ";
		File xml = File.createTempFile("member", ".xml");
		xml.deleteOnExit();
		FileWriter w = new FileWriter(xml);
		// LightAddress is a serial class with City and Zip. The member has seven properties and a
		// unique index CodeKey on Code, which the key tests depend on.
		w.write("<Export><Class name=\"com.selberix.cache.quick.LightAddress\"><Super>%SerialObject</Super>"
			+ "<Property name=\"City\"><Type>%String</Type></Property><Property name=\"Zip\"><Type>%Integer</Type></Property></Class>"
			+ "<Class name=\"" + MEMBER + "\"><Super>%Persistent</Super><Property name=\"Name\"><Type>%String</Type></Property>"
			+ "<Property name=\"Age\"><Type>%Integer</Type></Property>"
			+ "<Property name=\"Home\"><Type>com.selberix.cache.quick.LightAddress</Type></Property>"
			+ "<Property name=\"Tags\"><Type>%String</Type><Collection>list</Collection></Property>"
			+ "<Property name=\"Code\"><Type>%String</Type></Property>"
			+ "<Property name=\"Notes\"><Type>%GlobalCharacterStream</Type></Property>"
			+ "<Property name=\"Photo\"><Type>%GlobalBinaryStream</Type></Property>"
			+ "<Index name=\"CodeKey\"><Properties>Code</Properties><Unique>1</Unique></Index></Class></Export>");
		w.close();
		// The full database is used only to load the file and is closed at once; every test works
		// through a light database.
		Database full = CacheDatabase.getDatabase(url, "_SYSTEM", "SYS");
		full.utilities().loadRemoteFile(xml.getPath(), "ck");
		full.close();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.shutdown();
	}

	@Test
	public void embeddedObjectIsSavedInItsOwnersRowAndReadBack() throws Exception {
		LightDatabase db = (LightDatabase) CacheDatabase.getLightDatabase(url, "_SYSTEM", "SYS");
		try {
			CacheObject m = db.newCacheObject(MEMBER);
			m.setProperty("Name", new Dataholder("Eve"));
			CacheObject home = db.newCacheObject("com.selberix.cache.quick.LightAddress");
			home.setProperty("City", new Dataholder("Oslo"));
			home.setProperty("Zip", new Dataholder(1234));
			// The address is set as the value of Home and is never saved on its own, yet it is
			// expected back after reopening the member.
			m.setProperty("Home", new Dataholder(home));
			m.save(false);
			String id = m.getId().toString();
			db.closeAllObjects();
			// After closeAllObjects, both the member and its Home are read back from the server.
			CacheObject back = db.openCacheObject(MEMBER, id).getProperty("Home", false).getCacheObject();
			assertEquals("Oslo", back.getProperty("City", false).getString());
			assertEquals(1234, back.getProperty("Zip", false).getIntValue());
		} finally {
			db.close();
		}
	}

	@Test
	public void streamOfANewObjectIsWrittenSavedAndReadBack() throws Exception {
		LightDatabase db = (LightDatabase) CacheDatabase.getLightDatabase(url, "_SYSTEM", "SYS");
		try {
			CacheObject m = db.newCacheObject(MEMBER);
			// On a new object, Notes is already an object, a QuickReaderObject, whose writer is
			// filled before the first save.
			QuickReaderObject notes = (QuickReaderObject) m.getProperty("Notes", false).getCacheObject();
			java.io.Writer out = notes.getOut();
			out.write("first notes");
			out.close();
			// The filled stream is set back on Notes before the save; its text is then read from a
			// fresh open.
			m.setProperty("Notes", new Dataholder(notes));
			m.save(false);
			String id = m.getId().toString();
			db.closeAllObjects();
			java.io.Reader in = (java.io.Reader) db.openCacheObject(MEMBER, id).getProperty("Notes", false).getCacheObject().newJavaInstance();
			assertEquals("first notes", new java.io.BufferedReader(in).readLine());
		} finally {
			db.close();
		}
	}

	@Test
	public void listSetThroughItsFieldIsSavedAndReadAsAList() throws Exception {
		LightDatabase db = (LightDatabase) CacheDatabase.getLightDatabase(url, "_SYSTEM", "SYS");
		try {
			// The field is taken from the class once and used on several Java instances; set and
			// get act on whichever instance is passed.
			CacheField tags = db.getCacheClass(MEMBER).getField("Tags");
			CacheObject m = db.newCacheObject(MEMBER);
			// Passes a mutable ArrayList holding copies of the two strings.
			tags.set(m.newJavaInstance(), new ArrayList(Arrays.asList(new String[] {"a", "b"})));
			m.save(false);
			String id = m.getId().toString();
			db.closeAllObjects();
			CacheObject back = db.openCacheObject(MEMBER, id);
			assertEquals(Arrays.asList(new String[] {"a", "b"}), tags.get(back.newJavaInstance()));
			// Replacing the list on a reopened object with a single element and saving leaves only
			// c when read again.
			tags.set(back.newJavaInstance(), new ArrayList(Arrays.asList(new String[] {"c"})));
			back.save(false);
			db.closeAllObjects();
			assertEquals(Arrays.asList(new String[] {"c"}), tags.get(db.openCacheObject(MEMBER, id).newJavaInstance()));
		} finally {
			db.close();
		}
	}

	@Test
	public void objectIsOpenedAndDeletedByItsUniqueKey() throws Exception {
		LightDatabase db = (LightDatabase) CacheDatabase.getLightDatabase(url, "_SYSTEM", "SYS");
		try {
			CacheObject m = db.newCacheObject(MEMBER);
			m.setProperty("Name", new Dataholder("Kay"));
			m.setProperty("Code", new Dataholder("K-1"));
			m.save(false);
			db.closeAllObjects();
			CacheClass cls = db.getCacheClass(MEMBER);
			// Position 0 of the key is given the Code value, the property covered by the unique
			// index CodeKey.
			CandidateKey key = cls.createBestCandidateKey();
			key.set(0, "K-1");
			Persistent kay = (Persistent) cls.openByKey(key);
			assertEquals(m.getId(), kay.getId());
			// deleteObjectByKey returns true when a row was removed, and existsObject then finds
			// none.
			assertTrue(cls.deleteObjectByKey(key));
			db.closeAllObjects();
			assertFalse(db.existsObject(MEMBER, m.getId()));
		} finally {
			db.close();
		}
	}

	@Test
	public void deleteByUniqueKeyOfNoRowGivesFalse() throws Exception {
		LightDatabase db = (LightDatabase) CacheDatabase.getLightDatabase(url, "_SYSTEM", "SYS");
		try {
			CacheClass cls = db.getCacheClass(MEMBER);
			CandidateKey key = cls.createBestCandidateKey();
			key.set(0, "NO-SUCH-CODE");
			// No row has this code, so the delete returns false rather than throwing.
			assertFalse(cls.deleteObjectByKey(key));
		} finally {
			db.close();
		}
	}

	@Test
	public void twoInstancesOfOneRowAreOneSetElement() throws Exception {
		LightDatabase db = (LightDatabase) CacheDatabase.getLightDatabase(url, "_SYSTEM", "SYS");
		try {
			CacheObject m = db.newCacheObject(MEMBER);
			m.setProperty("Name", new Dataholder("Liv"));
			m.save(false);
			String id = m.getId().toString();
			db.closeAllObjects();
			CacheObject a = db.openCacheObject(MEMBER, id);
			db.closeAllObjects();
			CacheObject b = db.openCacheObject(MEMBER, id);
			// Opening the same id twice with closeAllObjects in between gives two distinct but
			// equal objects. The HashSet keeps only one of them, so hashCode agrees with equals.
			assertTrue(a != b && a.equals(b));
			assertEquals(1, new HashSet(Arrays.asList(new Object[] {a, b})).size());
		} finally {
			db.close();
		}
	}
}

/** The Java proxies of the test's server classes. */
class LightMember extends Persistent {
	public LightMember(CacheObject o) throws CacheException {
		super(o);
	}
}

/**
 * Java proxy of the serial address class; its name matches the XML class name.
 */
class LightAddress extends SerialObject {
	public LightAddress(CacheObject o) throws CacheException {
		super(o);
	}
}
