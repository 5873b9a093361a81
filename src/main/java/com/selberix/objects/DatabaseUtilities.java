package com.selberix.objects;

import com.selberix.cache.CacheFileLoader;
import com.selberix.cache.CodeStream;
import com.selberix.cache.CodeStreamColn;
import com.selberix.cache.Dataholder;
import com.selberix.cache.JavaCompiler;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.Dictionary.CompiledClass;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheMethod;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class containse miscelanious utility and development
 * Methods for different tasks such as import and
 * export of classes to/from Cache Server.
 */
public class DatabaseUtilities {

    /**
     * Set once by the constructor. Every server call in this class goes through this connection.
     */
    SysDatabase mDB;

    public DatabaseUtilities(Database db) {
        // The Database passed in must be a SysDatabase, or this cast throws ClassCastException.
        mDB = (SysDatabase) db;
    }

    /**
     * Generate Java classes for Cache class.
     * Wrapper to generateClass(String cacheName, String path, String flags);
     */
    public String[] generateClass(String cacheName, String path) throws CacheException, IOException {
        // Null flags make the three-argument overload use its default flags.
        return generateClass(cacheName, path, null);
    }

	/**
	 * Generate Java classes for Cache classes.
	 * <cacheName> is list of Cache class names separated by ','
	 * <path> is the output path the generated file names are appended to.
	 * @returns array of file names of generated Java stubs, or null when they are generated on the server
	 */
	public String[] generateClass(String cacheName, String path, String flags) throws CacheException, IOException {
        String cacheFlags;
		// The default "-dr" is passed as is. Caller flags go through setFlags, which adds "-d"
		// unless "-d" or "+d" is already present.
		if( flags==null ) {
			cacheFlags = "-dr";
		} else {
			cacheFlags = setFlags(flags);
		}
		// If the server can stream the generated code back, the files are written locally and
		// their names returned. Otherwise the server writes them under path on its own side and
		// null is returned.
		if( serverSupportsLocal() ) {
			return generateClassLocal(cacheName,path, cacheFlags);
		} else {
			return generateClassRemote(cacheName, path, cacheFlags);
		}
	}

	private String[] generateClassRemote(String cacheName, String path, String flags) throws CacheException {
		Dataholder[] args = new Dataholder[3];
		args[0] = new Dataholder(cacheName);
		args[1] = new Dataholder(path);
		args[2] = new Dataholder(flags);
		// The result holds only a status. The generated files stay on the server.
		Dataholder res = mDB.runClassMethod("%SYSTEM.OBJ","ExportJava", args, 0);
		mDB.parseStatus(res);
		return null;
	}

	private String[] generateClassLocal(String cacheName, String path, String flags) throws CacheException, IOException {
		// The collection is handed to the server as the export target. It is filled with one
		// stream per generated file.
		CodeStreamColn colln = new CodeStreamColn(mDB);
		Dataholder[] args = new Dataholder[3];
		args[0] = new Dataholder(cacheName);
		args[1] = new Dataholder(colln);
		args[2] = new Dataholder(flags);
		Dataholder res = mDB.runClassMethod("%SYSTEM.OBJ","ExportJava", args, 0);
		mDB.parseStatus(res);
		// get file streams back
		char[] cbuf = new char[32*1024];
		ArrayList namesList = new ArrayList();
		for(Iterator iter = colln.getStreams().entrySet().iterator(); iter.hasNext();) {
			Map.Entry mapEntry = (Map.Entry)iter.next();
			String fileName = normalizePath((String)mapEntry.getKey());
			Reader in = ((CodeStream)mapEntry.getValue()).getValIn();
			// The server-side name is appended to path with no separator added. Path must end with
			// one: "out/" + "com/x/Y.java" gives "out/com/x/Y.java".
			fileName =  path +  fileName;
			namesList.add(fileName);
			File file = new File(fileName);
			File parent = file.getParentFile();
			// The result of mkdirs is ignored. If the directory still does not exist, the
			// FileWriter below throws IOException.
			parent.mkdirs();
			FileWriter fOut = new FileWriter(file);
			try {
				// read returns -1 only at end of stream, so a zero-length read simply writes
				// nothing.
				for(int  numberOfCharsRead; ( numberOfCharsRead = in.read(cbuf) ) >= 0 ;) {
					fOut.write(cbuf, 0, numberOfCharsRead);
				}
				fOut.flush();
			} finally {
				fOut.close();
			}
		}
		// Names follow the iteration order of the stream map.
		return (String[])namesList.toArray(new String[namesList.size()] );
	}

    /**
     * Import single Java class from file to Cache Server.
     */
    public String[] importClass(String filename, String flags) throws CacheException {
        try {
            String remoteName = CacheFileLoader.sendFile(mDB, filename);
            String[] names;
            try {
                names = loadRemoteFile(remoteName, flags);
            } finally {
                CacheFileLoader.removeFile(mDB, remoteName);
            }
            return names;
        } catch (IOException x) {
            // IOException from the upload or from removing the remote copy is wrapped in a
            // CacheException.
            throw new CacheException(x, "Error reading file " + filename);
        }
    }


    /**
     * Import single Java class to Cache Server from java.io.Reader
     * @param reader reader to read class definition from
     * @param flags flags of import i.e. "c" for import and compile & "d" for just import
     * @returns names of imported classes
     */
    public String[] importClass(Reader reader, String flags) throws CacheException {
        try {
            String remoteName = CacheFileLoader.sendStream(mDB, reader);
            String[] names;
            try {
                names = loadRemoteFile(remoteName, flags);
            } finally {
                CacheFileLoader.removeFile(mDB, remoteName);
            }
            return names;
        } catch (IOException x) {
            throw new CacheException(x, "Error reading stream.");
        }
    }

    /**
     * Import class from file on server
     * name - fully qualified name of file.
     * @returns names of imported Cache classes
     * @throws com.selberix.objects.CacheException
     */
    public String[] loadRemoteFile(String name, String flags) throws CacheException {
        // flags must not be null, because setFlags calls indexOf on it.
        String cacheFlags = setFlags(flags);
        Dataholder[] args = new Dataholder[4];
        args[0] = new Dataholder(name);
        args[1] = new Dataholder(cacheFlags);
        args[2] = new Dataholder(24, null); // error log dataholder
        args[3] = new Dataholder(24, null);
        // Return indexes are 1-based argument positions. res[0] is the method's status and res[i]
        // the i-th listed output, so res[1] is the error log (arg 3) and res[2] the loaded-item
        // list (arg 4).
        int[] returnIndexes = new int[]{3, 4};
        Dataholder[] res = mDB.runClassMethod("%SYSTEM.OBJ", "Load", returnIndexes, args, 0);
        try {
            mDB.parseStatus(res[0]);
        } catch (CacheException x) {
            String errorLog = res[1].getString();
            throw new CacheException(x, "Failed to import file " + name + ". message: " + x.getMessage() + " errorlog: " + errorLog);
        }
        String namesString = res[2].getString();

        // The list is comma-separated, and a ".cls" suffix is stripped: "Pkg.A.cls,Pkg.B.cls"
        // gives {"Pkg.A", "Pkg.B"}. An empty string gives an empty array.
        StringTokenizer st = new StringTokenizer(namesString, ",");
        // countTokens skips empty tokens just as nextToken does, so the array is filled exactly.
        String[] names = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            String n = st.nextToken();
            if (n.endsWith(".cls")) {
                n = n.substring(0, n.indexOf(".cls"));
            }
            names[i] = n;
            i++;
        }
        return names;
    }

    /**
     * Makes class deployed. Deployed classes cannot be exported.
     * Be sure that all java classes are generated from Cache Class before calling this method
     */
    public void makeCacheClassDeployed(String className, String flags) throws CacheException {
        String cacheFlags = setFlags(flags);
        String clName = "%SYSTEM.OBJ";
        String routine = "MakeClassDeployed";

        Dataholder[] args = new Dataholder[2];
        args[0] = new Dataholder(className);
        args[1] = new Dataholder(cacheFlags);
        Dataholder res = mDB.runClassMethod(clName, routine, args, 0);
        try {
            mDB.parseStatus(res);
        } catch (CacheException x) {
            throw new CacheException(x, "Failed to make " + className + " deployed. message: " + x.getMessage());
        }
    }


    /**
     * Takes a comma-separated class list. Classes that are not persistent are skipped.
     * %BuildIndices is invoked as a class method, with a null target and null arguments.
     */
    public void rebuildIndices(String classList) throws CacheException {
        StringTokenizer st = new StringTokenizer(classList, ",");

        while (st.hasMoreTokens()) {
            String className = st.nextToken();
            CacheClass caClass = mDB.getCacheClass(className);
            if (!caClass.isPersistent()) {
                continue;
            }
            CacheMethod method = caClass.getMethod("%BuildIndices", null);
            method.invoke(null, null);
        }
    }

    /**
     * Returns web server URL.
     */
    public String getWebURL() throws CacheException {
        // Four output arguments, all requested back. res[k] holds argument k, and the URL is the
        // fourth.
        Dataholder[] args = new Dataholder[4];
        args[0] = new Dataholder(24, null);
        args[1] = new Dataholder(24, null);
        args[2] = new Dataholder(24, null);
        args[3] = new Dataholder(24, null);
        int[] returnIndexes = new int[]{1, 2, 3, 4};
        Dataholder[] res = mDB.runClassMethod("%Library.RoutineMgr", "GetWebServerPort", returnIndexes, args, 0);
        mDB.parseStatus(res[0]);
        return res[4].getString();
    }

    /**
     * Returns URL of SQL Table definition page.
     */
    public String getClassSchemaURL(String className) throws CacheException {
        CacheClass clCache = mDB.getCacheClass(className);
        String schemaName = clCache.getSchemaName();
        String tableName = clCache.getSQLTableName();

        ObjectServerInfo serverInfo = mDB.getServerInfo();
        // serverInfo.webURL must end with "/", since the page path is appended directly.
        String webURL = serverInfo.webURL + "csp/sys/exp/UtilSqlTFields.csp";
        webURL += "?$NAMESPACE=" + serverInfo.namespace;
        webURL += "&$ID1=" + schemaName + "&$ID2=" + tableName;
        return webURL;
    }

    /**
     * Returns URL for viewing data in particular class.
     */
    public String getClassDataURL(String className) throws CacheException {
        CacheClass clCache = mDB.getCacheClass(className);
        String schemaName = clCache.getSchemaName();
        String tableName = clCache.getSQLTableName();

        ObjectServerInfo serverInfo = mDB.getServerInfo();
        String webURL = serverInfo.webURL + "csp/sys/exp/UtilSqlOpen.csp";
        webURL += "?$NAMESPACE=" + serverInfo.namespace;
        webURL += "&$ID1=" + schemaName + "&$ID2=" + tableName;
        return webURL;
    }


    /**
     * Returns URL of package schema page.
     */
    public String getPackageSchemaURL(String pkgName) {
        // Dots become underscores: "com.test" gives "com_test".
        pkgName = pkgName.replaceAll("\\.", "_");

        ObjectServerInfo serverInfo = mDB.getServerInfo();
        int major = serverInfo.getMajorObjectVersion(), minor = serverInfo.getMinorObjectVersion();

        String webPage;
        // Object version 2008.2 and later uses UtilSqlTables.csp. For example, 2008.1 or 2007.x
        // falls back to UtilSqlSchema.csp.
        if (major > 2008 || ((major == 2008) && (minor >= 2))) {
            webPage = "csp/sys/exp/UtilSqlTables.csp";
        } else {
            webPage = "csp/sys/exp/UtilSqlSchema.csp";
        }
        String webURL = serverInfo.webURL + webPage;
        webURL += "?$NAMESPACE=" + serverInfo.namespace;
        webURL += "&$ID1=" + pkgName;
        return webURL;
    }

    /**
     * Returns URL of DocBook documentation page.
     */
    public String getDocBookURL() {
        ObjectServerInfo serverInfo = mDB.getServerInfo();
        String webURL = serverInfo.webURL + "csp/docbook/DocBook.UI.Page.cls";
        return webURL;
    }

    /**
     * Returns URL of InterSystems   Jalapeno Technology Web Tutorial
     */
    public String getJalapenoTutorialURL() {
        // Adds a KEY query parameter to the DocBook page URL.
        String webURL = getDocBookURL() + "?KEY=TJLP_preface";
        return webURL;
    }

    /**
     * Returns URL of InterSystems   Jalapeno Technology Documentation
     */
    public String getJalapenoDocURL() {
        String webURL = getDocBookURL() + "?KEY=GBJJ";
        return webURL;
    }


    /**
     * Compiles Cache class. <pkgClassName> is either full class name or a comma separated list of classes to compile.
     * @param pkgClassName - Full package and class name
     * @param flags - flags
     * @return compiler log
     * @throws com.selberix.objects.CacheException
     */
    public String compileCacheClass(String pkgClassName, String flags) throws CacheException {
        String cacheFlags = setFlags(flags);
        // Only a comma after the first character counts as a list. With a leading comma, indexOf
        // returns 0 and the name goes to Compile unchanged.
        boolean isList = pkgClassName.indexOf(',') > 0;

        // "A,B" is rewritten to "A.cls,B.cls" for CompileList. Each name goes through
        // mDB.removeClass before the server compile runs, even if the compile then fails.
        if (isList) { // remove all classes from list
            StringBuffer sb = new StringBuffer();
            StringTokenizer st = new StringTokenizer(pkgClassName, ",");
            while (st.hasMoreTokens()) {
                String cln = st.nextToken();
                sb.append(cln).append(".cls");
                if (st.hasMoreTokens()) {
                    sb.append(',');
                }
                mDB.removeClass(cln);
            }
            pkgClassName = sb.toString();
        } else {
            mDB.removeClass(pkgClassName);
        }

        Dataholder[] args = new Dataholder[3];
        args[0] = new Dataholder(pkgClassName);
        args[1] = new Dataholder(cacheFlags);
        args[2] = new Dataholder(24, null); // error log dataholder
        // res[1] is the error log (arg 3). It is put in the exception on failure and returned as
        // the compiler log on success.
        int[] returnIndexes = new int[]{3};
        String clName = "%SYSTEM.OBJ";
        String routine = isList ? "CompileList" : "Compile";
        Dataholder[] res = mDB.runClassMethod(clName, routine, returnIndexes, args, 0);
        try {
            mDB.parseStatus(res[0]);
        } catch (CacheException x) {
            String errorLog = res[1].getString();
            throw new CacheException(x, "Failed to compile file " + pkgClassName + ". message: " + x.getMessage() + " errorlog: " + errorLog);
        }
        return res[1].getString();
    }

    public void exportClass(String className, String path, String flags, boolean isCDL) throws CacheException {
        File f = new File(path);
        String fname = f.getName();
        // Only the last name component of the local path is used to build the server temp file
        // name.
        String cacheFileName = CacheFileLoader.createTempFileName(mDB, fname);
        exportClassRemote(className, cacheFileName, flags, isCDL);
        try {
            // The download to path happens only after the server export succeeded. The temp file
            // is removed only after the download succeeded.
            CacheFileLoader.receiveFile(mDB, cacheFileName, path);
        } catch (IOException x) {
            throw new CacheException(x, "Error writing file " + path);
        }
        CacheFileLoader.removeFile(mDB, cacheFileName);
    }


    /**
     * Exports Cache class definition to a file on remote Cache Server. CDL can be optionally written using CDL notation,
     * If isCDL flag is "true"
     * @param className - Full package and class name
     * @param path   - remote file name
     * @param flags  - flags
     * @param isCDL  - write as CDL
     * @throws com.selberix.objects.CacheException
     */
    public void exportClassRemote(String className, String path, String flags, boolean isCDL) throws CacheException {
        // path here names a file on the server, not a local one.
        String cacheFlags = setFlags(flags);
        Dataholder[] args = new Dataholder[4];
        args[0] = new Dataholder(className);
        args[1] = new Dataholder(path);
        args[2] = new Dataholder(cacheFlags);
        args[3] = new Dataholder(24, null); // error log dataholder
        int[] returnIndexes = new int[]{4};
        String clName = "%SYSTEM.OBJ";
        // isCDL only selects ExportCDL instead of Export. Arguments and error handling are the
        // same for both.
        String routine = isCDL ? "ExportCDL" : "Export";
        Dataholder[] res = mDB.runClassMethod(clName, routine, returnIndexes, args, 0);
        try {
            mDB.parseStatus(res[0]);
        } catch (CacheException x) {
            String errorLog = res[1].getString();
            throw new CacheException(x, "Failed to export file " + className + " to file " + path + ". message: " + x.getMessage() + " errorlog: " + errorLog);
        }
    }

    /**
     * Populates class with random data
     * @param className Full class name
     * @param howMuch   how many rows to generate
     * @returns number of generated rows
     */
    public int populateClass(String className, int howMuch) throws CacheException {
        Dataholder[] args = new Dataholder[1];
        args[0] = new Dataholder(howMuch);
        // Calls className.Populate(howMuch) and reads its return value as the row count. No status
        // is parsed.
        Dataholder res = mDB.runClassMethod(className, "Populate", args, 0);
        return res.getIntValue();
    }

    public void deleteClassDefintion(String className) throws CacheException {
        // Empty flags become "-d," through setFlags.
        deleteClassDefintion(className, "");
    }

    /**
     * Delete class definition under the Cache Server some namespace/
     */
    public void deleteClassDefintion(String className, String flags) throws CacheException {
        // The client-side removal and extent unregistration happen before the server Delete, so
        // both take effect even if Delete fails.
        mDB.removeClass(className);
        unregisterGlobalForClass(className);

        String cacheFlags = setFlags(flags);
        Dataholder[] args = new Dataholder[3];
        args[0] = new Dataholder(className);
        args[1] = new Dataholder(cacheFlags);
        args[2] = new Dataholder(24, null); // error log dataholder
        int[] returnIndexes = new int[]{3};
        String clName = "%SYSTEM.OBJ";
        String routine = "Delete";
        Dataholder[] res = mDB.runClassMethod(clName, routine, returnIndexes, args, 0);
        try {
            mDB.parseStatus(res[0]);
        } catch (CacheException x) {
            String errorLog = res[1].getString();
            throw new CacheException(x, "Failed to delete class " + className + " message: " + x.getMessage() + " errorlog: " + errorLog);
        }
    }

    /**
     * Delete all class definitions under some namesapace
     */
    public void deleteAllClasses(String flags) throws CacheException {
        // The class list is read before DeleteAll. Afterwards there would be no names left to
        // unregister.
        String[] classes = this.listAllClasses();
        for (int i = 0; i < classes.length; i++) {
            this.unregisterGlobalForClass(classes[i]);
        }
        String cacheFlags = setFlags(flags);

        Dataholder[] args = new Dataholder[1];
        args[0] = new Dataholder(cacheFlags);

        // No outputs are requested, but res[0] still carries the method's status.
        int[] returnIndexes = new int[]{};
        String clName = "%SYSTEM.OBJ";
        String routine = "DeleteAll";
        Dataholder[] res = mDB.runClassMethod(clName, routine, returnIndexes, args, 0);
        mDB.parseStatus(res[0]);
    }

    /**
     * Compiles all classes under the Cache Server in Namespace.
     */
    public void compileAllClasses(String flags) throws CacheException {
        String cacheFlags = setFlags(flags);

        Dataholder[] args = new Dataholder[1];
        args[0] = new Dataholder(cacheFlags);

        int[] returnIndexes = new int[]{};
        String clName = "%SYSTEM.OBJ";
        String routine = "CompileAll";
        Dataholder[] res = mDB.runClassMethod(clName, routine, returnIndexes, args, 0);
        mDB.parseStatus(res[0]);
    }


    /**
     * Delete extents of all stored classes
     */
    public void killAllExtents() throws CacheException {
        // Each class is handled independently. A CacheException is printed to stderr and the loop
        // moves on. Every CacheClass obtained is closed.
        String[] classes = this.listAllClasses();
        String methName = "%KillExtent";

        for (int i = 0; i < classes.length; i++) {
            String clName = classes[i];
            CacheClass clCache = null;
            try {
                clCache = mDB.getCacheClass(clName);
                if (!clCache.isPersistent()) {
                    continue;
                }

                CacheClass superClass = clCache.getSuperclass();
                if (superClass == null) {
                    continue;
                }
                String superClassName = superClass.getName();
                // Only classes whose direct superclass is a %-named "...Persistent" class qualify,
                // such as %Persistent or %Library.Persistent. A class extending a user persistent
                // class is skipped.
                if (!(superClassName.startsWith("%") && superClassName.endsWith("Persistent"))) {
                    // do not kill extent for classes that do not extend %Persistent
                    continue;
                }
                CacheMethod meth = clCache.getMethod(methName, null);
                System.out.println("Killing Extent: " + clCache.getName());
                Object statusObj = meth.invoke(null, null);
                // The result of %KillExtent is cast to StatusCode. A value of another type throws
                // ClassCastException, which the catch below does not handle.
                mDB.parseStatus((StatusCode) statusObj);
            } catch (CacheException x) {
                System.err.println("Error Deliting extent of class " + clName + ": " + x.getMessage());
            } finally {
                if (clCache != null) {
                    clCache.close();
                }
            }
        }
    }

    /**
     * Delete extents of all stored classes.
     * It calls %KillExtent() class method
     */
    public void fastKillAllExtents() throws CacheException {
        // No filtering here. %KillExtent is called on every class, and classes without it fail,
        // get logged to stderr, and are skipped.
        String[] classes = this.listAllClasses();
        String methName = "%KillExtent";
        Dataholder[] args = new Dataholder[0];

        for (int i = 0; i < classes.length; i++) {
            String clName = classes[i];
            try {
                Dataholder res = mDB.runClassMethod(clName, methName, args, 0);
                mDB.parseStatus(res);
            } catch (CacheException x) {
                System.err.println("Error Deliting extent of class " + clName + ": " + x.getMessage());
            }
        }
    }

    /**
     * Returns full names of all class defined in the namespace
     */
    public String[] listAllClasses() throws CacheException {
        String clName = "%SYSTEM.OBJ";
        String methName = "ShowClasses";
        Dataholder[] args = new Dataholder[0];

        // ShowClasses writes its result as server messages. The listener collects them into this
        // buffer.
        final StringBuffer chunks = new StringBuffer();
        MessageListener ml = new MessageListener() {
            public void messageReceived(String msg) {
                chunks.append(msg);
            }
        };
        mDB.addListener(ml);
        Dataholder res;
        try {
            res = mDB.runClassMethod(clName, methName, args, 0);
        } finally {
            // The listener is removed before the status is checked, so it never outlives this
            // call.
            mDB.removeListener(ml);
        }
        mDB.parseStatus(res);

        // Split on whitespace. Each whitespace-separated token becomes one class name.
        StringTokenizer tokens = new StringTokenizer(chunks.toString());
        String[] names = new String[tokens.countTokens()];
        int iNames = 0;
        while (tokens.hasMoreTokens()) {
            String fullName = tokens.nextToken();
            names[iNames] = fullName;
            iNames++;
        }

        return names;
    }

    /**
     * Many ZObj classes are persistent. Since Jalapeno does not know anything about class - extent persistence.
     * It only handles registration of Jalapeno classes in %ObjectService.ClassMapping Global
     * It means that the global is not deleted when Jalapeno class is deleted.
     * This code works around this shortcoming by detecting ZObj based persistent classes and killing extent
     * class associated with deleted class.
     */
    public void unregisterGlobalForClass(String className) throws CacheException {
        boolean clCompiled =
                CompiledClass.exists(mDB, new Id("%ExtentMgr.Util"));
        // If %ExtentMgr.Util is not compiled in the namespace, there is nothing to call and the
        // method returns without error.
        if (!clCompiled) {
            return;
        }

        Dataholder[] args = new Dataholder[1];
        args[0] = new Dataholder(className);

        int[] returnIndexes = new int[]{};
        String clName = "%ExtentMgr.Util";
        String methName = "DeleteExtent";
        Dataholder[] res = mDB.runClassMethod(clName, methName, returnIndexes, args, 0);
        mDB.parseStatus(res[0]);
    }

    /**
     * Loads all class definition files in one directory to Cache server.
     * @param dirName directory to load the class definition files from
     */
    public void importDir(String dirName, String flags) throws CacheException {
        String cacheFlags = setFlags(flags);
        Dataholder[] args = new Dataholder[3];
        args[0] = new Dataholder(dirName);
        args[1] = new Dataholder(cacheFlags);
        args[2] = new Dataholder(24, null); // error log dataholder
        int[] returnIndexes = new int[]{3};
        String clName = "%SYSTEM.OBJ";
        String routine = "LoadDir";
        Dataholder[] res = mDB.runClassMethod(clName, routine, returnIndexes, args, 0);
        try {
            mDB.parseStatus(res[0]);
        } catch (CacheException x) {
            String errorLog = res[1].getString();
            throw new CacheException(x, "Failed to import directory " + dirName + " message: " + x.getMessage() + " errorlog: " + errorLog);
        }
    }

    // Utility methods


    /**
     * Compile Java class(es)
     */
    public static void compileJavaClasses(String[] fullClassNames, String path, String pkg, String javaCompiler) throws ClassNotFoundException {
        JavaCompiler.compile(fullClassNames, path, pkg, javaCompiler, null);
    }

    /**
     * Compile Java class(es)
     */
    public static void compileJavaClasses(String[] fullClassNames, String path, String pkg, String javaCompiler, PrintStream out) throws ClassNotFoundException {
        JavaCompiler.compile(fullClassNames, path, pkg, javaCompiler, out);
    }

    /**
     * Compile Java class(es)
     */
    public static void compileJavaClass(String fullClassName, String path, String pkg, String javaCompiler) throws ClassNotFoundException {
        compileJavaClass(fullClassName, path, pkg, javaCompiler, null);
    }

    /**
     * Compile Java class(es)
     */
    public static void compileJavaClass(String fullClassName, String path, String pkg, String javaCompiler, PrintStream out) throws ClassNotFoundException {
        String[] names = new String[]{fullClassName};
        JavaCompiler.compile(names, path, pkg, javaCompiler, out);
    }

    /**
     * Finds source file in package directory tree.
     * For example "com.cachedb.Test" with extension "java" will result in looking for "com/cachedb/Test.java" file
     * under <pkgDirectory> root. If file exists its handler returned, otherwise null is returned.
     */
    public static File findFile(File pkgDirectory, String className, String extension) {
        StringTokenizer st = new StringTokenizer(className, ".");
        File f = null;

        // each package name is one directory level, the last token is the file name
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (!st.hasMoreTokens()) {
                token += "." + extension;
            }
            // "com.cachedb.Test" with "java" walks pkgDirectory/com/cachedb/Test.java. Every token
            // but the last is one directory level.
            f = new File((f == null ? pkgDirectory : f), token);
        }
        return f.exists() ? f : null;
    }


    /**
     * Twick flags if needed.
     */
    protected static String setFlags(String flags) {
        // If "+d" is present, the flags are returned untouched.
        if (flags.indexOf("+d") >= 0) {
            return flags;
        }
        // Unless otherwise specified add "-d" to the flags
        if (flags.indexOf("-d") < 0) {
            flags = "-d," + flags;
        }
        return flags;
    }

    /**
     * File names may come with either '\' or '/' as separator; convert them to the platform file separator.
     */
    protected static String normalizePath(String fileName) {
        // Only the foreign separator is replaced. On a platform using another separator, the name
        // is returned as is.
        if (File.separatorChar == '/') {
            return fileName.replace('\\', File.separatorChar);
        } else if (File.separatorChar == '\\') {
            return fileName.replace('/', File.separatorChar);
        } else {
            return fileName;
        }
    }

	/**
	 * True for object version 6 or later, for 5.1 and later within major 5, and for 5.0 above
	 * build 1908. For example, 5.0 build 1908 is false and 5.0 build 1909 is true.
	 */
	private boolean serverSupportsLocal()  throws CacheException {
		ObjectServerInfo info = mDB.getServerInfo();
        if( info.getMajorObjectVersion() < 5) {
            return false;
        }

        if( info.getMajorObjectVersion() > 5) {
            return true;
        }

        // major versions match
        if(info.getMinorObjectVersion() >= 1) {
            return true;
        }

        // minor versions match
        if(info.getMajorObjectBuildNumber() > 1908) {
            return true;
        }
        return false;
	}

}
