package com.selberix.objects;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;

/**
 * Wrapper around <code>CacheException</code>
 */
public class CacheCollectionException extends RuntimeException implements Serializable {
	
	/**
	 * Wrapped exception. It is null when built from a heading string, and then every method falls
	 * back to the plain RuntimeException behaviour.
	 */
	private com.selberix.objects.CacheException mSource;
	
	public CacheCollectionException(String heading) {
		super(heading);
	}
	
	/**
	 * No message is passed to super, so getMessage depends on the wrapped exception. The wrapped
	 * exception is reachable only through getCacheCause, not getCause.
	 */
	public CacheCollectionException(CacheException ex) {
		mSource = ex;
	}
		
	public CacheException getCacheCause() { 
		return mSource;
	}
	
	/**
	 * Error code of the wrapped <CODE>CacheException</CODE>, or -1 if there is none
	 */
	public int getCode() {
		if (mSource != null) {
			return mSource.getCode();
		}
		return -1;
	}  
	
	/**
	 * Retrieves error message from the cause 
	 */
	public String getMessage() {
		if (mSource != null) {
			return mSource.getMessage();
		}
		return super.getMessage();
	}  
	
	/**
	 * Delegating prints the full cause chain of the wrapped exception instead of this wrapper's
	 * own stack.
	 */
	public void printStackTrace(PrintWriter writer) {
		if (mSource != null) {
			mSource.printFullTrace(writer);
		} else {
			super.printStackTrace(writer);
		}
	}
	
	public void printStackTrace(PrintStream stream) {
		if (mSource != null) {
			mSource.printFullTrace(stream);
		} else {
			super.printStackTrace(stream);
		}
	}   
	
	/**
	 * Prints the stack trace to the specified output stream. If this instance was created
	 * with a <CODE>CacheException</CODE>, it delegates to that exception's
	 * printFullTrace(OutputStream). Otherwise it prints this exception's stack trace.
	 * @param x An OutputStream to print the stack trace
	 */
	public void printFullTrace(OutputStream x) {
		if (mSource != null) {
			mSource.printFullTrace(x);
		} else {
			// Autoflush sends the trace to x without an explicit flush. x is left open.
			PrintStream p = new PrintStream(x, true);
			printStackTrace(p);
		}
	}
	
	/**
	 * Prints the stack trace to the specified writer. If this instance was created
	 * with a <CODE>CacheException</CODE>, it delegates to that exception's
	 * printFullTrace(Writer).
	 * 
	 * Otherwise it prints this exception's stack trace.
	 * 
	 * @param w A Writer to print the stack trace
	 */
	public void printFullTrace(Writer w) {
		if (mSource != null) {
			mSource.printFullTrace(w);
		} else {
			PrintWriter p = new PrintWriter(w, true);
			printStackTrace(p);
		}
	}
	
}
