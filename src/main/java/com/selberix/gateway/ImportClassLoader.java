package com.selberix.gateway;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The actual URLClassLoader used to load pojo's. Note: Direct access to this
 * class from outside the Gateway is strongly discouraged.
 */
public class ImportClassLoader
  extends URLClassLoader {

  private Map _classes;

  private ImportClassLoader(URL[] urls) {
    // delegate to our parent's loader (the system's class loader) if we
    // cannot load the class
    super(urls, ClassLoader.getSystemClassLoader());

    // Caches classes found by findClass, keyed by name.
    _classes = new HashMap();
  }

  public static ImportClassLoader newInstance(String classPath) throws
    MalformedURLException {
    URL[] urls = new URL[1];

    // convert the path to a real URL
    File file = new File(classPath);
    // File.toURL appends '/' for an existing directory. URLClassLoader needs that slash to search
    // a directory rather than a jar.
    urls[0] = file.toURL();

    return new ImportClassLoader(urls);
  }

  //
  // Get the names of classes in a directory
  //
  private String[] getClassNamesFromDir(String dir) {

    List classNames = new ArrayList();
    File folder = new File(dir);
    buildDirectoryTree(dir, folder, classNames);

    return (String[])classNames.toArray(new String[0]);
  }

  private void buildDirectoryTree(String top, File dir, List list) {

    File[] files = dir.listFiles();
    if (files == null)
      return; // not a directory

    for (int i = 0; i < files.length; i++) {
      // Directories fall through after recursion. Their names do not end in .class, so
      // changeFileNameToClassName returns null and they are skipped.
      if (files[i].isDirectory())
        buildDirectoryTree(top, files[i], list);

      String url = toURLString(files[i].getPath());
      if (url != null) {
        // We don't want Tie or Stub classes
        if (url.indexOf("_Tie") != -1)
          continue;

        if (url.indexOf("_Stub") != -1)
          continue;

        // get the class name from the filename
        String[] topPart = url.split(top);
        String className = changeFileNameToClassName(topPart[1]);
        if (className != null) {
          // Make sure it is loadable
          try {
            // Loaded without resolving. Any class that fails to load is skipped by the catch
            // below.
            Class clas = loadClass(className, false);

            // If it's an inner class, make sure it's a static nested class
            int modifiers = clas.getModifiers();
            // Keeps public top-level classes and public static nested ones. Inner (non-static)
            // classes need an enclosing instance.
            if (Modifier.isPublic(modifiers) &&
                (className.indexOf("$") == -1 || Modifier.isStatic(modifiers)))
              list.add(className);
          }
          catch (Throwable t) {
            // Swallow errors
            continue;
          }
        }
      }
    }
  }

  //
  // Get the names of classes in a jar file
  //
  private String[] getClassNamesFromJar(String jarFile) throws Exception {
    List classNames = new ArrayList();
    File file = new File(jarFile);
    // A missing, unreadable or directory path is an error. A jar that exists but cannot be opened
    // yields an empty list instead.
    if (file.isDirectory() || !file.exists() || !file.canRead()) {
      throw new GatewayException("Jar file not found: " + jarFile);
    }

    ZipFile zf = null;
    try {
      zf = new ZipFile(file);
    }
    catch (IOException ioe) {
      // Silently swallow errors
    }

    if (zf != null) {
      try {
      Enumeration entries = zf.entries();
      while (entries.hasMoreElements()) {
        ZipEntry ze = (ZipEntry)entries.nextElement();
        String fileName = ze.getName();
        if (fileName == null)
          continue;

        // We don't want Tie or Stub classes
        if (fileName.indexOf("_Tie.class") != -1)
          continue;

        if (fileName.indexOf("_Stub.class") != -1)
          continue;

        String className = changeFileNameToClassName(fileName);
        if (className == null)
          continue;

        // Make sure it is loadable
        try {
          Class clas = loadClass(className, false);
          // If it's an inner class, make sure it's a static nested class
          int modifiers = clas.getModifiers();
          if (Modifier.isPublic(modifiers) &&
              (className.indexOf("$") == -1 || Modifier.isStatic(modifiers)))
            classNames.add(className);
        }
        catch (Throwable t) {
          // Swallow errors
        }
      }
      }
      finally {
        try {
          zf.close();
        }
        catch (IOException ioe) {
          // Silently swallow errors
        }
      }
    }

    // Empty when the jar could not be opened.
    return (String[])classNames.toArray(new String[0]);
  }

  //
  // Return an array of the names of the all the importable classes in the 
  // Java Gateway Server classpath.
  //
  public String[] getAllClassNames() throws Exception {
    URL[] urls = getURLs();

    List cumulativeClasses = new ArrayList();
    for (int i = 0; i < urls.length; i++) {
      // recursively add class names in the directory building
      // the package names as you go
      String[] classes = null;
      String file = urls[i].getPath();

      // Only URLs ending in .jar are read as jars. Every other URL is scanned as a directory.
      if (file.endsWith(".jar"))
        classes = getClassNamesFromJar(file);
      else
        classes = getClassNamesFromDir(file);

      if (classes != null && classes.length > 0)
        cumulativeClasses.addAll(Arrays.asList(classes));
    }

    return (String[])cumulativeClasses.toArray(new String[0]);
  }

  /**
   * Synchronized so concurrent loads do not corrupt the unsynchronized HashMap.
   */
  protected synchronized Class findClass(String name)
    throws ClassNotFoundException {
    // check to see if we've already loaded it

    Class c = (Class)_classes.get(name);
    if (c == null) {
      // hasn't been loaded, so find it ourselves
      // (or delegate to parent)
      c = super.findClass(name);
      // super.findClass throws when the class is not found, so the map only ever holds found
      // classes.
      _classes.put(name, c);
    }

    return c;
  }

  //
  // Convert path to URL string
  //
  private static String toURLString(String path) {
    try {
      File file = new File(path);
      return (file.toURL().toExternalForm());
    }
    catch (Exception e) {
      return null;
    }
  }

  //
  // Converts a file name to a class name. Proper Java convention has package
  // names separated by periods instead of by forward slashes and uses a "."
  // to separate the class name from the extension in the file name.
  //
  // @param fileName File name of a class.
  //
  // @returns String class name or null
  //
  private static String changeFileNameToClassName(String fileName) {
    if (fileName == null)
      throw new IllegalArgumentException("File Name == null");

    String className = null;
    if (fileName.toLowerCase().endsWith(".class")) {
      String tmp = fileName.replace('/', '.');
      tmp = tmp.replace('\\', '.');
      // Strips the six characters of ".class", e.g. "com/a/B.class" becomes "com.a.B". The
      // extension test ignores case.
      className = tmp.substring(0, tmp.length() - 6);
    }

    return className;
  }

}
