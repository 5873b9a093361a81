/*
 * Writes the Java source of a class that wraps SQL commands for one Cache class. The constructor
 * creates the output file, reads the class metadata and writes the package, imports, fields and a
 * constructor of the new class. Each generate method then appends methods written by the Java code
 * generator for that metadata. flush writes the closing brace and closes the file, so it must come
 * last, in the order main follows.
 */
package com.selberix.codegenerator.sql;

import com.selberix.codegenerator.java.GenFlags;
import com.selberix.codegenerator.java.Java;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.reflect.CacheClassMetadata;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class Generator
{
  private Java mGen;
  private CacheClassMetadata mClass;
  private PrintWriter mOut;


  public Generator (Database database, String cacheClass, String dir, String outClass) throws IOException, CacheException
  {
    // For "sqlcommands.PersonCommands" on a system using "/", this gives
    // "sqlcommands/PersonCommands.java". The backslash in the replacement makes the separator
    // literal, which matters when it is itself a backslash.
    String fileName = outClass.replaceAll ("\\.", "\\" + File.separator) + ".java";
    String fn = dir + File.separator + fileName;
    int pos = fn.lastIndexOf (File.separatorChar);
    // Creates the package folders under dir. A name with no separator, or one only at index 0,
    // makes no folders.
    if (pos > 0) new File (fn.substring (0, pos)).mkdirs ();
    // Auto-flush is off, so text may reach the file only when flush closes the writer.
    mOut = new PrintWriter (new FileWriter (fn), false);
    GenFlags flags = new GenFlags ("/primitivedatatypes", "",  "");
    String transName = "/primitivedatatypes";
    mGen = new Java (mOut, database, null, null, null, null, transName, null, flags, null, false);
    try
    {
      mClass = database.getCacheClass (cacheClass);
    }
    catch (CacheException e)
    {
      mOut.close ();
      throw e;
    }
    generateDeclaration (outClass);
  }


  private void generateDeclaration (String s)
  {
    // Splits the qualified name at its last dot. A name with no dot, or one only at index 0,
    // writes no package line and is used whole as the class name.
    int i = s.lastIndexOf ('.');
    if (i > 0)
    {
      declarePackage (s.substring (0, i));
      s = s.substring (i + 1);
    }

    // The Class objects are looked up once and kept in the static fields below. A class that
    // cannot be found stops generation with NoClassDefFoundError.
    addImport (cacheExceptionClass == null ? (cacheExceptionClass = classForName ("com.selberix.objects.CacheException")) : cacheExceptionClass);
    addImport (sListClass == null ? (sListClass = classForName ("com.selberix.objects.SList")) : sListClass);

    declareClass (s);
    // These four fields are set by the constructor that doConstructor emits.
    declareMemeber ("protected", quickStatementClass == null ? (quickStatementClass = classForName ("com.selberix.jdbc.QuickStatement")) : quickStatementClass, "statement");
    declareMemeber ("protected", objectClass == null ? (objectClass = classForName ("java.lang.Object")) : objectClass, "wire");
    mOut.println ();
    declareMemeber ("protected", stringClass == null ? (stringClass = classForName ("java.lang.String")) : stringClass, "schema");
    declareMemeber ("protected", stringClass == null ? (stringClass = classForName ("java.lang.String")) : stringClass, "table");
    mOut.println ();
    doConstructor (s);
  }


  public void generateBatchInsert () throws CacheException
  {
    mGen.displayBulkInsert (mClass);
  }


  public void generateSingleInsert (String[] propertyNames) throws CacheException
  {
    mGen.displaySingleInsert (mClass, propertyNames);
  }


  public void generateUpdate (String[] propertyNames) throws CacheException
  {
    mGen.displayUpdate (mClass, propertyNames);
  }


  public void generateLoad (String procName, String[] propertyNames) throws CacheException
  {
    mGen.displayLoad (mClass, procName, propertyNames);
  }


  public void flush ()
  {
    mOut.println ("}");
    mOut.flush ();
    mOut.close ();
  }


  protected void declarePackage (String s)
  {
    mOut.println ("package " + s + ";");
    mOut.println ();
  }


  protected void declareClass (String s)
  {
    mOut.println ();
    mOut.println ("public class " + s + "{");
    mOut.println ();
  }


  /**
   * Writes the type by its fully qualified name, so no import is needed for a field's type.
   */
  protected void declareMemeber (String mod, Class type, String name)
  {
    mOut.print ("\t");
    mOut.print (mod + " ");
    mOut.print (type.getName () + " ");
    mOut.println (name + ";");
  }


  protected void addImport (Class s)
  {
    mOut.println ("import " + s.getName () + ";");
  }


  /**
   * Writes a wildcard import for the package, such as "import java.util.*;".
   */
  protected void addImport (Package s)
  {
    mOut.println ("import " + s.getName () + ".*;");
  }


  /**
   * The emitted constructor names CacheException without its package, so it relies on the import
   * that generateDeclaration writes before it. The emitted code turns a CacheException into an
   * SQLException carrying the same message.
   */
  private void doConstructor (String name)
  {
    mOut.println ("\tpublic " + name + " (java.sql.Connection connection, String schema, String table)");
    mOut.println ("\t\tthrows java.sql.SQLException");
    mOut.println ("\t{");
    mOut.println ("\t\tthis.schema = schema;");
    mOut.println ("\t\tthis.table = table;");
    mOut.println ("\t\ttry");
    mOut.println ("\t\t\t{");
    mOut.println ("\t\t\t\tcom.selberix.jdbc.CacheConnection c = com.selberix.cache.jdbcutil.JDBCAdapter.getCacheConnection (connection);");
    mOut.println ("\t\t\t\tstatement = c.createQuickStatement ();");
    mOut.println ("\t\t\t\twire = com.selberix.jdbc.SysListProxy.createSysList (c.getConnectionInfo ());");
    mOut.println ("\t\t\t}");
    mOut.println ("\t\tcatch (CacheException e)");
    mOut.println ("\t\t\t{");
    mOut.println ("\t\t\t\tthrow new java.sql.SQLException (e.getMessage ());");
    mOut.println ("\t\t\t}");
    mOut.println ("\t}");
    mOut.println ("");
  }

  static Class cacheExceptionClass;
  static Class sListClass;
  static Class quickStatementClass;
  static Class objectClass;
  static Class stringClass;


  public static void main (String[] args) throws Exception
  {
    String user = "_SYSTEM";
    String password = "SYS";
    String host = "localhost";
    String port = "1972";
    String namespace = "SAMPLES";
    String cacheClass = "Sample.Person";
    String srcDir = System.getProperty ("user.dir", ".");

    String outputClass = "sqlcommands.PersonCommands";

    // Each option reads the next argument, so an option given last throws
    // ArrayIndexOutOfBoundsException. An unknown option prints a message and returns before any
    // connection is made.
    for (int i = 0; i < args.length; ++i)
    {
      if (args[i].equalsIgnoreCase ("-user")) user = args[++i];
      else
      if (args[i].equalsIgnoreCase ("-password")) password = args[++i];
      else
      if (args[i].equalsIgnoreCase ("-host")) host = args[++i];
      else
      if (args[i].equalsIgnoreCase ("-port")) port = args[++i];
      else
      if (args[i].equalsIgnoreCase ("-namespace")) namespace = args[++i];
      else
      if (args[i].equalsIgnoreCase ("-srcdir")) srcDir = args[++i];
      else
      if (args[i].equalsIgnoreCase ("-outclass")) outputClass = args[++i];
      else
        if (args[i].equalsIgnoreCase ("-cacheclass")) cacheClass = args[++i];
      else
        {
          System.out.println ("Unknown option: " + args[i]);
          return;
        }
    }

    Database database = CacheDatabase.getDatabase ("jdbc:Cache://" + host + ":" + port + "/" + namespace, user, password);
    Generator g = new Generator (database, cacheClass, srcDir, outputClass);
    g.generateBatchInsert ();
    g.generateSingleInsert (null);
    g.generateSingleInsert (new String[]{"SSN", "Name", "DOB"});
    g.generateUpdate (new String[]{"Home_Street", "Home_City", "Home_State", "Home_Zip"});
    g.generateLoad ("loadPerson", new String[]{"SSN", "Name", "DOB", "FavoriteColors"});
    g.generateLoad ("loadWithState", new String[]{"ID", "Name", "Home_State", "Home_Zip"});
    // Ends and closes the generated class. Any generate call after this writes to a closed writer.
    g.flush ();
  }

  /**
   * Turns the checked ClassNotFoundException into an Error that keeps it as the cause, so the
   * field initialisers above need no try block.
   */
  static Class classForName (String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

}
