/*
 * Inserts a new superclass above an existing persistent class in two phases. doPhase1 has to run
 * outside a transaction: it creates and compiles the new class, rewrites the class list held in
 * the table's x__classname column and changes the supers of the in-memory definition. doPhase2
 * then moves the storage definition and any version parameter to the new class, saves both
 * definitions and returns their names as a comma list for compiling. The flag set through the
 * constructors or setPushSecondarySupers decides whether secondary supers move up to the new class
 * or stay on the original.
 */
package com.privitec.tools.objects.refactoring;

import com.selberix.classes.Dictionary.ClassDefinition;
import com.selberix.classes.Dictionary.ParameterDefinition;
import com.selberix.classes.Dictionary.StorageDefinition;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

public class ExtractSuperclass extends ClassRefactoring {
 
   private  final String mSuperClassName;
   /**
    * When true the new superclass takes the whole super list; when false it takes only the primary
    * super.
    */
   private  boolean      mPushSecondarySupers = false;
   
   public ExtractSuperclass (Database db, String className, String superClassName)
   throws CacheException
   {
      super (db, className);
      mSuperClassName = superClassName;
   }

   public ExtractSuperclass (Database db, String className, String superClassName, boolean pushSecondarySupers)
   throws CacheException
   {
      super (db, className);
      mSuperClassName = superClassName;
      mPushSecondarySupers = pushSecondarySupers;
   }

   
   public void setPushSecondarySupers (boolean pushSecondarySupers)
   {
      mPushSecondarySupers = pushSecondarySupers;
   }
   
   public void doPhase1 ()
   throws Exception
   {
      if (mDB.transactionLevel(false) > 0) {
         throw new IllegalStateException ("Phase 1 of Extract Superclass can not be done inside transaction");
      }


      // Phase 1: creating class with right table name, and proper primary super
      mDB.utilities().unregisterGlobalForClass(mCDef.getName());

      // default is the primary superclass of new class
      String supers = mCDef.getSuper();
      // With supers "A,B,C" and new class S: pushing gives S the supers "A,B,C" and the original
      // class "S"; not pushing gives S only "A" and the original class "S,B,C".
      StringTokenizer stk = new StringTokenizer(supers, ",", false);
      String  primarySuper = stk.nextToken();
      
      String targSuper = mSuperClassName;
      if (mPushSecondarySupers) {
         createClass (mDB, mSuperClassName, supers);         
      }
      else {
         createClass (mDB, mSuperClassName, primarySuper);
         while (stk.hasMoreTokens()) {
            String secondarySuper = stk.nextToken();
            targSuper += ("," + secondarySuper);
         }
      }
      // When the primary super was %Library.Persistent, setSubClass runs, and it also fills rows
      // whose class list is null; otherwise addSubClass prefixes every row.
      if (primarySuper == null || primarySuper.equals("%Library.Persistent")) {
         setSubClass ();
      }
      else {
         addSubClass ();
      }
      
      // The super change is made only in memory here and is saved by doPhase2; only the new
      // superclass is compiled at this point.
      mCDef.setSuper(targSuper);
      mDB.utilities().compileCacheClass(mSuperClassName, "");
   }


   //
   // This method assumes it runs only in one session (or the lock was acquired before)
   //
   public String doPhase2 ()
   throws Exception
   {
      ClassDefinition  superDef = (ClassDefinition)ClassDefinition.open(mDB, new Id(mSuperClassName));

      // Each storage is found by its class's compiled storage strategy; the new class's storage
      // receives the locations and data of the original, which is left with no data definitions.
      StorageDefinition superStorage = findStorage (superDef);
      StorageDefinition currStorage = findStorage (mCDef);
         
      moveStorage (currStorage, superStorage);

      //
      // Move "versionProperty" property to superclass
      //
      ParameterDefinition vProp = getVersionParameter();
      // getVersionParameter has already removed the parameter from mCDef, so here it is copied
      // onto the new superclass.
      if (vProp != null) {
         String vName = vProp.getDefault();
         Property.pullVersionProperty (mCDef, mSuperClassName, vName);
         pushParameter (vProp, superDef);
      }
      // save changed structure
      superDef.save();
      mCDef.save();
      
      // For example "Pkg.Base,Pkg.Item", the list the caller compiles.
      return mSuperClassName + "," + mCDef.getName(); 
   }
  
   private static void pushParameter (ParameterDefinition parm, ClassDefinition cls)
   throws Exception
   {
      // The clone is attached to cls by setting its parent.
      ParameterDefinition itemCopy = (ParameterDefinition)parm.constructClone();
      itemCopy.setparent(cls);
   }
   
   private void setSubClass ()
   throws CacheException, SQLException
   {
      
      Statement stmt = mDB.createStatement();
      try {
      
      // With class Pkg.Item, a row holding "~Pkg.Child~" becomes "~Pkg.Item~Pkg.Child~". A row
      // that already contains "~Pkg.Item~" is skipped by the [ contains test, and a null becomes
      // "~Pkg.Item~" in the second statement.
      String tableName = getFullSqlTableName();
      String supCls = mCDef.getName();

      //
      // update x__classname for related objects
      //
      String sql = "update " + tableName + " set x__classname='~" + supCls + "' || x__classname where x__classname is not null and " +
                   "not x__classname [ '~" + supCls + "~'";
      stmt.executeUpdate(sql);
      
      sql = "update " + tableName + " set x__classname='~" + supCls + "~' where x__classname is null";
      stmt.executeUpdate(sql);
      }
      finally {
         // The statement is closed even if an update throws.
         stmt.close();
      }
   }

   private void addSubClass ()
      throws CacheException, SQLException
   {
      
      Statement stmt = mDB.createStatement();
      try {
      
      // Every row is prefixed, so "~Pkg.Child~" with new superclass Pkg.Base becomes
      // "~Pkg.Base~Pkg.Child~"; rows are not checked for the name already being present.
      String tableName = getFullSqlTableName();

      //
      // update x__classname for related objects, no case of x__classname to be null,
      //            just put name of the new superclass at the begin of list
      //
      String sql = "update " + tableName + " set x__classname='~" + mSuperClassName + "' || x__classname";
      stmt.executeUpdate(sql);
      }
      finally {
         stmt.close();
      }
   }


}
