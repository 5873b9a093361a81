package com.selberix.jdbcgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Types;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JDBCGatewayTest {
	private JDBCGateway gw;
	private int con;

	@Before
	public void open() {
		gw = new JDBCGateway();
		con = gw.connectWithPropString("jdbc:h2:mem:gw", "user=sa;password=");
		assertTrue(con > 0);
		int st = gw.prepareStatement(con, "CREATE TABLE T (ID INT PRIMARY KEY, NAME VARCHAR(20), DOC CLOB)");
		assertEquals(0, gw.execUpdate(st));
		gw.removeStatement(st);
	}

	@After
	public void close() {
		assertEquals(0, gw.closeAll());
	}

	@Test
	public void insertsAndReadsRows() {
		int ins = gw.prepareStatement(con, "INSERT INTO T (ID, NAME, DOC) VALUES (?, ?, ?)");
		assertEquals(0, gw.setValue(ins, 1, "7", Types.INTEGER));
		assertEquals(0, gw.setString(ins, 2, "seven"));
		// the CLOB goes in as a stream collected in two parts
		assertEquals(0, gw.initStrCont(ins));
		gw.addString(ins, "abc");
		gw.addString(ins, "def");
		assertEquals(0, gw.setCharacterStream(ins, 3));
		assertEquals(1, gw.execUpdate(ins));

		int q = gw.prepareStatement(con, "SELECT ID, NAME, DOC FROM T");
		assertEquals(0, gw.execQuery(q));
		assertEquals(3, gw.getColumnCount(q));
		assertEquals("NAME", gw.getColumnName(q, 2));
		assertEquals(Types.INTEGER, gw.getColumnType(q, 1));
		assertTrue(gw.next(q));
		assertEquals("seven", gw.getString(q, 2));
		int lob = gw.getCLOB(q, 3);
		assertTrue(lob > 0);
		// a read past the end gives what is there
		assertEquals("def", gw.getCLOBSubstr(q, lob, 4, 10));
		assertEquals(0, gw.removeLOB(q, lob));
		assertFalse(gw.next(q));
	}

	@Test
	public void errorIsKeptUntilTheNextCall() {
		assertEquals(-1, gw.prepareStatement(con, "SELECT NOPE FROM T"));
		assertTrue(gw.wasError());
		assertTrue(gw.getErrorText().length() > 0);
		assertEquals(-1, gw.execQuery(999));
		int tables = gw.getTables(con, null, null, "T", null);
		assertFalse(gw.wasError());
		assertTrue(gw.next(tables));
		assertEquals("T", gw.getString(tables, 3));
	}
}
