/*
 * Generates Java source files for database classes over a JDBC connection. Settings come from a
 * Properties object through setRunTimeSwitches. run turns its arguments into a comma-separated
 * class list and expands any -package entries into validated class names. It then asks a stored
 * procedure for the dependency closure, introspects each class into mClassMap, and has export
 * write one file per class. mCon is set only by getDB, so getDB must run before any method that
 * prepares calls on it.
 */
package com.selberix.codegenerator.java;

import com.selberix.cache.metadata.CacheClassIntrospector;
import com.selberix.classes.CPPStoredProc;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.SList;
import com.selberix.objects.StatusCode;
import com.selberix.objects.SysListHolder;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.TableMetadata;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class JavaRoot {
  
  /**
   * JDBC connection opened by getDB; validateClass and getClassExists prepare their
   * stored-procedure calls on it.
   */
  private Connection mCon;
  private Database mDB;
  private String mSuperClass;
  private String mHost;
  private String mPort;
  private String mNameSpace;
  private String mCommentNameSpace;
  private String mFlags;
  private String mRootDir;
  private String mUserName;
  private String mPassword;
  /**
   * Rebuilt on each run, keyed by class name, so a name returned twice keeps only one
   * introspector; the whole map is handed to every Java generator instance.
   */
  private HashMap mClassMap;
  private String mLogFile;
  private boolean mDisplay;
  private GeneratorDisplay mOutputList;
  /**
   * Shared with each Java generator; run toggles its interface setting around the second export
   * pass.
   */
  public GenFlags mGenFlags;
  public Properties mProperties;
  

  private class Holder {
    
    public Object mValue;

    
    public Holder(Object value) {
      mValue = value;
    }

    
    public Object getValue() {
      return mValue;
    }
    
    public void setValue(Object val) {
      mValue = val;
    }
  }

  /**
   * Prints, for each declared field that has child table metadata, the schema, the table name and
   * every column from the minimum to the maximum column number inclusive; fields without such
   * metadata are skipped.
   */
  public void test(String className)
    throws ClassNotFoundException, SQLException, CacheException, IOException {
    mDB = getDB();
    System.out.println(Messages.getString("JavaRoot.35")); //$NON-NLS-1$
    CacheClassMetadata introspector = new CacheClassIntrospector(mDB, className, mFlags);
    System.out.println(Messages.getString("JavaRoot.36")); //$NON-NLS-1$
    CacheField fields[] = introspector.getDeclaredFields();
    System.out.println(Messages.getString("JavaRoot.37")); //$NON-NLS-1$
    for (int i = 0; i < fields.length; i++) {
      TableMetadata tmd = fields[i].getChildTableMetadata();
      if (tmd == null)
        continue;
      System.out.println(fields[i].getName());
      System.out.println(Messages.getString("JavaRoot.38") + tmd.getSchemaName()); //$NON-NLS-1$
      System.out.println(Messages.getString("JavaRoot.39") + tmd.getName()); //$NON-NLS-1$
      System.out.println(Messages.getString("JavaRoot.40") + fields[i].getName()); //$NON-NLS-1$
      for (int j = tmd.getMinColumnNumber(); j <= tmd.getMaxColumnNumber(); j++)
        System.out.println("\t" + tmd.getColumn(j).getName()); //$NON-NLS-1$
    }

  }

  public JavaRoot()
    throws CacheException {
    setRunTimeSwitches(System.getProperties());
  }

  public JavaRoot(Properties props) throws CacheException {
    setRunTimeSwitches(props);
  }

  /**
   * Writes the password into the caller's Properties object, so it is also sent with the
   * connection properties in getDB.
   */
  public JavaRoot(Properties props, String password) throws CacheException {
    props.setProperty("password", password); //$NON-NLS-1$
    setRunTimeSwitches(props);
  }

  /**
   * Every key has a default, and the object is kept whole in mProperties for
   * DriverManager.getConnection.
   */
  public void setRunTimeSwitches(Properties props) throws CacheException {
    mHost = props.getProperty("host", "localhost"); //$NON-NLS-1$ //$NON-NLS-2$
    mPort = props.getProperty("port", "1972"); //$NON-NLS-1$ //$NON-NLS-2$
    mNameSpace = props.getProperty("namespace", "SAMPLES"); //$NON-NLS-1$ //$NON-NLS-2$
	// Falls back to the namespace value, so it has to be read after mNameSpace is set.
	mCommentNameSpace = props.getProperty("commentnamespace", mNameSpace); //$NON-NLS-1$
    // The default flags are built from host and port; with no overrides this gives
    // "/documatichost=localhost/documaticport=1972".
    mFlags = props.getProperty("flags", //$NON-NLS-1$
    		("/documatichost=" + mHost + "/documaticport=" + mPort) //$NON-NLS-1$ //$NON-NLS-2$
            );
    mUserName = props.getProperty("user", "_SYSTEM"); //$NON-NLS-1$ //$NON-NLS-2$
    mPassword = props.getProperty("password", "SYS"); //$NON-NLS-1$ //$NON-NLS-2$
    mRootDir = props.getProperty("rootdir", Messages.getString("JavaRoot.15")); //$NON-NLS-1$ //$NON-NLS-2$ 
    mLogFile = props.getProperty("logfile", ""); //$NON-NLS-1$ //$NON-NLS-2$
    // Boolean parsing yields true only for "true" in any letter case; any other value turns
    // display off.
    mDisplay = (new Boolean(props.getProperty("display", "true"))).booleanValue();  //$NON-NLS-1$//$NON-NLS-2$
    mGenFlags = new GenFlags(mFlags, mHost, mPort); 
    mProperties = props;
  }
  
  public void setRootDir(String rootdir) {
    mRootDir = rootdir;
  }
  
  public void setDisplay(boolean display) {
    mDisplay = display;
  }
  
  /**
   * Rebuilds the flag string from the current GenFlags with only the collections option replaced,
   * then reparses it. If parsing throws, the failure is ignored and the previous GenFlags stays in
   * place.
   */
  public void setNewCollections(boolean collections) {
    mFlags = mGenFlags.canonizeFlags(mGenFlags.mDocumaticHost,
        							 mGenFlags.mDocumaticPort, 
									 collections, 
									 mGenFlags.mPrimitiveDataTypes,
        							 mGenFlags.mGenerationType);
    try {
      mGenFlags = new GenFlags(mFlags, mHost, mPort); 
    }
    catch (CacheException cex) {
	  //ignore
    }
  }
  
  /**
   * Same pattern as setNewCollections, with only the generation type replaced; run writes an extra
   * interface file when this is 2.
   */
  public void setGenerationType(int type) {
    mFlags = mGenFlags.canonizeFlags(mGenFlags.mDocumaticHost,
        							 mGenFlags.mDocumaticPort, 
									 mGenFlags.mNewCollections, 
									 mGenFlags.mPrimitiveDataTypes,
        							 type);
    try {
      mGenFlags = new GenFlags(mFlags, mHost, mPort); 
    }
    catch (CacheException cex) {
	  //ignore
    }
  }

  /**
   * Same pattern again, with only the primitive data types option replaced.
   */
  public void setPrimitiveDataTypes(boolean primitiveOption) {
	    mFlags = mGenFlags.canonizeFlags(mGenFlags.mDocumaticHost,
	        							 mGenFlags.mDocumaticPort, 
										 mGenFlags.mNewCollections, 
										 primitiveOption,
	        							 mGenFlags.mGenerationType);
	    try {
	      mGenFlags = new GenFlags(mFlags, mHost, mPort); 
	    }
	    catch (CacheException cex) {
		  //ignore
	    }
	  }
  

public String getRootDir() {
    return mRootDir;
  }
  
  /**
   * Reads settings from the JVM system properties; any failure is reported by message and stack
   * trace instead of being rethrown.
   */
  public static void main(String args[]) {
    JavaRoot jr;
    try {
      jr = new JavaRoot();
      jr.run(args);
    }
    catch (Exception cx) {
      System.out.println(cx.getMessage());
      cx.printStackTrace(); 
      return;
    }
  }

  public Database getDB()
    throws ClassNotFoundException, CacheException, SQLException {
    Class.forName("com.selberix.jdbc.CacheDriver"); //$NON-NLS-1$
    
    String URL = 
        "jdbc:Cache://" + mHost + ":" + mPort + "/" + mNameSpace;  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    String logFile = ""; //$NON-NLS-1$
    if (!mLogFile.equals("")) { //$NON-NLS-1$
      logFile = "/" + mLogFile; //$NON-NLS-1$
    }
    
    mCon = DriverManager.getConnection(URL + logFile,
				       mProperties);
    return CacheDatabase.getDatabase(mCon);
  }

  public void run(String args[])
    throws ClassNotFoundException, SQLException, CacheException, IOException {
    mDB = getDB();
    run(mDB, args, null);
  }
    
  
  /**
   * Reuses mCon from an earlier getDB call for validation, since only the Database object is
   * passed in.
   */
  public void run(Database db, Object args[], GeneratorDisplay outputList)
      throws ClassNotFoundException, SQLException, CacheException, IOException {
    
    mDB = db;
    mClassMap = new HashMap();

    String inputArgs = ""; //$NON-NLS-1$
    
    String sep = ""; //$NON-NLS-1$
    mOutputList = outputList;
    
    // support for a java-style package spec 
    // -package mine.test.package
    String[] classesInPackage;
    // Arguments are joined with commas. For example, {"A","-package","p"} where p holds B and C
    // yields "A,B,C".
    for (int i = 0; i < args.length; i++) { 
      if (args[i].equals("-package")) { //$NON-NLS-1$
	// A trailing "-package" with no name after it is rejected before the index is advanced.
	if (i + 1 >= args.length) {
	  throw new CacheException("-package requires a package name"); //$NON-NLS-1$
	}
	i++;
	String arg = (String) args[i];
	classesInPackage = getClassesInPackage(arg);
	for (int j = 0; j < classesInPackage.length; j++) { 
	  try {
	    // Package members that fail validation are reported and left out rather than stopping the
	    // run.
	    validateClass(classesInPackage[j]); 
	  }
	  catch (CacheException cex) {
	    System.out.println(Messages.getString("JavaRoot.30") + cex.getMessage()); //$NON-NLS-1$
	    continue;
	  }
	  inputArgs = inputArgs + sep + classesInPackage[j]; 
	  sep = ","; //$NON-NLS-1$
	}
      }
      else {
	// Plain class arguments are not validated here; they are validated only after dependency
	// expansion.
	inputArgs = inputArgs + sep + args[i]; 
	sep = ","; //$NON-NLS-1$
      }
    }
    
    // Also reached when every -package entry produced no valid classes and no plain class was
    // given.
    if (inputArgs.equals("")) { //$NON-NLS-1$
      throw new CacheException(Messages.getString("JavaRoot.34")); //$NON-NLS-1$
    }
    String[] classes = getDependencies(inputArgs);
    
    String className;
    CacheClassIntrospector introspector;
    for (int i = 0; i < classes.length; i++) {
      className = classes[i];
      // Unlike the package loop, a validation failure here propagates and aborts the whole run
      // before any file is written.
      validateClass(className);
      introspector = new CacheClassIntrospector(mDB, className);
      mClassMap.put(className, introspector);
    }

    // HashMap iteration gives no fixed order, so files are written in an unspecified order.
    for (Iterator iterator = mClassMap.values().iterator(); iterator.hasNext();) {
        CacheClassMetadata introspector1 = (CacheClassMetadata) iterator.next();
        export(introspector1, mRootDir);
        // Generation type 2 writes a second file per class. The shared interface flag is set so
        // the file name gets the "I" prefix and the generator is told it is not a class, then it
        // is reset.
        if (mGenFlags.mGenerationType == 2) {
            mGenFlags.setIsInterface(true);
            export(introspector1, mRootDir);
            mGenFlags.setIsInterface(false);
        }
    }
  }

  public void export(CacheClassMetadata introspector, String rootDir) throws SQLException, CacheException, IOException {
    PrintWriter jout;
    // jivf is never read after this line.
    Holder jivf = new Holder(null);

    File outputDir = constructDir(rootDir, 
            introspector.getJavaPackage());
    String outPath = constructFileName(outputDir,
            introspector.getJavaClassName(),
            mGenFlags.getIsInterface());
    if (mDisplay) {
      System.out.println(Messages.getString("JavaRoot.42") + outPath); //$NON-NLS-1$
    }
    if (mOutputList != null) {
      mOutputList.add(Messages.getString("JavaRoot.43") + outPath); //$NON-NLS-1$
    }
    // Creates the package directories before the writer opens the file inside them.
    outputDir.mkdirs();
    jout = new PrintWriter(new FileWriter(outPath));
    // Tracks success so that a generator failure deletes the partial file instead of leaving a
    // truncated source behind; the writer is closed first in either case.
    boolean written = false;
    try {
      // the javagen instance print the java source
      Java j = new Java(jout, mDB, mCon,
              mHost, mPort,
              mNameSpace, mFlags,
  			mCommentNameSpace, mGenFlags,
              mClassMap, !mGenFlags.getIsInterface());
      
      j.run(introspector);
      written = true;
    }
    finally {
      jout.close();
      if (!written) {
        new File(outPath).delete();
      }
    }
  }
  
  
  /**
   * The status bytes from out parameter 1 go to parseStatus before the boolean in parameter 3 is
   * read. The statement is closed in the finally block whether the call succeeds or throws.
   */
  public boolean getClassExists(String className)
    throws SQLException, CacheException {
    CallableStatement st = null;
    try {
      st = mCon.prepareCall(
          "{?=call %Library.CPPStoredProc_getClassExists(?,?)}"); //$NON-NLS-1$
      st.registerOutParameter(1, Types.BINARY);
      st.setString(2, className);
      st.registerOutParameter(3, Types.BOOLEAN);
      st.execute();
      byte b[] = st.getBytes(1);
      StatusCode sc = new StatusCode(b, mDB);
      mDB.parseStatus(sc);
      return st.getBoolean(3);
    }
    finally {
      if (st != null) {
	st.close();
      }
    }
  }
  
  /**
   * Takes the comma-separated list built by run and copies the stored procedure's result list into
   * a String array in the same order.
   */
  public String[] getDependencies(String classes)
  	throws SQLException, CacheException {
    SysListHolder out = new SysListHolder(null);
    CPPStoredProc.getClassDependencies(mDB, classes, out, 2, true);
    SList gclasses = out.value; 
    String[] classes2 = new String[gclasses.size()];
    for (int i = 0; i < classes2.length; i++) {
      classes2[i] = (String) gclasses.get(i);
    }
    return classes2;
  }
  
  public String[] getClassesInPackage(String packagename) 
          throws SQLException, CacheException {
    SysListHolder sl = new SysListHolder(null);
    CPPStoredProc.getClassesForPackage(mDB, packagename, sl, 2, true);
    SList gclasses = sl.value;
    String[] classes;
    // A null list means the package was not found; the message is printed and an empty array is
    // returned, so run adds nothing for it.
    if (gclasses != null) { 
      classes = new String[gclasses.size()];
      for (int i = 0; i < classes.length; i++) {
        classes[i] = (String) gclasses.get(i);
      }
    }
    else {
      System.out.println(Messages.getString("JavaRoot.45") + packagename); //$NON-NLS-1$
      classes = new String[0];
    }
    return classes;
  }

  /**
   * Returns nothing. Any problem reaches the caller only through parseStatus or the SQL call
   * throwing, and the statement is closed in the finally block.
   */
  public void validateClass(String className)
    throws SQLException, CacheException {
    CallableStatement st = null;
    try {
      st = mCon.prepareCall("{?=call %Library.CPPStoredProc_ValidateClass(?)}"); //$NON-NLS-1$
      st.registerOutParameter(1, Types.BINARY);
      st.setString(2, className);
      st.execute();
      byte b[] = st.getBytes(1);
      StatusCode sc = new StatusCode(b, mDB);
      mDB.parseStatus(sc);
    }
    finally {
      if (st != null) {
	st.close();
      }
    }
  }
  
  /**
   * Package dots become path separators, so root "gen" with package "com.x" gives gen/com/x on a
   * system using '/'.
   */
  public File constructDir(String rootDir, String packageName) {
    String replacePackage = packageName.replace('.', File.separatorChar);
    return (new File(rootDir, replacePackage));
  }
  
  /**
   * The file name comes from Java.shortName; interfaces get an "I" prefix, so a class whose short
   * name is Foo maps to IFoo.java. The path is returned as absolute.
   */
  public String constructFileName(File dir, 
                                  String className, 
                                  boolean isInterface) {
    String baseName = Java.shortName(className);
    if (isInterface) {
      baseName = "I" + baseName;  //$NON-NLS-1$
    }
    return (new File(dir, baseName + ".java")).getAbsolutePath(); //$NON-NLS-1$
  }

}
