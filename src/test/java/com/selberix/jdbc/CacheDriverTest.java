/*
 * Exercises the JDBC driver end to end against a StandInServer that listens on a loopback port for
 * the whole class. Each test opens its own connection, usually through connect(), and creates
 * tables under names no other test uses, because all tests share one server and its database
 * DRIVERTEST. The tests cover prepared and batched inserts, fetching in parts, time zones,
 * scrolling and updatable result sets, savepoints, LOBs, pooling, metadata, callable statements
 * and error reporting.
 */
package com.selberix.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selberix.cache.util.ConnectionAnalyzer;

import standin.StandInServer;

/** The driver against the stand-in server, started on a free loopback port. */
public class CacheDriverTest {

	/**
	 * Shared by every test: set once in startServer, and read by connect() and the URL-building
	 * tests for the port.
	 */
	static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 asks for any free port; getPort later returns the port actually bound, so every
		// URL is built from it.
		server = StandInServer.start(0);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.shutdown();
	}

	static Connection connect() throws SQLException {
		// A new data source on each call, so each test gets its own connection with the same host,
		// port, database and login.
		CacheDataSource ds = new CacheDataSource();
		ds.setServerName("127.0.0.1");
		ds.setPortNumber(server.getPort());
		ds.setDatabaseName("DRIVERTEST");
		ds.setUser("_SYSTEM");
		ds.setPassword("SYS");
		return ds.getConnection();
	}

	@Test
	public void preparedInsertsAreReadBackInParts() throws Exception {
		Connection c = connect();
		c.createStatement().executeUpdate("CREATE TABLE PEOPLE (ID INT PRIMARY KEY, NAME VARCHAR(40), BORN DATE, SCORE DOUBLE)");
		PreparedStatement ps = c.prepareStatement("INSERT INTO PEOPLE VALUES (?, ?, ?, ?)");
		// Row 7 gets a null name and the others a non-ASCII name, so both null handling and
		// character encoding are read back.
		for (int i = 1; i <= 25; i++) {
			ps.setInt(1, i);
			ps.setString(2, i == 7 ? null : "n\u00e9e " + i);
			// The day is padded to two digits for Date.valueOf, e.g. i = 5 gives 2001-02-05 and i
			// = 25 gives 2001-02-25.
			ps.setDate(3, java.sql.Date.valueOf("2001-02-" + (i < 10 ? "0" : "") + i));
			ps.setDouble(4, i / 2.0);
			assertEquals(1, ps.executeUpdate());
		}
		Statement st = c.createStatement();
		// A fetch size of 4 is a hint for 4 rows per round trip, so the 25 rows cross several
		// fetch boundaries.
		st.setFetchSize(4);
		ResultSet rs = st.executeQuery("SELECT ID, NAME, BORN, SCORE FROM PEOPLE ORDER BY ID");
		int n = 0;
		while (rs.next()) {
			n++;
			assertEquals(n, rs.getInt("ID"));
			assertEquals(n == 7 ? null : "n\u00e9e " + n, rs.getString(2));
			// wasNull refers to the last column read, getString(2), so it is true only for row 7.
			assertEquals(n == 7, rs.wasNull());
			// n / 2.0 is exact in binary (3 gives 1.5), so a delta of 0 is used.
			assertEquals(n / 2.0, rs.getDouble(4), 0);
			assertEquals(java.sql.Date.valueOf("2001-02-" + (n < 10 ? "0" : "") + n), rs.getDate(3));
		}
		assertEquals(25, n);
		c.close();
	}

	@Test
	public void calendarGivesTheZoneOfTimestampsWrittenAndRead() throws Exception {
		Connection c = connect();
		c.createStatement().executeUpdate("CREATE TABLE STAMPS (ID INT PRIMARY KEY, AT TIMESTAMP)");
		java.util.Calendar plus3 = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT+03:00"));
		java.sql.Timestamp at = java.sql.Timestamp.valueOf("2005-06-07 08:09:10.5");
		PreparedStatement ps = c.prepareStatement("INSERT INTO STAMPS VALUES (1, ?)");
		// The calendar makes the timestamp be written as wall-clock time in GMT+3.
		ps.setTimestamp(1, at, plus3);
		ps.executeUpdate();
		ResultSet rs = c.createStatement().executeQuery("SELECT AT FROM STAMPS");
		assertTrue(rs.next());
		assertEquals(at, rs.getTimestamp(1, plus3));
		java.util.TimeZone local = java.util.TimeZone.getDefault();
		// Read without a calendar, the stored wall time is taken in the local zone, so the instant
		// moves by 3 hours minus the local offset; in GMT+1 that is +2 hours, or 7200000 ms. The
		// offset is taken at that instant, so daylight saving is counted.
		long shift = 3 * 3600000L - local.getOffset(at.getTime());
		assertEquals(at.getTime() + shift, rs.getTimestamp(1).getTime());
		c.close();
	}

	@Test
	public void staticResultSetScrollsBackwardsAndToAbsoluteRows() throws Exception {
		Connection c = connect();
		Statement st = c.createStatement();
		st.executeUpdate("CREATE TABLE NUMS (N INT)");
		PreparedStatement ps = c.prepareStatement("INSERT INTO NUMS VALUES (?)");
		for (int i = 1; i <= 12; i++) {
			ps.setInt(1, i);
			ps.addBatch();
		}
		assertEquals(12, ps.executeBatch().length);
		// A scroll-insensitive, read-only request yields the driver's CacheStaticResultSet, which
		// the next assertion checks.
		Statement scroll = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		scroll.setFetchSize(5);
		ResultSet rs = scroll.executeQuery("SELECT N FROM NUMS ORDER BY N");
		assertTrue(rs instanceof CacheStaticResultSet);
		assertTrue(rs.absolute(9));
		assertEquals(9, rs.getInt(1));
		assertTrue(rs.previous());
		assertEquals(8, rs.getInt(1));
		// A negative position counts from the end: -2 of 12 rows is row 11.
		assertTrue(rs.absolute(-2));
		assertEquals(11, rs.getInt(1));
		assertTrue(rs.last());
		assertEquals(12, rs.getRow());
		// Moving after the last row lets previous() walk every row backwards from 12 down to 1,
		// leaving expected at 0.
		rs.afterLast();
		int expected = 12;
		while (rs.previous()) assertEquals(expected--, rs.getInt(1));
		assertEquals(0, expected);
		// Row 13 lies past the end of 12 rows, so absolute returns false.
		assertFalse(rs.absolute(13));
		c.close();
	}

	@Test
	public void updatableResultSetInsertsUpdatesAndDeletes() throws Exception {
		Connection c = connect();
		c.createStatement().executeUpdate("CREATE TABLE PETS (ID INT AUTO_INCREMENT PRIMARY KEY, NAME VARCHAR(20))");
		c.createStatement().executeUpdate("INSERT INTO PETS (NAME) VALUES ('cat'), ('dog')");
		Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
		ResultSet rs = st.executeQuery("SELECT ID, NAME FROM PETS ORDER BY ID");
		rs.moveToInsertRow();
		// On the insert row, column 1 is NAME, because the updatable set takes the first selected
		// column, ID, as the row key; ID itself comes from AUTO_INCREMENT.
		rs.updateString(1, "eel");
		rs.insertRow();
		rs.moveToCurrentRow();
		// first() lands on cat, which becomes lion, and next() lands on dog, which is deleted,
		// leaving lion and eel in ID order.
		assertTrue(rs.first());
		assertEquals("cat", rs.getString(1));
		rs.updateString("NAME", "lion");
		rs.updateRow();
		assertTrue(rs.next());
		rs.deleteRow();
		ResultSet check = c.createStatement().executeQuery("SELECT NAME FROM PETS ORDER BY ID");
		assertTrue(check.next());
		assertEquals("lion", check.getString(1));
		assertTrue(check.next());
		assertEquals("eel", check.getString(1));
		assertFalse(check.next());
		c.close();
	}

	@Test
	public void savepointIsRolledBack() throws Exception {
		Connection c = connect();
		c.createStatement().executeUpdate("CREATE TABLE ACCOUNTS (NAME VARCHAR(10))");
		c.setAutoCommit(false);
		Statement st = c.createStatement();
		st.executeUpdate("INSERT INTO ACCOUNTS VALUES ('kept')");
		Savepoint sp = c.setSavepoint();
		st.executeUpdate("INSERT INTO ACCOUNTS VALUES ('undone')");
		// After the inserts with auto-commit off, the connection reports an open transaction.
		assertTrue(((CacheConnection) c).inTransaction());
		// Rolling back to sp undoes only the insert made after it; commit then makes 'kept'
		// permanent.
		c.rollback(sp);
		c.commit();
		c.close();
		// A new connection sees only committed rows, so exactly one row, 'kept', must be there.
		ResultSet rs = connect().createStatement().executeQuery("SELECT NAME FROM ACCOUNTS");
		assertTrue(rs.next());
		assertEquals("kept", rs.getString(1));
		assertFalse(rs.next());
	}

	@Test
	public void clobIsWrittenAndReadBack() throws Exception {
		Connection c = connect();
		c.createStatement().executeUpdate("CREATE TABLE NOTES (ID INT, BODY CLOB)");
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 3000; i++) text.append("line ").append(i).append('\n');
		Clob clob = c.createClob();
		// Positions passed to this Clob start at 0, as the position check below also shows.
		clob.setString(0, text.toString());
		assertEquals(text.length(), clob.length());
		PreparedStatement ps = c.prepareStatement("INSERT INTO NOTES VALUES (?, ?)");
		ps.setInt(1, 1);
		ps.setClob(2, clob);
		ps.executeUpdate();
		ps.setInt(1, 2);
		ps.setNull(2, java.sql.Types.CLOB);
		ps.executeUpdate();
		ResultSet rs = c.createStatement().executeQuery("SELECT BODY FROM NOTES ORDER BY ID");
		assertTrue(rs.next());
		Clob read = rs.getClob(1);
		assertEquals(text.length(), read.length());
		assertEquals(text.toString(), read.getSubString(0, (int) read.length()));
		assertEquals(7, read.position("line 1\n", 0));
		java.io.Reader r = rs.getCharacterStream(1);
		char[] buf = new char[text.length()];
		int n = 0;
		// Reads until the reader returns -1, or 0 once buf is full, placing each chunk at offset
		// n.
		for (int k; (k = r.read(buf, n, buf.length - n)) > 0; ) n += k;
		assertEquals(text.toString(), new String(buf, 0, n));
		assertTrue(rs.next());
		// A column set with setNull comes back as a null Clob, not an empty one.
		assertNull(rs.getClob(1));
		c.close();
	}

	@Test
	public void clobKeepsNonAsciiText() throws Exception {
		Connection c = connect();
		Clob clob = c.createClob();
		// Characters outside ASCII must survive being written into and read back out of the Clob.
		String text = "Gr\u00fc\u00dfe aus K\u00f6ln, \u00e9t\u00e9 2024";
		clob.setString(0, text);
		assertEquals(text, clob.getSubString(0, (int) clob.length()));
		c.close();
	}

	@Test
	public void blobIsWrittenAndReadBack() throws Exception {
		Connection c = connect();
		c.createStatement().executeUpdate("CREATE TABLE PICTURES (ID INT PRIMARY KEY, DATA BLOB)");
		byte[] data = new byte[40000];
		// The bytes repeat every 256 values, so the pair {0, 1} occurs at 0, 256, 512 and so on.
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		Blob blob = c.createBlob();
		OutputStream out = blob.setBinaryStream(0);
		out.write(data);
		out.flush();
		assertEquals(data.length, blob.length());
		PreparedStatement ps = c.prepareStatement("INSERT INTO PICTURES VALUES (?, ?)");
		ps.setInt(1, 1);
		ps.setBlob(2, blob);
		ps.executeUpdate();
		Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
		ResultSet rs = st.executeQuery("SELECT ID, DATA FROM PICTURES");
		assertTrue(rs.first());
		// an updatable set takes the first column as the row's key: DATA is column 1
		Blob read = rs.getBlob(1);
		assertTrue(Arrays.equals(data, read.getBytes(0, (int) read.length())));
		// Searching from 1 skips the match at 0, so the next one, at 256, is returned.
		assertEquals(256, read.position(new byte[] { 0, 1 }, 1));
		// After truncate(3), the stream yields 3 bytes into the 8-byte buffer and then end of
		// stream.
		read.truncate(3);
		InputStream in = read.getBinaryStream();
		byte[] head = new byte[8];
		assertEquals(3, in.read(head));
		assertEquals(-1, in.read());
		c.close();
	}

	@Test
	public void lobStreamsSendWhatWasWrittenOnClose() throws Exception {
		Connection c = connect();
		Blob blob = c.createBlob();
		OutputStream out = blob.setBinaryStream(0);
		out.write(new byte[] { 1, 2, 3 });
		// Closing the stream is what puts the written bytes into the Blob, so its length is 3
		// afterwards.
		out.close();
		assertEquals(3, blob.length());
		Clob clob = c.createClob();
		Writer w = clob.setCharacterStream(0);
		w.write("abcd");
		w.close();
		c.createStatement().executeUpdate("CREATE TABLE MEMOS (T CLOB)");
		PreparedStatement ps = c.prepareStatement("INSERT INTO MEMOS VALUES (?)");
		ps.setClob(1, clob);
		ps.executeUpdate();
		ResultSet rs = c.createStatement().executeQuery("SELECT T FROM MEMOS");
		assertTrue(rs.next());
		assertEquals("abcd", rs.getString(1));
		c.close();
	}

	@Test
	public void batchRowsOutliveClearParameters() throws Exception {
		Connection c = connect();
		c.createStatement().executeUpdate("CREATE TABLE TAGS (N INT)");
		PreparedStatement ps = c.prepareStatement("INSERT INTO TAGS VALUES (?)");
		for (int i = 1; i <= 2; i++) {
			ps.setInt(1, i);
			ps.addBatch();
			// Clearing after addBatch must not empty the queued row; both rows still go in, giving
			// a count of 2.
			ps.clearParameters();
		}
		assertEquals(2, ps.executeBatch().length);
		ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM TAGS");
		assertTrue(rs.next());
		assertEquals(2, rs.getInt(1));
		c.close();
	}

	@Test
	public void insertRowTakesAColumnNameInAnyCase() throws Exception {
		Connection c = connect();
		c.createStatement().executeUpdate("CREATE TABLE BIRDS (ID INT AUTO_INCREMENT PRIMARY KEY, NAME VARCHAR(20))");
		Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
		ResultSet rs = st.executeQuery("SELECT ID, NAME FROM BIRDS");
		rs.moveToInsertRow();
		// The lower-case name must match the column NAME.
		rs.updateString("name", "owl");
		rs.insertRow();
		ResultSet check = c.createStatement().executeQuery("SELECT NAME FROM BIRDS");
		assertTrue(check.next());
		assertEquals("owl", check.getString(1));
		c.close();
	}

	@Test
	public void pooledConnectionComesBackWithoutTheLastUsersWork() throws Exception {
		CacheConnectionPoolDataSource ds = new CacheConnectionPoolDataSource();
		ds.setURL("jdbc:Cache://127.0.0.1:" + server.getPort() + "/DRIVERTEST");
		ds.setUser("_SYSTEM");
		ds.setPassword("SYS");
		Connection c = ds.getConnection();
		// The table is created while auto-commit is still on, so only the insert below is left
		// uncommitted.
		c.createStatement().executeUpdate("CREATE TABLE VISITS (N INT)");
		c.setAutoCommit(false);
		c.createStatement().executeUpdate("INSERT INTO VISITS VALUES (1)");
		c.close();
		Connection next = ds.getConnection();
		// The pool hands back the very same Connection object, with auto-commit turned back on and
		// the uncommitted insert gone, so the count is 0.
		assertSame(c, next);
		assertTrue(next.getAutoCommit());
		ResultSet rs = next.createStatement().executeQuery("SELECT COUNT(*) FROM VISITS");
		assertTrue(rs.next());
		assertEquals(0, rs.getInt(1));
		next.close();
	}

	@Test
	public void metadataComesFromTheServer() throws Exception {
		Connection c = connect();
		c.createStatement().executeUpdate("CREATE TABLE PLANETS (NAME VARCHAR(10) PRIMARY KEY, MOONS INT)");
		java.sql.DatabaseMetaData md = c.getMetaData();
		// The URL is rebuilt from the host, the bound port and the database name.
		assertEquals("jdbc:Cache://127.0.0.1:" + server.getPort() + "/DRIVERTEST", md.getURL());
		assertTrue(md.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED));
		// Columns come back in table order, NAME then MOONS, and there are only those two.
		ResultSet rs = md.getColumns(null, "PUBLIC", "PLANETS", null);
		assertTrue(rs.next());
		assertEquals("NAME", rs.getString("COLUMN_NAME"));
		assertTrue(rs.next());
		assertEquals("MOONS", rs.getString("COLUMN_NAME"));
		assertEquals(java.sql.Types.INTEGER, rs.getInt("DATA_TYPE"));
		assertFalse(rs.next());
		rs.close();
		// Closing a metadata result set also closes the statement behind it.
		assertTrue(rs.getStatement().isClosed());
		c.close();
	}

	@Test
	public void analyzerTellsAServerConnection() throws Exception {
		Connection c = connect();
		// getProductType must give 2 for a connection from this driver.
		assertEquals(2, ConnectionAnalyzer.getProductType(c));
		c.close();
	}

	@Test
	public void callReturnsItsValue() throws Exception {
		Connection c = connect();
		c.createStatement().executeUpdate("CREATE ALIAS IF NOT EXISTS MAXIMUM FOR \"java.lang.Math.max(int, int)\"");
		// The {?=call ...} escape makes parameter 1 the return value, with 2 and 3 as the inputs;
		// max(3, 8) is 8.
		java.sql.CallableStatement cs = c.prepareCall("{?=call MAXIMUM(?, ?)}");
		cs.registerOutParameter(1, java.sql.Types.INTEGER);
		cs.setInt(2, 3);
		cs.setInt(3, 8);
		cs.execute();
		assertEquals(8, cs.getInt(1));
		// getObject on an INTEGER out parameter returns an Integer.
		assertEquals(new Integer(8), cs.getObject(1));
		try {
			// Parameter 2 was only set, never registered, so reading it must fail with this exact
			// message.
			cs.getInt(2);
			fail("read an in parameter");
		} catch (SQLException e) {
			assertEquals("Parameter 2 is not an out parameter", e.getMessage());
		}
		c.close();
	}

	@Test
	public void badSqlGivesTheServersMessage() throws Exception {
		// Loads the driver class so that DriverManager can find a driver for the jdbc:Cache URL.
		Class.forName("com.selberix.jdbc.CacheDriver");
		Connection c = DriverManager.getConnection("jdbc:Cache://127.0.0.1:" + server.getPort() + "/DRIVERTEST", "_SYSTEM", "SYS");
		try {
			c.createStatement().executeQuery("SELECT * FROM NO_SUCH_TABLE");
			fail("no error");
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("NO_SUCH_TABLE") >= 0);
			// 42S02 is the SQLSTATE for a table or view that does not exist, and the message must
			// name the table.
			assertEquals("42S02", e.getSQLState());
		}
		// The connection stays usable after the error.
		ResultSet rs = c.createStatement().executeQuery("SELECT 1 + 1");
		assertTrue(rs.next());
		assertEquals(2, rs.getInt(1));
		try {
			// A wrong password fails at connect time with this exact message.
			DriverManager.getConnection("jdbc:Cache://127.0.0.1:" + server.getPort() + "/DRIVERTEST", "_SYSTEM", "wrong");
			fail("no error");
		} catch (SQLException e) {
			assertEquals("Access Denied", e.getMessage());
		}
		c.close();
	}
}
