/*
 * Wraps a compiled JavaMethodDef as reflective CacheMethod metadata. The constructor copies names
 * and flags from the definition: five boolean flags are packed into mMethodModifier, return-type
 * traits go into mModifier, and the return element is built at once. Argument metadata is built
 * lazily on first use by checkArguments, which also numbers the by-reference arguments. Signatures
 * built by MethodHelper over those arguments drive ordering and equality, both against other
 * methods and against plain signature strings, through compareTo and the shared comparator C.
 */
package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaClassDefPointer;
import com.selberix.classes.Compiler.LG.JavaMethodDef;
import com.selberix.classes.Compiler.LG.JavaMtdArgDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.Logger;
import com.selberix.objects.reflect.CacheArgument;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheElementInfo;
import com.selberix.objects.reflect.CacheMethod;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

abstract class CacheMethodMetadataImpl implements Comparable, CacheMethod {
    /**
     * Bits added by constructModifiers through addModifier and returned by getModifiers; this is
     * separate from mMethodModifier, which uses the IS_ constants below.
     */
    private int mModifier;
    private String mName;
    private CacheClassMetadataImpl mDeclaringClass;
    private CacheClassMetadataImpl mImplementationClass;
    private String mJavaName;
    private String mStoredProcName;
    private int mFirstDefaultArgument;
    /**
     * OR of the IS_ flags set in the constructor; each accessor such as isStoredProcedure tests
     * one bit with AND.
     */
    private int mMethodModifier;
    private String mReturnAccessorMethod;
    private JavaMethodDef mJavaMethodDef;
    private CacheElementMetadataImpl mReturnElement;
    /**
     * Stays null until checkArguments first runs; every argument accessor goes through
     * checkArguments before reading it.
     */
    private CacheArgumentMetadataImpl[] mArguments;

    /**
     * Each flag is a distinct power of two, so the flags can be combined with OR and tested
     * independently.
     */
    private static final int IS_STORED_PROCEDURE = 1;
    private static final int HAS_SIGNATURE_CONFLICT = 2;
    private static final int IS_CLASS_METHOD = 4;
    private static final int IS_JAVA_METHOD = 8;
    private static final int IS_SPECIAL_METHOD = 16;

    private boolean mIsDefinedInClass;
    
    public CacheMethodMetadataImpl(CacheClassMetadata implClass,
                                   CacheClassMetadata declClass,
                                   JavaMethodDef mtd) throws CacheException {
        mImplementationClass = (CacheClassMetadataImpl)implClass;
        mDeclaringClass = (CacheClassMetadataImpl)declClass;
        mJavaMethodDef = mtd;
        // This must run after mJavaMethodDef is assigned, because constructModifiers reads the
        // definition's result type.
        constructModifiers();
        mName = mJavaMethodDef.getmethodName();
        mJavaName = mJavaMethodDef.getjmethodName();
        mStoredProcName = mJavaMethodDef.getsqlName();
        mFirstDefaultArgument = mJavaMethodDef.getfirstDefaultArg();
        mMethodModifier = 0;
        mIsDefinedInClass = mJavaMethodDef.getisDefinedInClass();
        
        if (mJavaMethodDef.getisSQLProc()) {
            mMethodModifier |= IS_STORED_PROCEDURE;
        }
        if (mJavaMethodDef.getconflictingSignature()) {
            mMethodModifier |= HAS_SIGNATURE_CONFLICT;
        }
        if (mJavaMethodDef.getisClassMtd()) {
            mMethodModifier |= IS_CLASS_METHOD;
        }
        if (mJavaMethodDef.getisJavaMethod()) {
            mMethodModifier |= IS_JAVA_METHOD;
        }
        if (mJavaMethodDef.getisSpecialMethod()) {
            mMethodModifier |= IS_SPECIAL_METHOD;
        }
        // getDictionary reaches the dictionary through getDeclaringClass, so mDeclaringClass must
        // already be set above this call.
        mReturnAccessorMethod =
            getDictionary().lookup(mJavaMethodDef.getjres().getAccessorName());
        mReturnElement = new CacheElementMetadataImpl(
            (CacheClassMetadataImpl)declClass,
            mJavaMethodDef.getjres(), mJavaMethodDef.get_res());
    }

    private final Dictionary getDictionary() {
        return ((CacheClassMetadataImpl)getDeclaringClass()).getDictionary();
    }

    /**
     * Sets mModifier from the return type and method kind: 8 when the result has a client type id,
     * 16 when isLiteral accepts that id, and 1 for class methods; for example, a class method with
     * a literal typed result gets 8|16|1 = 25.
     */
    private void constructModifiers() throws CacheException {
        boolean classMethod = mJavaMethodDef.getisClassMtd();
        boolean isArray = false;
        Integer type = mJavaMethodDef.get_res().getclientTypeId();
        if (type != null) {
            addModifier(8);
        }
        if (CacheElementMetadataImpl.isLiteral(type)) {
            addModifier(16);
        }
        if (classMethod) {
            addModifier(1);
        }
        if (isArray) {
            addModifier(32);
        }
    }

    public final String getName() {
        return mName;
    }

    public final String getJavaName() {
        return mJavaName;
    }

    public final int getModifiers() {
        return mModifier;
    }

    public final CacheClass getImplementationClass() {
        return mImplementationClass;
    }

    public final CacheClass getDeclaringClass() {
        return mDeclaringClass;
    }

    /**
     * The type is resolved through the declaring class on every call and is not cached here.
     */
    public final CacheClass getReturnType() throws CacheException {
        JavaClassDefPointer type =
            mJavaMethodDef.getjres().getcacheType();
        return mDeclaringClass.getAClass(type);
    }

    /**
     * Passes includeParRef false, while getDeclaration uses the private overload with true.
     */
    public final String getSignature() throws CacheException {
        return MethodHelper.constructSignature(
            mName, getArgumentIterator(), false);
    }

    private String getSignature(boolean includeParRef) throws CacheException {
        return MethodHelper.constructSignature(
            mName, getArgumentIterator(), includeParRef);
    }

    public String getDeclaration() throws CacheException {
        return new StringBuffer().append(getReturnType().getName())
        .append(" ").append(getSignature(true)).toString();
    }

    public Class getJavaReturnType() throws CacheException {
        return ((CacheClassMetadataImpl)getReturnType()).getJavaClass();
    }
    
    public CacheElementInfo getJavaReturnElement() throws CacheException {
        return mReturnElement;
    }

    public String getJavaReturnTypeName() throws CacheException {
        return getReturnType().getJavaClassName();
    }

    /**
     * Hands out a copy, so callers cannot replace entries in the cached argument array.
     */
    public CacheArgument[] getArgumentTypes() throws CacheException {
        checkArguments();
        CacheArgument[] res = new CacheArgument[mArguments.length];
        System.arraycopy(mArguments, 0, res, 0, mArguments.length);
        return res;
    }

    /**
     * The list from Arrays.asList is a fixed-size view of the cached array, so calling remove on
     * this iterator throws UnsupportedOperationException.
     */
    public Iterator getArgumentIterator() throws CacheException {
        checkArguments();
        return Arrays.asList(mArguments).iterator();
    }

    private void addModifier(int mod) {
        this.mModifier |= mod;
    }
    
    /**
     * Builds arguments once, in the definition's order, through the declaring class's
     * createArgument.
     */
    private void checkArguments() throws CacheException {
        if (mArguments != null) {
            return;
        }
        List jargs = mJavaMethodDef.getjargs();
        mArguments = new CacheArgumentMetadataImpl[jargs.size()];
        int i = 0;
        for (Iterator it = jargs.iterator(); it.hasNext(); i++) {
            mArguments[i] =
                (CacheArgumentMetadataImpl)mDeclaringClass.createArgument(
                    (JavaMtdArgDef)it.next());
        }
        // Second pass that numbers only by-reference arguments, counting from 0; for example,
        // arguments (value, ref, value, ref) get ref ordinals 0 and 1 at positions 1 and 3.
        int refArgCounter = 0;
        for (int p = 0; p < mArguments.length; p++) {
            if (mArguments[p].isByReference()) {
                mArguments[p].setRefOrdinal(refArgCounter);
                refArgCounter++;
            }
            
        }
    }
    
    public int compareTo(Object o) {
        return compareMethods(this, o);
    }

    static Class cacheMethodClass;

    /**
     * Whichever argument is a CacheMethod supplies the signature, and the other may be a String or
     * a CacheMethod. zsign flips the result when the method comes second, so compare("b()", m)
     * with m's signature "a()" gives -1 * "a()".compareTo("b()") = 1.
     */
    private static int compareMethods(Object o1, Object o2) {
        CacheMethod cm;
    	Object ob;
        int zsign;
    	if (o1 instanceof CacheMethod) {
    		cm = (CacheMethod)o1;
    		ob = o2;
    		zsign = 1;
        }
    	else
        if (o2 instanceof CacheMethod) {
        	ob = o1;
    		cm = (CacheMethod)o2;
    		zsign = -1;
        }
        else {
        	// The class name is resolved, and cached in cacheMethodClass, only to build this error
        	// message.
        	final String cc = "com.selberix.objects.reflect.CacheMethod";
        	throw new ClassCastException(
                "Neither of objects are instances of " +
                (cacheMethodClass == null
                    ? (cacheMethodClass = classForName(cc))
                    : cacheMethodClass).getName() +
                " [o1: " + o1.getClass().getName() + "]" +
                " [o2:" + o2.getClass().getName() + "]"
            );
        }
        try {
            if (ob instanceof String) {
                return zsign * (cm.getSignature().compareTo((String)ob));
            }
            else {
                // Any other type in ob makes this cast throw ClassCastException.
                CacheMethod cms = (CacheMethod)ob;
        		return zsign * (cm.getSignature().compareTo(cms.getSignature()));
            }
        }
        catch (CacheException e) {
            // A failure to build a signature is reported as a ClassCastException, with the full
            // trace printed first when debug logging is on.
            if (Logger.debugOn()) {
                e.printFullTrace(Logger.out);
            }
            throw new ClassCastException(
                "Method definition is invalid:" + e.getMessage()
            );
        }
    }

    /**
     * Stateless comparator over the same ordering, so sorted collections can mix methods and
     * signature strings, for example when searching by signature.
     */
    public static class C implements Comparator {
        public static C instance = new C();
        
        public int compare(Object o1, Object o2) {
            return compareMethods(o1, o2);
        }
    }

    public boolean isStoredProcedure() {
        return (mMethodModifier & IS_STORED_PROCEDURE) != 0;
    }

    public String getStoredProcName() {
        return mStoredProcName;
    }

    public int getFirstDefaultArgument() {
        return mFirstDefaultArgument;
    }

    public boolean hasSignatureConflict() {
        return (mMethodModifier & HAS_SIGNATURE_CONFLICT) != 0;
    }

    public boolean isClassMethod() {
        return (mMethodModifier & IS_CLASS_METHOD) != 0;
    }

    public boolean isJavaMethod() {
        return (mMethodModifier & IS_JAVA_METHOD) != 0;
    }

    public String getReturnAccessorMethod() {
        return mReturnAccessorMethod;
    }

    /**
     * rethrow lets the checked CacheException escape even though the method has no throws clause;
     * an argPos outside the argument range throws ArrayIndexOutOfBoundsException.
     */
    public int getRefOrdinal(int argPos) {
        try {
            checkArguments();
        } catch (CacheException e) {
            throw rethrow(e);
        }
        return mArguments[argPos].getRefOrdinal();
    }

    public boolean isDefinedInClass() {
        return mIsDefinedInClass;
    }

    public boolean isSpecialMethod() {
        return (mMethodModifier & IS_SPECIAL_METHOD) != 0;
    }

    /**
     * Falls back to the bare name and the exception text when the declaration cannot be built.
     */
    public String toString() {
    	try {
    	    return new StringBuffer().append(getImplementationClass())
		        .append(": ").append(getDeclaration()).toString();
    	}
    	catch (CacheException e) {
    		return new StringBuffer().append(mName)
    		    .append(" <exception occured: ").append(e.toString())
			    .append(">").toString();
    	}
    }

    /**
     * Equality is by signature only; a String argument is compared with the signature text, and
     * any exception makes the result false.
     */
    public boolean equals(Object o) {
        try {
        	String signature = getSignature();
			if (o instanceof String) {
				String so = (String)o;
				if (signature.equals(so)) {
					return true;
				}
				return getSignature(false).equals(so);
			}
			else
            if (o instanceof CacheMethod) {
                String osignature = ((CacheMethod)o).getSignature();
        		return signature.equals(osignature);
            }
            else {
            	return false;
            }
        }
    	catch (Exception e) {
    		return false;
		}
	}

	/**
	 * A missing class becomes a NoClassDefFoundError with the original exception as its cause,
	 * thrown unchecked through rethrow.
	 */
	static Class classForName(String cc) {
		try {
			try {
				return Class.forName(cc);
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError().initCause(e);
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * The cast to T is erased at runtime, so any Throwable, checked ones included, is thrown
	 * without being declared; the RuntimeException return type lets callers write "throw
	 * rethrow(e)".
	 */
	private static <T extends Throwable>
	RuntimeException rethrow(Throwable e) throws T {
		throw (T)e;
	}
}
