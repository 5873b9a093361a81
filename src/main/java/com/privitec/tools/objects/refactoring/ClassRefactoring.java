/*
 * Base for refactorings of one class in a Caché database: the constructor opens that class's
 * definition once into mCDef, and the instance helpers read and edit that object in memory. Static
 * helpers find a storage definition by the compiled storage strategy and move its locations and
 * data between storages. createClass builds a new persistent class, passing the optional SQL table
 * and Java names only when the setters were called first. A lookup of the version parameter also
 * removes it from mCDef as a side effect. The test entry point runs ExtractSuperclass in two
 * phases, with a transaction around the second, and on failure deletes the new class and rolls
 * back.
 */
package com.privitec.tools.objects.refactoring;

import com.selberix.cache.CacheClassBuilder;
import com.selberix.cache.ClassGenerationConstants;
import com.selberix.classes.Dictionary.ClassDefinition;
import com.selberix.classes.Dictionary.CompiledClass;
import com.selberix.classes.Dictionary.ParameterDefinition;
import com.selberix.classes.Dictionary.StorageDataDefinition;
import com.selberix.classes.Dictionary.StorageDefinition;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;

import java.util.Iterator;
import java.util.StringTokenizer;

public class ClassRefactoring implements ClassGenerationConstants
{
   /**
    * Connection used to open definitions and, in subclasses, to run SQL and compile classes.
    */
   protected  Database      mDB;
   /**
    * Class definition opened in init; every instance-level helper reads or edits this one object.
    */
   protected  ClassDefinition      mCDef;

   // cached Java/SQL attributes of a class
   private     String               mJavaShortClassName = null;
   /**
    * Like the short class name above, these stay null unless a setter is called, and createClass
    * passes only the ones that are non-null.
    */
   private     String               mJavaPackage = null;
   private     String               mSQLTableName = null;
   
   public ClassRefactoring (Database db, String className) throws CacheException
   {
      mDB = db;
      init (className);
   }
   
   //
   // private constructor initiation part
   //
   private void init (String className) throws CacheException
   {
      // The class name serves directly as the Id, and the result is cast to ClassDefinition.
      mCDef = (ClassDefinition)ClassDefinition.open(mDB, new Id(className));
   }
   
   protected String getVersionProperty ()
   throws CacheException
   {
      ParameterDefinition ver = getVersionParameter();
      // Because getVersionParameter removes the match, calling this also drops the parameter from
      // mCDef; it returns the parameter's default value, or null when the class has no such
      // parameter.
      return (ver == null ? null : ver.getDefault()); 
   }
   
   protected ParameterDefinition getVersionParameter ()
   throws CacheException
   {
      return getParameter ("VERSIONPROPERTY", true);
   }

   protected ParameterDefinition getParameter (String name, boolean remove)
   throws CacheException
   {
      // Linear scan that returns the first parameter whose name matches exactly; removal goes
      // through the iterator so the collection is not changed under it. Returns null when nothing
      // matches.
      Iterator fi = mCDef.getParameters().iterator();
      while (fi.hasNext()) {
         ParameterDefinition p = (ParameterDefinition)fi.next();
         if (name.equals(p.getName())) {
            if (remove) {
               fi.remove();
            }
            return p;
         }
      }
      return null;
   }

   
   protected  static  com.selberix.classes.Dictionary.CompiledClass  getPrimarySuper (CompiledClass cls)
   throws CacheException
   {
      String sname = cls.getSuper();
      // No super, an empty super list or exactly %Library.Persistent gives null; a list that
      // starts with %Library.Persistent but has more entries does not pass this test.
      if (sname == null || sname.length() == 0 || (sname.equals("%Library.Persistent")))
         return null;
      // For "A,B" only "A" is opened; the later names are secondary supers.
      StringTokenizer stk = new StringTokenizer (sname, ",", false);
      String primarySuper = stk.nextToken();
      return (CompiledClass)CompiledClass._open(cls.getDatabase(), new Id (primarySuper));
   }

   // find the storage definition matching the storage strategy of the compiled class
   protected static StorageDefinition findStorage (ClassDefinition cls)
         throws CacheException
   {
      // Reads the storage strategy from the compiled form of the class, then searches the
      // definition's storages for that name.
      CompiledClass compCls = (CompiledClass)CompiledClass._open(cls.getDatabase(), cls.getId());
      return findStorage (cls, compCls.getStorageStrategy());
   }
   
   protected static StorageDefinition findStorage (ClassDefinition cls, String strategy)
   throws CacheException
   {
      StorageDefinition storage = null;
      Iterator storIter = cls.getStorages().iterator();
      while (storIter.hasNext()) {
         StorageDefinition strg = (StorageDefinition)storIter.next();
         // Exact, case-sensitive name match, and the first match wins; with no match the method
         // throws instead of returning null.
         if (strg.getName().equals(strategy)) {
            storage = strg;
            break;
         }
      }
      if (storage == null) {
         throw new IllegalStateException ("Illegal state of class: " + cls.getName() + ". No storage defintion with strategy " + strategy);
      }
      return storage;
   
   }

   protected static void moveStorage (StorageDefinition storage, StorageDefinition newStorage)
   throws CacheException
   {
      // Copies the two locations first, then replaces the target's data definitions with clones of
      // the source's.
      newStorage.setIdLocation (storage.getIdLocation());
      newStorage.setDataLocation (storage.getDataLocation());

      // clear the data definitions of the target storage
      newStorage.getData().clear();

      Iterator dataIter = storage.getData().iterator();
      while (dataIter.hasNext()) {
         StorageDataDefinition data = (StorageDataDefinition)dataIter.next();
         // Each item is cloned under the target and then removed from the source, so afterwards
         // the source holds no data definitions and the target holds one clone per original.
         StorageDataDefinition cloneData = (StorageDataDefinition)data.constructClone();
         cloneData.setparent(newStorage);
         dataIter.remove();
      }
   }

   
   protected void createClass (Database db, String clsName, String superClsName)
   throws Exception
   {
      // The empty class is created first, then its attributes are defined, and define(999) is
      // issued after all of them.
      CacheClassBuilder.InternalAPI idb = (CacheClassBuilder.InternalAPI)CacheClassBuilder.createDirectClassBuilder (db);
      idb.createEmptyClass (clsName);
      idb.define (4608);
      // creation of class link to Persistent this make all supers persistent
      idb.define (51, (superClsName == null ?  "%Library.Persistent" : superClsName));

      // Optional attributes are passed only when they were set through the setters; with none set,
      // only the fixed defines and the superclass are applied.
      if (mSQLTableName != null) {
         idb.define (15, mSQLTableName);
      }
      if (mJavaShortClassName != null) {
         idb.define (11, mJavaShortClassName);
      }
      if (mJavaPackage != null) {
         idb.define (101, mJavaPackage);
      }
      idb.define (999);
   }
   
   
   //
   // test
   //

   public static void main(String args[])
   throws Exception
   {      
      String isDBURL = "jdbc:Cache://localhost:1972/USER";
      String UID = "SYSTEM";
      String Password = "SYS";
      test(args, isDBURL, UID, Password);
   }
   public static void test(String[] args, String isDBURL)
   throws Exception
   {      
      // Same as the four-argument form, with fixed credentials.
      test(args, isDBURL, "_SYSTEM", "SYS");
   }

   public static void test(String args[], String isDBURL, String UID, String Password)
   throws Exception
   {      

      // Needs at least three arguments: the action, the class name and the new superclass name. An
      // optional fourth is parsed with Boolean.valueOf, so only "true" in any letter case turns on
      // pushing secondary supers.
      String action     = args[0];
      String className  = args[1];
      String superName  = args[2];
      
      boolean pushSecondary = false;
      if (args.length > 3)
         pushSecondary = Boolean.valueOf(args[3]).booleanValue();
      //--------------------------------------------------------------------------
      // Connect to InterSystems Cache Instance
      Database db = CacheDatabase.getDatabase(isDBURL, UID, Password);

      // Extract a superclass from the given class
      //---------------------------------------
      try {
         if ("extract".equals(action)) {
            
            ExtractSuperclass refactor = new ExtractSuperclass (db, className, superName, pushSecondary);

            // Phase 1 runs before the transaction starts because doPhase1 rejects an open
            // transaction; phase 2 and the compile of both returned class names then commit
            // together.
            refactor.doPhase1();
            db.transactionStart();
            String targClasses = refactor.doPhase2();
            db.utilities().compileCacheClass(targClasses, "+db");
            db.transactionCommit();
         }
         else {
            throw new Exception ("Unknown Action: " + action);
         }
      }
      catch (Exception ex) {
          // Only failures of the extract action trigger cleanup; any other action, including an
          // unknown one, rethrows at once.
          if (!"extract".equals(action))
             throw ex;
          ex.printStackTrace();
          
          // The new superclass is deleted and the transaction rolled back even when the delete
          // fails, and then the original exception is rethrown.
          try {
              // delete super
              ClassDefinition.delete(db, new Id(superName));
          }
          catch (Throwable t) {
              t.printStackTrace();
          }
          finally {
              db.transactionRollback();
          }
          throw ex;
      }
      finally {
         // Disconnect the Server
         //----------------------
          db.close();
      }
   }

   public String getJavaPackage() {
      return mJavaPackage;
   }

   public void setJavaPackage(String javaPackage) {
      this.mJavaPackage = javaPackage;
   }

   public String getJavaShortClassName() {
      return mJavaShortClassName;
   }

   public void setJavaShortClassName(String javaShortClassName) {
      this.mJavaShortClassName = javaShortClassName;
   }

   public String getSQLTableName() {
      return mSQLTableName;
   }

   public void setSQLTableName(String tableName) {
      this.mSQLTableName = tableName;
   }
   
   protected String getFullSqlTableName ()
   throws CacheException
   {
	   // Asks the database for the class's full SQL table name, which subclasses put into their
	   // update statements.
	   return (mDB.getCacheClass(mCDef.getName()).getFullSQLTableName());
   }
}
