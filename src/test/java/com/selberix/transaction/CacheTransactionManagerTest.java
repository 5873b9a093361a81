/*
 * Drives CacheTransactionManager over two CacheXAConnections to one StandInServer. work inserts an
 * ORDERS row on the first connection and a STOCK row on the second, and count checks through a
 * separate plain connection whether those rows are visible. A commit must make both rows visible,
 * and a rollback, marked or not, must leave neither. A commit of a transaction marked for rollback
 * must fail, a closed handed-out connection must fire connectionClosed without spoiling the
 * commit, and an XA connection closed on another thread must not disturb this thread's
 * transactions. The server and tables are set up once per class; the XA connections are opened
 * fresh for each test.
 */
package com.selberix.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.transaction.Status;
import javax.transaction.SystemException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

import com.selberix.jdbc.CacheDataSource;
import com.selberix.transaction.xa.CacheXAConnection;

/** Two XA connections to the stand-in server under the package's transaction manager. */
public class CacheTransactionManagerTest {

	/**
	 * Static and set up once, so the tables and their rows outlive each test; every test therefore
	 * uses its own id from 1 to 6 and counts only that id.
	 */
	static StandInServer server;
	static CacheDataSource ds;
	CacheXAConnection xa1, xa2;
	CacheTransactionManager tm = new CacheTransactionManager();

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start(0);
		ds = new CacheDataSource();
		ds.setServerName("127.0.0.1");
		ds.setPortNumber(server.getPort());
		ds.setDatabaseName("XATEST");
		// Read committed, so the connection in count does not see the inserts of an open
		// transaction, which the 0 before the commit relies on.
		ds.setDefaultTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		Connection c = ds.getConnection("_SYSTEM", "SYS");
		c.createStatement().executeUpdate("CREATE TABLE ORDERS (ID INT, ITEM VARCHAR(20))");
		c.createStatement().executeUpdate("CREATE TABLE STOCK (ITEM VARCHAR(20), MOVED INT)");
		c.close();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.shutdown();
	}

	@Before
	public void open() throws Exception {
		xa1 = new CacheXAConnection(ds, "_SYSTEM", "SYS");
		xa2 = new CacheXAConnection(ds, "_SYSTEM", "SYS");
		xa1.getXAResource();
		xa2.getXAResource();
	}

	@After
	public void close() throws Exception {
		xa1.close();
		xa2.close();
	}

	/**
	 * One insert on each XA connection, so a transaction always spans two resources; the id goes
	 * to both ORDERS.ID and STOCK.MOVED so that both rows can be counted.
	 */
	void work(int id) throws SQLException {
		PreparedStatement ps = xa1.getConnection().prepareStatement("INSERT INTO ORDERS VALUES (?, 'bolt')");
		ps.setInt(1, id);
		ps.executeUpdate();
		ps = xa2.getConnection().prepareStatement("INSERT INTO STOCK VALUES ('bolt', ?)");
		ps.setInt(1, id);
		ps.executeUpdate();
	}

	/**
	 * A fresh connection from the data source, outside the manager's transaction, so it reports
	 * committed rows only; the SQL must be a one-row count with one int parameter.
	 */
	static int count(String sql, int id) throws SQLException {
		Connection c = ds.getConnection("_SYSTEM", "SYS");
		PreparedStatement ps = c.prepareStatement(sql);
		ps.setInt(1, id);
		ResultSet rs = ps.executeQuery();
		rs.next();
		int n = rs.getInt(1);
		c.close();
		return n;
	}

	@Test
	public void commitMakesBothInsertsVisible() throws Exception {
		tm.begin();
		work(1);
		assertEquals(0, count("SELECT COUNT(*) FROM ORDERS WHERE ID = ?", 1));
		tm.commit();
		assertEquals(Status.STATUS_NO_TRANSACTION, tm.getStatus());
		assertEquals(1, count("SELECT COUNT(*) FROM ORDERS WHERE ID = ?", 1));
		assertEquals(1, count("SELECT COUNT(*) FROM STOCK WHERE MOVED = ?", 1));
	}

	@Test
	public void rollbackAfterSetRollbackOnlyLeavesNeither() throws Exception {
		tm.begin();
		work(2);
		tm.setRollbackOnly();
		tm.rollback();
		assertEquals(0, count("SELECT COUNT(*) FROM ORDERS WHERE ID = ?", 2));
		assertEquals(0, count("SELECT COUNT(*) FROM STOCK WHERE MOVED = ?", 2));
	}

	@Test
	public void rollbackOfAnActiveTransactionLeavesNeither() throws Exception {
		tm.begin();
		work(4);
		tm.rollback();
		assertEquals(Status.STATUS_NO_TRANSACTION, tm.getStatus());
		assertEquals(0, count("SELECT COUNT(*) FROM ORDERS WHERE ID = ?", 4));
		assertEquals(0, count("SELECT COUNT(*) FROM STOCK WHERE MOVED = ?", 4));
	}

	@Test
	public void commitInTheWrongStateFails() throws Exception {
		tm.begin();
		work(3);
		tm.setRollbackOnly();
		try {
			tm.commit();
			fail("committed a transaction marked for rollback");
		} catch (SystemException e) {
			// The message ends in the numeric status; STATUS_MARKED_ROLLBACK is 1 in JTA, so it
			// reads "Invalid transaction status: 1".
			assertEquals("Invalid transaction status: " + Status.STATUS_MARKED_ROLLBACK, e.getMessage());
		}
		// The refused commit still leaves a transaction to roll back, and the empty begin and
		// rollback after it show that the manager is usable again.
		tm.rollback();
		assertEquals(0, count("SELECT COUNT(*) FROM ORDERS WHERE ID = ?", 3));
		tm.begin();
		tm.rollback();
		assertEquals(Status.STATUS_NO_TRANSACTION, tm.getStatus());
	}

	@Test
	public void closingTheHandedOutConnectionGivesItBackToTheXAConnection() throws Exception {
		final int[] closed = new int[1];
		xa1.addConnectionEventListener(new ConnectionEventListener() {
			public void connectionClosed(ConnectionEvent event) {
				closed[0]++;
			}

			public void connectionErrorOccurred(ConnectionEvent event) {
			}
		});
		tm.begin();
		work(5);
		// the user is done with it before the commit
		xa1.getConnection().close();
		assertEquals(1, closed[0]);
		tm.commit();
		assertEquals(1, count("SELECT COUNT(*) FROM ORDERS WHERE ID = ?", 5));
		// After the commit the XA connection hands out an open connection again, although the user
		// closed the earlier one.
		assertFalse(xa1.getConnection().isClosed());
	}

	@Test
	public void anXAConnectionClosedOnAnotherThreadLeavesTheTransactionsOfItsThread() throws Exception {
		final CacheXAConnection xa3 = new CacheXAConnection(ds, "_SYSTEM", "SYS");
		xa3.getXAResource();
		final Exception[] failure = new Exception[1];
		Thread t = new Thread() {
			public void run() {
				try {
					xa3.close();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		};
		t.start();
		t.join();
		// An exception on the other thread would not fail the test by itself, so it is kept and
		// checked after join.
		assertNull(failure[0]);
		tm.begin();
		work(6);
		tm.commit();
		assertEquals(1, count("SELECT COUNT(*) FROM ORDERS WHERE ID = ?", 6));
	}
}
