/*
 * Starts a StandInServer, imports a serial class and a persistent class into a namespace, and runs
 * JavaRoot with connection settings and a rootdir to write Java proxies for the Sample package.
 * The written files are searched for expected signatures and compiled with the system javac
 * against the test class path. The static helpers are shared with GeneratorStandInTest. A second
 * test loads a further class, Sample.Draft, with different flags and checks that no file is
 * written for it while Person.java still is.
 */
package com.selberix.codegenerator.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Properties;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Test;

import com.selberix.objects.CacheDatabase;
import com.selberix.objects.Database;

import standin.StandInServer;

/** Against the stand-in: proxies of a package's classes are written under rootdir and compile. */
public class JavaRootStandInTest {

	/** A serial class and a persistent class using it, as the server's sample package has them. */
	static final String CLASSES = "<Export><Class name=\"Sample.Address\"><Super>%SerialObject</Super>"
		+ "<Property name=\"Street\"><Type>%String</Type></Property><Property name=\"City\"><Type>%String</Type></Property></Class>"
		+ "<Class name=\"Sample.Person\"><Super>%Persistent,%Populate</Super>"
		+ "<Property name=\"Name\"><Type>%String</Type><Required>1</Required></Property>"
		+ "<Property name=\"DOB\"><Type>%Date</Type></Property><Property name=\"Home\"><Type>Address</Type></Property>"
		+ "<Property name=\"FavoriteColors\"><Type>%String</Type><Collection>list</Collection></Property>"
		+ "<Method name=\"Greet\"><ReturnType>%String</ReturnType><FormalSpec>who:%String</FormalSpec>"
		+ "<Implementation> quit \"Hello \"_who</Implementation></Method></Class></Export>";

	/** Starts the stand-in with CLASSES imported and compiled in namespace ns; gives its port. */
	public static StandInServer serverWithClasses(String ns) throws Exception {
		// Loads the driver class so its static initialisation has run before the first jdbc:Cache
		// connection.
		Class.forName("com.selberix.jdbc.CacheDriver");
		StandInServer server = StandInServer.start(0);
		load(server, ns, CLASSES, "ck");
		return server;
	}

	/** Loads the classes of an export document into namespace ns with the flags. */
	public static void load(StandInServer server, String ns, String classes, String flags) throws Exception {
		// The export text goes through a temp file because loadRemoteFile takes a path, not the
		// text.
		File xml = File.createTempFile("sample", ".xml");
		xml.deleteOnExit();
		FileWriter w = new FileWriter(xml);
		w.write(classes);
		w.close();
		// The namespace is part of the URL path, so each test can load into its own namespace on
		// the same server.
		Database db = CacheDatabase.getDatabase("jdbc:Cache://127.0.0.1:" + server.getPort() + "/" + ns, "_SYSTEM", "SYS");
		db.utilities().loadRemoteFile(xml.getPath(), flags);
		db.close();
	}

	/** The generator's settings for namespace ns, writing under root. */
	static Properties settings(StandInServer server, String ns, File root) {
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", String.valueOf(server.getPort()));
		p.setProperty("namespace", ns);
		p.setProperty("user", "_SYSTEM");
		p.setProperty("password", "SYS");
		p.setProperty("rootdir", root.getPath());
		return p;
	}

	public static File tempDir() throws Exception {
		// createTempFile reserves a unique name; deleting that file and making a directory under
		// the same name leaves an empty temp directory.
		File dir = File.createTempFile("gen", "");
		dir.delete();
		dir.mkdirs();
		return dir;
	}

	/** Compiles the sources against the test's class path; true when javac reports no error. */
	public static boolean compiles(File[] sources, File out) {
		// Needs a JDK: on a runtime without javac this returns null.
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		ArrayList args = new ArrayList();
		args.add("-nowarn");
		args.add("-d");
		args.add(out.getPath());
		args.add("-cp");
		args.add(System.getProperty("java.class.path"));
		for (int i = 0; i < sources.length; i++)
			args.add(sources[i].getPath());
		// Null streams mean javac writes its messages to the test's own output; exit code 0 means
		// every source compiled.
		return javac.run(null, null, null, (String[]) args.toArray(new String[args.size()])) == 0;
	}

	public static String read(File f) throws Exception {
		FileInputStream in = new FileInputStream(f);
		// The buffer is sized from the file length and decoded as UTF-8, matching how the
		// generated sources are compared by text.
		byte[] b = new byte[(int) f.length()];
		in.read(b);
		in.close();
		return new String(b, "UTF-8");
	}

	@Test
	public void packageProxiesAreWrittenAndCompile() throws Exception {
		StandInServer server = serverWithClasses("GENJAVA");
		try {
			File root = tempDir();
			new JavaRoot(settings(server, "GENJAVA", root)).run(new String[] {"-package", "Sample"});

			File[] written = new File(root, "Sample").listFiles();
			// Two files are expected, Address and Person; any more would mean something else
			// landed in the package directory.
			assertEquals(2, written.length);
			String person = read(new File(root, "Sample/Person.java"));
			// indexOf > 0 because a signature can't start the file; the getter and setter come
			// from the required Name property, Greet from the method with argument who.
			assertTrue(person.indexOf("public java.lang.String getName()") > 0);
			assertTrue(person.indexOf("public void setName(java.lang.String value)") > 0);
			assertTrue(person.indexOf("public java.lang.String Greet (java.lang.String who)") > 0);
			assertTrue(compiles(written, tempDir()));
		} finally {
			server.shutdown();
		}
	}

	@Test
	public void uncompiledClassOfThePackageIsSkipped() throws Exception {
		StandInServer server = serverWithClasses("SKIPJAVA");
		try {
			// Sample.Draft is loaded with flags k instead of the ck used for the other classes.
			load(server, "SKIPJAVA", "<Export><Class name=\"Sample.Draft\"><Super>%Persistent</Super></Class></Export>", "k");
			File root = tempDir();
			new JavaRoot(settings(server, "SKIPJAVA", root)).run(new String[] {"-package", "Sample"});
			assertTrue(new File(root, "Sample/Person.java").isFile());
			// Draft is missing while Person is still written, so skipping one class does not end
			// the package run.
			assertFalse(new File(root, "Sample/Draft.java").exists());
		} finally {
			server.shutdown();
		}
	}
}
