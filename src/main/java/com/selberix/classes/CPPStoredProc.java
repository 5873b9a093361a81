/*
 * Static wrappers around class methods of %Library.CPPStoredProc. Each wrapper packs its
 * parameters into an Object array in the server method's order and hands it to run. run turns each
 * argument into a Dataholder and records the one-based positions of the holder arguments as
 * by-reference. It then calls the class method, checks the status in the first result slot, and
 * copies the returned values back into the holders in order. Callers read their results from the
 * holders they passed once the call returns.
 */
package com.selberix.classes;

import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.objects.ByteArrayHolder;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Holder;
import com.selberix.objects.ObjectHandleHolder;
import com.selberix.objects.StringHolder;
import com.selberix.objects.SysListHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Class methods of %Library.CPPStoredProc, the server's helpers for client metadata and code
 * generation. Holder arguments are passed by reference and receive the server's values.
 */
public class CPPStoredProc {
	private static String CACHE_CLASS_NAME = "%Library.CPPStoredProc";

	public static void getJavaClassDef(Database db, String className, ObjectHandleHolder classDef, boolean byTable,
		boolean full, String flags, boolean serialize, ByteArrayHolder serialData, boolean quiet, boolean checkSource)
		throws CacheException {
		// Primitive parameters are boxed so they fit the Object array. Their position in the array
		// is the server parameter order.
		run(db, CACHE_CLASS_NAME, "getJavaClassDef", new Object[] {className, classDef, Boolean.valueOf(byTable), Boolean.valueOf(full),
			flags, Boolean.valueOf(serialize), serialData, Boolean.valueOf(quiet), Boolean.valueOf(checkSource)});
	}

	public static void getJavaClassDefByTable(Database db, String tableName, ObjectHandleHolder classDef,
		boolean byTable, boolean full, String flags, boolean serialize, ByteArrayHolder serialData, boolean quiet,
		boolean checkSource) throws CacheException {
		run(db, CACHE_CLASS_NAME, "getJavaClassDefByTable", new Object[] {tableName, classDef, Boolean.valueOf(byTable),
			Boolean.valueOf(full), flags, Boolean.valueOf(serialize), serialData, Boolean.valueOf(quiet),
			Boolean.valueOf(checkSource)});
	}

	public static void getLGMeta(Database db, SysListHolder meta, StringHolder error) throws CacheException {
		run(db, CACHE_CLASS_NAME, "getLGMeta", new Object[] {meta, error});
	}

	public static void getStaticDictionary(Database db, SysListHolder dictionary) throws CacheException {
		run(db, CACHE_CLASS_NAME, "getStaticDictionary", new Object[] {dictionary});
	}

	public static void getClassDependencies(Database db, String classes, SysListHolder result, int kind,
		boolean recursive) throws CacheException {
		// kind is boxed as an Integer and recursive as a Boolean, so both travel as plain values
		// and are not by reference.
		run(db, CACHE_CLASS_NAME, "getClassDependencies", new Object[] {classes, result, new Integer(kind), Boolean.valueOf(recursive)});
	}

	public static void getClassesForPackage(Database db, String packageName, SysListHolder result, int kind,
		boolean recursive) throws CacheException {
		run(db, CACHE_CLASS_NAME, "getClassesForPackage", new Object[] {packageName, result, new Integer(kind),
			Boolean.valueOf(recursive)});
	}

	public static void getClassReferences(Database db, String className, SysListHolder result, int kind,
		boolean recursive) throws CacheException {
		run(db, CACHE_CLASS_NAME, "getClassReferences", new Object[] {className, result, new Integer(kind), Boolean.valueOf(recursive)});
	}

	/** tree receives a GlobalCharacterStream holding the package tree. */
	public static void getPackageTree(Database db, String root, ObjectHandleHolder tree, boolean system)
		throws CacheException {
		run(db, CACHE_CLASS_NAME, "getPackageTree", new Object[] {root, tree, Boolean.valueOf(system)});
	}

	/** doc receives a GlobalCharacterStream holding the Java text. */
	public static void getJavaLanguageMethods(Database db, String className, ObjectHandleHolder doc, String port,
		String flags) throws CacheException {
		run(db, CACHE_CLASS_NAME, "getJavaLanguageMethods", new Object[] {className, doc, port, flags});
	}

	/**
	 * Runs the class method of className with args in order; each holder goes by reference and
	 * gets the value the server hands back (an object holder goes as its oref).
	 */
	static void run(Database db, String className, String method, Object[] args) throws CacheException {
		Dataholder[] dh = new Dataholder[args.length];
		List refs = new ArrayList();
		for (int i = 0; i < args.length; i++) {
			Object a = args[i];
			// An object holder is sent as an OREF-typed value: the handle's oref, or null when the
			// holder is empty.
			if (a instanceof ObjectHandleHolder) {
				ObjectHandle h = ((ObjectHandleHolder) a).value;
				dh[i] = new Dataholder(Dataholder.OREF, h == null ? null : new Integer(h.getOref()));
			} else if (a instanceof Holder) {
				dh[i] = Dataholder.create(((Holder) a).getValue());
			} else {
				dh[i] = Dataholder.create(a);
				// Plain values skip the refs entry, so only holder arguments are marked
				// by-reference.
				continue;
			}
			// Positions are one-based. Example: args {name, holder, true} record only 2, for the
			// holder at index 1.
			refs.add(new Integer(i + 1));
		}
		// Copies the positions into the int array that runClassMethod takes.
		int[] byRef = new int[refs.size()];
		for (int i = 0; i < byRef.length; i++)
			byRef[i] = ((Integer) refs.get(i)).intValue();
		// The cast means a Database that is not a SysDatabase fails with ClassCastException before
		// any server call.
		SysDatabase sdb = (SysDatabase) db;
		Dataholder[] res = sdb.runClassMethod(className, method, byRef, dh, 0);
		// res[0] is the status, and res[1] onward follow byRef in order, so res[i + 1] goes into
		// args[byRef[i] - 1]. Example: byRef [2, 5] fills args[1] from res[1] and args[4] from
		// res[2]. If parseStatus throws, no holder is updated.
		sdb.parseStatus(res[0]);
		for (int i = 0; i < byRef.length; i++)
			((Holder) args[byRef[i] - 1]).setValue(res[i + 1]);
	}
}
