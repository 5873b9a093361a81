/*
 * Turns the metadata of one server class into a source file by calling abstract hooks in a fixed
 * order, so a subclass only writes text and never decides order. run walks the fields, the
 * projected methods and the queries, and hands each method to doMethod once per overload. Inside
 * doMethod, each overload is built as documentation, then a prototype, then a body that prepares
 * the arguments, invokes the method and handles the results. Both fields are shared with the
 * subclass's hooks, and run reads mGenFlags itself, so it must be set before run is called.
 */
package com.selberix.codegenerator.java;

import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheArgumentMetadata;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheFieldMetadata;
import com.selberix.objects.reflect.CacheMethod;
import com.selberix.objects.reflect.CacheMethodMetadata;
import com.selberix.objects.reflect.CacheQueryDefinition;
import com.selberix.objects.reflect.CacheQueryMetadata;

/**
 * Drives the generation of one source file for a server class: run calls the do* hooks in the
 * order the file is written, and a language subclass writes the text in each hook. Order: class
 * introducer, constructors, for each property its IIJJ, get and set, for each projected method
 * one overload per number of passed arguments (from the first defaulted argument up to all),
 * stored procedures and queries (not for interfaces), class and file terminators.
 */
public abstract class LanguageGeneratorTemplate {
  /**
   * Where the hooks are expected to write the text; nothing in this class assigns it or writes to
   * it.
   */
  protected OutputFile mOut;
  protected GenFlags mGenFlags;

  public void run(CacheClassMetadata cc) throws CacheException {
    doClassIntroducer(cc);
    doClassConstructors(cc);

    CacheField[] fields = cc.getFields();
    doPropertiesPreamble(cc);
    for (int i = 0; i < fields.length; i++) {
      CacheFieldMetadata f = (CacheFieldMetadata) fields[i];
      doIIJJ(cc, f);
      doGetDefinition(cc, f);
      doGet(cc, f);
      doSetDefinition(cc, f);
      doSet(cc, f);
    }

    CacheMethod[] methods = cc.getMethods();
    doMethodsPreamble(cc);
    for (int i = 0; i < methods.length; i++) {
      CacheMethodMetadata meth = (CacheMethodMetadata) methods[i];
      // A method that is not projected gets neither overloads nor a stored procedure method.
      if (notProjectMethod(cc, meth))
        continue;
      int nargs = meth.getArgumentTypes().length;
      int first = meth.getFirstDefaultArgument();
      // An out-of-range first default gives a single overload taking all arguments. For example,
      // with nargs 3 and first -1 or 5, first becomes 3; with first 1, the overloads take 1, 2 and
      // 3 arguments.
      if (first < 0 || first > nargs)
        first = nargs;
      for (int n = first; n <= nargs; n++)
        doMethod(cc, meth, n);
      // Written once per method, after all of its overloads.
      if (meth.isStoredProcedure() && !mGenFlags.getIsInterface())
        doStoredProcedureMethod(cc, meth);
    }

    // Queries are skipped for interfaces, as stored procedures are above.
    if (!mGenFlags.getIsInterface()) {
      CacheQueryDefinition[] queries = cc.getQueries();
      for (int i = 0; i < queries.length; i++)
        doQueryMethod(cc, (CacheQueryMetadata) queries[i]);
    }

    doClassTerminator(cc);
    doFileTerminator(cc);
  }

  /**
   * One method taking its first n arguments; the rest are left to their server defaults.
   */
  private void doMethod(CacheClassMetadata cc, CacheMethodMetadata meth, int n) throws CacheException {
    Object[] args = meth.getArgumentTypes();
    doMethodIntroducer(cc, meth);
    // The class is passed both as the class and as rootClass.
    doPrototypeIntroducerDoc(cc, meth, cc);
    // The documentation covers every argument, defaulted ones included, while the prototype below
    // lists only the first n.
    for (int i = 0; i < args.length; i++) {
      if (i < n)
        doPrototypeArgumentDoc(cc, meth, i);
      else
        doPrototypeDefaultDoc(cc, meth, i);
    }
    // Receives n, so the hook can tell which overload it is documenting.
    doPrototypeTerminatorDoc(cc, meth, n);
    doPrototypeIntroducer(cc, meth);
    for (int i = 0; i < n; i++)
      doPrototypeArgument(cc, meth, i);
    doPrototypeTerminator(cc, meth);
    // Receives n as len.
    doBodyIntroducer(cc, meth, n);
    // Each argument of the method takes exactly one path. Those past n get a default value, and
    // passed ones are prepared, with an extra step when they are by reference.
    for (int i = 0; i < args.length; i++) {
      if (i >= n)
        doDefArg(cc, meth, i);
      else {
        doArgPreInvoke(cc, meth, i);
        if (((CacheArgumentMetadata) args[i]).isByReference())
          doRefPreInvoke(cc, meth, i);
      }
    }
    doMethodInvoke(cc, meth);
    // Only the n passed arguments are handled after the call; defaulted ones have no caller
    // variable to update.
    for (int i = 0; i < n; i++)
      doArgPostInvoke(cc, meth, i);
    doBodyTerminator(cc, meth);
  }

  public abstract boolean notProjectMethod(CacheClassMetadata cc, CacheMethodMetadata meth) throws CacheException;

  public abstract void doClassIntroducer(CacheClassMetadata cc) throws CacheException;

  public abstract void doClassConstructors(CacheClassMetadata cc) throws CacheException;

  public abstract void doPropertiesPreamble(CacheClassMetadata cc) throws CacheException;

  public abstract void doIIJJ(CacheClassMetadata cc, CacheFieldMetadata field) throws CacheException;

  public abstract void doGetDefinition(CacheClassMetadata cc, CacheFieldMetadata field) throws CacheException;

  public abstract void doGet(CacheClassMetadata cc, CacheFieldMetadata field) throws CacheException;

  public abstract void doSetDefinition(CacheClassMetadata cc, CacheFieldMetadata field) throws CacheException;

  public abstract void doSet(CacheClassMetadata cc, CacheFieldMetadata field) throws CacheException;

  public abstract void doMethodsPreamble(CacheClassMetadata cc) throws CacheException;

  public abstract void doMethodIntroducer(CacheClassMetadata cc, CacheMethodMetadata meth) throws CacheException;

  /**
   * doMethod passes the same class as both cc and rootClass.
   */
  public abstract void doPrototypeIntroducerDoc(CacheClassMetadata cc, CacheMethodMetadata meth, CacheClassMetadata rootClass) throws CacheException;

  public abstract void doPrototypeArgumentDoc(CacheClassMetadata cc, CacheMethodMetadata meth, int i) throws CacheException;

  public abstract void doPrototypeDefaultDoc(CacheClassMetadata cc, CacheMethodMetadata meth, int i) throws CacheException;

  public abstract void doPrototypeTerminatorDoc(CacheClassMetadata cc, CacheMethodMetadata meth, int numArgs) throws CacheException;

  public abstract void doPrototypeIntroducer(CacheClassMetadata cc, CacheMethodMetadata meth) throws CacheException;

  public abstract void doPrototypeArgument(CacheClassMetadata cc, CacheMethodMetadata meth, int i) throws CacheException;

  public abstract void doPrototypeTerminator(CacheClassMetadata cc, CacheMethodMetadata meth) throws CacheException;

  public abstract void doBodyIntroducer(CacheClassMetadata cc, CacheMethodMetadata meth, int len) throws CacheException;

  public abstract void doArgPreInvoke(CacheClassMetadata cc, CacheMethodMetadata meth, int i) throws CacheException;

  public abstract void doRefPreInvoke(CacheClassMetadata cc, CacheMethodMetadata meth, int i) throws CacheException;

  public abstract void doDefArg(CacheClassMetadata cc, CacheMethodMetadata meth, int i) throws CacheException;

  public abstract void doMethodInvoke(CacheClassMetadata cc, CacheMethodMetadata meth) throws CacheException;

  public abstract void doArgPostInvoke(CacheClassMetadata cc, CacheMethodMetadata meth, int i) throws CacheException;

  public abstract void doBodyTerminator(CacheClassMetadata cc, CacheMethodMetadata meth) throws CacheException;

  public abstract void doStoredProcedureMethod(CacheClassMetadata cc, CacheMethodMetadata meth) throws CacheException;

  public abstract void doQueryMethod(CacheClassMetadata cc, CacheQueryMetadata query) throws CacheException;

  public abstract void doClassTerminator(CacheClassMetadata cc) throws CacheException;

  public abstract void doFileTerminator(CacheClassMetadata cc) throws CacheException;
}
