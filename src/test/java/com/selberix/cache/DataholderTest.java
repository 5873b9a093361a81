/*
 * Checks how Dataholder converts server values: server text and numbers to int, Integer, Long,
 * boolean and char, booleans to the digits "1" and "0", date escape text to Date, Timestamp and
 * Time, a null value, and text that is not a number.
 */
package com.selberix.cache;

import com.selberix.objects.CacheNullValueException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Timestamp;

import org.junit.Test;

/**
 * The conversions of server values that the bindings and projections rely on.
 */
public class DataholderTest {
	@Test
	public void testServerTextConvertsToJavaTypes() throws Exception {
		Dataholder dh = new Dataholder(Dataholder.SERVER, "42");
		assertEquals(42, dh.getIntValue());
		// getObject takes a class name; typeOf("long") maps the primitive's name, and a boxed Long
		// comes back.
		assertEquals(new Integer(42), dh.getObject("java.lang.Integer"));
		assertEquals(new Long(42), dh.getObject(Dataholder.typeOf("long")));
		assertTrue(new Dataholder(Dataholder.SERVER, "1").getBooleanValue());
		// The text "1" reads as true and the Integer 0 as false.
		assertFalse(new Dataholder(Dataholder.SERVER, new Integer(0)).getBooleanValue());
		// A char takes the first character of the text: "xy" gives 'x'.
		assertEquals(new Character('x'), new Dataholder("xy").getObject("char"));
	}

	@Test
	public void testBooleanGoesAsServerDigit() throws Exception {
		assertEquals("1", new Dataholder(true).getString());
		assertEquals("0", new Dataholder(Boolean.FALSE).getString());
	}

	@Test
	public void testDatesFromEscapeText() throws Exception {
		assertEquals(java.sql.Date.valueOf("2024-03-05"), new Dataholder("2024-03-05").getDate());
		// Text with only a date gives a timestamp at midnight.
		assertEquals(Timestamp.valueOf("2024-03-05 00:00:00"), new Dataholder("2024-03-05").getTimestamp());
		// The time keeps 10:20:30 and drops both the date and the .5 fraction of a second.
		assertEquals(java.sql.Time.valueOf("10:20:30"), new Dataholder("2024-03-05 10:20:30.5").getTime());
	}

	@Test
	public void testNullValue() throws Exception {
		// A null value is not an error: getInteger returns null, but getIntValue throws
		// CacheNullValueException because an int cannot be null.
		Dataholder dh = new Dataholder(Dataholder.SERVER, null);
		assertNull(dh.getInteger());
		assertFalse(dh.getStatusCode().isError());
		try {
			dh.getIntValue();
			fail("a null value has no int");
		} catch (CacheNullValueException e) {
			// expected
		}
	}

	@Test
	public void testBadNumberThrows() {
		try {
			// Any CacheException passes, since the catch is on that type.
			new Dataholder("abc").getInteger();
			fail("not a number");
		} catch (com.selberix.objects.CacheException e) {
			// expected
		}
	}
}
