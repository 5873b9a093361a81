/*
 * Drives SerialObjectFactory with a metadata factory that serves class layouts from a map. Each
 * layout is a SysList holding four strings per property: the name, "list" or empty, the type name,
 * and "datatype" or "serial". Test objects are SysLists whose elements follow the layout order.
 * They are deserialized and read through MetaClassDef and MetaQueryDef.
 */
package com.selberix.cache.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selberix.classes.Compiler.LG.MetaClassDef;
import com.selberix.classes.Compiler.LG.MetaQueryDef;
import com.selberix.jdbc.SysList;
import com.selberix.objects.CacheException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SerialObjectFactoryTest {

	/** Metadata factory over a map of class name to layout bytes. */
	static class MapFactory extends SerialMetadataFactory {
		/**
		 * Maps a class name to the bytes of its layout SysList; a name not in the map gives null
		 * from getSerialInfo.
		 */
		Map mLayouts = new HashMap();
		MapFactory(SerialObjectFactory db) {
			super(db);
		}
		/**
		 * Appends the strings in order, so each run of four makes one property.
		 */
		void layout(String cls, String[] elements) {
			SysList l = new SysList();
			for (int i = 0; i < elements.length; i++) {
				l.set(elements[i]);
			}
			mLayouts.put(cls, l.getData());
		}
		public byte[] getSerialInfo(String name) {
			return (byte[]) mLayouts.get(name);
		}
		/**
		 * Two type names; the test reads index 1 back as %Library.Integer, so indexing starts at
		 * zero.
		 */
		public byte[] getStaticDictionary() {
			SysList l = new SysList();
			l.set("%Library.String");
			l.set("%Library.Integer");
			return l.getData();
		}
		public void close() {
		}
	}

	private static SerialObjectFactory factory() {
		SerialObjectFactory sof = new SerialObjectFactory("test:1");
		MapFactory mf = new MapFactory(sof);
		// MetaClassDef has five properties in this order: name, isAbstract, dict as a list of
		// strings, queries as a list of serial MetaQueryDef, and super.
		mf.layout("%Compiler.LG.MetaClassDef", new String[] {
			"name", "", "%Library.String", "datatype",
			"isAbstract", "", "%Library.Boolean", "datatype",
			"dict", "list", "%Library.String", "datatype",
			"queries", "list", "%Compiler.LG.MetaQueryDef", "serial",
			"super", "", "%Library.String", "datatype"});
		mf.layout("%Compiler.LG.MetaQueryDef", new String[] {
			"queryName", "", "%Library.String", "datatype",
			"numParams", "", "%Library.Integer", "datatype"});
		sof.setMetadataFactory(mf);
		return sof;
	}

	/**
	 * Builds a MetaQueryDef value in layout order: queryName, then numParams.
	 */
	private static SysList query(String name, int params) {
		SysList q = new SysList();
		q.set(name);
		q.set(params);
		return q;
	}

	@Test
	public void decodesValuesNestedObjectsAndListsByTheLayout() throws Exception {
		SysList dict = new SysList();
		dict.set("Name");
		dict.set("Age");
		SysList queries = new SysList();
		queries.set(query("ByName", 1));
		queries.set(query("All", 0));
		// The elements follow the layout: the name, isAbstract as 1, dict, queries, then an
		// undefined entry for super.
		SysList obj = new SysList();
		obj.set("demo.Person");
		obj.set(1);
		obj.set(dict);
		obj.set(queries);
		obj.setUndefined();

		MetaClassDef def = (MetaClassDef) factory().deserializeObject(
			"%Compiler.LG.MetaClassDef", obj.getData()).newJavaInstance();
		assertEquals("demo.Person", def.getname());
		assertTrue(def.getisAbstract());
		// The undefined fifth element reads as null. _package is not in the layout at all and also
		// reads as null.
		assertNull(def.get_super());
		assertNull(def.get_package());
		assertEquals("Age", def.getdict().get(1));
		List qs = def.getqueries();
		assertEquals(2, qs.size());
		// Nested lists keep their order: index 1 is All, and index 0 has one parameter.
		assertEquals("All", ((MetaQueryDef) qs.get(1)).getqueryName());
		assertEquals(1, ((MetaQueryDef) qs.get(0)).getnumParams());
	}

	@Test
	public void listsAreCopiesAndMissingTrailingValuesAreUnset() throws Exception {
		SysList dict = new SysList();
		dict.set("Name");
		SysList obj = new SysList();
		obj.set("demo.Person");
		obj.set(0);
		obj.set(dict);
		// This object ends after dict, so queries and super are absent from the data.
		MetaClassDef def = new MetaClassDef(factory().deserializeObject("%Compiler.LG.MetaClassDef", obj.getData()));
		// Clearing the returned list leaves the object's list at one element, which shows getdict
		// hands out a copy.
		def.getdict().clear();
		assertEquals(1, def.getdict().size());
		// isAbstract 0 reads as false, and the missing queries read as null rather than an empty
		// list.
		assertFalse(def.getisAbstract());
		assertNull(def.getqueries());
	}

	@Test
	public void staticDictionaryAndUnknownClass() throws Exception {
		SerialObjectFactory sof = factory();
		assertEquals("%Library.Integer", sof.getStaticDictionary().get(1));
		try {
			// There is no layout for this name, so getCacheClass throws CacheException.
			sof.getCacheClass("%Compiler.LG.Unknown");
			fail();
		} catch (CacheException expected) {
		}
	}
}
