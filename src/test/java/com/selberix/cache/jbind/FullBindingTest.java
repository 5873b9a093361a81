/*
 * Drives the full binding end to end against a StandInServer. A class definition written as an XML
 * export is loaded onto the server. Objects of that class are then created, linked, filled and
 * saved, and read back after all open objects are closed. Each test opens its own server and
 * database and closes both in finally, database before server. The second test checks that
 * creating an object of a class that was never loaded raises CacheException.
 */
package com.selberix.cache.jbind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.Writer;
import java.util.List;

import org.junit.Test;

import standin.StandInServer;

/** Server objects by oref, properties, collections, streams and proxies through the full binding. */
public class FullBindingTest {

	/**
	 * The server class name is FbPerson's Java name. This lets the XML definition and the FbPerson
	 * cast further down refer to the same class, so renaming FbPerson also renames the server
	 * class.
	 */
	static final String PERSON = FbPerson.class.getName();

	@Test
	public void objectGraphIsSavedAndReadBack() throws Exception {
		StandInServer server = StandInServer.start(0);
		// The URL is built from the port the server reports, with namespace FULL. Every call below
		// goes through this one SysDatabase.
		SysDatabase db = (SysDatabase) CacheDatabase.getDatabase("jdbc:Cache://127.0.0.1:" + server.getPort() + "/FULL", "_SYSTEM", "SYS");
		try {
			java.io.File xml = java.io.File.createTempFile("full", ".xml");
			xml.deleteOnExit();
			FileWriter w = new FileWriter(xml);
			// Defines six properties: a string, a list of strings, a list of the class itself, a
			// global and a file character stream, and a single reference to the class. The field
			// count checked at the end depends on this list.
			w.write("<Export><Class name=\"" + PERSON + "\"><Super>%Persistent</Super><Property name=\"Name\"><Type>%String</Type></Property>"
				+ "<Property name=\"Tags\"><Type>%String</Type><Collection>list</Collection></Property>"
				+ "<Property name=\"Friends\"><Type>" + PERSON + "</Type><Collection>list</Collection></Property>"
				+ "<Property name=\"Notes\"><Type>%GlobalCharacterStream</Type></Property>"
				+ "<Property name=\"Log\"><Type>%FileCharacterStream</Type></Property>"
				+ "<Property name=\"Spouse\"><Type>" + PERSON + "</Type></Property></Class></Export>");
			w.close();
			// The class must be loaded on the server before newCacheObject can create an object of
			// it.
			db.utilities().loadRemoteFile(xml.getPath(), "ck");

			CacheObject p = db.newCacheObject(PERSON);
			p.setProperty("Name", new Dataholder("Ada"));
			CacheObject q = db.newCacheObject(PERSON);
			q.setProperty("Name", new Dataholder("Bob"));
			// The second object is never saved on its own. Reading its name back after reopening
			// therefore relies on p.save(true) also storing the objects p refers to.
			p.setProperty("Spouse", new Dataholder(q));
			// getProperty with true yields the collection as an object whose Java instance is a
			// List. Elements added to it are expected to reach p without any setProperty call.
			List tags = (List) p.getProperty("Tags", true).getCacheObject().newJavaInstance();
			tags.add("x");
			tags.add("y");
			((List) p.getProperty("Friends", true).getCacheObject().newJavaInstance()).add(q.newJavaInstance());
			// Each stream writer is closed before p.save, so the written text is in the stream
			// when p is stored.
			Writer notes = db.getWriter(p.getProperty("Notes", true).getCacheObject());
			notes.write("hello notes");
			notes.close();
			Writer log = db.getWriter(p.getProperty("Log", true).getCacheObject());
			log.write("logged");
			log.close();
			p.save(true);
			String id = p.getId().toString();
			// Drops the objects held in memory, so every read below comes from the server rather
			// than from p or q.
			db.closeAllObjects();

			CacheObject r = db.openCacheObject(PERSON, id);
			assertEquals("Ada", r.getProperty("Name", false).getString());
			assertEquals("Bob", r.getProperty("Spouse", true).getCacheObject().getProperty("Name", false).getString());
			// The list prints as "[x, y]", which shows that element order survives the save.
			assertEquals("[x, y]", r.getProperty("Tags", true).getCacheObject().newJavaInstance().toString());
			List friends = (List) r.getProperty("Friends", true).getCacheObject().newJavaInstance();
			// A list element comes back as a Persistent proxy; its CacheObject is reached through
			// getProxy.
			assertEquals("Bob", ((Persistent) friends.get(0)).getProxy().getProperty("Name", false).getString());
			assertEquals("hello notes", new BufferedReader(db.getReader(r.getProperty("Notes", true).getCacheObject())).readLine());
			assertEquals("logged", new BufferedReader(db.getReader(r.getProperty("Log", true).getCacheObject())).readLine());
			// %ClassName is run with one argument, true, and the trailing 0; it must return
			// exactly PERSON.
			assertEquals(PERSON, r.runInstanceMethod("%ClassName", new Dataholder[] {new Dataholder(true)}, 0).getString());
			// The cast succeeds only because newJavaInstance builds the Java class whose name
			// matches the server class.
			FbPerson proxy = (FbPerson) r.newJavaInstance();
			assertEquals(id, proxy.getId().toString());

			CacheClass cc = db.getCacheClass(PERSON);
			assertTrue(cc.isPersistent());
			// Six fields, one for each property in the XML.
			assertEquals(6, cc.getFields().length);
			assertTrue(cc.getField("Tags").isCollection());
			assertNotNull(cc.getMethod("%OpenId"));
		} finally {
			db.close();
			server.shutdown();
		}
	}

	@Test(expected = CacheException.class)
	public void objectOfAnUnknownClassIsAnError() throws Exception {
		StandInServer server = StandInServer.start(0);
		SysDatabase db = (SysDatabase) CacheDatabase.getDatabase("jdbc:Cache://127.0.0.1:" + server.getPort() + "/FULL", "_SYSTEM", "SYS");
		try {
			// Shop.Nope is never loaded, so newCacheObject throws. The finally block still closes
			// the database and the server before the expected exception leaves the test.
			db.newCacheObject("Shop.Nope");
		} finally {
			db.close();
			server.shutdown();
		}
	}
}

/** The Java proxy of the test's server class. */
class FbPerson extends Persistent {
	public FbPerson(CacheObject o) throws CacheException {
		super(o);
	}
}
