package com.selberix.cache.jbind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.selberix.jdbc.SysList;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Java objects rebuilt from a server list of object records, references by oref. */
public class DeserializerTest {

	public static class Person {
		public String name;
		public int age;
		public Address home;
		public Address work;
	}

	public static class Address {
		public String city;
	}

	public static class Node {
		public static final String KIND = "node";
		public String name;
		public Node next;
	}

	/**
	 * Field numbers 1 and 2 are the ones the Node records use; the map is keyed by Node's Java
	 * class name.
	 */
	private static Map nodeProperties() {
		Map properties = new HashMap();
		Map node = new HashMap();
		node.put("name", new Integer(1));
		node.put("next", new Integer(2));
		properties.put(Node.class.getName(), node);
		return properties;
	}

	@Test
	public void objectsThatReferToEachOtherAreBuiltOnce() throws Exception {
		SysList in = new SysList();
		in.set("1@Sample.Node");
		in.set(2);
		in.set(1);
		in.set("a");
		in.set(2);
		in.set("2@Sample.Node");
		in.set("2@Sample.Node");
		in.set(2);
		in.set(1);
		in.set("b");
		in.set(2);
		in.set("1@Sample.Node");
		in.rewind();

		Node a = (Node) new Deserializer(null).unmarshall(Node.class.getName(), in, nodeProperties());
		assertEquals("b", a.next.name);
		// Oref 1 appears again as b's next, and the same object a comes back, so the cycle is
		// closed instead of being built twice.
		assertSame(a, a.next.next);
	}

	@Test
	public void classWithAConstantIsBuilt() throws Exception {
		SysList in = new SysList();
		in.set("1@Sample.Node");
		in.set(2);
		in.set(1);
		in.set("a");
		in.set(2);
		// An empty string for field 2 leaves next null.
		in.set("");
		in.rewind();

		Node a = (Node) new Deserializer(null).unmarshall(Node.class.getName(), in, nodeProperties());
		assertEquals("a", a.name);
		assertNull(a.next);
	}

	@Test
	public void objectAndTheObjectItRefersToAreBuilt() throws Exception {
		SysList in = new SysList();
		in.set("1@Sample.Person");
		in.set(4);
		in.set(1);
		in.set("Ada");
		in.set(2);
		in.set(36);
		in.set(3);
		// home refers to the Address record that follows the Person record in the list.
		in.set("2@Sample.Address");
		in.set(4);
		in.set("");
		in.set("2@Sample.Address");
		in.set(1);
		in.set(1);
		in.set("Oslo");
		in.rewind();

		Map properties = new HashMap();
		Map person = new HashMap();
		person.put("name", new Integer(1));
		person.put("age", new Integer(2));
		person.put("home", new Integer(3));
		person.put("work", new Integer(4));
		properties.put(Person.class.getName(), person);
		Map address = new HashMap();
		address.put("city", new Integer(1));
		properties.put(Address.class.getName(), address);

		Person p = (Person) new Deserializer(null).unmarshall(Person.class.getName(), in, properties);
		assertEquals("Ada", p.name);
		assertEquals(36, p.age);
		assertEquals("Oslo", p.home.city);
		// work was given an empty string, so it stays null while home is built.
		assertNull(p.work);
	}

	@Test(expected = java.sql.SQLException.class)
	public void fieldWithoutMetadataFails() throws Exception {
		SysList in = new SysList();
		in.set("1@Sample.Address");
		// An Address record with no fields; the properties map has no entry for Address, and a
		// SQLException is expected.
		in.set(0);
		in.rewind();
		new Deserializer(null).unmarshall(Address.class.getName(), in, new HashMap());
	}
}
