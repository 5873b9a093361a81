package com.selberix.cache.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.selberix.jdbc.SysList;
import com.selberix.objects.CacheException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.Test;

public class ThirdPartyDBMetadataFactoryTest {

	private static void insert(PreparedStatement ps, String name, byte[] data) throws Exception {
		ps.setString(1, name);
		ps.setBytes(2, data);
		ps.executeUpdate();
	}

	private static byte[] list(String[] items) {
		SysList l = new SysList();
		for (int i = 0; i < items.length; i++) {
			l.set(items[i]);
		}
		return l.getData();
	}

	@Test
	public void readsClassDefinitionsFromTheMetadataTables() throws Exception {
		Connection con = DriverManager.getConnection("jdbc:h2:mem:tpmd");
		Statement st = con.createStatement();
		st.execute("create schema CACHE_SYS");
		st.execute("create table CACHE_SYS.LG_CLASSES(CLASS_NAME varchar(128), CLASS_METADATA varbinary(10000))");
		st.execute("create table CACHE_SYS.METADATA(CLASS_NAME varchar(128), CLASS_METADATA varbinary(10000), "
			+ "TABLE_NAME varchar(128), CLASS_SEQUENCE varchar(128))");
		st.execute("create table CACHE_SYS.HIERARCHY(CLASS_VIEW varchar(128), CLASS_BASE_TABLE varchar(128))");
		PreparedStatement sys = con.prepareStatement("insert into CACHE_SYS.LG_CLASSES values(?, ?)");
		insert(sys, "%Compiler.LG.JavaClassDef", list(new String[] {
			"javaClassName", "", "%Library.String", "datatype",
			"tableName", "", "%Library.String", "datatype"}));
		insert(sys, "%Compiler.LG.___VERSION", "7".getBytes());
		PreparedStatement md = con.prepareStatement(
			"insert into CACHE_SYS.METADATA values(?, ?, 'demo.Person', 'PersonSeq')");
		insert(md, "demo.Person", list(new String[] {"demo.Person", "Person"}));

		SerialObjectFactory sof = new SerialObjectFactory("jdbc:h2:mem:tpmd");
		ThirdPartyDBMetadataFactory mdf = new ThirdPartyDBMetadataFactory(sof, con);
		sof.setMetadataFactory(mdf);
		assertEquals("demo.Person", mdf.getJavaClassDef("demo.Person").getjavaClassName());
		assertEquals("Person", mdf.getJavaClassDefByTable("demo.Person").gettableName());
		assertEquals(7, mdf.getMDVersion());
		assertEquals("PersonSeq", mdf.getSequenceName("demo.Person"));
		assertNull(mdf.getBaseTable("demo.Person"));
		try {
			mdf.getJavaClassDef("demo.Missing");
			fail();
		} catch (CacheException expected) {
		}
		con.close();
	}
}
