/*
 * Loads a persistent person class onto a StandInServer through a full database, then drives the
 * light binding over it. The class has a required Name, an Age and a unique SSN index. One test
 * takes an object through create, open, update, query and delete, closing all objects between
 * steps so that each read comes from the server. The other test checks that asking for a class
 * that was never loaded throws CacheException.
 */
package com.selberix.cache.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Iterator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;

import standin.StandInServer;

/** The light binding against the stand-in: a class is imported and compiled, its objects kept as rows. */
public class LightDatabaseStandInTest {

	/** The server class; its Java proxy (as the proxy generator writes them) is StandInPerson below. */
	static final String PERSON = "com.selberix.cache.quick.StandInPerson";
	static StandInServer server;
	static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		Class.forName("com.selberix.jdbc.CacheDriver");
		server = StandInServer.start(0);
		url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/LIGHTTEST";
		File xml = File.createTempFile("person", ".xml");
		xml.deleteOnExit();
		FileWriter w = new FileWriter(xml);
		w.write("<Export><Class name=\"" + PERSON + "\"><Super>%Persistent</Super>"
			+ "<Property name=\"Name\"><Type>%String</Type><Required>1</Required></Property>"
			+ "<Property name=\"Age\"><Type>%Integer</Type></Property>"
			+ "<Property name=\"SSN\"><Type>%String</Type></Property>"
			+ "<Index name=\"SSNKey\"><Properties>SSN</Properties><Unique>1</Unique></Index></Class></Export>");
		w.close();
		Database full = CacheDatabase.getDatabase(url, "_SYSTEM", "SYS");
		String[] loaded = full.utilities().loadRemoteFile(xml.getPath(), "ck");
		// loadRemoteFile returns the names it loaded; the first is the single class in the XML.
		assertEquals(PERSON, loaded[0]);
		full.close();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.shutdown();
	}

	@Test
	public void objectIsCreatedOpenedQueriedAndDeleted() throws Exception {
		LightDatabase db = (LightDatabase) CacheDatabase.getLightDatabase(url, "_SYSTEM", "SYS");
		try {
			CacheObject p = db.newCacheObject(PERSON);
			p.setProperty("Name", new Dataholder("Ada"));
			p.setProperty("Age", new Dataholder(36));
			p.setProperty("SSN", new Dataholder("111-22-3333"));
			// Name is marked required in the XML, so it is set before the first save.
			p.save(false);
			String id = p.getId().toString();

			db.closeAllObjects();
			CacheObject q = db.openCacheObject(PERSON, id);
			assertEquals("Ada", q.getProperty("Name", false).getString());
			assertEquals(36, q.getProperty("Age", false).getIntValue());

			q.setProperty("Age", new Dataholder(37));
			q.save(false);
			db.closeAllObjects();
			// Age is now 37, so Age > 36 matches exactly this object, and the iterator yields a
			// single element.
			Iterator found = db.openByQuery(PERSON, "Age > ?", new Object[] {new Integer(36)});
			assertTrue(found.hasNext());
			found.next();
			assertFalse(found.hasNext());
			assertEquals(37, db.openCacheObject(PERSON, id).getProperty("Age", false).getIntValue());

			// Deletes by an Id built from the string id; after closing, existsObject reports
			// false.
			db.deleteObject(PERSON, new Id(id));
			db.closeAllObjects();
			assertFalse(db.existsObject(PERSON, new Id(id)));
		} finally {
			db.close();
		}
	}

	@Test(expected = CacheException.class)
	public void unknownClassFails() throws Exception {
		Database db = CacheDatabase.getLightDatabase(url, "_SYSTEM", "SYS");
		try {
			// The test passes only if getCacheClass throws CacheException. A null return would
			// satisfy assertNull yet fail the test, since the expected exception never comes.
			assertNull(db.getCacheClass("Sample.Nobody"));
		} finally {
			db.close();
		}
	}
}

/** The Java proxy of the test's server class. */
class StandInPerson extends Persistent {
	public StandInPerson(CacheObject o) throws CacheException {
		super(o);
	}
}
