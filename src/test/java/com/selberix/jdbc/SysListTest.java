/*
 * Tests the SysList list encoding, mostly through the static helpers of SysListProxy and partly
 * through SysList itself. Most tests write items into a list, pass it through received() so that
 * only what survived as bytes is read, and then read the items back in order with a cursor that
 * each get moves forward. They cover item kinds and end-of-list behavior, exact byte layouts,
 * conversions between types, indexed and sub-list access, and message headers with rows split
 * across reads.
 */
package com.selberix.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class SysListTest {

	/**
	 * Default connection settings shared by the tests; the non-Unicode check builds its own
	 * ConnectionInfo instead.
	 */
	static final ConnectionInfo CI = new ConnectionInfo();

	/** A list as it arrives: its bytes wrapped in a new list. */
	static Object received(Object list) {
		// Rebuilding the list from getBinaryData makes the reads depend only on the bytes, not on
		// any state of the written list.
		return SysListProxy.createSysList(SysListProxy.getBinaryData(list), CI);
	}

	@Test
	public void everyKindOfItemReadsBackInOrderUntilTheEnd() throws Exception {
		Object l = SysListProxy.createSysList(CI);
		Object inner = SysListProxy.createSysList(CI);
		SysListProxy.setInteger(inner, 1);
		SysListProxy.setString(inner, "x");
		// An undefined item and an empty string are written one after the other so that the reads
		// can tell them apart: null versus "".
		SysListProxy.setUndefined(l);
		SysListProxy.setString(l, "");
		SysListProxy.setString(l, "caf\u00e9");
		SysListProxy.setString(l, "\u03a9mega \u4e2d");
		SysListProxy.setInteger(l, 0);
		SysListProxy.setInteger(l, -1);
		SysListProxy.setInteger(l, Integer.MIN_VALUE);
		SysListProxy.setLong(l, Long.MAX_VALUE);
		SysListProxy.setLong(l, Long.MIN_VALUE);
		SysListProxy.setDouble(l, -2.5e300);
		SysListProxy.setByte(l, new byte[] {0, -1, 7});
		SysListProxy.setByte(l, new byte[0]);
		SysListProxy.setSysList(l, inner);
		// An empty nested list is also an item; reading it gives a list already at its end.
		SysListProxy.setSysList(l, SysListProxy.createSysList(CI));

		Object r = received(l);
		// isUndefined does not consume the item: the next getString still reads the undefined item
		// as null, and only then does isUndefined see the empty string.
		assertTrue(SysListProxy.isUndefined(r));
		assertNull(SysListProxy.getString(r));
		assertFalse(SysListProxy.isUndefined(r));
		assertEquals("", SysListProxy.getString(r));
		assertEquals("caf\u00e9", SysListProxy.getString(r));
		assertEquals("\u03a9mega \u4e2d", SysListProxy.getString(r));
		assertEquals(0, SysListProxy.getInteger(r));
		assertEquals(-1, SysListProxy.getInteger(r));
		assertEquals(Integer.MIN_VALUE, SysListProxy.getInteger(r));
		assertEquals(Long.MAX_VALUE, SysListProxy.getLong(r));
		assertEquals(Long.MIN_VALUE, SysListProxy.getLong(r));
		assertEquals(-2.5e300, SysListProxy.getDouble(r), 0);
		assertArrayEquals(new byte[] {0, -1, 7}, SysListProxy.getByte(r));
		assertArrayEquals(new byte[0], SysListProxy.getByte(r));
		Object in = SysListProxy.getSysList(r);
		assertEquals(1, SysListProxy.getInteger(in));
		assertEquals("x", SysListProxy.getString(in));
		assertTrue(SysListProxy.atEnd(in));
		assertTrue(SysListProxy.atEnd(SysListProxy.getSysList(r)));
		// past the end every item reads as undefined
		assertTrue(SysListProxy.atEnd(r));
		assertTrue(SysListProxy.isUndefined(r));
		assertNull(SysListProxy.getString(r));
		assertEquals(0, SysListProxy.getInteger(r));
		assertNull(SysListProxy.getIntegerWrapper(r));
	}

	@Test
	public void itemsHaveTheDocumentedBytes() throws Exception {
		SysList l = new SysList(CI);
		l.setUndefined();
		l.set("");
		l.set("ab");
		l.set(300);
		l.set(-1);
		l.set(new byte[] {9});
		l.set(1.0);
		// The expected bytes are pinned exactly, so any change in how undefined, strings,
		// integers, bytes or doubles are encoded fails here.
		assertArrayEquals(new byte[] {0, 1, 2, 2, 'a', 'b', 4, (byte) 0xD8, 4, 4, 1, 6, 1, 9,
				5, 0, 0, 0, 0, 0, 0, (byte) 0xF0, 0x3F}, l.getData());
		// clear empties the data, so the next getData holds only the single string item.
		l.clear();
		l.set("\u0100");
		assertArrayEquals(new byte[] {3, 1, 0, 1}, l.getData());
		// a server that is not Unicode gets strings in its locale and, below protocol 41, doubles as text
		SysList old = new SysList(new ConnectionInfo(40, "ISO8859_1", false));
		old.set(1.50);
		assertArrayEquals(new byte[] {2, 3, '1', '.', '5'}, old.getData());
		// A double item stored as text still reads back as the number 1.5.
		assertEquals(1.5, old.getDouble(), 0);
	}

	@Test
	public void valuesConvertBetweenNumbersTextAndWrappers() throws Exception {
		Object l = SysListProxy.createSysList(CI);
		SysListProxy.setString(l, "42");
		SysListProxy.setInteger(l, 7);
		SysListProxy.setDouble(l, 2.50);
		SysListProxy.setBoolean(l, true);
		SysListProxy.setFloat(l, 0.1f);
		SysListProxy.setIntegerWrapper(l, null);
		SysListProxy.setSQLDate(l, Date.valueOf("2024-02-29"));
		SysListProxy.setSQLTime(l, Time.valueOf("23:59:01"));
		SysListProxy.setSQLTimestamp(l, Timestamp.valueOf("2024-02-29 23:59:01.5"));
		SysListProxy.setObject(l, new Long(5000000000L));
		SysListProxy.setString(l, "r\u00e9");
		SysListProxy.setString(l, "abc");
		SysListProxy.setLong(l, 5000000000L);

		Object r = received(l);
		// Items convert when read: the text "42" reads as 42, while the integer 7 and the double
		// 2.5 read as "7" and "2.5".
		assertEquals(42, SysListProxy.getInteger(r));
		assertEquals("7", SysListProxy.getString(r));
		assertEquals("2.5", SysListProxy.getString(r));
		assertTrue(SysListProxy.getBoolean(r));
		// A float written as 0.1f must read back as the double 0.1, not as the widened value
		// 0.10000000149....
		assertEquals(new Double(0.1), new Double(SysListProxy.getDouble(r)));
		// A null Integer wrapper becomes an item that reads back as a null Long wrapper.
		assertNull(SysListProxy.getLongWrapper(r));
		assertEquals(Date.valueOf("2024-02-29"), SysListProxy.getSQLDate(r));
		assertEquals(Time.valueOf("23:59:01"), SysListProxy.getSQLTime(r));
		assertEquals(Timestamp.valueOf("2024-02-29 23:59:01.5"), SysListProxy.getSQLTimestamp(r));
		assertEquals(new Long(5000000000L), SysListProxy.getObject(r));
		// getByte gives the item's raw bytes, here one per character of "ré".
		assertArrayEquals(new byte[] {'r', (byte) 0xE9}, SysListProxy.getByte(r));
		// Two failing reads in a row: "abc" is not a number, and 5000000000 is too large for an
		// int. Each error names the value, and a failed read still moves on to the next item.
		for (int i = 0; i < 2; i++) {
			try {
				SysListProxy.getInteger(r);
				fail("text or a long read as an integer");
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().indexOf(i == 0 ? "abc" : "5000000000") >= 0);
			}
		}
	}

	@Test
	public void itemsAreReachedByIndexSubListAndSkip() throws Exception {
		Object l = SysListProxy.createSysList(CI);
		for (int i = 0; i < 6; i++) {
			SysListProxy.setString(l, "c" + i);
		}
		Object r = received(l);
		assertEquals("c0", SysListProxy.getString(r));
		// An indexed read counts from 0 and does not move the cursor, so the next plain read gives
		// c1.
		assertEquals("c4", SysListProxy.getString(r, 4));
		assertEquals("c1", SysListProxy.getString(r));
		// getSubList returns a separate list holding c3 and c4 and leaves r's cursor at c2, which
		// getWrappedItem then takes as a one-item list.
		Object row = SysListProxy.getSubList(r, 2, 3);
		assertEquals("c3", SysListProxy.getString(row));
		assertEquals("c4", SysListProxy.getString(row));
		assertTrue(SysListProxy.atEnd(row));
		Object one = SysListProxy.getWrappedItem(r);
		assertEquals("c2", SysListProxy.getString(one));
		assertTrue(SysListProxy.atEnd(one));
		// Skipping c3 and c4 leaves c5 next.
		SysListProxy.skip(r, 2);
		assertEquals("c5", SysListProxy.getString(r));
		SysListProxy.rewind(r);
		// After rewind, a four-item sub-list holds c0 to c3 and moves r past them, so r next gives
		// c4.
		Object four = SysListProxy.getSubList(r, 4);
		SysListProxy.skip(four, 3);
		assertEquals("c3", SysListProxy.getString(four));
		assertEquals("c4", SysListProxy.getString(r));

		Map m = new LinkedHashMap();
		m.put("k", new Integer(3));
		// A map becomes key and value items in sequence, here k and then 3.
		Object w = SysListProxy.wrapMapOfDatatypes(m, CI);
		assertEquals("k", SysListProxy.getString(w));
		assertEquals(3, SysListProxy.getInteger(w));
		// A null list element becomes an item that reads as a null string.
		Object lw = SysListProxy.wrapListOfDatatypes(Arrays.asList(new Object[] {new Integer(1), "a", null}), CI);
		assertEquals(1, SysListProxy.getInteger(lw));
		assertEquals("a", SysListProxy.getString(lw));
		assertEquals(null, SysListProxy.getString(lw));
		assertTrue(SysListProxy.atEnd(lw));
	}

	@Test
	public void messagesAreFramedReadInPartsAndWalkedByRow() throws Exception {
		SysList out = new SysList(CI);
		out.writeHeader(7, new byte[] {89, 49});
		out.set(5);
		// The header takes 14 bytes and the integer 5 two more; the 4-byte integer at offset 8 is
		// the 7 given to writeHeader, and offset 12 holds the first extra header byte, 89.
		assertEquals(14 + 2, out.getLength());
		assertEquals(7, SysList.read4ByteInt(out.getBuffer(), 8));
		assertEquals(89, out.getBuffer()[12]);
		// getData returns only the items, without the header.
		assertArrayEquals(new byte[] {4, 10}, out.getData());

		// two rows of two columns, arriving in two parts that split the second row
		SysList rows = new SysList(CI);
		rows.set("r1a");
		rows.set("r1b");
		rows.set("r2a");
		// part1 ends after r2a, so the second row is split, with r2a in part1 and r2b in part2.
		byte[] part1 = rows.getData();
		rows.clear();
		rows.set("r2b");
		byte[] part2 = rows.getData();

		SysList in = new SysList(CI);
		in.resetRead();
		in.readData(new ByteArrayInputStream(part1), part1.length);
		// The saved position marks where the current row starts, so a row cut off by the end of
		// the data can be read again once more bytes arrive.
		in.saveCurrentRowPosition();
		assertEquals("r1a", in.getString());
		assertEquals(3, in.advance(2, 3));
		in.saveCurrentRowPosition();
		assertEquals(2, in.advance(1, 3));
		assertTrue(in.isEnd());
		// resetFDRead keeps the bytes from the last saved row start and returns that offset, so
		// the next readData joins part2 onto the kept r2a.
		int offset = in.resetFDRead();
		assertEquals(5, offset); // the kept row start: "r2a" is tag, length, 3 bytes
		in.readData(new ByteArrayInputStream(part2), part2.length);
		assertEquals(3, in.advance(2, 3));
		assertEquals(1, in.advance(3, 1));
		// The joined data reads r2a and then r2b as one whole row.
		assertEquals("r2a", in.getString());
		assertEquals("r2b", in.getString());
		assertTrue(in.isEnd());
	}
}
