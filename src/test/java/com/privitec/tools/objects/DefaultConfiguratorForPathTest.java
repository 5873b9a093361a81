/*
 * Checks that DefaultConfiguratorForPath.getInstance(path, root).getJavaClassesToPersist() finds
 * compiled classes in a folder, in a jar, and in a path that mixes a relative folder entry with a
 * jar. Each test copies real class files from the test class path into a TemporaryFolder, so the
 * classes found can be compared with the loaded ones. The second argument is the folder root in
 * the folder cases and null for the jar alone.
 */
package com.privitec.tools.objects;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultConfiguratorForPathTest {

	/**
	 * The class resource copied into every folder and jar; its path mirrors the package, so the
	 * class name follows from the entry path.
	 */
	private static final String ENTRY = "com/privitec/tools/objects/NamedQuery.class";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void copyClass(OutputStream out) throws Exception {
		copyClass(ENTRY, out);
	}

	private static void copyClass(String entry, OutputStream out) throws Exception {
		// Reads the compiled class through the test's class loader; the loop copies 4096 bytes at
		// a time and stops once read reports no more bytes.
		InputStream in = DefaultConfiguratorForPathTest.class.getClassLoader().getResourceAsStream(entry);
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		in.close();
	}

	/** A folder "classes" that holds the class ENTRY. */
	private File classesFolder() throws Exception {
		File root = tmp.newFolder("classes");
		File file = new File(root, ENTRY);
		// The package directories must exist before FileOutputStream can create the file inside
		// them.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		copyClass(out);
		out.close();
		return root;
	}

	@Test
	public void findsTheClassesOfAFolder() throws Exception {
		File root = classesFolder();
		// A file that is not a class sits next to the class, and the expected count stays 1, so
		// only class files are counted.
		new File(root, "readme.txt").createNewFile();

		Collection classes = DefaultConfiguratorForPath.getInstance(root.getPath(), root.getPath()).getJavaClassesToPersist();
		assertEquals(1, classes.size());
		// Only the name is compared here, while the jar test compares the Class object itself.
		assertEquals(NamedQuery.class.getName(), ((Class) classes.iterator().next()).getName());
	}

	@Test
	public void findsTheClassesOfAJar() throws Exception {
		File jar = tmp.newFile("classes.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		// A directory entry comes before the class entry; with the expected count of 1, directory
		// entries are not taken as classes.
		out.putNextEntry(new JarEntry("com/privitec/"));
		out.putNextEntry(new JarEntry(ENTRY));
		copyClass(out);
		out.close();

		// No folder root is given when the path holds only the jar.
		Collection classes = DefaultConfiguratorForPath.getInstance(jar.getPath(), null).getJavaClassesToPersist();
		assertEquals(1, classes.size());
		assertEquals(NamedQuery.class, classes.iterator().next());
	}

	@Test
	public void findsTheClassesOfARelativeFolderAndAJar() throws Exception {
		File root = classesFolder();
		File jar = tmp.newFile("more.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new JarEntry("com/privitec/tools/objects/Persister.class"));
		copyClass("com/privitec/tools/objects/Persister.class", out);
		out.close();

		// Joins the relative entry "com/privitec", which is resolved against the root passed as
		// second argument, with the jar's path, using the platform's path separator.
		String path = "com/privitec" + File.pathSeparator + jar.getPath();
		Collection classes = DefaultConfiguratorForPath.getInstance(path, root.getPath()).getJavaClassesToPersist();
		// The test expects the folder's class first and then the jar's, in the order of the path
		// entries.
		assertEquals(2, classes.size());
		Iterator i = classes.iterator();
		assertEquals(NamedQuery.class.getName(), ((Class) i.next()).getName());
		assertEquals(Persister.class, i.next());
	}
}
