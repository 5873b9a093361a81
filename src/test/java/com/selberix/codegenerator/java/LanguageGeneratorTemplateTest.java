/*
 * Drives LanguageGeneratorTemplate.run over class metadata built from dynamic proxies, with an
 * anonymous subclass whose hooks each append a token to a log. The token sequence is compared with
 * the order in which generated source must appear. The input is one field, one query and one
 * stored-procedure method with two arguments; the second argument is by reference, and the first
 * default is at index 1. The run is done once for a class and once for an interface, and the
 * interface drops the stored-procedure and query hooks.
 */
package com.selberix.codegenerator.java;

import static org.junit.Assert.assertEquals;

import com.selberix.objects.reflect.CacheArgument;
import com.selberix.objects.reflect.CacheArgumentMetadata;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheFieldMetadata;
import com.selberix.objects.reflect.CacheMethod;
import com.selberix.objects.reflect.CacheMethodMetadata;
import com.selberix.objects.reflect.CacheQueryDefinition;
import com.selberix.objects.reflect.CacheQueryMetadata;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LanguageGeneratorTemplateTest {

	/** A metadata object answering the named methods from the map. */
	private static Object fake(final Map answers, Class[] types) {
		// Every call on the proxy returns the map's entry for the method name, so unmapped methods
		// return null; an unmapped method with a primitive return type would throw on unboxing
		// instead.
		return Proxy.newProxyInstance(getClass(types), types, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				return answers.get(m.getName());
			}
		});
	}

	/**
	 * The proxy uses the loader of the first interface, which must also see every other interface
	 * given.
	 */
	private static ClassLoader getClass(Class[] types) {
		return types[0].getClassLoader();
	}

	private static Map map(Object[] kv) {
		Map m = new HashMap();
		// Reads alternating keys and values; an odd-length array throws
		// ArrayIndexOutOfBoundsException on its last key.
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	private String run(boolean isInterface) throws Exception {
		Class[] argTypes = { CacheArgumentMetadata.class, CacheArgument.class };
		// Each argument proxy implements both the metadata and the argument interface, so it casts
		// to CacheArgument while answering isByReference.
		CacheArgument[] args = { (CacheArgument) fake(map(new Object[] { "isByReference", Boolean.FALSE }), argTypes),
			(CacheArgument) fake(map(new Object[] { "isByReference", Boolean.TRUE }), argTypes) };
		// the second argument has a default, so the method comes with one and with two arguments
		Object meth = fake(map(new Object[] { "getArgumentTypes", args, "getFirstDefaultArgument", new Integer(1),
			"isStoredProcedure", Boolean.TRUE }), new Class[] { CacheMethodMetadata.class, CacheMethod.class });
		// Field and query answer nothing, so every lookup on them gives null; only the hooks they
		// trigger are counted.
		Object field = fake(new HashMap(), new Class[] { CacheFieldMetadata.class, CacheField.class });
		Object query = fake(new HashMap(), new Class[] { CacheQueryMetadata.class, CacheQueryDefinition.class });
		// The class metadata gives exactly one field, one method and one query.
		CacheClassMetadata cc = (CacheClassMetadata) fake(map(new Object[] {
			"getFields", new CacheField[] { (CacheField) field },
			"getMethods", new CacheMethod[] { (CacheMethod) meth },
			"getQueries", new CacheQueryDefinition[] { (CacheQueryDefinition) query } }), new Class[] { CacheClassMetadata.class });
		final StringBuffer log = new StringBuffer();
		// notProjectMethod answers false for every method, and the expected log shows the method
		// generated.
		LanguageGeneratorTemplate t = new LanguageGeneratorTemplate() {
			void log(String s) { log.append(s).append(' '); }
			public boolean notProjectMethod(CacheClassMetadata c, CacheMethodMetadata m) { return false; }
			public void doClassIntroducer(CacheClassMetadata c) { log("class"); }
			public void doClassConstructors(CacheClassMetadata c) { log("ctors"); }
			public void doPropertiesPreamble(CacheClassMetadata c) { log("props"); }
			public void doIIJJ(CacheClassMetadata c, CacheFieldMetadata f) { log("iijj"); }
			public void doGetDefinition(CacheClassMetadata c, CacheFieldMetadata f) { log("getdef"); }
			public void doGet(CacheClassMetadata c, CacheFieldMetadata f) { log("get"); }
			public void doSetDefinition(CacheClassMetadata c, CacheFieldMetadata f) { log("setdef"); }
			public void doSet(CacheClassMetadata c, CacheFieldMetadata f) { log("set"); }
			public void doMethodsPreamble(CacheClassMetadata c) { log("methods"); }
			public void doMethodIntroducer(CacheClassMetadata c, CacheMethodMetadata m) { log("m"); }
			public void doPrototypeIntroducerDoc(CacheClassMetadata c, CacheMethodMetadata m, CacheClassMetadata r) { log("/**"); }
			public void doPrototypeArgumentDoc(CacheClassMetadata c, CacheMethodMetadata m, int i) { log("@" + i); }
			public void doPrototypeDefaultDoc(CacheClassMetadata c, CacheMethodMetadata m, int i) { log("def" + i); }
			public void doPrototypeTerminatorDoc(CacheClassMetadata c, CacheMethodMetadata m, int n) { log("*/" + n); }
			public void doPrototypeIntroducer(CacheClassMetadata c, CacheMethodMetadata m) { log("("); }
			public void doPrototypeArgument(CacheClassMetadata c, CacheMethodMetadata m, int i) { log("a" + i); }
			public void doPrototypeTerminator(CacheClassMetadata c, CacheMethodMetadata m) { log(")"); }
			public void doBodyIntroducer(CacheClassMetadata c, CacheMethodMetadata m, int len) { log("{" + len); }
			public void doArgPreInvoke(CacheClassMetadata c, CacheMethodMetadata m, int i) { log("pre" + i); }
			public void doRefPreInvoke(CacheClassMetadata c, CacheMethodMetadata m, int i) { log("ref" + i); }
			public void doDefArg(CacheClassMetadata c, CacheMethodMetadata m, int i) { log("dflt" + i); }
			public void doMethodInvoke(CacheClassMetadata c, CacheMethodMetadata m) { log("invoke"); }
			public void doArgPostInvoke(CacheClassMetadata c, CacheMethodMetadata m, int i) { log("post" + i); }
			public void doBodyTerminator(CacheClassMetadata c, CacheMethodMetadata m) { log("}"); }
			public void doStoredProcedureMethod(CacheClassMetadata c, CacheMethodMetadata m) { log("proc"); }
			public void doQueryMethod(CacheClassMetadata c, CacheQueryMetadata q) { log("query"); }
			public void doClassTerminator(CacheClassMetadata c) { log("end"); }
			public void doFileTerminator(CacheClassMetadata c) { log("eof"); }
		};
		// mGenFlags is set directly before run; with empty flags, setIsInterface alone decides
		// whether the proc and query hooks are reached.
		t.mGenFlags = new GenFlags("", null, null);
		t.mGenFlags.setIsInterface(isInterface);
		t.run(cc);
		return log.toString().trim();
	}

	@Test
	public void hooksComeInSourceOrder() throws Exception {
		// The first default at index 1 yields a one-argument form first: doc lists @0, then def1
		// for the left-out argument, the doc terminator gets 1, the body length is 1, and dflt1
		// supplies argument 1 before invoke.
		String method1 = "m /** @0 def1 */1 ( a0 ) {1 pre0 dflt1 invoke post0 }";
		// The full form documents both arguments, and ref1 follows the pre-invoke steps because
		// argument 1 is by reference; post-invoke runs for both arguments.
		String method2 = "m /** @0 @1 */2 ( a0 a1 ) {2 pre0 pre1 ref1 invoke post0 post1 }";
		// The single field runs its hooks once, in the order iijj, getdef, get, setdef, set,
		// before the methods preamble.
		String head = "class ctors props iijj getdef get setdef set methods " + method1 + " " + method2;
		// For a class the stored-procedure hook follows the methods, then the query hook, then the
		// class and file terminators.
		assertEquals(head + " proc query end eof", run(false));
		// interfaces get no stored procedures and no queries
		assertEquals(head + " end eof", run(true));
	}
}
