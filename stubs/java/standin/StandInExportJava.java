/*
 * STAND-IN FOR THE SERVER (see StandInServer): %SYSTEM.OBJ.ExportJava(classes, target, qualifiers),
 * the Java proxy sources of server classes (and of the classes they depend on). The stand-in writes
 * them with the project's own generator (JavaRoot and Java), as a client of itself: it listens on a
 * free loopback port of its own for as long as that takes, and the generator reads the classes'
 * metadata there from the same namespace. A target that is a %Compiler.LG.CodeStreamColn object gets
 * one %Compiler.LG.CodeStream per file in its Streams array, keyed by the file's path below the
 * package root ("/Sample/Person.java"), the text in the stream's Val; any other target is a folder
 * of the stand-in's machine that the files are written under. The two code stream classes are put in
 * the namespace's dictionary (as system class definitions) when a client first names them.
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Properties;

import com.selberix.codegenerator.java.JavaRoot;
import com.selberix.jdbc.SysList;
import com.selberix.objects.Database;

final class StandInExportJava {

  static final String COLN = "%Compiler.LG.CodeStreamColn";
  static final String STREAM = "%Compiler.LG.CodeStream";

  private StandInExportJava() {
  }

  /** ExportJava; the two classes defined when first named (their methods then run as any class's). Else none. */
  static Object classMethod(StandInSession s, StandInOrefs.Objects os, String cls, String method, Object[] args, Object[] out,
    Object none) throws Exception {
    Connection c = s.connection;
    if ((COLN.equals(cls) || STREAM.equals(cls)) && StandInDictionary.load(c, cls) == null) define(c);
    if (!"%SYSTEM.OBJ".equals(cls) || !"ExportJava".equals(method)) return none;
    File dir = Files.createTempDirectory("exportjava").toFile();
    try {
      ArrayList files = new ArrayList();
      generate(c, String.valueOf(args[0]), dir);
      list(dir, "", files);
      if (args[1] instanceof SysList) {
        StandInOrefs.SObj coln = StandInOrefs.get(os, ((SysList) args[1]).getInt());
        StandInOrefs.SObj streams = collection(c, os, coln);
        for (int i = 0; i < files.size(); i++) {
          String name = (String) files.get(i);
          StandInOrefs.SObj code = StandInOrefs.open(c, os, STREAM);
          StandInOrefs.SObj val = StandInOrefs.open(c, os, "%Library.GlobalCharacterStream");
          code.refs = 0;
          val.refs = 0;
          val.data.write(Files.readAllBytes(new File(dir, name).toPath()));
          code.values.put("Val", StandInOrefs.refTo(val));
          streams.array.put(name, StandInOrefs.refTo(code));
        }
      } else {
        for (int i = 0; i < files.size(); i++) {
          File to = new File(StandInOrefs.file(String.valueOf(args[1])), (String) files.get(i));
          to.getParentFile().mkdirs();
          FileOutputStream fo = new FileOutputStream(to);
          try {
            fo.write(Files.readAllBytes(new File(dir, (String) files.get(i)).toPath()));
          } finally {
            fo.close();
          }
        }
      }
      return StandInObjects.status(0, null);
    } finally {
      delete(dir);
    }
  }

  /** CodeStreamColn (Dir, Streams: an array of CodeStream) and CodeStream (Val: its text), compiled. */
  private static void define(Connection c) throws Exception {
    String[][] classes = {{COLN, "Dir", "%Library.String", null, "Streams", STREAM, "array"},
      {STREAM, "Val", "%Library.GlobalCharacterStream", null}};
    for (int k = 0; k < classes.length; k++) {
      StandInDictionary.ClassDef d = new StandInDictionary.ClassDef();
      d.name = classes[k][0];
      d.superList = "%Library.RegisteredObject";
      d.system = 1;
      for (int i = 1; i < classes[k].length; i += 3) {
        StandInDictionary.PropertyDef p = new StandInDictionary.PropertyDef();
        p.name = classes[k][i];
        p.type = classes[k][i + 1];
        p.collection = classes[k][i + 2];
        d.properties.add(p);
      }
      StandInDictionary.save(c, d);
    }
    for (int k = classes.length - 1; k >= 0; k--) StandInDictionary.compile(c, classes[k][0], new StringBuffer());
  }

  /** The collection's Streams array, made when it has none yet. */
  private static StandInOrefs.SObj collection(Connection c, StandInOrefs.Objects os, StandInOrefs.SObj coln) throws Exception {
    Object v = coln.values.get("Streams");
    StandInOrefs.SObj streams = v instanceof StandInOrefs.Ref ? StandInOrefs.deref(c, os, (StandInOrefs.Ref) v) : null;
    if (streams == null) {
      streams = StandInOrefs.open(c, os, "%Library.ArrayOfObjects");
      coln.values.put("Streams", StandInOrefs.refTo(streams));
    }
    streams.refs--;
    streams.elementType = STREAM;
    return streams;
  }

  /**
   * The Java proxy generator run as its users run it, against a loopback listener of the stand-in
   * reaching this connection's namespace; the sources land under dir.
   */
  private static void generate(Connection c, String classes, File dir) throws Exception {
    StandInServer self = StandInServer.start(0);
    try {
      // the namespace as the session's H2 URL names it (upper case, '%' as '_'), up to the URL's settings
      String ns = c.getMetaData().getURL().substring(self.dbUrl.indexOf("{ns}")).split("[^A-Za-z0-9_]")[0];
      if (ns.startsWith("_")) ns = "%" + ns.substring(1);
      Properties p = new Properties();
      p.setProperty("host", "127.0.0.1");
      p.setProperty("port", String.valueOf(self.getPort()));
      p.setProperty("namespace", ns);
      p.setProperty("user", self.user);
      p.setProperty("password", self.password);
      p.setProperty("rootdir", dir.getPath());
      p.setProperty("display", "false");
      JavaRoot generator = new JavaRoot(p);
      Database db = generator.getDB();
      try {
        generator.run(db, classes.split(","), null);
      } finally {
        db.close();
      }
    } finally {
      self.shutdown();
    }
  }

  /** The files below dir, as "/package/path/Name.java". */
  private static void list(File dir, String prefix, ArrayList files) {
    File[] fs = dir.listFiles();
    for (int i = 0; fs != null && i < fs.length; i++) {
      if (fs[i].isDirectory()) list(fs[i], prefix + "/" + fs[i].getName(), files);
      else files.add(prefix + "/" + fs[i].getName());
    }
  }

  private static void delete(File f) {
    File[] fs = f.listFiles();
    for (int i = 0; fs != null && i < fs.length; i++) delete(fs[i]);
    f.delete();
  }
}
