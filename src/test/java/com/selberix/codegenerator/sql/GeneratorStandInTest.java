package com.selberix.codegenerator.sql;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.selberix.codegenerator.java.JavaRootStandInTest;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.Database;

import standin.StandInServer;

/**
 * J6 against the stand-in, through the Generator calls that its main makes, with the columns of the
 * test's Sample.Person (main's fixed list names the server's sample columns Home_Street... of an
 * embedded object, which the stand-in does not project).
 */
public class GeneratorStandInTest {

	@Test
	public void commandClassIsWrittenAndCompiles() throws Exception {
		StandInServer server = JavaRootStandInTest.serverWithClasses("GENSQL");
		try {
			File src = JavaRootStandInTest.tempDir();
			Database db = CacheDatabase.getDatabase("jdbc:Cache://127.0.0.1:" + server.getPort() + "/GENSQL", "_SYSTEM", "SYS");
			Generator g = new Generator(db, "Sample.Person", src.getPath(), "sqlcommands.PersonCommands");
			g.generateBatchInsert();
			g.generateSingleInsert(null);
			g.generateSingleInsert(new String[] {"DOB", "Name"});
			g.generateUpdate(new String[] {"Name", "DOB"});
			g.generateLoad("loadPerson", new String[] {"ID", "Name", "DOB", "FavoriteColors"});
			g.flush();
			db.close();

			File out = new File(src, "sqlcommands/PersonCommands.java");
			String text = JavaRootStandInTest.read(out);
			assertTrue(text.indexOf("public int insert (") > 0);
			assertTrue(text.indexOf("loadPerson") > 0);
			assertTrue(JavaRootStandInTest.compiles(new File[] {out}, JavaRootStandInTest.tempDir()));
		} finally {
			server.shutdown();
		}
	}
}
