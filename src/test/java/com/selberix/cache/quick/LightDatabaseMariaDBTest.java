/*
 * Runs the light binding over a MariaDB server started by PrivateMariaDB and reached through its
 * JDBC connection. Before all tests, the class server of LightDatabaseObjectsStandInTest is
 * started to hold LightMember's class, and MariaDB gets two databases. Importer then exports that
 * class as MySQL DDL and imports it into MariaDB. Each test opens a fresh connection with a
 * LightDatabase over it, and closes the connection afterwards. What the binding reads is checked
 * against plain SQL through age and RDBMSAdapter counts.
 */
package com.selberix.cache.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.privitec.tools.sql.Importer;
import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.jdbcutil.RDBMSAdapter;
import com.selberix.cache.util.ConnectionAnalyzer;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.CacheException;

/**
 * The light binding over a third-party database: a private MariaDB, reached as MySQL, with
 * LightMember's table and metadata imported from the stand-in.
 */
public class LightDatabaseMariaDBTest {

	/**
	 * Shares the class name with LightDatabaseObjectsStandInTest, whose XML defines the class
	 * imported here.
	 */
	static final String MEMBER = LightDatabaseObjectsStandInTest.MEMBER;
	/**
	 * The schema is the package name with underscores in place of dots, followed by the short
	 * class name. The SQL below relies on the import creating a table of exactly this name.
	 */
	static final String TABLE = "com_selberix_cache_quick.LightMember";
	static PrivateMariaDB maria;

	Connection con;
	LightDatabase db;

	@BeforeClass
	public static void start() throws Exception {
		LightDatabaseObjectsStandInTest.startServer();
		// The second database name is TABLE's schema, so the imported table has a database to go
		// into.
		maria = PrivateMariaDB.start(new String[] {"CACHE_SYS", "com_selberix_cache_quick"});
		Connection c = maria.connect();
		importInto(c);
		c.close();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The class server is shut down first. maria is still null when PrivateMariaDB.start threw
		// or skipped the tests before assigning it.
		LightDatabaseObjectsStandInTest.stopServer();
		if (maria != null) {
			maria.stop();
		}
	}

	/**
	 * Exports the DDL of MEMBER in the mysql dialect from the class server, then imports
	 * everything into c. One test calls it a second time over the existing table.
	 */
	static void importInto(Connection c) throws Exception {
		Importer importer = new Importer(LightDatabaseObjectsStandInTest.url, "_SYSTEM", "SYS");
		importer.exportDDL(new String[] {MEMBER}, null, null, "mysql");
		importer.importAll(c);
	}

	@Before
	public void open() throws Exception {
		con = maria.connect();
		db = (LightDatabase) CacheDatabase.getLightDatabase(con);
	}

	@After
	public void close() throws Exception {
		con.close();
	}

	/**
	 * Creates an unsaved member with Name and Age; each caller decides whether to save it singly
	 * or as part of a batch.
	 */
	CacheObject member(String name, int age) throws CacheException {
		CacheObject m = db.newCacheObject(MEMBER);
		m.setProperty("Name", new Dataholder(name));
		m.setProperty("Age", new Dataholder(age));
		return m;
	}

	int age(Object id) throws Exception {
		// Reads Age straight from the table, not through the binding, so it shows what was
		// actually written. The id is concatenated into the SQL as is. The result of next() is not
		// checked, so a missing row makes getInt throw SQLException.
		ResultSet rs = con.createStatement().executeQuery("SELECT Age FROM " + TABLE + " WHERE ID = " + id);
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void objectsAreOpenedQueriedAndSaved() throws Exception {
		assertEquals(1, ConnectionAnalyzer.getProductType(con));
		// getLightDatabase over this MariaDB connection yields a ThirdPartyDatabase.
		assertTrue(db instanceof ThirdPartyDatabase);
		// Inserts two rows by plain SQL: 101 with notes text and a two-byte photo, and 102 aged 90
		// with null streams. Only 102 matches Age > 80.
		con.createStatement().execute("INSERT INTO " + TABLE + " (ID, Name, Age, Notes, Photo) VALUES (101, 'Ada', 36, 'first notes', X'07FF'), (102, 'Bob', 90, NULL, NULL)");
		CacheObject ada = db.openCacheObject(MEMBER, "101");
		assertEquals("Ada", ada.getProperty("Name", false).getString());
		Reader notes = (Reader) ada.getProperty("Notes", false).getCacheObject().newJavaInstance();
		assertEquals("first notes", new BufferedReader(notes).readLine());
		// The binary stream is read byte by byte: 0x07, then 0xFF, then -1 at its end.
		InputStream photo = (InputStream) ada.getProperty("Photo", false).getCacheObject().newJavaInstance();
		assertEquals(0x07, photo.read());
		assertEquals(0xFF, photo.read());
		assertEquals(-1, photo.read());
		// The condition takes one parameter, 80, and yields only the object with id 102.
		Iterator older = db.openByQuery(MEMBER, "Age > ?", new Object[] {new Integer(80)});
		assertEquals("102", ((Persistent) older.next()).getId().toString());
		assertFalse(older.hasNext());
		// RDBMSAdapter counts rows by the same condition written out in SQL, giving 1.
		assertEquals(1, new RDBMSAdapter(con).countElements(TABLE, "Age > 80"));

		ada.setProperty("Age", new Dataholder(37));
		// save(false) updates row 101, and age then reads 37 from the table directly.
		ada.save(false);
		assertEquals(37, age("101"));
	}

	@Test
	public void createdObjectsGetDistinctIds() throws Exception {
		// The ids go into a set so duplicates collapse. Two single saves plus three batch
		// creations must give five distinct values.
		Set ids = new HashSet();
		for (int i = 0; i < 2; i++) {
			CacheObject m = member("One" + i, i);
			m.save(false);
			ids.add(m.getId().toString());
		}
		List batch = new ArrayList();
		for (int i = 0; i < 3; i++) {
			batch.add(member("Many" + i, i));
		}
		// createObjects inserts the whole batch and gives each object its id, which is read back
		// below.
		db.createObjects(MEMBER, batch, false);
		for (int i = 0; i < batch.size(); i++) {
			ids.add(((CacheObject) batch.get(i)).getId().toString());
		}
		assertEquals(5, ids.size());
		// The table is shared by every test of the class, so the count filters on the Many prefix
		// used only by this test.
		assertEquals(3, new RDBMSAdapter(con).countElements(TABLE, "Name LIKE 'Many%'"));
	}

	@Test
	public void changedObjectsAreSavedTogether() throws Exception {
		List all = new ArrayList();
		for (int i = 0; i < 3; i++) {
			CacheObject m = member("Saved" + i, i);
			// Each object is saved first so it has an id, then its age is changed to 60+i without
			// saving. saveObjects then writes all three changes together.
			m.save(false);
			m.setProperty("Age", new Dataholder(60 + i));
			all.add(m);
		}
		db.saveObjects(MEMBER, all);
		// For the third object, 60+2 gives 62 in the table.
		assertEquals(62, age(((CacheObject) all.get(2)).getId()));
		db.closeAllObjects();
		// After closing, reopening the second object through the binding reads 61.
		assertEquals(61, db.openCacheObject(MEMBER, ((CacheObject) all.get(1)).getId().toString()).getProperty("Age", false).getIntValue());
	}

	@Test
	public void importingAgainGivesTheTableWithItsUniqueKey() throws Exception {
		// Imports a second time over the existing table. The duplicate Code below shows that the
		// unique key is still in place afterwards.
		importInto(con);
		CacheObject m = member("Again", 7);
		m.setProperty("Code", new Dataholder("A-1"));
		m.save(false);
		db.closeAllObjects();
		assertEquals("Again", db.openCacheObject(MEMBER, m.getId().toString()).getProperty("Name", false).getString());
		CacheObject same = member("Same code", 8);
		same.setProperty("Code", new Dataholder("A-1"));
		try {
			same.save(false);
			fail();
		} catch (CacheException expected) {
			// The server's error text must contain Duplicate entry; the message is also passed to
			// assertTrue so a failure shows it.
			assertTrue(expected.getMessage(), expected.getMessage().indexOf("Duplicate entry") >= 0);
		}
	}

	@Test
	public void aBadQueryOrAnUnknownClassFailsAndTheDatabaseGoesOn() throws Exception {
		try {
			// The stray parenthesis makes the SQL invalid, and the server's message mentions SQL
			// syntax.
			db.openByQuery(MEMBER, "Age < ?)", new Object[] {new Integer(1)});
			fail();
		} catch (CacheException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().indexOf("SQL syntax") >= 0);
		}
		try {
			db.newCacheObject("com.example.NoSuch");
			fail();
		} catch (CacheException expected) {
		}
		// After both failures, the same db and connection still save a row and read it back.
		CacheObject m = member("After", 1);
		m.save(false);
		assertEquals(1, age(m.getId()));
	}
}
