package com.selberix.cache.metadata;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.classes.ObjectHandle;
import com.selberix.classes.RegisteredObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.Holder;
import com.selberix.objects.StatusCode;
import com.selberix.objects.reflect.CacheArgument;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheModifier;

import java.util.Iterator;

/**
 * Helper methods for reflective calls to stored procedures.
 */
public class MethodHelper {
  /** 
   * Returns a string representation of arguments for a CacheMethod.
   *  @param cacheClassName name placed before the argument list
   *  @param args Iterator
   *  @param addReferenceMarker whether by-reference arguments get a trailing "&"
   *  @return a string suitable for use in a classMethod or ClassQuery
   */
  public static String constructSignature(String cacheClassName, Iterator args,
      boolean addReferenceMarker) {
    // Elements that are neither argument metadata nor a CacheClass add no text but still get a
    // separator, so a trailing one yields "X(A,)". Recognised ones give, for example, "X(A&,B)"
    // when A is by reference and the marker is requested.
    String sig = cacheClassName + "(";
    while (args.hasNext()) {
      Object arg = args.next();
      if (arg instanceof CacheArgumentMetadataImpl) {
        CacheArgumentMetadataImpl carg = (CacheArgumentMetadataImpl) arg;
        sig += carg.getTypeName();
        if (addReferenceMarker && CacheModifier.byReference(carg.getModifiers())) {
          sig += "&";
        }
      } else if (arg instanceof CacheClass) {
        CacheClass aClass = (CacheClass) arg;
        sig += aClass.getName();
      }
      if (args.hasNext()) {
        sig += ",";
      }
    }
    sig += ")";
    return sig;
  }

  /**
   * Convert a Java data object to a Cache data object for
   * passing as an argument/parameter.
   * @param ca CacheArgument
   * @param o Java object to be passed
   * @return Dataholder
   * @throws CacheException
   * @throws ClassCastException
   */
  public static Dataholder makeDataholder(CacheArgument ca, Object o)
      throws CacheException, ClassCastException {
    // convert any holders to their values
    if (o instanceof Holder) {
      // A Holder is unwrapped first so the checks below see the held value rather than the holder
      // itself.
      o = ((Holder) o).getValue();
    }
    // take care of any swizzling that needs to be done
    if (!CacheModifier.isLiteral(ca.getModifiers())) {
      // For a non-literal argument, null is sent with the fixed type 1026 instead of going through
      // Dataholder.create.
      if (o == null) {
        return new Dataholder(1026, o);
      } else if (o instanceof RegisteredObject) {
        RegisteredObject ro = (RegisteredObject) o;
        // Registered objects travel as their proxy.
        return new Dataholder(ro.getProxy());
      }
    }
    // handle everything else
    return Dataholder.create(o);
  }

  /**
   * Execute a  MethodIncovator with the appopriate arguments in
   * the arument list, returning the correspondingly appropriate
   * value.
   * @param invocator MethodInvocator
   * @param instance
   * @param args
   * @param docall
   * @return Object
   * @exception CacheException,IllegalArgumentException
   */
  public static Object invokeLow(MethodInvocator invocator,
      int instance, Object[] args, boolean docall)
      throws CacheException,
      IllegalArgumentException {
    // an instance method needs an object
    if (instance <= 0 && !CacheModifier.isStatic(invocator.getModifiers())) {
      // An instance of 0 or less means there is no object; static methods accept any instance
      // value.
      throw new NullPointerException("Method " + invocator.getName()
          + " in class " + invocator.getImplementationClass().getName()
          +
          " is an instance method and thus requires an object");
    }

    // A null array counts as zero arguments, so every declared argument must then have a default.
    if (args == null) {
      args = new Object[0];
    }

    // gather arguments and reference/return flags
    String implName = invocator.getImplementationClass().getName();
    Dataholder[] inDataholders = new Dataholder[args.length];
    int iarg = 0;
    int iref = 0;
    Iterator iter = invocator.getArgumentIterator();
    while (iter.hasNext()) {
      CacheArgument ca = (CacheArgument) iter.next();
      iarg++;
      // iarg counts declared arguments visited. Only supplied arguments are converted and counted
      // as by-reference.
      if (iarg <= args.length) {
        if (ca.isByReference()) {
          iref++;
        }
        try {
          inDataholders[iarg - 1] = makeDataholder(ca, args[iarg - 1]);
        } catch (ClassCastException x) {
          throw new IllegalArgumentException(
              "Wrong type of argument #" + iarg + " in call to invoke of " +
              invocator);
        }
      } else {
        // At the first declared argument with no supplied value, a default ends the loop and the
        // remaining declared arguments are left out. Without a default, the call fails.
        if (ca.hasDefaultValue()) {
          break;
        }
        throw new IllegalArgumentException(
            "Incorrect number of arguments in call to invoke");
      }
    }

    // More supplied values than declared arguments.
    if (iarg < args.length) {
      throw new IllegalArgumentException(
          "Incorrect number of arguments in call to invoke");
    }

    // An integer list is sent which indicates which of the
    // positional arguments are actually references.
    int[] byref_indices = new int[iref];
    int enumi = 0;
    int iiref = 0;
    iter = invocator.getArgumentIterator();
    // The positions are 1-based over the declared arguments. For example, with the 2nd and 4th
    // declared by reference, this gives {2,4}. Because supplied arguments are a prefix, the first
    // iref by-reference arguments are exactly the supplied ones.
    while (iter.hasNext() && iiref < iref) {
      CacheArgument ca = (CacheArgument) iter.next();
      if (ca.isByReference()) {
        // Add one since EVERY variable stored in
        // inDataHolders is hidden from Java client
        // of the CacheMethod and 0 represents the
        // classMethod return value in the marshal
        // code.
        byref_indices[iiref++] = enumi + 1;
      }
      enumi++;
    }

    // 3 is kept when the method returns nothing.
    int rettype = 3;
    if (CacheModifier.returnsValue(invocator.getModifiers())) {
      if (CacheModifier.isLiteral(invocator.getModifiers())) {
        rettype = 0; // return literal
      } else {
        rettype = 1; // return cache object
      }
    }

    // invoke and set any reference arguments
    Dataholder[] retDataholders =
        invocator.runMethodLow(instance, implName,
          invocator.getName(),
          byref_indices,
          inDataholders,
          rettype);
    // Slot 0 of the result holds the return value; slot i+1 pairs with byref_indices[i], and
    // subtracting 1 gives the position in args.
    for (int i = 0; i < byref_indices.length; i++) {
      int ind = byref_indices[i] - 1;
      Dataholder d = retDataholders[i + 1];
      // How an output is written back depends on what the caller passed in that slot.
      if (args[ind] instanceof Dataholder) {
        args[ind] = d;
      } else if (args[ind] instanceof ObjectHandle ||
          args[ind] == null &&
              !CacheModifier
                  .isLiteral(invocator.getArgumentTypes()[ind].getModifiers())) {
        CacheObject co = d.getCacheObject();
        if (co == null) {
          args[ind] = null;
        } else {
          args[ind] = (co).newJavaInstance(true);
        }
      } else if (args[ind] instanceof Holder) {
        ((Holder) args[ind]).setValue(d);
      } else if (statusCodeHolderClass == null ?
          (statusCodeHolderClass =
              loadClass("com.selberix.objects.StatusCodeHolder")).getName()
          .equals(invocator.getArgumentTypes()[ind].getJavaTypeName()) :
          statusCodeHolderClass.getName().equals(invocator.getArgumentTypes()[ind].getJavaTypeName())) {
        // Reached when the declared Java type is StatusCodeHolder; that class is loaded once and
        // kept in statusCodeHolderClass.
        StatusCode sc = d.getStatusCode();
        // An error status with a null slot becomes the parsed Integer code, or the CacheException
        // if parsing fails.
        if (sc.isError() && args[ind] == null) {
          try {
            int code = invocator.getDatabase().parseStatus(sc);
            args[ind] = new Integer(code);
          } catch (CacheException e) {
            args[ind] = e;
          }
        } else {
          args[ind] = sc;
        }
      } else {
        args[ind] = d.getObject();
      }
    }

    // Literal results are converted to the declared Java return type, docall results come back as
    // an Integer, and object results are wrapped as new Java instances or returned as null.
    if (CacheModifier.returnsValue(invocator.getModifiers()) &&
        CacheModifier.isLiteral(invocator.getModifiers())) {
      return retDataholders[0].getObject(invocator.getJavaReturnTypeName());
    } else if (docall && CacheModifier.returnsValue(invocator.getModifiers())) {
      return retDataholders[0].getInteger();
    } else if (CacheModifier.returnsValue(invocator.getModifiers())) {
      CacheObject co = retDataholders[0].getCacheObject();
      if (co == null) {
        return null;
      } else {
        return (co).newJavaInstance(true);
      }
    } else {
      return null;
    }
  }

  /**
   * Stays null until invokeLow first reaches the status-code branch.
   */
  static Class statusCodeHolderClass;
  // loads a class by name, turning a missing class into NoClassDefFoundError
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // The ClassNotFoundException is kept as the cause; as an Error it is not caught by handlers
      // for CacheException.
      NoClassDefFoundError nscdfe = new NoClassDefFoundError();
      nscdfe.initCause(e);
      throw nscdfe;
    }
  }
}
