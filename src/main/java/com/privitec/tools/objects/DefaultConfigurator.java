package com.privitec.tools.objects;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Base settings for the configurator. Subclasses supply the classes to persist; this class holds
 * the exclusion patterns and the access and naming defaults.
 */
public abstract class DefaultConfigurator
   implements Configurator
{
   public static final String INCLUDE = "";
   public static final String EXCLUDE = "";
   public static final String DEFAULT_JAVA_PROJECTION_PACKAGE = "";

   public static final String DEFAULT_ACCESS_LEVEL = "protected";
   public static final String DEFAULT_ACCESS_TYPE = "";
   public static final String USE_ANNOTATIONS = "true";
   public static final String OPTIMISTIC_CONCURRENCY = "false";

   /**
    * Package-prefix patterns, created on first use. It stays null until a pattern is added or the
    * Java exclusions are requested. A TreeSet keeps the patterns sorted and drops duplicates.
    */
   public SortedSet mExcludeList;
   
 
   int mDefaultAccessLevel;
   int mDefaultAccessType;
   String mDefaultJavaProjectionPackage = DEFAULT_JAVA_PROJECTION_PACKAGE;
   private boolean mExcludeJava = false;

   public DefaultConfigurator()
   {
  
    

      // The int fields are derived from the string defaults, so the setters and the static calc
      // methods share one encoding.
      mDefaultAccessLevel = DefaultConfigurator.calcDefaultAccessLevel(DefaultConfigurator.DEFAULT_ACCESS_LEVEL);

  
      mDefaultAccessType = DefaultConfigurator.calcDefaultAccessType(DefaultConfigurator.DEFAULT_ACCESS_TYPE);

   }

   
   public Collection getExclusions()
   {
      // When Java exclusions are on, this adds the standard prefixes to the shared list as a side
      // effect. Otherwise it may return null.
      if (mExcludeJava) return getJavaExclusions();
      return mExcludeList;
   }
   
   public Collection getJavaExclusions()
   {
      // The prefixes end in a dot so that they match whole package names.
      if (mExcludeList == null)
         mExcludeList = new TreeSet();
      if (!mExcludeList.contains("java."))
         mExcludeList.add("java.");
      if (!mExcludeList.contains("javax."))
         mExcludeList.add("javax.");
      if (!mExcludeList.contains("sun."))
         mExcludeList.add("sun.");
      return mExcludeList;
   }

   public int getDefaultAccessLevel()
   {
      return mDefaultAccessLevel;
   }

   public boolean enableOptimisticConcurrency()
   {
       return Boolean.valueOf(OPTIMISTIC_CONCURRENCY).booleanValue();
   }


   public int getDefaultAccessType()
   {
      return mDefaultAccessType;
   }


   public String getDefaultJavaProjectionPackage()
   {
      // A zero-length package name is reported as null, so callers only need a null check.
      if (mDefaultJavaProjectionPackage != null &&
         mDefaultJavaProjectionPackage.length() == 0) return null;
      return mDefaultJavaProjectionPackage;
   }
   public String getJavaSourceDir()
   {
      String   directory= System.getProperty("user.dir");
      // Example: a user.dir of /work/proj gives /work/proj/src on Unix.
      StringBuffer javaDirectory = new StringBuffer().append(directory).append(File.separator).append("src");
      return javaDirectory.toString();
   }
   public boolean generateForGettersOnly()
   {
      // -1: automatic access, 12002: property access
      return mDefaultAccessType == -1 ||
             mDefaultAccessType == 12002;
   }

   public ClassLoader getLoader()
   {
      return Thread.currentThread().getContextClassLoader();
   }

   public String getDollarReplacement()
   {
       return null;
   }

   public String getUnderscoreReplacement()
   {
       return null;
   }
   public boolean rebuildIndices()
   {
    return true;
   }
   

    /**
     * The maximum length of persistent character strings, except for
     * those actually fields of map keys.
     * Strings in maps are treated separately.
     */
    public int getMaxStringLength()
    {
	return 4096;
    }

    /**
     * The maximum length of persistent character strings, but only
     * for those actually fields of map keys.
     * Strings in maps are treated separately.
     */
    public int getMaxStringLengthInKey()
    {
	return 128;
    }


   public void addExcludeString(String pattern)
   {
      if (mExcludeList == null)
         mExcludeList = new TreeSet();
      mExcludeList.add(pattern);
   }


   public void setExcludeJava(boolean b)
   {
      mExcludeJava = b;
   }


   public void setDefaultAccessLevel(int l)
   {
      mDefaultAccessLevel = l;
   }


   public void setDefaultAccessType(int l)
   {
      mDefaultAccessType = l;
   }

   /**
    * Calculate the default access level based on a string value.
    * @param access
    *    @see #DEFAULT_ACCESS_LEVEL
    * @return
    *    @see Modifier#PRIVATE
    * @return
    *    @see Modifier#PROTECTED
    * @return
    *    @see Modifier#PUBLIC
    */
   public static int calcDefaultAccessLevel(String access)
   {
      int access_level;
      // Any other value, including an unknown spelling, falls back to Modifier.PROTECTED. A null
      // argument throws NullPointerException.
      if (access.equals("private"))
         access_level = Modifier.PRIVATE;
      else if (access.equals("public"))
         access_level = Modifier.PUBLIC;
      else
         access_level = Modifier.PROTECTED;
      return access_level;
   }

   /**
    * Calculate the default access type based on a string value.
    * @param access
    *    @see #DEFAULT_ACCESS_TYPE
    * @return
    *    12001 for fields, 12002 for getters or setters,
    *    12006 for getters and setters, -1 otherwise
    */
   public static int calcDefaultAccessType(String access)
   {
      int access_type;
      if (access.equals("fields"))
         access_type = 12001;
      else if (access.equals("getters"))
         access_type = 12002;
      else if (access.equals("setters"))
         access_type = 12002;
      else if (access.equals("getters and setters"))
         access_type = 12006;
      else
         access_type = -1;
      return access_type;
   }



}
