/*
 * Generates Java source text for client-side projection classes of server classes, writing every
 * fragment through mOut. Class metadata comes from CacheClassMetadata objects, while extra facts
 * (superclass name, method existence, descriptions, version string) come from JDBC calls on mCon
 * whose status bytes are checked with mDB.parseStatus. The do* hooks each emit one fragment of a
 * class, property or method, so the output is only valid Java when they run in order:
 * doClassIntroducer loads the description maps that later prototype and doc hooks read.
 * doBodyIntroducer sets mLength, which countNumberRefs needs in doMethodInvoke and
 * doBodyTerminator. doClassTerminator closes the class. The display* methods also generate
 * JDBC-level insert, update, load and batch-insert helpers from a table's column metadata.
 */
package com.selberix.codegenerator.java;

import com.selberix.classes.CPPStoredProc;
import com.selberix.classes.GlobalCharacterStream;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheReader;
import com.selberix.objects.Database;
import com.selberix.objects.ObjectHandleHolder;
import com.selberix.objects.SList;
import com.selberix.objects.StatusCode;
import com.selberix.objects.SysListHolder;
import com.selberix.objects.reflect.CacheArgumentMetadata;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassInfo;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheElementInfo;
import com.selberix.objects.reflect.CacheFieldMetadata;
import com.selberix.objects.reflect.CacheMethodMetadata;
import com.selberix.objects.reflect.CacheQueryMetadata;
import com.selberix.objects.reflect.ColumnMetadata;
import com.selberix.objects.reflect.TableMetadata;
import com.selberix.objects.reflect.UniqueIndexMetadata;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Generates Java projection classes for Cach&eacute; classes.
 */


public  class Java extends com.selberix.codegenerator.java.LanguageGeneratorTemplate {
  /**
   * Database connection
   */
   private Database mDB;
  /**
   * Connection to JDBC driver
   */
   private Connection mCon;
  /**
   * Cach&eacute; server's host
   */
   private String mHost;
  /**
   * Cach&eacute; Server's port
   */
   private String mPort;
  /**
   * Cach&eacute; namespace to work on
   */
   private String mNameSpace;
  /**
   * Cach&eacute; namespace to fully qualify
   * names with to resolve Documatic comments, etc.
   */
   private String mCommentNameSpace;
   /**
    * Server class names checked with containsKey in interface mode; only superclasses present here
    * add their generated interface to the extends list.
    */
   private HashMap mClassMap;
   /**
    * This and the other EJB-style flags below are read by notDisplayed, calcException and the
    * prototype hooks to pick which members appear and how prototypes end.
    */
   private boolean mHome = false;
   private boolean mRemote = false;
   private boolean mIsSessionBean = false;
   /**
    * Set from the constructor; when false, doGet and doSet stop after writing the prototype, and
    * calcException picks the bodiless endings.
    */
   private boolean mHasBody = true;
   private boolean mLocal = false;
   private boolean mEJB = false;
   private boolean mCMP = false;
   /**
    * Passed unchanged to every JavaDoc and CPPStoredProc generator call.
    */
   private String mFlags;
   /**
    * Maps server type names to Java type names and to Dataholder accessor and mutator names; built
    * from mGenFlags in the constructor.
    */
   private DictionaryForPrimitives mDictionary;
   /**
    * Argument count of the method whose body is being generated; written by doBodyIntroducer and
    * used as the loop bound in countNumberRefs.
    */
   private int mLength;
   /**
    * Property name to description for the class in progress, loaded in doClassIntroducer and read
    * by the get and set prototype methods.
    */
   private HashMap mPropertyDescriptions = null;
   /**
    * Method name to description for the class in progress, loaded with mPropertyDescriptions and
    * read by the method doc hooks.
    */
   private HashMap mMethodDescriptions = null;
   /**
    * Server collection class names exposed as constants; the lookups in this class use
    * mCollectionNames instead.
    */
   public final String cacheTYPElistofdatatypes = "%Library.ListOfDataTypes";
   public final String cacheTYPElistofobjects = "%Library.ListOfObjects";
   public final String cacheTYPEarrayofdatatypes = "%Library.ArrayOfDataTypes";
   public final String cacheTYPEarrayofobjects = "%Library.ArrayOfObjects";
   public final String cacheTYPEnewlistofdatatypes = "%Collection.AbstractListOfDT";
   public final String cacheTYPEnewlistofobjects = "%Collection.AbstractListOfObj";
   public final String cacheTYPEnewarrayofdatatypes = "%Collection.AbstractArrayOfDT";
   public final String cacheTYPEnewarrayofobjects = "%Collection.AbstractArrayOfObj";
   public final String cacheTYPErelationshipobject = "%Library.RelationshipObject";
  /**
   * Mapping between Cach&eacute; Collection classes and
   * Java transformations.
   */
  private String[] mCollectionNames = 
    new String[]
      { "%Collection.AbstractArrayOfDT",
	"%Collection.AbstractArrayOfObj",
	"%Collection.AbstractListOfDT",
	"%Collection.AbstractListOfObj",
	"%Library.ArrayOfDataTypes",
	"%Library.ArrayOfObjects",
	"%Library.ListOfDataTypes",
	"%Library.ListOfObjects" };

  /**
   * Index-parallel to mCollectionNames: a binarySearch hit at index k there selects entry k here,
   * so the other array must stay sorted ascending and the two must keep the same order. For
   * example "%Library.ListOfObjects" sits at index 7 and maps to "SysListOfObjects".
   */
  private String[] mTransformedNames = 
     new String[]
       { "SysArrayOfDataTypes",
	 "SysArrayOfObjects",
	 "SysListOfDataTypes",
	 "SysListOfObjects",
	 "SysArrayOfDataTypes",
	 "SysArrayOfObjects",
	 "SysListOfDataTypes",
	 "SysListOfObjects" };

  
  /**
   * Filled once by constructXlateJDBC; maps a boxed java.sql.Types code to the source text of that
   * constant, used when emitting registerOutParameter calls.
   */
  public HashMap mXlateJDBCCode;
  
  
/**
 * Stores the output, connections and settings, then builds the JDBC type table and the type
 * dictionary, so getJDBCString and mDictionary work as soon as the object exists.
 */
public Java(PrintWriter pw,
	 Database db,
	 Connection con,
	 String host,
	 String port,
	 String ns,
	 String flags,
	 String commentNameSpace,
	 GenFlags genFlags,
	 HashMap classMap,
	 boolean hasBody)
{

  // Every generator method writes through mOut, so it is created before anything else.
  mOut = new OutputFile (pw);
  
  mDB = db;
  mCon = con;
  mHost = host;
  mPort = port;
  mNameSpace = ns;
  mGenFlags = genFlags;
  mFlags = flags;
  mCommentNameSpace = commentNameSpace;
  mClassMap = classMap;
  // Must run before doStoredProcedureMethod calls getJDBCString, which would otherwise find no
  // map.
  constructXlateJDBC();
  // Built after mGenFlags is assigned because the dictionary takes the generation flags.
  mDictionary = new DictionaryForPrimitives(mGenFlags);
  mHasBody = hasBody;
  

}

/** Generates method for inserting one line into SQL table.
 * @param table class metadata for class represented as SQL table.
 * @param inserter array of names of columns. Index of a name in the array is index of inserted data.
 * @exception <code>CacheException</code> thrown in case of error.
 */
public void
displaySingleInsert (CacheClassMetadata table, String[] inserter)
  throws CacheException {

  // Emits "public int insert(<args>)" whose body fills the list wire with the column count and the
  // values, then calls statement.create. The emitted code uses wire, statement, schema and table
  // without declaring them, so they must be in scope in the generated class.
  mOut.genLn("");
  TableMetadata td = table.getSQLTableMetadata();
  // The returned count is the number of non-RowID columns, written into the list ahead of the
  // values; the call also leaves the indent inside the new method body.
  int nArgs = displayInsertDeclaration (td, "int insert", "", inserter, false);
  // The same wire list is reused between calls, so the generated code empties it first.
  mOut.genLn ("com.selberix.jdbc.SysListProxy.clearList(wire);");
  mOut.genLn ("com.selberix.jdbc.SysListProxy.setInteger (wire, " + nArgs + ");");

  // Passes "true, null" as the extra mutator arguments, where the batch path passes the batch's
  // Unicode flag and locale instead.
  displayInsertUpdateBody (td, inserter, "wire", "true, null");

  // The generated call asks for an INTEGER id and returns it as the row id of the new record.
  mOut.genLn("Integer id = (Integer) statement.create (schema, table, java.sql.Types.INTEGER, wire, 1);");
  mOut.genLn("return id.intValue();");
  // Closes the body that displayInsertDeclaration opened and resets the indent for the next
  // generator.
  mOut.dec();
  mOut.genLn("}");
  mOut.resetIndent();

}

/** Generates method for updating one line in SQL table.
 * @param table class metadata for class represented as SQL table.
 * @param inserter array of names of columns. Index of a name in the array is index of updated data.
 * @exception <code>CacheException</code> thrown in case of error.
 */
public void
displayUpdate (CacheClassMetadata table, String[] inserter)
  throws CacheException {

  // Same as displaySingleInsert but the generated method takes the row id first and calls
  // statement.store instead of create, so it returns nothing.
  mOut.genLn("");
  TableMetadata td = table.getSQLTableMetadata();
  // The "int rowid, " prefix is written directly before the column arguments, giving for example
  // "public void update (int rowid, <args>)".
  int nArgs = displayInsertDeclaration (td, "void update", "int rowid, ", inserter, false);
  mOut.genLn ("com.selberix.jdbc.SysListProxy.clearList(wire);");
  mOut.genLn ("com.selberix.jdbc.SysListProxy.setInteger (wire, " + nArgs + ");");

  displayInsertUpdateBody (td, inserter, "wire", "true, null");

  mOut.genLn("statement.store (schema, table, new Integer(rowid), wire, 1);");
  mOut.dec();
  mOut.genLn("}");
  mOut.resetIndent();

}


/** Generates method for loading one line from SQL table.
 * @param table class metadata for class represented as SQL table.
 * @param methodName name of the generated method, "load" if null.
 * @param fieldNames array of names of columns. Index of a name in the array is index of loaded data.
 * @exception <code>CacheException</code> thrown in case of error.
 */

public void
displayLoad (CacheClassMetadata table, String methodName, String[] fieldNames)
throws CacheException {
  // A null name falls back to "load", so callers may pass null for the common case.
  if (methodName == null) methodName = "load";
  mOut.genLn("");
  mOut.resetIndent();
  mOut.inc ();
  // The generated method returns one Object per requested field, in the order of fieldNames.
  mOut.genLn("public Object[] " + methodName + " (int rowid) throws java.sql.SQLException {");
  mOut.inc();
  mOut.genLn("Object list = statement.load (schema, table, new Integer(rowid), 1);");
  mOut.genLn("");
  // The first entry of the loaded list is the row id; the generated code checks it against the
  // requested rowid before reading any column.
  mOut.genLn("int idloaded = com.selberix.jdbc.SysListProxy.getInteger(list);");
  mOut.genLn("");
  mOut.genLn("if (idloaded != rowid)");
  mOut.inc();
  mOut.genLn("throw new java.sql.SQLException (\"Wrong row loaded. Rowid = \" + idloaded +\n" +
	     "                                        \" instead of \" + rowid);");
  mOut.dec();
  mOut.genLn ("");
  // Sized from fieldNames at generation time; displayLoadBody fills each slot by its index in that
  // array.
  mOut.genLn ("Object[] result = new Object[" + fieldNames.length + "];");
  mOut.genLn ("");
  // Reads the remaining list entries in column-number order, skipping the ones not asked for.
  displayLoadBody (table.getSQLTableMetadata(), fieldNames, "list");
  mOut.genLn ("return result;");
  mOut.dec();
  mOut.genLn("}");
  mOut.resetIndent();
}


/** Generates 2 methods for SQL bulk operations.
 *
 * The first method that is generated has signature
 * <pre>
 * static Object addToBatchInsert (Object batch, java.sql.Connection con, arg0, ...);
 * </pre>
 * If <code> batch </code> is <i>null</i> and <code>con</code> is given, a new <code> batch </code> object is created
 * from the connection. Otherwise this method is called with <code> batch </code> object obtained on previous execution of
 * <code>addToBatchInsert</code>. The arguments are added to the batch as one record and the batch is returned.
 * <p>
 * It is assumed that addToBatchInsert will be called in a loop for bunch of arguments, with the same <code>batch</code> object, and after
 * passing all arguments <code>executeBatchInsert</code> is called.
 * <p>
 *
 * The second method to be generated is
 * <pre>
 * static java.util.List executeBatchInsert (java.sql.Connection con, Object batch, int nolock);
 * </pre>
 * It executes the operation collected by one or many <code>addToBatchInsert</code> calls, passing generated <code>batch</code> object. Then
 * it returns list of ids that are results of this operation.
 *
 * @param table <code>CacheClassMetadata</code> object for class/relation that is represented in SQL as table.
 * @exception <code>CacheException</code> in case of error.
 */

public void
displayBulkInsert (CacheClassMetadata table)
  throws CacheException {
  // Batch helpers are only generated for concrete output of persistent, non-child classes;
  // interfaces and other classes get nothing.
  if (mGenFlags.getIsInterface())
    return;
  if (!table.isPersistent()) 
    return;
  if (table.isChild())
    return;

  CacheClassMetadata cc = table;
  TableMetadata td = table.getSQLTableMetadata();
  // A null inserter makes every bulk-insert-eligible column an argument, in column-number order.
  int nArgs = displayInsertDeclaration (td, "static Object addToBatchInsert", "Object batch, java.sql.Connection con, ", null, false);
  // The generated code creates a batch lazily on the first call, from the connection's connection
  // info, and returns it so later calls pass it back.
  mOut.genLn ("if (batch == null) {");
  mOut.inc();
  mOut.genLn ("if (con != null) {");
  mOut.inc();
  mOut.genLn ("try {");
  mOut.inc();
  // A connection that cannot be turned into the server connection type makes the generated code
  // throw a SQLException with a fixed message.
  mOut.genLn ("com.selberix.jdbc.CacheConnection c = com.selberix.cache.jdbcutil.JDBCAdapter.getCacheConnection (con);");
  mOut.genLn ("batch = new com.selberix.jdbc.QuickStatement.Batch (c.getConnectionInfo ());");
  mOut.dec();
  mOut.genLn ("} catch (com.selberix.objects.CacheException x) {");
  mOut.inc();
  mOut.genLn ("throw new java.sql.SQLException (\"Connection is not a CacheConnection.\");");
  mOut.dec();
  mOut.genLn ("}");
  mOut.dec();
  mOut.genLn ("}");
  mOut.dec();
  mOut.genLn("}");
  mOut.genLn ("com.selberix.jdbc.QuickStatement.Batch qbatch = (com.selberix.jdbc.QuickStatement.Batch) batch;");
  // Each record in the batch list starts with the column count, followed by one entry per
  // non-RowID column.
  mOut.genLn ("com.selberix.jdbc.SysListProxy.setInteger (qbatch.list, " + nArgs + "); // number of columns");
  // Uses the batch's own Unicode flag and locale as the extra mutator arguments instead of the
  // fixed "true, null".
  displayInsertUpdateBody (td, null, "qbatch.list", "qbatch.getIsUnicode(), qbatch.getLocale ()");
  // Ends the current record so the next addToBatchInsert call starts a new one.
  mOut.genLn("qbatch.flushRecord ();");
  mOut.genLn("return qbatch;");
  mOut.dec();
  mOut.genLn("}");
  mOut.genLn ("");
  mOut.resetIndent();
  mOut.inc();
  // The second generated method runs the collected batch and wraps the returned ids in an SList.
  mOut.genLn ("public static java.util.List executeBatchInsert (java.sql.Connection con, Object batch, int nolock) throws java.sql.SQLException {");
  mOut.inc();
  String schema = table.getSchemaName();
  String table2 = table.getSQLTableName();
  // Schema, table name and the row id JDBC code are inserted as literals at generation time, so
  // the generated method is bound to this table.
  mOut.genLn ("Object ids = com.selberix.jdbc.QuickStatement.Batch.execute (\""+ schema + "\", \"" + table2 + "\", " + table.getRowIdJDBCCode() + ", batch, con, nolock);");
  mOut.genLn("return new com.selberix.objects.SList (ids);");
  mOut.genLn ("}");
  mOut.resetIndent();
}

/**
 * Builds and checks the argument list first, so a bad column name throws before any text for the
 * method is written. It then writes "public <type> (<first><args>) throws java.sql.SQLException {"
 * and leaves the indent one level deeper. The caller must write the body, call dec and close the
 * brace.
 */
private int
displayInsertDeclaration (TableMetadata td, String type, String first, String[] inserter, boolean doUpdate)
  throws CacheException {
  StringBuffer argList = new StringBuffer();
  int result = argListForInsert (argList, td, inserter, doUpdate);
  mOut.resetIndent();
  mOut.inc();
  mOut.genB ("public " + type + " (" + first);
  mOut.gen (argList.toString());
  mOut.genE (") throws java.sql.SQLException {");
  mOut.inc();
  return result;
}


/** Generates list of arguments that can be used in insert method.
 * @param argList buffer with produced list of arguments.
 * @param td metadata for class/relation that is represented in SQL as table.
 * @return number of non-RowID columns of the table.
 * @exception CacheException in case of error
 */
public int argListForInsert (StringBuffer argList, TableMetadata td, String[] inserter, boolean doUpdate)
  throws CacheException {
  // Column numbers run from fmin to fmax inclusive; getColumn may return null for gaps.
  int fmin = td.getMinColumnNumber();
  int fmax = td.getMaxColumnNumber();
  int result = 0;
  ColumnMetadata cm;
  String token = "";

  // With an explicit inserter, arguments follow the inserter's order, but the returned count still
  // covers all non-RowID columns of the table. For an insert, a RowID column or a column that
  // isBulkInsertArgument rejects throws a CacheException.
  if (inserter != null) {
    for (int i = 0; i < inserter.length; i++) {
      cm = td.getColumn (inserter [i]);
      if (cm == null) throw new CacheException ("No such column: " + inserter[i]);
      if (!doUpdate && cm.isRowIdColumn())
	throw new CacheException ("Column: " + inserter[i] + " is Row ID column and is not allowed in insert/update ");
      if (!doUpdate && !isBulkInsertArgument (cm)) throw new CacheException ("Column: " + inserter[i] + " is not allowed in insert/update ");
      appendOneColumnArg (argList, cm, token);
      token = ", ";
    }
    // The count ignores which columns were named, because the list body written later holds an
    // entry for every non-RowID column.
    for (int i = fmin; i <= fmax; i++) {
      cm = td.getColumn (i);
      if (cm != null && !cm.isRowIdColumn())
	result ++;
    }
  }
  else {
    // Without an inserter, each non-RowID column is counted, but only bulk-insertable ones become
    // arguments. For example, columns 1 RowID, 2 Name (insertable datatype) and 3 a stream give a
    // count of 2 and the single argument Name.
    for (int i = fmin; i <= fmax; i++) {
      cm = td.getColumn (i);
      if (cm  != null && !cm.isRowIdColumn()) {
	result ++;
	if (isBulkInsertArgument (cm)) {
	  appendOneColumnArg (argList, cm, token);
	  token = ", ";
	}
      }
    }
  }

  return result;
}

public void
displayInsertUpdateBody (TableMetadata td, String[] inserter, String list, String addArgs)
  throws CacheException {
  // Writes one list entry per column in column-number order, whatever order the inserter used, so
  // entry positions follow the table layout the count in front of them describes.
  int fmin = td.getMinColumnNumber();
  int fmax = td.getMaxColumnNumber();
  Set iscolumns = null;
  // A set gives constant-time membership checks; the inserter order does not matter here.
  if (inserter != null) {
    iscolumns = new HashSet(inserter.length);
    iscolumns.addAll (Arrays.asList(inserter));
  }

  for (int i = fmin; i <= fmax; i++) {
    ColumnMetadata cm = td.getColumn (i);
    if (iscolumns != null) {
      // Named columns store their value; unnamed non-RowID columns get an undefined placeholder,
      // so the positions of later columns do not shift.
      if (iscolumns.contains (cm.getName())) {
	mOut.genLn("com.selberix.jdbc.SysListProxy." + storeColumn (cm, list, addArgs) + ";");
      }
      else if (!cm.isRowIdColumn())
	mOut.genLn("com.selberix.jdbc.SysListProxy.setUndefined(" + list + "); // for " + cm.getName());
    }
    else {
      // Without an inserter, ineligible non-RowID columns become placeholders and eligible ones
      // store the argument with the same name that argListForInsert produced.
      if (!cm.isRowIdColumn() && !isBulkInsertArgument (cm))
	mOut.genLn("com.selberix.jdbc.SysListProxy.setUndefined(" + list + "); // for " + cm.getName());
      if (isBulkInsertArgument (cm)) {
	mOut.genLn("com.selberix.jdbc.SysListProxy." + storeColumn (cm, list, addArgs) + ";");
      }
    }
  }
}

private void
displayLoadBody (TableMetadata td, String [] fieldNames, String list)
throws CacheException {
  // The loaded list holds the row id first and then one entry per non-RowID column, so the walk
  // must consume or skip every such entry in column-number order.
  int fmin = td.getMinColumnNumber();
  int fmax = td.getMaxColumnNumber();
  ColumnMetadata cm;
  // Maps each requested field name to its slot in the result array, for example {"Name","ID"}
  // gives Name to 0 and ID to 1.
  Map iscolumns = new HashMap (fieldNames.length);
  for (int i = 0; i < fieldNames.length; i++)
    iscolumns.put (fieldNames [i], new Integer (i));
  for (int i = fmin; i <= fmax; i++) {
    cm = td.getColumn (i);
    Integer target = (Integer)(iscolumns.get (cm.getName()));
    if (target != null) {
      // The RowID column has no entry of its own after the leading id, so it is filled from
      // idloaded instead of being read from the list.
      if (cm.isRowIdColumn()) {
	mOut.genLn("result[" + target + "] = new Integer(idloaded);");
      } else {
	mOut.genLn("result[" + target + "] = " + loadColumn (cm, list));
      }
    }
    else if (!cm.isRowIdColumn())
      mOut.genLn("com.selberix.jdbc.SysListProxy.skip(" + list + ", 1); // for " + cm.getName());
  }
}


/**
 * Emits "<java type> <external name>", the type coming from mDictionary for the column's native
 * class; the external name is also what storeColumn refers to.
 */
private void
appendOneColumnArg (StringBuffer argList, ColumnMetadata cm, String delim) {
  String type = mDictionary.getType (cm.getNativeClass());
  argList.append (delim + type + " " + cm.getExternalName());
}

// results
public void
doArgPostInvoke (CacheClassMetadata cc, CacheMethodMetadata meth, int i)
     throws CacheException
  {
    // Emits code that runs after the server call and copies a by-reference result back into the
    // caller's holder; non-reference arguments and conflicting methods get nothing.
    if (mGenFlags.getIsInterface())
      return;
    CacheArgumentMetadata [] args = (CacheArgumentMetadata [])meth.getArgumentTypes();
    if (!args[i].isByReference())
      return;
    if (meth.hasSignatureConflict()) return;

    // res[0] holds the return value, so reference outputs start at res[1]: an argument whose ref
    // ordinal is 0 reads res[1].
    if (args[i].isLiteral (true))
      mOut.genE (
		 "        " + args[i].getJavaName() + ".set(res[" + (meth.getRefOrdinal(i) + 1) + "]." + mDictionary.getAccessor (args[i].getAccessorName()) + ");"
		 );
    else {
      // For object arguments, a new Java wrapper is made only when the returned oref differs from
      // oldref_N saved by doArgPreInvoke. An unchanged oref keeps the caller's object, and a null
      // result clears the holder.
      mOut.genE ("        {");
      mOut.genE ("        com.selberix.cache.CacheObject cobj = res[" + (meth.getRefOrdinal(i) + 1) + "].getCacheObject();");
      mOut.genE ("        if (cobj != null) {");
      mOut.genE ("            if (cobj.getOref() != oldref_" + (i+1) + ") {");
      mOut.genE ("                ObjectHandle ro = (" + args[i].getRealClass() + ")(cobj.newJavaInstance());");
      mOut.genE ("                " + args[i].getJavaName() + ".set(ro);");
      mOut.genE ("            }");
      mOut.genE ("        }");
      mOut.genE ("        else {");
      mOut.genE ("            " + args[i].getJavaName() + ".set((ObjectHandle)null);");
      mOut.genE ("        }");
      mOut.genE ("        }");

    }
  }

  public void
doArgPreInvoke (CacheClassMetadata cc, CacheMethodMetadata meth, int i)
   throws CacheException {
    // Emits the line that puts argument i into args[i] before the call; conflicting methods get
    // nothing because their body only throws.
    if (mGenFlags.getIsInterface())
      return;
    if (meth.hasSignatureConflict()) return;
    CacheArgumentMetadata [] args = (CacheArgumentMetadata [])meth.getArgumentTypes();
    boolean transformed = false;
    // Fileman date and timestamp arguments use dedicated Dataholder factories
    int type_code = args[i].getClientTypeId();
    String methodName = "";
    if (!args[i].isByReference()) {
	 // Date and timestamp literals go through dedicated Dataholder factories; every other by-value
	 // argument is wrapped with the Dataholder constructor.
	 if (args[i].isLiteral (true)) { 
		 if (type_code == 19 || type_code == 20) 
		 {
			if (type_code == 19)
				methodName = "createFilemanDate";
			if (type_code == 20)
				methodName = "createFilemanTimestamp";
			transformed = true;
			mOut.genE("        args[" + i+ "] = com.selberix.cache.Dataholder."+ methodName+ "(" +
					args[i].getJavaName() + ");");
		 } 
	 } 
	 if (transformed == false) 
	  mOut.genE("        args[" + i+ "] = new com.selberix.cache.Dataholder(" +
		  args[i].getJavaName() + ");");
    } else {
      // By-reference literals read the holder's value field and use the same factory choice,
      // falling back to Dataholder.create.
      if (args[i].isLiteral (true)) {
          	 if (type_code == 19 || type_code == 20)
		 {
		 	transformed = true;
			if (type_code == 19)
				methodName = "createFilemanDate";
			if (type_code == 20)
				methodName = "createFilemanTimestamp";
			mOut.genE("        args[" + i + "] = com.selberix.cache.Dataholder." + methodName + " (" + args[i].getJavaName() + ".value);");
		}
		if (transformed == false)
	  	    mOut.genE("        args[" + i + "] = com.selberix.cache.Dataholder.create (" + args[i].getJavaName () + ".value);");
      } else {

	// custom class
	mOut.genE ("        ObjectHandle ro_" + (i+1) + " = " + args[i].getJavaName() + ".value;");
	// Saves the outgoing oref as oldref_N (0 for null) so doArgPostInvoke can tell whether the
	// server replaced the object.
	mOut.genE ("        int oldref_" + (i+1) + " = (ro_" + (i+1) + " == null) ? 0 : ro_" + (i+1) + ".getOref()" + ";");
	mOut.genE ("         if (ro_" + (i+1) + " != null) {");
	mOut.genE ("            args[" + i + "] = new com.selberix.cache.Dataholder (com.selberix.cache.Dataholder.OREF, oldref_" + (i+1) + ");"); 
	mOut.genE ("        } else {");
	mOut.genE ("            args[" + i + "] = new com.selberix.cache.Dataholder (com.selberix.cache.Dataholder.OREF, null);");
	mOut.genE ("        }");
	
      }
      // Records the 1-based argument position at the argument's ref slot, for example a third
      // argument (i=2) that is the first by-reference one gives _refs[0] = 3. _refs is only
      // declared by doBodyIntroducer when the method has references.
      mOut.genE ("        _refs[" + meth.getRefOrdinal(i) + "] = " + (i+1) + ";");
    }
    
  
  }

  public void
  doBodyIntroducer (CacheClassMetadata c, CacheMethodMetadata meth, int len)
     throws CacheException
  {
    // Opens every generated method body by declaring args and, if needed, _refs.
    if (mGenFlags.getIsInterface())
      return;

    if (meth.hasSignatureConflict()) return;

    // Must be stored before countNumberRefs runs, here and in the later doMethodInvoke and
    // doBodyTerminator calls for the same method.
    mLength = len;
    int count = countNumberRefs (meth);
    mOut.genE ("        com.selberix.cache.Dataholder[] args = new com.selberix.cache.Dataholder[" + len + "];");
    if (count > 0)
      mOut.genE ("        int[] _refs = new int[" + count + "];");
  }

  public void
  doBodyTerminator (CacheClassMetadata c, CacheMethodMetadata meth)
     throws CacheException
  {
    String var;
    if (mGenFlags.getIsInterface())
      return;
    // A conflicting method has no ref array in its body, so the count is forced to 0.
    int count = meth.hasSignatureConflict() ? 0 : countNumberRefs (meth);
    boolean isc = meth.isClassMethod();
    CacheElementInfo el = meth.getJavaReturnElement();
    // Stays 0 when there is no return element, which makes the generated body end with a plain
    // "return;".
    int clientTypeId = 0;
    if (el != null) {
      clientTypeId = meth.getJavaReturnElement().getClientTypeId (); 
      }
    // 11: status return, parsed instead of returned
    if (clientTypeId == 11 && !meth.hasSignatureConflict()) {
	// Class methods reach the database through the db parameter, instance methods through
	// getDatabase().
	mOut.gen ("        " + (isc ? "db" : "getDatabase()") + ".");
	// doMethodInvoke declares res as an array only when there are references, so the status is res
	// or res[0] to match.
	if (count == 0)
	    mOut.genE ("parseStatus(res);");
	else
	    mOut.genE ("parseStatus(res[0]);");
	    
    }
    // The body of a conflicting method is only the throw written by doMethodInvoke, so only the
    // closing brace is added.
    if (meth.hasSignatureConflict()) {
       	mOut.genE ("    }");
    	return;
	}
    // Same array-or-single choice as for the status check above.
    var = "res" + (count > 0 ? "[0]": "");
    if (clientTypeId != 0 && clientTypeId != 11) {
      // Non-object values come from a Dataholder accessor chosen by the method's return accessor
      // name.
      if (clientTypeId != 4) {
	mOut.genE ("        return " + var + "." + mDictionary.getAccessor (meth.getReturnAccessorMethod()) + ";");
      } else {

	// Object returns are rebuilt as Java wrappers and cast to the declared Java type, and a null
	// server object gives null.
	mOut.genE ("        com.selberix.cache.CacheObject cobj = " + var + ".getCacheObject();");
	mOut.genE ("        if (cobj == null)");
	mOut.genE ("            return null;");
	mOut.genE ("        return (" + el.getJavaTypeName() + ")(cobj.newJavaInstance());");
      
      } 
    
    } else
      {
 
	mOut.genE ("        return;");
	
      }
      
    
    mOut.genE ("    }");

    
  }

  public void
  doClassConstructors (CacheClassMetadata cc)
     throws CacheException
  {
    
  }

  /**
   * Writes the package line, class comment and declaration, then the static members and
   * constructors shared by every concrete projection class. In interface mode it stops after the
   * declaration and the description maps.
   */
  public void
  doClassIntroducer (CacheClassMetadata cc)
     throws CacheException
  {
    ObjectHandleHolder jdoc = new ObjectHandleHolder (null);
    String cn = cc.getName();
    String cn1 = cc.getJavaPackage();
    String ms = "";
    if (cn1 != null)
      mOut.genE ("package " + cn1 + ";");
    String [] refs = getReferences(cn);
    CacheClassInfo cci = cc.getSuperclass();
    String superclass = "";
    if (cci != null)
      superclass = cci.getName();

    mOut.genE("");
    mOut.genE("");
    mOut.genE("/**");
    // getZV runs a stored procedure over mCon each time a class header is written.
    mOut.genE(" * Cache' Java Class Generated for class " + cc.getName() + " on version " + getZV() + ".<br>");

     String description = new Description (mDB, cc).getDescription ();
     if (description != null)
       mOut.genE (" * Description: " + description);
    // The class name is percent-encoded at a leading '%' so it can be placed in the documentation
    // link.
    String bname = htmlTransform (cn);

    mOut.genE(" *");
    String lns = mGenFlags.mDocumaticHost + ":" + mGenFlags.mDocumaticPort;
    String ms2 = htmlTransform(mCommentNameSpace);
    mOut.genE(" * @see <a href = \"http://" +
	    lns + 
	    "/csp/documatic/%25CSP.Documatic.cls?APP=1&PAGE=CLASS&LIBRARY=" + ms2 + "&CLASSNAME=" + bname + "\"> Class " + cn + "</A>");

    mOut.genE("**/");
    mOut.genE("");
    ms2 = "";
    String sep = "";
    // Non-persistent classes in concrete output implement java.io.Serializable; the separator is
    // set so later entries join with a comma.
    if (!mGenFlags.getIsInterface() && !cc.isPersistent()) {
	ms2 = "java.io.Serializable";
	sep = ", ";
    }

      if (cc.isAbstract())
	ms = "abstract ";

      String modifier = "class";
      String classInterf = shortName (cc.getJavaClassName());
      // Interface output prefixes the short class name with "I", matching getInterfaceName.
      if (mGenFlags.getIsInterface()) {
	modifier = "interface";
	classInterf = "I" + classInterf;
      }
      

      // binarySearch requires mCollectionNames to stay sorted; collection classes get
      // package-level visibility, all others are public.
      if (Arrays.binarySearch (mCollectionNames, cc.getName()) < 0)
	mOut.gen ("public "+ ms + modifier + " " + classInterf + " ");
      else
	mOut.gen (modifier + " " + classInterf + " ");


      // The Java superclass name comes from a stored procedure; when it is null only a space is
      // written.
      String sc = javaSuperClassName (cc.getName());

      if (sc != null && !mGenFlags.getIsInterface())
	mOut.gen ("extends " + sc + " ");
      if (sc == null && !mGenFlags.getIsInterface())
	mOut.gen (" ");

    // For this generation type, the concrete class also implements its own generated interface,
    // named by getInterfaceName.
    if (mGenFlags.mGenerationType == 2 && !mGenFlags.getIsInterface()) {
      sc = getInterfaceName (cc.getJavaClassName());
      ms2 += (sep + sc + " ");
      sep = ", ";
    }
    ms = cc.getJavaImplements();
    if (ms == null)
      ms = "";
    // Declared implements-names from the class are added in interface mode always, and in
    // generation type 1 only when not empty.
    if (mGenFlags.mIsInterface ||
      (mGenFlags.mGenerationType == 1 && !ms.equals ("")))
      {
	ms2 += (sep + ms);
	sep = ", ";
      }

    // An interface extends the interfaces of those superclasses whose package does not start with
    // '%' and that appear in mClassMap.
    if (mGenFlags.getIsInterface()) {
      CacheClass [] all_extends = cc.getCacheSuperclasses();

      for (int ii = 0; ii < all_extends.length; ii++) {
	String ste = all_extends[ii].getName();
	if (packageName(ste).charAt(0) != '%') {
	if (mClassMap.containsKey (ste)) {
	  sc = getInterfaceName (ste);
	  ms2 += (sep + sc);
	  sep = ", ";
	}
	}
      }
    }
    // The collected names follow "implements" on a class and "extends" on an interface.
    if (!ms2.equals("") && !mGenFlags.getIsInterface()) {
      mOut.gen ("implements " + ms2 + " ");
    }
    if (!ms2.equals("") && mGenFlags.getIsInterface()) {
      mOut.gen (" extends " + ms2 + " ");
    }
    mOut.gen ("{");
    mOut.genE ("");

    // Loaded before the return below so that the prototype hooks for this class find descriptions
    // in both modes.
    mPropertyDescriptions = getPropertyDescriptions (cn);
    mMethodDescriptions = getMethodDescriptions (cn);

    if (mGenFlags.getIsInterface())
      return;

    // Every generated static helper passes this constant to the server, so it is written before
    // them.
    mOut.genE ("    private static String CACHE_CLASS_NAME = \"" + cn + "\";");
    // Each JavaDoc generator fills jdoc with a character stream that outputStream copies line by
    // line into the output.
    com.selberix.classes.JavaDoc.genConstructorCacheObject (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
    outputStream ((GlobalCharacterStream)jdoc.value);
    // Wraps an existing server object reference; the other generated factories end up in this
    // constructor through newJavaInstance.
    mOut.genE ("    public " + classInterf + " (com.selberix.cache.CacheObject ref) throws com.selberix.objects.CacheException {");
    mOut.genE ("        super (ref);");
    mOut.genE ("    }");
    
    generateConstructors (cc, cn, classInterf);

    com.selberix.classes.JavaDoc.genGetCacheClassName (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
    outputStream ((GlobalCharacterStream)jdoc.value);

    mOut.genE ("    public static String getCacheClassName( ) {");
    mOut.genE ("        return CACHE_CLASS_NAME;");
    mOut.genE ("    }");
    mOut.genE ("");
    com.selberix.classes.JavaDoc.genGetCacheClass (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
    outputStream ((GlobalCharacterStream)jdoc.value);

    mOut.genE ("    public com.selberix.objects.reflect.CacheClass getCacheClass( ) throws com.selberix.objects.CacheException {");
    mOut.genE ("        return mInternal.getCacheClass();");
    mOut.genE ("    }");
    mOut.genE ("");
    com.selberix.classes.JavaDoc.genCheckAllFieldsValid (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
    outputStream ((GlobalCharacterStream)jdoc.value);

    mOut.genE ("    public static void checkAllFieldsValid(com.selberix.objects.Database db ) throws com.selberix.objects.CacheException {");
    mOut.genE ("        checkAllFieldsValid(db, CACHE_CLASS_NAME, " + classInterf + ".class);");
    mOut.genE ("    }");
    mOut.genE ("");

    if (cc.isPersistent()) {
      com.selberix.classes.JavaDoc.genExistsWithOid (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
      outputStream ((GlobalCharacterStream)jdoc.value);
      mOut.genE ("    public static boolean exists (com.selberix.objects.Database db, com.selberix.objects.Oid oid) throws com.selberix.objects.CacheException {");
      mOut.genE ("        return exists (db, oid, CACHE_CLASS_NAME);");
      mOut.genE ("    }");
      mOut.genE ("");
    }
    com.selberix.classes.JavaDoc.genCheckAllMethods (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
    outputStream ((GlobalCharacterStream)jdoc.value);

    mOut.genE ("    public static void checkAllMethods(com.selberix.objects.Database db ) throws com.selberix.objects.CacheException {");
    mOut.genE ("        checkAllMethods(db, CACHE_CLASS_NAME, " + classInterf + ".class);");
    mOut.genE ("    }");

    

}

  public void
  generateConstructors (CacheClassMetadata cc, String cn, String classInterf)
     throws CacheException
  {
    // Emits the constructors and static open, create, delete and exists helpers. Each block
    // depending on a server method is guarded by methodExists, which costs one stored-procedure
    // call per check.
    ObjectHandleHolder jdoc = new ObjectHandleHolder (null);
    mOut.genE ("    public " + classInterf + " (com.selberix.objects.Database db, String initstr) throws com.selberix.objects.CacheException {");
    mOut.genE ("        super (((com.selberix.cache.SysDatabase)db).newCacheObject (CACHE_CLASS_NAME,initstr));");
    mOut.genE ("    }");
    // createClientObject is only offered for serial classes that are not abstract; open from
    // serial state needs only the serial check.
    if (!cc.isAbstract() && cc.isSerial()) {
      mOut.genE ("    public static com.selberix.classes.RegisteredObject createClientObject (com.selberix.objects.Database db)throws com.selberix.objects.CacheException {");
      mOut.genE ("        com.selberix.cache.CacheObject cobj = (((com.selberix.cache.SysDatabase)db).newClientObject(CACHE_CLASS_NAME));");
      mOut.genE ("        return new " + classInterf + " (cobj);");
      mOut.genE ("    }");
    }
    if (cc.isSerial()) {
      mOut.genE ("    public static com.selberix.classes.SerialObject open (com.selberix.objects.Database db, byte[] serialState) throws com.selberix.objects.CacheException {");
      mOut.genE ("         com.selberix.cache.CacheObject cobj = ((com.selberix.cache.SysDatabase)db).deserializeObject (CACHE_CLASS_NAME, serialState);");
      mOut.genE ("         return (com.selberix.classes.SerialObject) cobj.newJavaInstance();");
      mOut.genE ("    }");
    }

    // The database-only constructor creates a new server object, so it depends on the class having
    // %New.
    if (methodExists (cn, "%New")) {

      com.selberix.classes.JavaDoc.genConstructorDatabaseArg (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
      outputStream ((GlobalCharacterStream)jdoc.value);
      mOut.genE ("    public " + classInterf + " (com.selberix.objects.Database db) throws com.selberix.objects.CacheException {");
      mOut.genE ("        super (((com.selberix.cache.SysDatabase)db).newCacheObject (CACHE_CLASS_NAME));");
      mOut.genE ("    }");
    }
    if (cc.isPersistent()) {
      com.selberix.classes.JavaDoc.genCreateObjects (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
      outputStream ((GlobalCharacterStream)jdoc.value);
      mOut.genE ("    public static void createObjects (com.selberix.objects.Database db, java.util.Collection objects) throws com.selberix.objects.CacheException {");
      mOut.genE ("        db.createObjects (CACHE_CLASS_NAME, objects);");
      mOut.genE ("    }");
    }

    String rcn = "com.selberix.classes.RegisteredObject";
    // Each open variant is written twice: _open delegates to open, and open does the server call
    // and wraps the result.
    if (methodExists (cn, "%OpenId")) {
    com.selberix.classes.JavaDoc.genOpenWithId (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
    outputStream ((GlobalCharacterStream)jdoc.value);

    mOut.genE ("    public static " + rcn + " _open (com.selberix.objects.Database db, com.selberix.objects.Id id) throws com.selberix.objects.CacheException {");
    mOut.genE ("        return open(db, id);");
    mOut.genE ("    }");

      com.selberix.classes.JavaDoc.genOpenWithId (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
      outputStream ((GlobalCharacterStream)jdoc.value);

      mOut.genE ("    public static " + rcn + " open (com.selberix.objects.Database db, com.selberix.objects.Id id) throws com.selberix.objects.CacheException {");
      mOut.genE ("        com.selberix.cache.CacheObject cobj = (((com.selberix.cache.SysDatabase)db).openCacheObject(CACHE_CLASS_NAME, id.toString()));");
      mOut.genE ("        return (" + rcn + ")(cobj.newJavaInstance());");
      mOut.genE ("    }");

      

	com.selberix.classes.JavaDoc.genOpenWithIdAndConcurrency (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
	outputStream ((GlobalCharacterStream)jdoc.value);
	
	mOut.genE ("    public static " + rcn + " _open (com.selberix.objects.Database db, com.selberix.objects.Id id, int concurrency) throws com.selberix.objects.CacheException {");
	mOut.genE ("        return open(db, id, concurrency);");
	mOut.genE ("    }");

          com.selberix.classes.JavaDoc.genOpenWithIdAndConcurrency (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
          outputStream ((GlobalCharacterStream)jdoc.value);
          
          mOut.genE ("    public static " + rcn + " open (com.selberix.objects.Database db, com.selberix.objects.Id id, int concurrency) throws com.selberix.objects.CacheException {");
          mOut.genE ("        com.selberix.cache.CacheObject cobj = (((com.selberix.cache.SysDatabase)db).openCacheObject(CACHE_CLASS_NAME, id.toString(), concurrency));");
          mOut.genE ("        return (" + rcn + ")(cobj.newJavaInstance());");
          mOut.genE ("    }");
    }
      

    if (methodExists (cn, "%Open")) {

      com.selberix.classes.JavaDoc.genOpenWithOid (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
      outputStream ((GlobalCharacterStream)jdoc.value);

      mOut.genE ("    public static " + rcn + " _open (com.selberix.objects.Database db, com.selberix.objects.Oid oid) throws com.selberix.objects.CacheException {");
      mOut.genE ("        return open(db, oid);");
      mOut.genE ("    }");

      com.selberix.classes.JavaDoc.genOpenWithOid (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
      outputStream ((GlobalCharacterStream)jdoc.value);

      mOut.genE ("    public static " + rcn + " open (com.selberix.objects.Database db, com.selberix.objects.Oid oid) throws com.selberix.objects.CacheException {");
      mOut.genE ("        com.selberix.cache.CacheObject cobj = (((com.selberix.cache.SysDatabase)db).openCacheObject(CACHE_CLASS_NAME, oid.getData()));");
      mOut.genE ("        return (" + rcn + ")(cobj.newJavaInstance());");
      mOut.genE ("    }");


	com.selberix.classes.JavaDoc.genOpenWithOidAndConcurrency (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
	outputStream ((GlobalCharacterStream)jdoc.value);
	
	mOut.genE ("    public static " + rcn + " _open (com.selberix.objects.Database db, com.selberix.objects.Oid oid, int concurrency) throws com.selberix.objects.CacheException {");
	mOut.genE ("        return open(db, oid, concurrency);");
	mOut.genE ("    }");
      
	com.selberix.classes.JavaDoc.genOpenWithOidAndConcurrency (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
	outputStream ((GlobalCharacterStream)jdoc.value);
	
	mOut.genE ("    public static " + rcn + " open (com.selberix.objects.Database db, com.selberix.objects.Oid oid, int concurrency) throws com.selberix.objects.CacheException {");
	mOut.genE ("        com.selberix.cache.CacheObject cobj = (((com.selberix.cache.SysDatabase)db).openCacheObject(CACHE_CLASS_NAME, oid.getData(), concurrency));");
	mOut.genE ("        return (" + rcn + ")(cobj.newJavaInstance());");
	mOut.genE ("    }");

    }
    // Persistent classes also get key, query and bulk save helpers.
    if (cc.isPersistent()) {
      int nruns = 0;
      UniqueIndexMetadata [] unis = cc.getSQLTableMetadata().getUniqueIndicies();
      String dummy = null;

      if (unis != null) {
	for (int i = 0; i < unis.length; i++) {
	  UniqueIndexMetadata unique = unis[i];
	  // Indices whose isRunnable() is 0 get no helpers and do not count towards nruns.
	  if (unique.isRunnable() == 0) continue;
	  nruns ++;
	  dummy = unique.getObjectName();
	  com.selberix.classes.JavaDoc.genCreateKey (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags, dummy);
	  outputStream ((GlobalCharacterStream)jdoc.value);

	  // The index object name is spliced into the method name, so an index named Code gives
	  // createCodeKey.
	  mOut.genE ("    public static com.selberix.objects.CandidateKey create" + dummy + 
	             "Key (com.selberix.objects.Database db) throws com.selberix.objects.CacheException {");
	  mOut.genE ("        return db.getCacheClass(CACHE_CLASS_NAME).createKey(\"" + dummy + "\");");
	  mOut.genE ("    }");

	  com.selberix.classes.JavaDoc.genCreateKeyWithValue (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags, dummy);
	  outputStream ((GlobalCharacterStream)jdoc.value);

	  mOut.genE ("    public static " +
		     "com.selberix.objects.CandidateKey create" + dummy + 
		     "Key (com.selberix.objects.Database db, String value) throws com.selberix.objects.CacheException {");
	  mOut.genE ("        return db.getCacheClass(CACHE_CLASS_NAME).createKey(\"" + dummy + "\", value);");
	  mOut.genE ("    }");

	}
      }


      // openByKey is only written when at least one index got key helpers; the single-argument
      // form passes -1 as the concurrency.
      if (nruns > 0) {
	com.selberix.classes.JavaDoc.genOpenByKey (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
	outputStream ((GlobalCharacterStream)jdoc.value);

   	mOut.genE ("    public static com.selberix.classes.Persistent openByKey (com.selberix.objects.Database db, com.selberix.objects.CandidateKey key) throws com.selberix.objects.CacheException {");


 	mOut.genE ("        com.selberix.cache.CacheObject cobj = ((com.selberix.cache.SysDatabase)db).openByKey (CACHE_CLASS_NAME, key, -1);");
   	mOut.genE ("        return (com.selberix.classes.Persistent) cobj.newJavaInstance();");
   	mOut.genE ("    }");

	com.selberix.classes.JavaDoc.genOpenByKeyAndConcurrency (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
	outputStream ((GlobalCharacterStream)jdoc.value);

   	mOut.genE ("    public static com.selberix.classes.Persistent openByKey (com.selberix.objects.Database db, com.selberix.objects.CandidateKey key, int concurrency) throws com.selberix.objects.CacheException {");
 	mOut.genE ("        com.selberix.cache.CacheObject cobj = ((com.selberix.cache.SysDatabase)db).openByKey (CACHE_CLASS_NAME, key, concurrency);");
   	mOut.genE ("        return (com.selberix.classes.Persistent) cobj.newJavaInstance();");
   	mOut.genE ("    }");



      }
      
      com.selberix.classes.JavaDoc.genOpenByQueryWithArgs (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
      outputStream ((GlobalCharacterStream)jdoc.value);

      	mOut.genE ("    public static java.util.Iterator openByQuery (com.selberix.objects.Database db, String condition, Object[] args) throws com.selberix.objects.CacheException {");
      	mOut.genE ("        return db.openByQuery (CACHE_CLASS_NAME, condition, args);");
      	mOut.genE ("    }");

      com.selberix.classes.JavaDoc.genOpenByQuery (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
      outputStream ((GlobalCharacterStream)jdoc.value);

     	mOut.genE ("    public static java.util.Iterator openByQuery (com.selberix.objects.Database db, String condition) throws com.selberix.objects.CacheException {");
      	mOut.genE ("        return db.openByQuery (CACHE_CLASS_NAME, condition);");
      	mOut.genE ("    }");


      com.selberix.classes.JavaDoc.genSaveObjects (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
      outputStream ((GlobalCharacterStream)jdoc.value);
      mOut.genE ("    public static void saveObjects (com.selberix.objects.Database db, java.util.Collection objects) throws com.selberix.objects.CacheException {");
      mOut.genE ("        db.saveObjects (CACHE_CLASS_NAME, objects);");
      mOut.genE ("    }");
    }

    // delete and _deleteId come in plain and concurrency forms; _deleteId forwards to delete.
    if (methodExists (cn, "%DeleteId")) {
      com.selberix.classes.JavaDoc.genDeleteWithId (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
      outputStream ((GlobalCharacterStream)jdoc.value);

      mOut.genE ("    public static void delete (com.selberix.objects.Database db, com.selberix.objects.Id id) throws com.selberix.objects.CacheException {");
      mOut.genE ("        ((com.selberix.cache.SysDatabase)db).deleteObject(CACHE_CLASS_NAME, id);");
      mOut.genE ("    }");



      com.selberix.classes.JavaDoc.genDeleteWithIdAndConcurrency (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
      outputStream ((GlobalCharacterStream)jdoc.value);

      mOut.genE ("    public static void delete (com.selberix.objects.Database db, com.selberix.objects.Id id, int concurrency) throws com.selberix.objects.CacheException {");
      mOut.genE ("        ((com.selberix.cache.SysDatabase)db).deleteObject(CACHE_CLASS_NAME, id, concurrency);");
      mOut.genE ("    }");
    
    
    
      com.selberix.classes.JavaDoc.genDeleteWithId (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
      outputStream ((GlobalCharacterStream)jdoc.value);
      
      mOut.genE ("    public static void _deleteId (com.selberix.objects.Database db, com.selberix.objects.Id id) throws com.selberix.objects.CacheException {");
      mOut.genE ("        delete(db, id);");
      mOut.genE ("    }");


      com.selberix.classes.JavaDoc.genDeleteWithIdAndConcurrency (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
      outputStream ((GlobalCharacterStream)jdoc.value);

      mOut.genE ("    public static void _deleteId (com.selberix.objects.Database db, com.selberix.objects.Id id, int concurrency) throws com.selberix.objects.CacheException {");
      mOut.genE ("        delete(db, id, concurrency);");
      mOut.genE ("    }");
    }


    if (methodExists (cn, "%ExistsId")) { 
      com.selberix.classes.JavaDoc.genExistsWithId (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
      outputStream ((GlobalCharacterStream)jdoc.value);

      mOut.genE ("    public static boolean exists (com.selberix.objects.Database db, com.selberix.objects.Id id) throws com.selberix.objects.CacheException {");
      mOut.genE ("        return ((com.selberix.cache.SysDatabase)db).existsObject(CACHE_CLASS_NAME, id);");
      mOut.genE ("    }");

      com.selberix.classes.JavaDoc.genExistsWithId (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags);
      outputStream ((GlobalCharacterStream)jdoc.value);

      // _existsId boxes the result of exists into a Boolean.
      mOut.genE ("    public static Boolean _existsId (com.selberix.objects.Database db, com.selberix.objects.Id id) throws com.selberix.objects.CacheException {");
      mOut.genE ("        return new Boolean(exists(db, id));");
      mOut.genE ("    }");
    }
    
    
  }

  public void
  doClassTerminator (CacheClassMetadata cc)
     throws CacheException
  {
    // Java-language methods and batch helpers are written last, before the closing brace that ends
    // the generated class.
    displayJavaMethods (cc);
    displayBulkInsert (cc);
    mOut.genE ("}");
  }

  public void
  doDefArg (CacheClassMetadata cc, CacheMethodMetadata meth, int i)
     throws CacheException
  {
    // Do nothing
  }

  public void
  doFileTerminator (CacheClassMetadata cc)
     throws CacheException
  {
  }

  /**
   * Writes complete In and Out getter methods for a stream property, choosing input/output stream
   * types for binary streams and reader/writer types for character streams. The generated bodies
   * use the ii_ and jj_ statics written by doIIJJ.
   */
  public void displayStream (String type, String mname, CacheFieldMetadata field) {
    String btype = null;
    String getter = null;
    String getter1 = null;
    String etype = null;
    
    if (mGenFlags.getIsInterface())
      return;

    if (field.isBinaryStream()) {
      etype = "com.selberix.objects.CacheInputStream";
      btype = "com.selberix.objects.CacheOutputStream";
      getter = "getInputStream";
      getter1 = "getOutputStream";
    }
    
    if (field.isCharacterStream()) {
      etype = "com.selberix.objects.CacheReader";
      btype = "com.selberix.objects.CacheWriter";
      getter = "getReader";
      getter1 = "getWriter";
    }

    
    mOut.genE ("    public " + etype + " get" + mname + "In() throws com.selberix.objects.CacheException {");
    mOut.genE ("        com.selberix.cache.Dataholder dh = mInternal.getProperty(ii_" + mname + ",");
    mOut.genE ("                                              jj_" + mname + ",");
    mOut.genE ("                                              com.selberix.objects.Database.RET_OBJECT,");
    mOut.genE ("                                              \"" + mname + "\");");
    mOut.genE ("        com.selberix.cache.CacheObject cobj = dh.getCacheObject();");
    mOut.genE ("        com.selberix.cache.SysDatabase db = mInternal.getDatabase();");
    mOut.genE ("        return (db." + getter + " (cobj));");
    mOut.genE ("    }");
    mOut.genE ("    public " + btype + " get" + mname + "Out() throws com.selberix.objects.CacheException {");
    mOut.genE ("        com.selberix.cache.Dataholder dh = mInternal.getProperty(ii_" + mname + ",");
    mOut.genE ("                                              jj_" + mname + ",");
    mOut.genE ("                                              com.selberix.objects.Database.RET_OBJECT,");
    mOut.genE ("                                              \"" + mname + "\");");
    mOut.genE ("        com.selberix.cache.CacheObject cobj = dh.getCacheObject();");
    mOut.genE ("        com.selberix.cache.SysDatabase db = mInternal.getDatabase();");
    mOut.genE ("        return (db." + getter1 + " (cobj));");
    mOut.genE ("    }");

  
  }
  

  public void
  displayGetPrototype (CacheClassMetadata cc, CacheFieldMetadata cc1, Holder ut, Holder type)
     throws CacheException
    {
      // Delegates with no extra modifiers and no abstract keyword.
      displayGetPrototype (cc, cc1, ut, type, "", false);
    }

  public void
  displayGetPrototype (CacheClassMetadata c, CacheFieldMetadata cc1, Holder ut, Holder ztype, String modifiers, boolean isInterface)
     throws CacheException
  {
    ObjectHandleHolder jdoc = new ObjectHandleHolder (null);
    String cn = c.getName(); 
    // Returns before touching the holders when the property has no getter; doGet checks the same
    // condition first.
    if (!cc1.hasGet()) return;
    String description = (String) mPropertyDescriptions.get (cc1.getName());

    String uname = cc1.getJavaName();
    ut.setValue (uname);
    String ctype = cc1.getJavaTypeName();
    String type = mDictionary.getType (ctype);
    type = stripPrimitive (cc1.isLiteral(true), type);
    ztype.setValue (type);
    // Streams get full In/Out methods from displayStream and no plain getter prototype.
    if (cc1.isStream()) {
      displayStream (type, uname, cc1);
      return;
    }
    // Old-style collections use the short collection class names; new-style lists become
    // java.util.List and true arrays java.util.Map.
    if (!mGenFlags.newCollections()) {
      // old-style collection properties are typed with the short collection class names
      if (cc1.isArrayOfDatatypes())
	type = "ArrayOfDataTypes";
      else if (cc1.isListOfDatatypes())
	type = "ListOfDataTypes";
      else if (cc1.isArrayOfObjects())
	type = "ArrayOfObjects";
      else if (cc1.isListOfObjects())
	type = "ListOfObjects";
    }
    else {
      if (cc1.isList())
	type = "java.util.List";
      else if (cc1.isTrulyArray())
	type = "java.util.Map";
    }
    // Written again because the collection mapping may have changed the type; doGet reads it back
    // for the cast.
    ztype.setValue (type);
    // The suffix closes the prototype line, with "{" when a body follows or ";" when it does not,
    // so calcException decides the shape of the member.
    String exception = calcException();

    com.selberix.classes.JavaDoc.genGetMethod (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags, uname, type, description);
    outputStream ((GlobalCharacterStream)jdoc.value);

    mOut.genE ("    public " + (isInterface ? "abstract " : "") + type + " " + modifiers + "get" + uname + "() " + exception);

  }

  
  public void
  doGet (CacheClassMetadata cc, CacheFieldMetadata cc1)
     throws CacheException
  {
	Object type1 = null;
	Object uname1 = null;
	Object ctype1 = null;

    // Getters are instance members, so EJB home output skips them.
    if (notDisplayed (false)) return;

    // Calculated properties only get a getter when one is defined for them.
    if (cc1.isCalculated() && !cc1.definedGet())
      return;
    if (!cc1.hasGet()) return;
    
    Holder ut = new Holder (null);
    Holder type = new Holder (null);
    displayGetPrototype (cc, cc1, ut, type);
    // displayGetPrototype already wrote complete stream methods, so nothing is added.
    if (cc1.isStream()) return;
    type1 = type.getValue();
    uname1 = ut.getValue();

    // When the property's getter is a method, the generated body only calls "<name>Get()".
    if (!mGenFlags.getIsInterface() && !cc1.isCalculated() && cc1.hasGetAsMethod()) {
      mOut.genE ("        return " + uname1 + "Get();");
      mOut.genE ("    }");
      return;
    } 
    
    if (((String)type1).equals ("GlobalBinaryStream") || 
	((String)type1).equals ("GlobalCharacterStream")
	) {
      return;
    }

    String accessor = mDictionary.getAccessor (cc1.getGetAccessorName());
    // Without bodies only the prototype stays in the output.
    if (!mHasBody) return;

    // Literal properties come back as primitive Dataholders, others as object references.
    String retType = cc1.isLiteral() ? "RET_PRIM" : "RET_OBJECT";
    mOut.genE ("        com.selberix.cache.Dataholder dh = mInternal.getProperty(ii_" + uname1 + ",");
    mOut.genE ("                                                jj_" + uname1 + ",");
    mOut.genE ("                                                com.selberix.objects.Database." + retType + ",");
    mOut.genE ("                                                \"" + cc1.getName() + "\");");
    
    if (cc1.isLiteral() && !cc1.isStream()) {
      boolean isLiteral = cc1.isLiteral ();
      mDictionary.getType (cc1.getJavaTypeName());
      String cachetype = cc1.getDeclaredType();
      // Without a declared type the dictionary's accessor for the getter name is used. With one,
      // the accessor for that type is used, and a null or empty accessor falls back to getObject
      // with a cast.
      if (cachetype == null || cachetype.equals("")) {
	mOut.genE ("       return dh." + accessor + ";");
      } else {
	if (!isLiteral) {
	  mOut.genE ("       return ("+ cachetype + ")dh.getObject(\"" +cachetype + "\");");
	} else {
	  String accessor1 = mDictionary.getAccessor (cachetype, cc1.getGetter());
	  if (accessor1 == null || accessor1.equals("")) {
	    mOut.genE ("       return (" + cachetype + ")dh.getObject(\"" + cachetype + "\");");
	  } else {
	    mOut.genE ("       return dh." + accessor1 + ";");
	  }
	}
      }
    }
    else {
      // Object properties are turned into Java wrappers through newJavaInstance, with null when
      // the server returns none.
      mOut.genE ("        com.selberix.cache.CacheObject cobj = dh.getCacheObject();");
      mOut.genE ("        if (cobj == null)");
      mOut.genE ("            return null;");
      mOut.genE ("        return (" + type1 + ")(cobj.newJavaInstance());");
    }
    
    mOut.genE ("    }");
    mOut.genE ("");
  }

  public void
  doGetDefinition (CacheClassMetadata cc, CacheFieldMetadata cc1)
     throws CacheException
  {
    // Do nothing
  }

  public void
  doIIJJ (CacheClassMetadata c, CacheFieldMetadata cc1)
     throws CacheException
  {
    // Writes the ii_, jj_ and kk_ statics that the getters, setters and the generated check method
    // pass to the server.
    if (mGenFlags.getIsInterface())
      return;

    String uname = cc1.getJavaName();
    // A property whose II is 0 gets neither statics nor a check method.
    if (cc1.getII() == 0)
      return;
    mOut.genE ("    private static int ii_" + uname + " = " + cc1.getII()  + ";");
    mOut.genE ("    private static int jj_" + uname + " = " + cc1.getJJ()  + ";");
    mOut.genE ("    private static int kk_" + uname + " = " + cc1.getKK()  + ";");
    
    ObjectHandleHolder jdoc = new ObjectHandleHolder (null);
    com.selberix.classes.JavaDoc.genCheckPropNameValid (mDB, c.getName(), jdoc, mGenFlags.mDocumaticPort, mFlags, uname);
    outputStream ((GlobalCharacterStream)jdoc.value);

    mOut.genE ("    public static void check" + uname + "Valid (com.selberix.objects.Database db) throws com.selberix.objects.CacheException {");
    // The generated check uses the server property name, which may differ from the Java name used
    // in the static names.
    mOut.genE ("        checkZobjValid(db, CACHE_CLASS_NAME, \"" + cc1.getName() + "\",ii_" + uname + ", jj_" + uname + ", kk_" + uname + ");");
    mOut.genE ("    }");
    
  }

  public void
  doMethodIntroducer (CacheClassMetadata cc, CacheMethodMetadata meth)
     throws CacheException
  {
  }

  public void
  doMethodInvoke (CacheClassMetadata cc, CacheMethodMetadata meth)
     throws CacheException
  {
    if (mGenFlags.getIsInterface())
      return;

    // A signature conflict with the left-most superclass turns the body into a runtime throw, so
    // no call is made.
    if (meth.hasSignatureConflict()) {
      mOut.genE ("        throw new com.selberix.objects.CacheException(\"We cannot invoke this method since there is a conflict between the method " + meth.getName() + " in this class " + cc.getName() + " and its left-most super " + cc.getSuperclass ().getName() + "\");");
      return;
    }

    
    int count = countNumberRefs (meth);
    boolean isc = meth.isClassMethod();
    String str2 = "";
    // 0: no return value, 4: object return value
    if (meth.getJavaReturnElement().getClientTypeId() == 0)
      str2 = "com.selberix.objects.Database.RET_NONE";
    else if (meth.getJavaReturnElement().getClientTypeId() != 4)
      str2 = "com.selberix.objects.Database.RET_PRIM";
    else
      str2 = "com.selberix.objects.Database.RET_OBJECT";
      
    // Class methods are run through db with CACHE_CLASS_NAME, instance methods through mInternal.
    String m2 = isc ? "((com.selberix.cache.SysDatabase)db).runClassMethod(CACHE_CLASS_NAME," : 
      "mInternal.runInstanceMethod(";
    // With references, res is an array and _refs is passed so the server returns the referenced
    // values after the return value.
    mOut.genE ("        com.selberix.cache.Dataholder" + (count > 0 ? "[]" : "") + " res=" + m2 + "\"" + meth.getName() + "\"," + (count > 0 ? "_refs," : "") + "args," + str2 + ");");

    
  }

  public void
  doMethodsPreamble (CacheClassMetadata cc)
     throws CacheException
  {
    // Do nothing
  }

    public void
doPropertiesPreamble (CacheClassMetadata cc)
    throws CacheException
{
}


  public void
  doPrototypeArgument (CacheClassMetadata cc, CacheMethodMetadata meth, int i)
     throws CacheException
  {

    boolean isc = meth.isClassMethod();
    String mname = meth.getName();
    String uname = meth.getJavaName();
    String cc1 = cc.getName();
    int j = i;
    if (notDisplayed (isc))
      return;

    // For static class methods doPrototypeIntroducer already wrote the db parameter, so the first
    // argument also needs a leading comma.
    if (i == 0 && isc && !mEJB)
      mOut.gen (", ");

    if (i != 0)
      mOut.gen (", ");
    
    CacheArgumentMetadata [] args = (CacheArgumentMetadata [])meth.getArgumentTypes ();
    // For the collection methods listed in swapArgs, positions 1 and 2 trade places: when i is 1
    // the prototype shows args[2].
    if (swapArgs (cc1, mname) && swapArgs(cc1, mname)) {
      if (i == 1)
	j = 2;
      else if (i == 2)
	j = 1;

    }
    // The Java type comes from mDictionary, and the name is the argument's Java name.
    String type = mDictionary.getType (args[j].getJavaTypeName());
    String name = args[j].getJavaName();
    mOut.gen (type + " " + name);
    
  }

  public void
  doPrototypeArgumentDoc (CacheClassMetadata cc, CacheMethodMetadata meth, int i)
     throws CacheException
  {
    String cc1 = cc.getName();
    CacheArgumentMetadata [] args = (CacheArgumentMetadata [])meth.getArgumentTypes ();

    boolean isc = meth.isClassMethod();
    String mname = meth.getName();
    if (notDisplayed (isc))
      return;

 
    int j = i;
    if (swapArgs (cc1, mname) && swapArgs(cc1, mname)) {
      if (i == 1)
	j = 2;
      else if (i == 2)
	j = 1;

    }
    CacheArgumentMetadata arg = args[i];

    // Writes one @param line with the argument's Java name and Java type.
    mOut.genE ("     @param " + arg.getJavaName() + " represented as " + mDictionary.getType (arg.getJavaTypeName()));
    
  }

  public void
  doPrototypeDefaultDoc (CacheClassMetadata cc, CacheMethodMetadata meth, int i)
     throws CacheException
  {
    String cc1 = cc.getName();
    CacheArgumentMetadata [] args = (CacheArgumentMetadata [])meth.getArgumentTypes ();

    boolean isc = meth.isClassMethod();
    String mname = meth.getName();
    if (notDisplayed (isc))
      return;

 
    int j = i;
    if (swapArgs (cc1, mname) && swapArgs(cc1, mname)) {
      if (i == 1)
	j = 2;
      else if (i == 2)
	j = 1;

    }
    CacheArgumentMetadata arg = args[i];

    // Writes the argument's server-side name and default value text into the method comment.
    mOut.genE ("     default argument " + arg.getName() + " set to " + arg.getDefaultValueString());
    
  }


  public void
  doPrototypeIntroducer (CacheClassMetadata cc, CacheMethodMetadata meth)
     throws CacheException
  {
    boolean isc = meth.isClassMethod();
    String mname = meth.getName();
    String uname = meth.getJavaName();

    if (notDisplayed (isc))
      return;


    String type;
    // Status and no-return methods are generated as void; doBodyTerminator parses the status
    // instead of returning it.
    int clientTypeId = meth.getJavaReturnElement().getClientTypeId();
    // 11: status, 0: none
    if (clientTypeId == 11 || clientTypeId == 0)
      type = "void";
    else  
      
      type = mDictionary.getType (meth.getJavaReturnElement().getJavaTypeName());

    String sm = "";

    // Outside EJB mode class methods become static and take the database as their first parameter.
    if (!mEJB && isc)
      sm = "static ";

    // Leaves the parameter list open; the argument hooks add the rest and doPrototypeTerminator
    // closes it.
    mOut.gen ("    public " + sm + type + " " + uname + " (" + ((isc && !mEJB) ? "com.selberix.objects.Database db" : ""));

  }

  public void
  doPrototypeIntroducerDoc (CacheClassMetadata cc, CacheMethodMetadata meth, CacheClassMetadata rootClass)
     throws CacheException
  {
    boolean isc = meth.isClassMethod();
    String mname = meth.getName();
    String uname = meth.getJavaName();

    if (notDisplayed (isc))
      return;

      
    // Opens the method comment, which doPrototypeTerminatorDoc closes.
    mOut.genE ("    /**");
    mOut.genE ("     <p>Runs method " + uname + " in Cache.</p>");
    // Depends on doClassIntroducer having loaded the description map for this class.
    String description = (String) mMethodDescriptions.get (mname);
    if (description != null && !description.equals (""))
      mOut.genE ("     <p>Description: " + description + "</p>");
    if (isc && !mEJB)
      mOut.genE ("     @param db represented as com.selberix.objects.Database");

  }



  public void
  doPrototypeTerminator (CacheClassMetadata cc, CacheMethodMetadata meth)
     throws CacheException
  {

    boolean isc = meth.isClassMethod();
    String mname = meth.getName();
    String uname = meth.getJavaName();


    // The checks run in order and the first match ends the prototype: Java-language methods
    // declare no exception, and concrete output opens a body. Interface output ends with a
    // semicolon, and the EJB cases follow.
    if (!mEJB && meth.isJavaMethod()) {
      mOut.genE (") {");
      return;

    }

    if (!mEJB && !mGenFlags.getIsInterface()) {
      mOut.genE (") throws com.selberix.objects.CacheException {");
      return;
    }

    if (!mEJB && mGenFlags.getIsInterface()) {
      mOut.genE (") throws com.selberix.objects.CacheException;");
      return;
    }

    if (mEJB && mHasBody) {
      mOut.genE (") {");
      return;
    }

    if (notDisplayed (isc))
      return;

    // The EJB remote and local forms are both checked after notDisplayed, so at most one of the
    // two lines is written.
    if (!mLocal)
      mOut.genE (") throws RemoteException;");

    if (mLocal) 
      mOut.genE(");");

  }

  public void
  doPrototypeTerminatorDoc (CacheClassMetadata cc, CacheMethodMetadata meth, int num_args)
     throws CacheException
  {

    boolean isc = meth.isClassMethod();
    String cc1 = cc.getName();
    String mname = meth.getName();
    String uname = meth.getJavaName();

    if (notDisplayed (isc))
      return;

    // Java-language methods get no @throws line, matching their prototype.
    if (!meth.isJavaMethod()) {
    mOut.genE ("     @throws com.selberix.objects.CacheException if any error occured while running the method.");
    }

    
    int nargs = meth.getArgumentTypes().length;
    // When the prototype showed fewer arguments than the method has, a @see to the full signature
    // is added. For a class method with three arguments and num_args 2 this gives "@see
    // #Name(com.selberix.objects.Database,T0,T1,T2)", with positions 1 and 2 swapped for swapArgs
    // methods.
    if (nargs != num_args) {
      mOut.gen ("     @see #" + uname + "(");
      String separator = "";
      if (isc && !mEJB) {
        mOut.gen ("com.selberix.objects.Database");
        separator = ",";
      }
      CacheArgumentMetadata [] args = (CacheArgumentMetadata [])meth.getArgumentTypes ();
      String type;
      for (int i = 0; i < nargs; i++) {
        int j = i;
        if (swapArgs (cc1, mname)) {
          if (i == 1)
	    j = 2;
          else if (i == 2)
	    j = 1;
        }
        CacheArgumentMetadata arg = args[j];
        type = mDictionary.getType (arg.getJavaTypeName());
        mOut.gen (separator + type );
        separator = ",";
      }
      mOut.genE (")");
    } 

    // Class and namespace are percent-encoded at a leading '%' before they go into the
    // documentation link.
    String hcn = htmlTransform (cc1);
    String mns = htmlTransform (mCommentNameSpace);
    String mlx  = mHost;
    mOut.genE ("     @see <a href = \"http://" + 
	     mGenFlags.mDocumaticHost + ":" + mGenFlags.mDocumaticPort + "/csp/documatic/%25CSP.Documatic.cls?APP=1&PAGE=CLASS&LIBRARY=" + mns + 
      "&CLASSNAME=" + hcn + "#" + mname + "\"> Method " + mname + "</A>");
    mOut.genE ("    */");
  }
  public void
  doQueryMethod (CacheClassMetadata cc, CacheQueryMetadata meth)
     throws CacheException {
    // Writes a documented static factory returning a CacheQuery built from the query's procedure
    // name, parameter count and a count derived from the default arguments.
    mOut.genE ("    /**");
    mOut.genE ("     <p>Returns a CallableStatement for query " + meth.getName() + ".</p>");
    mOut.genE ("     @param db represented as com.selberix.objects.Database");
    mOut.genE ("     @throws com.selberix.objects.CacheException if any error occured while running the method.");
    mOut.genE ("    */");
    int i = 1;
    String proc;
    int dummy;
    int rc;
    String[] defs = meth.getDefaultArgs ();
    // Counts consecutive empty-string defaults from index 1. For {x, "", "", "a"} the loop stops
    // at i = 4, giving rc = 3; for {x, "a"} it stops at i = 2, giving rc = 1. A null entry also
    // stops the loop.
    for (i = 2; i <= defs.length; i++) {
      if (defs [i-1] != null && defs [i-1].equals(""))
	continue;
      break;
    }
    // With fewer than two defaults rc is 0 whatever the loop left in i.
    if (defs.length > 1)
      rc = i - 1;
    else
      rc = 0;
    mOut.genE ("    public static com.selberix.objects.CacheQuery query_" + meth.getName() + 
	       " (com.selberix.objects.Database db) throws com.selberix.objects.CacheException {");
    proc = meth.getProcName();
    dummy = meth.getNumberOfParameters();
 
    mOut.genE ("        return new com.selberix.objects.CacheQuery(db, \"" + proc + "\", " + dummy + ", " + rc + ");");
    mOut.genE ("    }");
    mOut.genE ("");

  }


  public void
  doRefPreInvoke (CacheClassMetadata cc, CacheMethodMetadata meth, int i )
     throws CacheException
  {

  }


  public boolean notProjectMethod (CacheClassMetadata cc, CacheMethodMetadata meth) 
    throws CacheException {

  // Outside interface mode every method is projected. In interface mode only instance methods
  // defined in this class stay, and class methods and inherited methods are dropped.
  if (!mGenFlags.getIsInterface()) return false;
  if (meth.isClassMethod()) return true;
  if (meth.isDefinedInClass()) return false;
  return true;
}


  public void
  displaySetPrototype (CacheClassMetadata c, CacheFieldMetadata cc1, Holder ut, Holder type)
     throws CacheException
    {
      // Delegates with no extra modifiers and no abstract keyword.
      displaySetPrototype (c, cc1, ut, type, "", false);
    }

  public void
  displaySetPrototype (CacheClassMetadata c, CacheFieldMetadata cc1, Holder ut, Holder ztype, String modifiers, boolean isInterface)
     throws CacheException
  {
    ObjectHandleHolder jdoc = new ObjectHandleHolder (null);
    String cn = c.getName();
    // Setter prototypes are gated on hasSet, which doSet also checks before calling this.
    if (!cc1.hasSet()) return;
    String description = (String) mPropertyDescriptions.get (cc1.getName());

    String uname = cc1.getJavaName();
    ut.setValue (uname);
    String ctype = cc1.getJavaTypeName();
    String type = mDictionary.getType (ctype);
    type = stripPrimitive (cc1.isLiteral(true), type);
    ztype.setValue (type);
    // Stream-typed properties get no setter prototype; the check is on the mapped type name before
    // collection mapping.
    if (type.equals ("GlobalBinaryStream") || 
	type.equals ("GlobalCharacterStream")
	) {
      return;
    }
    // Same collection typing as the getter, so getter and setter agree on the type.
    if (!mGenFlags.newCollections()) {
      // old-style collection properties are typed with the short collection class names
      if (cc1.isArrayOfDatatypes())
	type = "ArrayOfDataTypes";
      else if (cc1.isListOfDatatypes())
	type = "ListOfDataTypes";
      else if (cc1.isArrayOfObjects())
	type = "ArrayOfObjects";
      else if (cc1.isListOfObjects())
	type = "ListOfObjects";
    }
    else {
      if (cc1.isList())
	type = "java.util.List";
      else if (cc1.isTrulyArray())
	type = "java.util.Map";
    }
    ztype.setValue (type);

    String exception = calcException();

    com.selberix.classes.JavaDoc.genSetMethod (mDB, cn, jdoc, mGenFlags.mDocumaticPort, mFlags, uname, type, description);
    outputStream ((GlobalCharacterStream)jdoc.value);

    // The setter always takes one argument named value, which the generated body wraps into a
    // Dataholder.
    mOut.genE ("    public " + (isInterface ? "abstract " : "") + "void " + modifiers + "set" + uname + "(" + type + " value) " + exception);

}

  public void
  doSet (CacheClassMetadata cc, CacheFieldMetadata cc1)
     throws CacheException
   {
    if (notDisplayed (false)) return;
    // With new-style collections, list and array properties get no setter and are changed through
    // the collection returned by the getter.
    if (mGenFlags.newCollections () && (cc1.isTrulyArray() || cc1.isList()))
      return;
    if (!cc1.hasSet()) return;
    if (cc1.isStream()) return;

    Holder ut = new Holder (null);
    Holder type = new Holder (null);
    displaySetPrototype (cc, cc1, ut, type);
    String type1 = (String)type.getValue ();
    String uname1 = (String)ut.getValue ();
    
      
    // When the setter is a method, the body only calls "<name>Set(value)".
    if (!mGenFlags.getIsInterface() && cc1.hasSetAsMethod()) {
      mOut.genE ("        " + uname1 + "Set(value);");
      mOut.genE ("    }");
      return;
    } 
    if (!mHasBody) return;


    String retType = cc1.isLiteral() ? "RET_PRIM" : "RET_OBJECT";
    retType = "com.selberix.objects.Database." + retType;


    String mn = null;
    int ct = cc1.getClientTypeId();
    // 19: Fileman date, 20: Fileman timestamp
    if (ct != 19 && ct != 20) {
      mOut.genE ("        com.selberix.cache.Dataholder dh = new com.selberix.cache.Dataholder (value);");
    } else {
      if (ct == 19)
	mn = "createFilemanDate";
      if (ct == 20)
	mn = "createFilemanTimestamp";
      mOut.genE ("        com.selberix.cache.Dataholder dh = com.selberix.cache.Dataholder." + mn + " (value);");
    }

    // Passes the ii_, jj_ and kk_ statics from doIIJJ together with the server property name and
    // the value holder.
    mOut.genE ("        mInternal.setProperty(ii_" + uname1 + ", jj_" + uname1 + ",kk_" + uname1 + ", " + retType + ", \"" + cc1.getName() + "\", dh);");

    mOut.genE ("        return;");
    mOut.genE ("    }");
    mOut.genE ("");

    
  }

  public void
  doSetDefinition (CacheClassMetadata cc, CacheFieldMetadata cc1)
     throws CacheException
  {
    // Do nothing
  }

  public void
  doStoredProcedureMethod (CacheClassMetadata cc, CacheMethodMetadata meth)
     throws CacheException {



    // Becomes true when the call has any out parameter, which makes the generated code wrap
    // preparation in a try/catch.
    boolean dummy = false;
    String proc = meth.getStoredProcName ();
    mOut.resetIndent();
    mOut.inc ();
    mOut.genE ("    /**");
    mOut.genE ("     <p>Returns a CallableStatement for stored procedure " + proc + ".</p>");
    String mname = meth.getName();
    String description = (String) mMethodDescriptions.get (mname);
    if (description != null && !description.equals(""))
      mOut.genLn ("     <p>Description: " + description + "</p>");

    if (meth.isClassMethod() && !mEJB)
      mOut.genE ("     @param db represented as com.selberix.objects.Database");
    if (!meth.isJavaMethod()) {
    mOut.genE ("     @throws com.selberix.objects.CacheException if any error occured while running the method.");
    }
    String hcn = htmlTransform (cc.getName());
    String mns = htmlTransform (mCommentNameSpace);
    String mlx  = mHost;
    mOut.genE ("     @see <a href = \"http://" + 
	     mGenFlags.mDocumaticHost + ":" + mGenFlags.mDocumaticPort + "/csp/documatic/%25CSP.Documatic.cls?APP=1&PAGE=CLASS&LIBRARY=" + mns + 
      "&CLASSNAME=" + hcn + "#" + mname + "\"> Method " + mname + "</A>");
    mOut.genE ("    */");
    mOut.genLn ("public static java.sql.CallableStatement prepare_" + proc + "(com.selberix.objects.Database db) throws com.selberix.objects.CacheException {");
    mOut.inc ();
    mOut.genLn ("java.sql.CallableStatement statement = null;");


    int clientTypeId = meth.getJavaReturnElement().getClientTypeId();
    // A value-returning procedure gets "? = " so its result becomes out parameter 1.
    String asq = "? = ";
    // 11: status, 0: none; anything else is returned as first out parameter
    if (clientTypeId != 11 &&
      clientTypeId != 0) {
      dummy = true;
    } else
      asq = "";
    String cc1 = "";
    String cc2 = "";
    CacheArgumentMetadata [] args = (CacheArgumentMetadata [])meth.getArgumentTypes ();
    // One placeholder per argument except SQLProcContext arguments, which are not passed in the
    // call text.
    for (int ii = 0; ii < args.length; ii++) {
      CacheArgumentMetadata arg = args[ii];
      if (arg.getJavaTypeName().equals ("SQLProcContext") || arg.getJavaTypeName().equals ("com.selberix.classes.SQLProcContext"))
	continue;
      cc1 += cc2 + "?";
      cc2 = " , ";
    }

    int r = 1;
    
    for (int ii = 0; ii < args.length; ii++) {
      CacheArgumentMetadata arg = args[ii];
      if (arg.getJavaTypeName().equals ("SQLProcContext") || arg.getJavaTypeName().equals ("com.selberix.classes.SQLProcContext"))
	continue;
      if (arg.isByReference())
	dummy = true;
      r++;
    }

    if (dummy) {
      mOut.genLn ("try {");
      mOut.inc ();
    }
    // For a value-returning procedure with two passed arguments this gives "{? =  call
    // Schema.Proc(? , ?) }".
    mOut.genLn ("statement = db.prepareCall(\"{" + asq + " call " + cc.getSchemaName() + "." + proc + "(" + cc1 + ") }\");");

    int jj;
    if (clientTypeId != 11 &&
      clientTypeId != 0) {
      // jj shifts argument positions by one when parameter 1 is the return value.
      jj = 1;
      CacheElementInfo el = meth.getJavaReturnElement();
      mOut.genLn ("statement.registerOutParameter(1, " + getJDBCString (el.getJDBCType ()) + ");");
    } else {
      jj = 0;
    }
    int dummy2 = 1;
    for (int ii = 0; ii < args.length; ii++) {
      CacheArgumentMetadata arg = args[ii];
      if (arg.getJavaTypeName().equals ("SQLProcContext") || arg.getJavaTypeName().equals ("com.selberix.classes.SQLProcContext"))
	continue;
      if (arg.isByReference()) {
	// Out positions count only passed arguments: with a return value, a by-reference second
	// argument is registered at 1 + 2 = 3.
	mOut.genLn ("statement.registerOutParameter(" + (jj + dummy2) + ", " + getJDBCString (arg.getJDBCType()) + ");");
	dummy = true;
      }
      dummy2++;
    }


    // The catch turns SQLException into CacheException, matching the generated method's throws
    // clause.
    if (dummy) {
      mOut.dec ();
      mOut.genLn ("}");
      mOut.genLn ("catch (java.sql.SQLException x) {");
      mOut.inc ();
      mOut.genLn ("throw new com.selberix.objects.CacheException(x, \"Failed to prepare stored procedure " + proc + "\");");
      mOut.dec ();
      mOut.genLn ("}");
    }

    mOut.genLn ("return statement;");


    mOut.dec ();
    mOut.genLn ("}");
    mOut.genLn ("");



    }


  private String[] getReferences (String className) 
throws CacheException {
 
	// The stored procedure fills the holder with the class references; a null list gives an empty
	// array.
	SysListHolder llist = new SysListHolder (null);
	CPPStoredProc.getClassReferences (mDB, className, llist, 2, true);
	SList refs = llist.value;
	int ll = 0;
	if (refs != null)
	  ll = refs.size();
	String [] result = new String[ll];
	for (int i = 0; i < result.length; i++)
	  result [i] = (String)refs.get (i);
	return result;
}

  public String transformIfCollection (CacheClassMetadata cc)
    throws CacheException
  {
    String result;
    // binarySearch requires mCollectionNames to stay sorted; for example "%Library.ArrayOfObjects"
    // gives "SysArrayOfObjects", and "User.Person" gives "Person".
    int asint = Arrays.binarySearch (mCollectionNames, cc.getName());
    if (asint >= 0)
      result = mTransformedNames [asint];
    else
      result = shortName (cc.getName());

    return result;
  }

  public String
  javaSuperClassName (String s)
     throws CacheException
  {
    CallableStatement temp = null;
    // Out parameter 1 carries a status, checked with parseStatus before out parameter 3 is read as
    // the result.
    String callState = "{?=call %Library.CPPStoredProc_getJavaSuperClassName(?,?)}";
    String result;

    try {
      temp = mCon.prepareCall (callState);
      temp.registerOutParameter (1, Types.BINARY);
      temp.setString (2, s);
      temp.registerOutParameter (3, Types.VARCHAR);
      temp.execute();
      byte[] bytereturn = temp.getBytes(1);
      StatusCode sc = new StatusCode (bytereturn, mDB);
      mDB.parseStatus (sc);
      result = temp.getString(3);
    } 
    catch (java.sql.SQLException e) {
      // Only the message of the SQLException is kept in the CacheException.
      throw new CacheException (e.getMessage());
    }
    finally {
      // The statement is closed on every path; a failure to close also becomes a CacheException.
      try {
	if (temp != null)
	  temp.close();
      }
      catch (java.sql.SQLException e) {
	throw new CacheException (e.getMessage());
      }
    }



    return result;
  }

  public static String
  shortName (String name)
  {
    String mname;
    // "a.b.Person" gives "Person"; a name without a dot is returned as it is.
    int index = name.lastIndexOf ('.');
    if (index != -1)
      mname = name.substring (index + 1);
    else
      mname = name;
    return mname;
  }

  public static String
  packageName (String name)
  {
    String mname;
    // "a.b.Person" gives "a.b"; a name without a dot falls back to "com.selberix.classes".
    int index = name.lastIndexOf ('.');
    if (index != -1)
      mname = name.substring (0, index);
    else
      mname = "com.selberix.classes";
    return mname;
  }


  public static String
    stripPrimitive (boolean isLiteral, String type) {
    // Returns type as given; isLiteral does not affect the result.
    String result = type;
    return result;


  }

  public boolean
isDerivedFrom (String what, String from)
  throws CacheException
{
  CallableStatement temp = null;
  // Same status-then-result pattern as javaSuperClassName, with the boolean answer in out
  // parameter 4.
  String callState = "{?=call %Library.CPPStoredProc_IsDerivedFrom(?,?,?)}";
  boolean result;

  try {
    temp = mCon.prepareCall (callState);
    temp.registerOutParameter (1, Types.BINARY);
    temp.setString (2, what);
    temp.setString (3, from);
    temp.registerOutParameter (4, Types.BOOLEAN);
    temp.execute();
    byte[] bytereturn = temp.getBytes(1);
    StatusCode sc = new StatusCode (bytereturn, mDB);
    mDB.parseStatus (sc);
    result = temp.getBoolean(4);
    
  } 
  catch (java.sql.SQLException e) {
    throw new CacheException (e.getMessage());
  }
  finally {
    try {
      if (temp != null)
	temp.close();
    }
    catch (java.sql.SQLException e) {
      throw new CacheException (e.getMessage());
    }
    
  }
  
  return result;
}


public boolean  
methodExists (String what, String methodName)
  throws CacheException
{  
  CallableStatement temp = null;
  // Asks the server whether the class has the method; generateConstructors uses this for every
  // optional helper.
  String callState = "{?=call %Library.CPPStoredProc_MethodExists(?,?,?)}";
  boolean result;

  try {
    temp = mCon.prepareCall (callState);
    temp.registerOutParameter (1, Types.BINARY);
    temp.setString (2, what);
    temp.setString (3, methodName);
    temp.registerOutParameter (4, Types.BOOLEAN);
    temp.execute();
    byte[] bytereturn = temp.getBytes(1);
    StatusCode sc = new StatusCode (bytereturn, mDB);
    mDB.parseStatus (sc);
    result = temp.getBoolean(4);
    
  } 
  catch (java.sql.SQLException e) {
    throw new CacheException (e.getMessage());
  }
  finally {
    try {
      if (temp != null)
	temp.close();
    }
    catch (java.sql.SQLException e) {
      throw new CacheException (e.getMessage());
    }
    
  }

  
  return result;
}

public boolean
methodDefined (String classname, String methodName)
throws CacheException
{
  CallableStatement temp = null;
  // Same call shape as methodExists but against the MethodDefined stored procedure.
  String callState = "{?=call %Library.CPPStoredProc_MethodDefined(?,?,?)}";
  boolean result;
  
  try {
    temp = mCon.prepareCall (callState);
    temp.registerOutParameter (1, Types.BINARY);
    temp.setString (2, classname);
    temp.setString (3, methodName);
    temp.registerOutParameter (4, Types.BOOLEAN);
    temp.execute();
    byte[] bytereturn = temp.getBytes(1);
    StatusCode sc = new StatusCode (bytereturn, mDB);
    mDB.parseStatus (sc);
    result = temp.getBoolean(4);
    
  } 
  catch (java.sql.SQLException e) {
    throw new CacheException (e.getMessage());
  }
  finally {
    try {
      if (temp != null)
	temp.close();
    }
    catch (java.sql.SQLException e) {
      throw new CacheException (e.getMessage());
    }
    
  }
  
  return result;

}

public HashMap
getPropertyDescriptions (String objectName)
  throws CacheException
{
  PreparedStatement temp = null;
  ResultSet rs = null;
  // Selects each compiled property of the class with its description; a null description is stored
  // as "" so callers only test for empty.
  String callState = "Select Name, Description From %Dictionary.CompiledProperty WHERE parent=?";
  HashMap result = new HashMap();
  
  try {
    temp = mCon.prepareStatement (callState);
    temp.setString (1, objectName);
    rs = temp.executeQuery();
    while (rs.next()) {
      String name = rs.getString(1);
      String description = rs.getString(2);
      if (description == null)
	description = "";
      result.put (name, description);
    }
  } 
  catch (java.sql.SQLException e) {
    throw new CacheException (e.getMessage());
  }
  finally {
    try {
      if (temp != null)
	temp.close();
      if (rs != null)
	rs.close();
    }
    catch (java.sql.SQLException e) {
      throw new CacheException (e.getMessage());
    }
    
  }
  
  return result;

}

public HashMap
getMethodDescriptions (String objectName)
  throws CacheException
{
  PreparedStatement temp = null;
  ResultSet rs = null;
  // Same as getPropertyDescriptions but over compiled methods, feeding mMethodDescriptions.
  String callState = "Select Name, Description From %Dictionary.CompiledMethod WHERE parent=?";
  HashMap result = new HashMap();

  try {
    temp = mCon.prepareStatement (callState);
    temp.setString (1, objectName);
    rs = temp.executeQuery();
    while (rs.next()) {
      String name = rs.getString(1);
      String description = rs.getString(2);
      if (description == null)
	description = "";
      result.put (name, description);
    }
  } 
  catch (java.sql.SQLException e) {
    throw new CacheException (e.getMessage());
  }
  finally {
    try {
      if (temp != null)
	temp.close();
      if (rs != null)
	rs.close();
    }
    catch (java.sql.SQLException e) {
      throw new CacheException (e.getMessage());
    }
    
  }

  return result;
}



  public String
  getHost() {
    return mHost;
  }

  public String
  getPort() {
    return mPort;
  }

  public String
  getNameSpace() {
    return mNameSpace;
  }

  public String
  getCommentNameSpace() {
    return mCommentNameSpace;
  }


  
  private boolean notDisplayed (boolean isc) {
    // Session-bean home output hides everything; home output hides instance members, and remote
    // output hides class methods.
    if (mIsSessionBean && mHome) 
      return true;

    if (!isc && mHome)
      return true;

    if (isc && mRemote)
      return true;

    return false;
   
  }

  /**
   * Mutable slot for passing the Java name and mapped type back out of the prototype methods to
   * doGet and doSet.
   */
  private class Holder {
    public Object mValue;
    public Holder (Object value) {
      mValue = value;
    }
    public Object getValue () {
      return mValue;
    }
    public void setValue (Object value) {
      mValue = value;
    }
  }

  /**
   * Returns the text that ends a property prototype, taking the first matching case. Interface
   * output ends with a semicolon, and plain concrete output ends with "throws
   * com.selberix.objects.CacheException {" so a body follows. The EJB and CMP cases pick a throws
   * clause, ";" or "{".
   */
  public String
calcException () {
if (mGenFlags.getIsInterface())  
  return "throws com.selberix.objects.CacheException;";

 if (mIsSessionBean && !mHasBody && mLocal)
     return "throws EJBException;";

     if (mCMP && !mHasBody && !mLocal)
       return "throws RemoteException;";
     if (mCMP && !mHasBody && mLocal)
       return "throws EJBException;";
     if (mCMP && mHasBody)
       return ";";

     if (mEJB && !mHasBody && !mLocal)
       return "throws RemoteException;";
     if (mEJB && !mHasBody && mLocal)
       return "throws EJBException;";
     if (mEJB && mHasBody)
       return "{";
     if (!mEJB)
       return "throws com.selberix.objects.CacheException {";
     return "";
}


  /**
   * Lists the collection methods whose arguments 1 and 2 are shown in swapped order in prototypes
   * and docs; every other class or method gives false.
   */
  boolean swapArgs (String className,
		    String methodName)
  {

    if (className.equals ("%Library.AbstractArray"))
      if (methodName.equals("SetAt")) 
	return true;
    if (className.equals ("%Library.ArrayOfObjects")) {
      if (methodName.equals("SetAt")) 
	return true;
      if (methodName.equals("SetObjectAt")) 
	return true;
      if (methodName.equals("SetObjectIdAt")) 
	return true;
    }
    if (className.equals ("%Library.AbstractList")) {
      if (methodName.equals("InsertAt")) 
	return true;
      if (methodName.equals("SetAt")) 
	return true;
    }
    if (className.equals ("%Library.ListOfObjects")) {
      if (methodName.equals("InsertAt")) 
	return true;
      if (methodName.equals("InsertObjectAt")) 
	return true;
      if (methodName.equals("InsertObjectIdAt")) 
	return true;
      if (methodName.equals("SetAt")) 
	return true;
      if (methodName.equals("SetObjectAt")) 
	return true;
      if (methodName.equals("SetObjectIdAt")) 
	return true;
    }
    if (className.equals ("%Library.RelationshipObject")) {
      if (methodName.equals("SetAt")) 
	return true;
      if (methodName.equals("SetObjectAt")) 
	return true;
    }

    return false;

  }

   /**
    * Replaces a leading '%' with "%25" so the name survives in a URL query, for example
    * "%Library.ListOfObjects" gives "%25Library.ListOfObjects". The source must be non-empty
    * because charAt(0) is read.
    */
   public String htmlTransform (String source) {
     String result = source;
     if (result.charAt(0) == '%') {
       result = "%25" + result.substring(1);
     }
     return result;
   }

   public int countNumberRefs (CacheMethodMetadata meth)
     throws CacheException {

     CacheArgumentMetadata [] args = (CacheArgumentMetadata [])meth.getArgumentTypes();
     int result = 0;
     // Bounded by mLength, not args.length, so doBodyIntroducer must have set mLength for this
     // method first.
     for (int i = 0; i < mLength; i++) {
       if (args[i].isByReference())
	 result++;
     }
     return result;
   }

  /** determines whether column must be skipped or be included to insert/update operation.
   * @param cm metadata for checked column.
   * @return true if this column is to be included
   */
  public boolean isBulkInsertArgument (ColumnMetadata cm) {

    // The order of checks matters: a non-collection column whose element is persistent is accepted
    // before the stream and class-name checks. Collections of objects and serial-field columns are
    // always rejected.
    if (!cm.isInsertable())
      return false;

    if (cm.isForSerialField())	// mind Serial Object columns
      return false;
    if (cm.isCollection() && cm.isElementObject())
      return false;
    if (!cm.isCollection() && cm.isElementPersistent())	// mind Foreign Key
      return true;
    if (cm.isXClassName())
      return false;
    if (cm.isStream())
      return false;
    if (cm.isElementDatatype())
      return true;

    return false;
  }

  /**
   * Returns only the SysListProxy call text, such as "setListOfDatatypes(wire, Tags)"; the caller
   * adds the class prefix and the semicolon.
   */
  public String storeColumn (ColumnMetadata cm, String list, String addArgs) {

    String result;
    if (cm.isListOfDatatypes())
      result = "setListOfDatatypes(" + list + ", " + cm.getExternalName() + ")";
    else if (cm.isArrayOfDatatypes())
      result = "setMapOfDatatypes(" + list + ", " + cm.getExternalName() + ")";
    else if (cm.getDataTypeColumn() != 4)
      result = mDictionary.getMutator (cm.getInvoker()) + "(" + list + ", " + cm.getExternalName() + ")";
    else
      result = "setString(" + list + ", " + cm.getExternalName() + ")";

    return result;
  }

  /**
   * Returns a full right-hand side including the semicolon, so the caller only prefixes "result[n]
   * = ".
   */
  private String loadColumn (ColumnMetadata cm, String list) {

    String result;
    if (cm.isListOfDatatypes())
      result = "com.selberix.jdbc.QuickStatement.getArrayList(" + list + ", " + cm.getJDBCType() + ");";
    else if (cm.isArrayOfDatatypes())
      result = "com.selberix.jdbc.QuickStatement.getHashMap(" + list + ", " + cm.getJDBCType() + ");";
    else
      result = "com.selberix.jdbc.QuickStatement.getObject(" + list + ", " + cm.getJDBCType() + ");";

    return result;
  }

  public String getZV() throws CacheException {
  CallableStatement temp = null;
  // Only a string result comes back here; there is no status parameter to check.
  String callState = "{?=call %Library.CPPStoredProc_GetZV()}";
  String result;

  try {
    temp = mCon.prepareCall (callState);
    temp.registerOutParameter (1, Types.VARCHAR);
    temp.execute();
    result = temp.getString (1);    
  } 
  catch (java.sql.SQLException e) {
    throw new CacheException (e.getMessage());
  }
  finally {
    try {
      if (temp != null)
	temp.close();
    }
    catch (java.sql.SQLException e) {
      throw new CacheException (e.getMessage());
    }
    
  }
  
  return result;


}


  /**
   * Copies a generated character stream into the output one line at a time through genLn; the
   * reader is closed even when reading fails.
   */
  public void outputStream (GlobalCharacterStream gcs) throws CacheException {
    CacheReader cw = gcs.getReader();
    BufferedReader br = new BufferedReader (cw);
    String line;
    try {
      while (true) {
	line = br.readLine();
	if (line == null)
	  break;
	mOut.genLn (line);
      }
    }
    catch (java.io.IOException x) {
      throw new CacheException (x.getMessage());
    }
    finally {
      try {
	br.close();
      }
      catch (java.io.IOException x) {
	throw new CacheException (x.getMessage());
      }
    }


  }

  /**
   * Lets the server generate the class's Java-language methods into a stream, passing mPort, and
   * copies them into the class body.
   */
  public void displayJavaMethods (CacheClassMetadata cc) throws CacheException {
    ObjectHandleHolder jdoc = new ObjectHandleHolder (null);
    String cn = cc.getName();
    CPPStoredProc.getJavaLanguageMethods (mDB, cn, jdoc, mPort, mFlags);
    outputStream ((GlobalCharacterStream)jdoc.value);


  }

  /** Returns the name of the java.sql.Types constant for a JDBC type code.
   */

  public String getJDBCString (int typeasint) {
    // Returns null for codes not put into the map; for example Types.VARCHAR gives
    // "java.sql.Types.VARCHAR".
    return (String)mXlateJDBCCode.get (new Integer (typeasint));
  }

  public void constructXlateJDBC () {
    // Replaces any earlier map; keys are boxed java.sql.Types codes and values the constants'
    // source names.
    mXlateJDBCCode = new HashMap ();
    final HashMap xc = mXlateJDBCCode;


      xc.put (new Integer (java.sql.Types.BINARY), "java.sql.Types.BINARY");
      xc.put (new Integer (java.sql.Types.BIT), "java.sql.Types.BIT");
      xc.put (new Integer (java.sql.Types.DECIMAL), "java.sql.Types.DECIMAL");
      xc.put (new Integer (java.sql.Types.DATE), "java.sql.Types.DATE");
      xc.put (new Integer (java.sql.Types.DATE), "java.sql.Types.DATE");
      xc.put (new Integer (java.sql.Types.DOUBLE), "java.sql.Types.DOUBLE");
      xc.put (new Integer (java.sql.Types.JAVA_OBJECT), "java.sql.Types.JAVA_OBJECT");
      xc.put (new Integer (java.sql.Types.INTEGER), "java.sql.Types.INTEGER");
      xc.put (new Integer (java.sql.Types.BINARY), "java.sql.Types.BINARY");
      xc.put (new Integer (java.sql.Types.BIGINT), "java.sql.Types.BIGINT");
      xc.put (new Integer (java.sql.Types.BINARY), "java.sql.Types.BINARY");
      xc.put (new Integer (java.sql.Types.VARCHAR), "java.sql.Types.VARCHAR");
      xc.put (new Integer (java.sql.Types.NUMERIC), "java.sql.Types.NUMERIC");
      xc.put (new Integer (java.sql.Types.BINARY), "java.sql.Types.BINARY");
      xc.put (new Integer (java.sql.Types.TIME), "java.sql.Types.TIME");
      xc.put (new Integer (java.sql.Types.TIMESTAMP), "java.sql.Types.TIMESTAMP");
      xc.put (new Integer (java.sql.Types.TIMESTAMP), "java.sql.Types.TIMESTAMP");
      xc.put (new Integer (java.sql.Types.VARCHAR), "java.sql.Types.VARCHAR");
      xc.put (new Integer (java.sql.Types.NULL), "java.sql.Types.NULL");
      xc.put (new Integer (java.sql.Types.SMALLINT), "java.sql.Types.SMALLINT");
      xc.put (new Integer (java.sql.Types.CHAR), "java.sql.Types.CHAR");
      xc.put (new Integer (java.sql.Types.FLOAT), "java.sql.Types.FLOAT");
      
  }

  public static String
  getInterfaceName (String className) {
    // "a.b.Person" gives "a.b.IPerson"; the name must contain a dot.
    int index = className.lastIndexOf ('.');
    String first = className.substring (0, index);
    String last = className.substring (index + 1);

    return first + "." + "I" + last;
  }

}
