/*
 * Checks SQLParser.forBulkLoad, which rewrites a StringBuffer in place and returns the class whose
 * table the query reads. setUp builds a TableBasedClass as a dynamic proxy that answers only the
 * column list and the table name. It also builds a LightDatabase subclass whose maps link that
 * table name and class name to the proxy, with every other method returning an empty default. A
 * query with a select list gets that list replaced by the class's columns. A bare condition with a
 * class name becomes a full lowercase select of that class.
 */
package com.selberix.cache.quick;

import com.selberix.cache.jbind.ReadOnlyDatabase;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.objects.CacheException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;

import org.junit.Before;
import org.junit.Test;

/**
 * Bulk-load queries get the columns of the class's table in place of their select list.
 */
public class SQLParserTest {
	private LightDatabase mDB;
	private TableBasedClass mPerson;

	@Before
	public void setUp() {
		// Every other proxy method returns null, so a call to a method with a primitive return
		// type would throw when the null is unboxed.
		mPerson = (TableBasedClass) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] {TableBasedClass.class}, new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] args) {
					if (m.getName().equals("getColumnsSQL"))
						return "Sample.Person.ID,Sample.Person.Name";
					if (m.getName().equals("getFullSQLTableName"))
						return "Sample.Person";
					return null;
				}
			});
		mDB = new LightDatabase() {
			{
				// The instance initializer fills both maps before any test runs; in each map the
				// key Sample.Person leads to the proxy.
				mTableToClassMap = new HashMap();
				mClassMap = new HashMap();
				mTableToClassMap.put("Sample.Person", mPerson);
				mClassMap.put("Sample.Person", mPerson);
			}
			protected void onInitDatabase(Connection c) {}
			protected Iterator getResultSetIterator(ResultSet rs, TableBasedClass c, int s) { return null; }
			protected void onClose() {}
			protected TableBasedClass createQuickCacheClass(String c, boolean v) { return null; }
			protected TableBasedClass createQuickCacheClass(ColumnBasedField f) { return null; }
			protected boolean commaSeparatedCollectionsInRS() { return false; }
			public TableBasedClass createQuickCacheClassByTable(String t, boolean r) { return null; }
			public int getReflectionVersion() { return 0; }
			public ConnectionInfo getConnectionInfo() { return null; }
			public ReadOnlyDatabase getReadOnlyDatabase() { return null; }
			public int transactionLevel(boolean strict) { return 0; }
		};
	}

	@Test
	public void testSelectListIsReplaced() throws Exception {
		StringBuffer sql = new StringBuffer("SELECT Name FROM Sample.Person WHERE Name = ?");
		// The returned class is the proxy itself, and the select list Name is replaced by the two
		// columns.
		assertSame(mPerson, SQLParser.forBulkLoad(sql, mDB, null));
		assertEquals("SELECT Sample.Person.ID,Sample.Person.Name FROM Sample.Person WHERE Name = ?", sql.toString());

		// a FROM inside parentheses is not the query's FROM clause; a query without one fails
		sql = new StringBuffer("SELECT (SELECT 1 FROM X) FROM Sample.Person");
		// The inner FROM X sits inside parentheses, so the outer FROM Sample.Person decides the
		// class; the trim allows for spacing left by the rewrite.
		assertSame(mPerson, SQLParser.forBulkLoad(sql, mDB, null));
		assertEquals("SELECT Sample.Person.ID,Sample.Person.Name FROM Sample.Person", sql.toString().trim());
		try {
			// Without any FROM, no table can be found and CacheException is thrown.
			SQLParser.forBulkLoad(new StringBuffer("SELECT Name"), mDB, null);
			fail();
		} catch (CacheException expected) {
		}
	}

	@Test
	public void testConditionGetsSelectOfTheClass() throws Exception {
		StringBuffer sql = new StringBuffer("Name = ?");
		// With the class name given, the condition Name = ? is wrapped into select columns from
		// table where condition, using lowercase keywords.
		assertSame(mPerson, SQLParser.forBulkLoad(sql, mDB, "Sample.Person"));
		assertEquals("select Sample.Person.ID,Sample.Person.Name from Sample.Person where Name = ?", sql.toString());
	}

	@Test
	public void testSelectAfterLeadingWhitespaceIsReplaced() throws Exception {
		// A newline and a space come before SELECT; the output is trimmed before comparing.
		StringBuffer sql = new StringBuffer("\n SELECT Name FROM Sample.Person");
		assertSame(mPerson, SQLParser.forBulkLoad(sql, mDB, null));
		assertEquals("SELECT Sample.Person.ID,Sample.Person.Name FROM Sample.Person", sql.toString().trim());
	}
}
