/*
 * Starts JDBCGateway as a child JVM and drives it through a StandInGatewayClient with numbered
 * JDBC operations against an in-memory H2 database. The operations connect, create and fill a
 * table, query it, read an error, store and read a CLOB, list tables, drop the connection and shut
 * down. Results come back as integer handles, counts or status codes; handles from JDBC_CONNECT
 * and JDBC_PREPARE_STATEMENT feed later calls. The test also checks that the gateway takes no
 * connection through a non-loopback address and exits with code 0 after shutdown.
 */
package com.selberix.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.StandInGatewayClient.*;

import java.sql.Types;
import java.util.List;

import org.junit.Test;

import com.selberix.jdbc.SysList;

import standin.StandInGatewayClient;

/** The server (the stand-in) runs SQL on an H2 database through a JDBC Gateway. */
public class JDBCGatewayServerTest {

	/** More JDBCGatewayHelper operations. */
	private static final int GET_STRING = 2, NEXT = 7, GET_TABLES = 14, GET_COLUMN_TYPE = 20, GET_CLOB = 67,
		GET_CLOB_SUBSTR = 68, INIT_STR_CONT = 69, SET_CHARACTER_STREAM = 71, ADD_STRING = 73;

	/**
	 * Unwraps the reply as an int, which for these operations is a handle, a row count or a 0 / -1
	 * status.
	 */
	private static int op(StandInGatewayClient c, int op, Object[] args) throws Exception {
		return c.jdbc(op, args).getInt();
	}

	private static Integer i(int n) {
		return new Integer(n);
	}

	@Test
	public void runsSqlOnAThirdPartyDatabase() throws Exception {
		GatewayProcess gw = new GatewayProcess("com.selberix.gateway.JDBCGateway");
		try {
			StandInGatewayClient c = gw.client();
			c.connect("USER", new String[0], true, 0);
			assertFalse(gw.acceptsThroughAnotherAddress());
			// jdbc:h2:mem:gw is a named in-memory H2 database that exists while a connection to it
			// is open.
			Integer con = i(op(c, JDBC_CONNECT, new Object[] { "jdbc:h2:mem:gw", "sa", "" }));
			int create = op(c, JDBC_PREPARE_STATEMENT, new Object[] { con, "CREATE TABLE T (ID INT, NAME VARCHAR(20))" });
			assertEquals(0, op(c, JDBC_EXEC_UPDATE, new Object[] { i(create) }));
			Integer insert = i(op(c, JDBC_PREPARE_STATEMENT, new Object[] { con, "INSERT INTO T VALUES (?, ?)" }));
			for (int n = 1; n <= 2; n++) {
				// Values go as a SysList of pairs, value then java.sql.Types code, and
				// JDBC_SET_VALUES is told 2 pairs; the ID is sent as the string 1 or 2 with type
				// INTEGER.
				SysList values = new SysList();
				values.set(String.valueOf(n));
				values.set(Types.INTEGER);
				values.set("name" + n);
				values.set(Types.VARCHAR);
				assertEquals(0, op(c, JDBC_SET_VALUES, new Object[] { insert, i(2), values }));
				assertEquals(1, op(c, JDBC_EXEC_UPDATE, new Object[] { insert }));
			}
			Integer query = i(op(c, JDBC_PREPARE_STATEMENT, new Object[] { con, "SELECT ID, NAME FROM T ORDER BY ID" }));
			assertEquals(0, op(c, JDBC_EXEC_QUERY, new Object[] { query }));
			assertEquals(2, op(c, JDBC_GET_COLUMN_COUNT, new Object[] { query }));
			assertEquals("NAME", c.jdbc(JDBC_GET_COLUMN_NAME, new Object[] { query, i(2) }).getString());
			// jdbcRows gives each row as a String array, so the second row's ID reads back as "2".
			List rows = c.jdbcRows(query.intValue());
			assertEquals(2, rows.size());
			assertEquals("2", ((String[]) rows.get(1))[0]);
			assertEquals("name2", ((String[]) rows.get(1))[1]);

			// a failing operation gives -1; the error is asked for afterwards
			assertEquals(-1, op(c, JDBC_PREPARE_STATEMENT, new Object[] { con, "SELEKT 1" }));
			// JDBC_WAS_ERROR reports 1 after the failed prepare, and the error text quotes the
			// rejected statement.
			assertEquals(1, op(c, JDBC_WAS_ERROR, new Object[0]));
			assertTrue(c.jdbc(JDBC_GET_ERROR_TEXT, new Object[0]).getString().indexOf("SELEKT") >= 0);

			// a CLOB goes in as a stream collected in two parts; a read past its end gives what is there
			int doc = op(c, JDBC_PREPARE_STATEMENT, new Object[] { con, "CREATE TABLE D (DOC CLOB)" });
			// After the next successful prepare the error flag reads 0 again.
			assertEquals(0, op(c, JDBC_WAS_ERROR, new Object[0]));
			assertEquals(0, op(c, JDBC_EXEC_UPDATE, new Object[] { i(doc) }));
			Integer put = i(op(c, JDBC_PREPARE_STATEMENT, new Object[] { con, "INSERT INTO D VALUES (?)" }));
			// The order matters: INIT_STR_CONT starts collecting for the statement, each
			// ADD_STRING appends a part, and SET_CHARACTER_STREAM binds the collected abcdef to
			// parameter 1.
			assertEquals(0, op(c, INIT_STR_CONT, new Object[] { put }));
			op(c, ADD_STRING, new Object[] { put, "abc" });
			op(c, ADD_STRING, new Object[] { put, "def" });
			assertEquals(0, op(c, SET_CHARACTER_STREAM, new Object[] { put, i(1) }));
			assertEquals(1, op(c, JDBC_EXEC_UPDATE, new Object[] { put }));
			Integer get = i(op(c, JDBC_PREPARE_STATEMENT, new Object[] { con, "SELECT DOC FROM D" }));
			assertEquals(0, op(c, JDBC_EXEC_QUERY, new Object[] { get }));
			// The column type comes back as the java.sql.Types code, here CLOB.
			assertEquals(Types.CLOB, op(c, GET_COLUMN_TYPE, new Object[] { get, i(1) }));
			assertEquals(1, op(c, NEXT, new Object[] { get }));
			Integer lob = i(op(c, GET_CLOB, new Object[] { get, i(1) }));
			// Position 4 is 1-based, as in Clob.getSubString, so it starts at d; length 10 runs
			// past the six characters and gives def.
			assertEquals("def", c.jdbc(GET_CLOB_SUBSTR, new Object[] { get, lob, i(4), i(10) }).getString());
			// Null catalog and schema with table pattern D; column 3 of a getTables result is the
			// table name.
			Integer tables = i(op(c, GET_TABLES, new Object[] { con, null, null, "D", i(-1) }));
			assertEquals(1, op(c, NEXT, new Object[] { tables }));
			assertEquals("D", c.jdbc(GET_STRING, new Object[] { tables, i(3) }).getString());

			assertEquals(0, op(c, JDBC_REMOVE_CONNECTION, new Object[] { con }));
			c.shutdown();
			// exitCode waits up to 20 seconds; 0 shows a clean exit after SHUTDOWN, where -1 would
			// mean the process was still running.
			assertEquals(0, gw.exitCode());
		} finally {
			gw.stop();
		}
	}
}
