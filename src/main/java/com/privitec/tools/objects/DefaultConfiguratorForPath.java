package com.privitec.tools.objects;

import com.selberix.objects.CacheException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Finds the classes to persist either from a classpath-like string or from explicit class names
 * with their URLs. The second form never reads mPath.
 */
public class DefaultConfiguratorForPath
   extends DefaultConfigurator
{

   private String mPath;
   private String mClasspathDir;
   private String mPrefix = "";
   private ClassLoader mLoader;
   private Java2DBMapping mProvider;

   private URL[] mClasspath;


   private String[] mClassNames;
   




   /**
    * Create a new <code>DefaultConfigurator</code> instance for
    * the specifiec path.
    * The <code>path</code> parameter is structured following the
    * same rules as for a <code>CLASSPATH</code> environment
    * variable.
    * Elements in the path may be:
    * <ul>
    * <li>the name of a class
    * <li>the name of a jar file
    * <li>the name of a zip file
    * <li>the name of a directory.
    * </ul>
    * @param path
    *      a classpath-like string
    * @param classpathDir
    *      define the root of the given <code>path</code>
    *      if it contains any relative elements.
    *      May be <code>null</code> if no relative form exists
    *      within this <code>path</code>.
    */
   protected DefaultConfiguratorForPath(String path, String classpathDir)
   {
      mPath = path;
      mClasspathDir = classpathDir;
      mClassNames = null;
   }


   /**
    * Create a new instance for the given classes.
    * @param classpath
    *       the locations used to load the classes
    * @param classNames
    *       the names of the classes
    */
   protected DefaultConfiguratorForPath(URL[] classpath, String[] classNames)
   {
      mClassNames = classNames;
      mClasspath = classpath;
   }


   /**
    * Return an instance of <code>DefaultConfiguratorForPath</code>
    * for the specified path.
    * @param path
    *      @see #DefaultConfiguratorForPath(String, String) path
    * @param classpathDir
    *      @see #DefaultConfiguratorForPath(String, String) classpathDir
    * @return
    *    in instance of <code>DefaultConfiguratorForPath</code>, which can
    *    be used to generate class definitions
    */
   public static
   DefaultConfiguratorForPath getInstance(String path, String classpathDir)
   {
      return new DefaultConfiguratorForPath(path, classpathDir);
   }


   /**
    * Return an instance of <code>DefaultConfiguratorForPath</code>
    * for the specified array of classes.
    * @param classpath
    *       the list of JARs and directories that will be used to load classes
    * @param classNames
    *      the names of classes
    * @return
    *       in instance of <code>DefaultConfiguratorForPath</code>, which can
    *       be used to generate class definitions
    */
   public static
   DefaultConfiguratorForPath getInstance(URL[] classpath,String[] classNames)
   {
      return new DefaultConfiguratorForPath(classpath, classNames);
   }

   

   /**
    * Determine whether a class is Persistable or not based on the
    * annotations values
    */
   public void useAnnotationsBasedTransientFilter()
      throws CacheException
   {
      mProvider = Persister.createAnnotationsProvider();
   }

   /**
    * Determine whether a class is Persistable or not based on the
    * information contained in a Hibernate XML descriptor
    */
   public void useXMLDescriptorBasedTransientFilter()
      throws CacheException
   {
      mProvider = Persister.createHibernateProvider();
   } 


   public void setTransientFilter(Java2DBMapping provider)
   {
       mProvider = provider;
 
   }
   /**
    * Set the new provider, unless already explicitly set.
    */
   protected void setTransientFilterIfUnset(Java2DBMapping provider)
   {
       // An explicit setTransientFilter call wins over any default supplied later through this
       // method.
       if (mProvider != null) return;
       mProvider = provider;
       
   }

   /**
    * {@inheritDoc}
    * In some cases this may include all classes in a userspecified
    * JAR file. Other configuration parameters may be used to prevent
    * certain classes from appearing in the returned collection.
    */
   public Collection getJavaClassesToPersist()
      throws ClassNotFoundException
   {      
      if (mClassNames != null) {
         // Builds the loader from the caller's URLs before resolving names. Names the filter marks
         // transient are left out of the result.
         createClassLoader();
         ArrayList classes = new ArrayList(mClassNames.length);
         for(int ii = 0; ii < mClassNames.length; ii++){
            Class newClass = classForName(mClassNames[ii]);
            if (newClass != null) classes.add(newClass);
         }
         return classes;
     
      }
   
      try {
         // The loader must exist before findAllClasses, because both classForName and
         // isValidClassName depend on it.
         initClassLoader();
         return findAllClasses();
      } catch (IOException e) {
         // Only the message of the IOException is kept in the new exception.
         throw new IllegalArgumentException("Problems reading " + mPath + ". Caused by: "+e.getMessage());      
      }
   }




   private List findAllClasses()
      throws IOException, ClassNotFoundException
   {
      List aClasses = new ArrayList();
      String delim = File.pathSeparator;
      StringTokenizer token = new StringTokenizer(mPath, delim);
      while (token.hasMoreTokens())
      {
         String ap = token.nextToken();
         String ajp = ap;
         if (mClasspathDir != null && mClasspathDir.length() != 0){
            // Relative entries are opened against mClasspathDir. The jar and zip branches open the
            // resolved ajp; the other branches pass the original entry on.
            if (!new File(ap).isAbsolute())
               ajp = new File(mClasspathDir, ap).toString();
         }
         // Checks run in order: archive extension, .class file, directory, then loadable class
         // name. Anything else aborts the whole scan.
         if (ap.toLowerCase().endsWith(".jar")){
            aClasses.addAll(findAllClassesInZip(new JarFile(ajp)));
         } else if (ap.toLowerCase().endsWith(".zip")){
            aClasses.addAll(findAllClassesInZip(new ZipFile(ajp)));
         } else if (ap.toLowerCase().endsWith(".class")){
            String fil = ap;
            if (mClasspathDir != null)
               fil = relativeFileName(ap, mClasspathDir);
            Class clas= classForFile(fil);
            if (clas != null) aClasses.add(clas);
         } else if (new File(ajp).isDirectory()){
            aClasses.addAll(listAllClassesInDir(ap));

         } else if (isValidClassName(ap)){
            // This resolves the name a second time, now with initialization, so static
            // initializers run.
            Class clas = classForName(ap);
            if (clas != null) aClasses.add(clas);

         } else {
            throw new IllegalArgumentException("Unrecognized element: "+ap);
         }
      }
      return aClasses;
   }

   private static String relativeFileName(String filename, String root)
      throws IOException
   {
      File aDirectory = new File(root).getCanonicalFile();
      File aFile = new File(filename).getCanonicalFile();
      String relative = aFile.getName();
      aFile = aFile.getParentFile();
      // Walks up the canonical parents until the root is reached. Running out of parents means the
      // root is not an ancestor of the file.
      while (aFile != null && !aDirectory.equals(aFile)){
         relative = aFile.getName()+File.separator+relative;
         aFile = aFile.getParentFile();
      }
      if (aFile == null)
         throw new IllegalArgumentException("Directory "+root+" is not parent directory for "+filename);
      return relative;
   }




   private boolean isValidClassName(String name){
      try {
         // Passing false for initialize avoids running static initializers just to test the name.
         Class.forName(name,false,getLoader());
         return true;
      } catch(ClassNotFoundException e){
         return false;
      }
   }





   private List findAllClassesInZip(ZipFile zip)
      throws java.lang.ClassNotFoundException
   {
      try {
         Enumeration e = zip.entries();
         List aClasses = new ArrayList();
         while(e.hasMoreElements()){
            ZipEntry entry = (ZipEntry)e.nextElement();
            String name = entry.getName();
            // Going through File turns '/' in entry names into the platform separator, which
            // classForFile then converts to dots. Directory and resource entries yield null and are
            // skipped.
            Class clas = classForFile(new File(name).getPath());
            if (clas != null) aClasses.add(clas);
         }
         return aClasses;
      } finally {
         try {
            zip.close();
         } catch (IOException ignored) {
         }
      }
   }


   private List listAllClassesInDir(String aPath)
      throws java.lang.ClassNotFoundException
   {
      File aDirectory = new File(aPath);
      if (mClasspathDir != null && mClasspathDir.length() != 0){
         if (!aDirectory.isAbsolute())
            aDirectory = new File(mClasspathDir, aPath);
      }
      constructPrefix(aDirectory);
      if (!aDirectory.isDirectory()){
         throw new IllegalArgumentException("Path "+aDirectory+" is neither a valid jar file,"+
                                            " nor zip file,"+
                                            " nor a directory");
      }
      List aClasses = new ArrayList();
      listAllClassesInDir(aDirectory, aClasses, mPrefix);
      return aClasses;
   }




   private void constructPrefix(File file){
      // Reset on each call, because the field is shared across directory scans.
      mPrefix = "";
      if (mClasspathDir == null || mClasspathDir.length() == 0){
         return;     
      }
      File aDirectory = new File(mClasspathDir);
      while (true){
         File aFile = file.getParentFile();
         if (aDirectory.equals(file))
            break;
         if (aFile == null)
            throw new IllegalArgumentException("Root "+mClasspathDir+" is not a root directory for path "+file);
         // Builds a dotted package prefix from the root down. Example: root /r and file
         // /r/com/acme give "com.acme.".
         mPrefix = file.getName() + "." + mPrefix;
         file = aFile;
      }

   }

   private void listAllClassesInDir(File dir, List aClasses, String prefix)
      throws java.lang.ClassNotFoundException
   {

      File files[] = dir.listFiles();

      for (int i = 0; i < files.length; i++) {
         File file = files[i];
         String fullName = prefix + file.getName();
         if (file.isDirectory()){
            // subdirectory
            listAllClassesInDir(file, aClasses, fullName + ".");
         }
         Class clas = classForFile(fullName);
         if (clas != null) aClasses.add(clas);
      }
   }

   private Class classForFile(String file)
      throws java.lang.ClassNotFoundException
   {
      if ( !file.toLowerCase().endsWith(".class"))
         return null;
      
      // Example: com/x/A.class becomes com.x.A. The separator is escaped because a backslash would
      // otherwise break the regex.
      String className = file.substring(0, file.lastIndexOf(".class")).replaceAll("\\"+File.separator,".");
      
      return classForName(className);
   }

   
   private Class classForName(String className) throws ClassNotFoundException
   {         
      Class clas = Class.forName(className,true,mLoader);
      // A transient class gives null, and every caller drops null results.
      if (mProvider != null && mProvider.isClassTransient(clas)) 
          return null;  
      return clas;

   }





   /**
    * Initialize the ClassLoader used by this instance
    */
   private void initClassLoader()
      throws MalformedURLException
   {
      List aURLs = new ArrayList();
      if (mClasspathDir != null && mClasspathDir.length() != 0){
         String delim = File.pathSeparator;
         // mClasspathDir may itself list several roots separated by the path separator. Each root
         // becomes one URL of the loader.
         StringTokenizer token = new StringTokenizer(mClasspathDir, delim);
         while (token.hasMoreTokens()){
            String ap = token.nextToken();
            aURLs.add(new File(ap).toURL());
         }
      }
      mClasspath = new URL[aURLs.size()];
      mClasspath = (URL[])aURLs.toArray(mClasspath);
      createClassLoader();
   }


   private void createClassLoader()
   {
      // The parent is this class's own loader, so the parent is asked first and classes it can see
      // come from there.
      this.mLoader = new URLClassLoader(mClasspath,
                                        this.getClass().getClassLoader());
   }


   /**
    * Main method for very basic testing purpose.
    * @param args
    */
   public static void main(String[] args)
      throws Exception
   {
      DefaultConfiguratorForPath config = null;
      if (args.length > 1) {
         // args[0] is the path and the optional args[1] is the root directory. Running with no
         // arguments throws ArrayIndexOutOfBoundsException.
         config = DefaultConfiguratorForPath.getInstance(args[0], args[1]);
      } else {
         config = DefaultConfiguratorForPath.getInstance(args[0], null);
      }
      Iterator iter = config.getJavaClassesToPersist().iterator();
      while (iter.hasNext()) {
         System.out.println(iter.next());
      }
   }


   /**
    * Method for getting the class loader to use in loading classes
    * specified in configurator files
    * @return Returns the mLoader.
    */
   public ClassLoader getLoader()
   {
      // Null until getJavaClassesToPersist has built the loader, unlike the base class, which
      // returns the context class loader.
      return mLoader;
   }


}
