package com.selberix.cache.jdbcutil;

import com.selberix.objects.CacheException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.StringTokenizer;

import org.junit.Test;

/**
 * How a bulk-load query's select list is cut off and its table found (SQLParser then puts the
 * table's own columns in front of the FROM clause).
 */
public class ParseUtilsTest {
	private static String rest(StringTokenizer t) {
		StringBuffer sb = new StringBuffer();
		while (t.hasMoreTokens())
			sb.append(t.nextToken());
		return sb.toString();
	}

	@Test
	public void testSelectListIsSkippedAndTableKept() throws Exception {
		StringTokenizer t = new StringTokenizer("a, b FROM Sample.Person WHERE x=1", " ,.\t\n", true);
		StringBuffer sql = new StringBuffer("SELECT ");
		assertEquals("Sample.Person", ParseUtils.retrieveTableNameFromQuery(t, sql));
		assertEquals("SELECT FROM Sample.Person ", sql.toString());
		assertEquals("WHERE x=1", rest(t));
	}

	@Test
	public void testFromInsideParenthesesIsNotTheFromClause() throws Exception {
		StringTokenizer t = new StringTokenizer("(select 1 from X) from S.T", " ,.\t\n", true);
		StringBuffer sql = new StringBuffer();
		assertEquals("S.T", ParseUtils.retrieveTableNameFromQuery(t, sql));
		assertEquals("from S.T", sql.toString());
	}

	@Test
	public void testNoFromClauseFails() {
		try {
			ParseUtils.retrieveTableNameFromQuery(new StringTokenizer("a, b", " ,.\t\n", true), new StringBuffer());
			fail();
		} catch (CacheException e) {
			// expected
		}
	}
}
