/*
 * Runs ObjectManager's insert, open, query, update, transaction, delete and bulk-insert calls
 * against a private database reached through its own JDBC URL. OmPerson's DDL comes from the
 * server of ObjectManagerStandInTest and is imported once before all tests. Row counts are taken
 * on connections separate from the manager's, and each test compares them with a count taken at
 * its own start, because all tests share the table.
 */
package com.privitec.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.privitec.ApplicationContext;
import com.privitec.ObjectManager;
import com.privitec.tools.sql.Importer;
import com.selberix.cache.jdbcutil.RDBMSAdapter;
import com.selberix.cache.quick.PrivateMariaDB;

/**
 * The object manager over a third-party JDBC URL: a private MariaDB, reached as MySQL, with
 * OmPerson's table and metadata imported from the stand-in.
 */
public class ObjectManagerMariaDBTest {

	static PrivateMariaDB maria;

	@BeforeClass
	public static void start() throws Exception {
		// This server must run first, because the Importer below reads OmPerson's metadata from
		// ObjectManagerStandInTest.url.
		ObjectManagerStandInTest.startServer();
		maria = PrivateMariaDB.start(new String[] {"CACHE_SYS", "com_privitec_runtime"});
		Connection con = maria.connect();
		Importer importer = new Importer(ObjectManagerStandInTest.url, "_SYSTEM", "SYS");
		// The DDL is exported in the "mysql" dialect, and importAll then runs it on the private
		// database's connection.
		importer.exportDDL(new String[] {OmPerson.class.getName()}, null, null, "mysql");
		importer.importAll(con);
		con.close();
	}

	@AfterClass
	public static void stop() throws Exception {
		ObjectManagerStandInTest.stopServer();
		// maria stays null if start failed before launching it, so the check keeps stop from
		// throwing over that failure.
		if (maria != null) {
			maria.stop();
		}
	}

	static ObjectManager open() throws Exception {
		// Each call gives a fresh manager with user root and an empty password. The mode argument
		// is null; ObjectManagerRoundTripTest passes "full" here in one test.
		return ApplicationContext.createObjectManager(maria.getURL(), "root", "", null);
	}

	/** The rows of OmPerson, counted on a connection of their own. */
	static int count() throws Exception {
		Connection con = maria.connect();
		try {
			// Counts only the rows of com_privitec_runtime.OmPerson with ID above 0.
			return new RDBMSAdapter(con).countElements("com_privitec_runtime.OmPerson", "ID > 0");
		} finally {
			con.close();
		}
	}

	@Test
	public void insertsGetDistinctIdsAndAreOpenedAndQueried() throws Exception {
		ObjectManager om = open();
		try {
			Set ids = new HashSet();
			for (int i = 0; i < 3; i++) {
				// The ids are stored as strings in a set, so four distinct inserts must leave four
				// entries; a repeated id would leave fewer.
				ids.add(om.insert(ObjectManagerStandInTest.person("P" + i, 50 + i, null), true).toString());
			}
			// The friend, whose name has non-ASCII characters, is inserted together with Ada. The
			// reopened object must return that name unchanged.
			Object id = om.insert(ObjectManagerStandInTest.person("Ada", 36, ObjectManagerStandInTest.person("Łódź 日本", 40, null)), true);
			ids.add(id.toString());
			assertEquals(4, ids.size());
			OmPerson ada = (OmPerson) om.openById(OmPerson.class, id);
			assertEquals("Łódź 日本", ada.friend.name);
			// The ages across all tests are 50 to 52 here, 36 and 40 for Ada and her friend, and
			// at most 24 elsewhere, so only P1 matches 51 and the iterator must end after it.
			Iterator found = om.openByQuery(OmPerson.class, "age = ?", new Object[] {new Integer(51)});
			assertEquals("P1", ((OmPerson) found.next()).name);
			assertFalse(found.hasNext());
		} finally {
			om.close();
		}
	}

	@Test
	public void updateIsCommittedDeletedAndRolledBack() throws Exception {
		ObjectManager om = open();
		try {
			Serializable id = om.insert(ObjectManagerStandInTest.person("Cy", 5, ObjectManagerStandInTest.person("Di", 6, null)), true);
			// Closing and reopening makes the update work on objects loaded by a manager that did
			// not insert them.
			om.close();
			om = open();
			om.startTransaction();
			OmPerson cy = (OmPerson) om.openById(OmPerson.class, id);
			cy.age = 7;
			// The friend's change is saved by the same update call, and the reopened copy must
			// show it as 8.
			cy.friend.age = 8;
			om.update(cy, true);
			om.commit();
			om.close();
			om = open();
			cy = (OmPerson) om.openById(OmPerson.class, id);
			assertEquals(7, cy.age);
			assertEquals(8, cy.friend.age);
			int count = count();
			om.startTransaction();
			// This insert runs inside the transaction that is rolled back, so the count must
			// return to the value taken just before.
			om.insert(ObjectManagerStandInTest.person("Dropped", 2, null), false);
			om.rollback();
			assertEquals(count, count());
			// Outside any transaction, removing Cy must lower the count by exactly one, so Di's
			// row stays.
			om.removeFromDatabase(OmPerson.class, id);
			assertEquals(count - 1, count());
		} finally {
			om.close();
		}
	}

	@Test
	public void bulkInsertWorkerSendsBatches() throws Exception {
		ObjectManager om = open();
		try {
			int count = count();
			List feed = new ArrayList();
			for (int i = 0; i < 25; i++) {
				feed.add(ObjectManagerStandInTest.person("B" + i, i, null));
			}
			// With 25 persons and at most 10 per batch, the feed needs at least three batches, for
			// example 10, 10 and 5.
			om.settings().setMaxBatchSize(10);
			om.insertSimpleFeed(OmPerson.class, feed.iterator());
			assertEquals(count + 25, count());
		} finally {
			om.close();
		}
	}

	/**
	 * The 20000 ms timeout fails the test instead of letting it hang if the workers never finish.
	 */
	@Test(timeout = 20000)
	public void concurrentBulkInsertOfAListInsertsEveryPojo() throws Exception {
		ObjectManager om = open();
		try {
			int count = count();
			List feed = new ArrayList();
			for (int i = 0; i < 300; i++) {
				feed.add(ObjectManagerStandInTest.person("C" + i, 0, null));
			}
			om.settings().setFetchPolicy(ObjectManager.FETCH_POLICY_DISCARD_AFTER_SAVE);
			om.settings().setConcurrency(2);
			// Two workers with batches of two means the 300 persons need at least 150 batches,
			// split between the workers.
			om.settings().setMaxBatchSize(2);
			om.insert(feed, false);
			// The count must grow by exactly 300, so a lost batch or a batch sent twice fails the
			// test.
			assertEquals(count + 300, count());
		} finally {
			om.close();
		}
	}
}
