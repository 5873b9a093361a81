/*
 * Checks that SQLReservedWords.isReserved matches reserved words in any letter case, and returns
 * false for an ordinary name and for null.
 */
package com.selberix.cache.jdbcutil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Names that must be quoted in SQL text.
 */
public class SQLReservedWordsTest {
	@Test
	public void testReservedInAnyCase() {
		assertTrue(SQLReservedWords.isReserved("ORDER"));
		assertTrue(SQLReservedWords.isReserved("Order"));
		assertTrue(SQLReservedWords.isReserved("user"));
		assertFalse(SQLReservedWords.isReserved("Person"));
		assertFalse(SQLReservedWords.isReserved(null));
	}
}
