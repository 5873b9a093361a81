/*
 * Checks ClassAnalizer's pairing of getters with setters and the dependencies that
 * JavaCacheClassMapper collects for a mapped class. Item extends Base and has properties of types
 * Part, List<Part>, Locale and String. Mapping it at public access and excluding names that start
 * with "java." leaves only Base and Part.
 */
package com.privitec.tools.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;

import com.selberix.cache.ClassAnalizer;

public class JavaCacheClassMapperTest {

	public static class Base {
	}

	public static class Part {
	}

	public static class Item extends Base {
		private Part main;
		private List<Part> parts;
		private Locale locale;
		private String name;
		public Part getMain() { return main; }
		public void setMain(Part p) { main = p; }
		public List<Part> getParts() { return parts; }
		public void setParts(List<Part> p) { parts = p; }
		public Locale getLocale() { return locale; }
		public void setLocale(Locale l) { locale = l; }
		public String getName() { return name; }
		public void setName(String n) { name = n; }
	}

	/**
	 * A Boolean property read through an is-getter, next to a hashCode method that is not an
	 * accessor; exactly one get/set pair is expected.
	 */
	public static class Switch {
		private Boolean on;
		public Boolean isOn() { return on; }
		public void setOn(Boolean b) { on = b; }
		public int hashCode() { return 1; }
	}

	@Test
	public void anIsGetterAfterAHashCodeIsMapped() throws Exception {
		assertEquals(1, ClassAnalizer.getGetSetPairs(Switch.class, java.lang.reflect.Modifier.PROTECTED, false).size());
	}

	@Test
	public void collectsSuperclassAndPropertyTypesLessExclusions() throws Exception {
		JavaCacheClassMapper mapper = new JavaCacheClassMapper();
		mapper.setDefaultAccessLevel(java.lang.reflect.Modifier.PUBLIC);
		mapper.mapClass(Item.class);
		// The exclusions are added after mapClass and still apply to the dependencies gathered
		// below.
		mapper.addExclusions(Arrays.asList(new String[] {"java."}));
		// With true, the exclusions apply: List, Locale and String start with "java." and drop
		// out, leaving the superclass Base and Part, which comes both from main and from the
		// element type of parts.
		Set dependencies = mapper.getDependencies(true);
		assertEquals(new HashSet(Arrays.asList(new Class[] {Base.class, Part.class})), dependencies);
		// With false, Locale is still listed, so the exclusions apply only when the argument is
		// true.
		assertTrue(mapper.getDependencies(false).contains(Locale.class));
	}
}
