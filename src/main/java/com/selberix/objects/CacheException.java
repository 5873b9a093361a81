package com.selberix.objects;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;

/**
 * Base class for all Caché exceptions thrown by the API methods 
 */
public class CacheException extends Exception implements Serializable {

	/**
	 * The cause of the exception 
	 */
  	protected java.lang.Throwable mCause;
  	
  	/**
  	 * Cache <CODE>Exception</CODE> (error) code.
  	 */
	protected int m_code = 0;
	
	//--------------------------Constructors------------------------------------------------
	/**
	 * Creates an instance of a <CODE>CacheException</CODE> with an underlying 
	 * <CODE>Throwable</CODE>
	 * 
	 * @param cause The underlying Throwable which will be stored in the instance.
	 */
	public CacheException(java.lang.Throwable cause) {
		// The cause must be non-null while debug logging is on, since its message is read for the
		// log line.
		super();
		if(Logger.debugOn()) Logger.out.println("ERROR: Exception occured: " + cause.getMessage());
		mCause = cause;
	}
	
	/**
	 * Creates an instance of <CODE>CacheException</CODE> with a message and an 
	 * underlying <CODE>Throwable</CODE> object.
	 * 
	 * @param message Short helper string according to which the error can be located.
	 * 
	 * @param cause The underlying Throwable which will be stored in the instance.
	 */
	public CacheException(java.lang.Throwable cause, String message) {
		super(message);
		if(Logger.debugOn()) Logger.out.println("ERROR: Exception occured: " + message);
		mCause = cause;
	}
	
	public CacheException () {
		super();
		if(Logger.debugOn()) Logger.out.println("ERROR: Exception occured. No information available ");
		m_code = 0;
	}
	
	/**
	 * quiet suppresses only the debug log line. The message and code are set as usual.
	 */
	public CacheException (String s, boolean quiet) {
		super(s);
		if (!quiet)
		if(Logger.debugOn()) Logger.out.println("ERROR: Exception occured: " + s);
		m_code = 0;
	}
	
	public CacheException (String s) {
		super(s);
		if(Logger.debugOn()) Logger.out.println("ERROR: Exception occured: " + s);
		m_code = 0;
	}
	
	public CacheException (String s, int code ) {
		super(s);
		if(Logger.debugOn()) Logger.out.println("ERROR: Exception occured: " + s);
		m_code = code ;
	}
	
	public CacheException (String s, int code, Throwable cause) {
		super(s);
		if(Logger.debugOn()) Logger.out.println("ERROR: Exception occured: " + s);
		m_code = code ;
		mCause = cause;
	}
	
	
	/**
	 * Cache <CODE>Exception</CODE> Code
	 */
	public int getCode() { 
		// A non-zero own code wins. Otherwise the code of a CacheException cause is copied into
		// m_code, so later calls skip the lookup. Zero means no code was found in the chain.
		if (m_code != 0)
		return m_code;
		if (mCause != null && mCause instanceof CacheException)
		{
			CacheException cause = (CacheException)mCause;
			m_code = cause.getCode();
		}
		
		return m_code;
	}
	
	/**
	 * Overridden <CODE>getMessage</CODE>
	 */
  	public String getMessage()
  	{
  		// Without a message s is null, and the result reads "null caused by: ...".
  		String s = super.getMessage();
  		//used super.getMessage() instead of getMessage() to avoid endless recursions

  		if(mCause != null) s += " caused by: " + mCause.toString();
  		return s;
  	}
	  
  	/**
  	 * Prints the stack trace to the specified output stream. Collects the entire stack 
  	 * trace information of all the internal causes, and displays it.
  	 * 
  	 * @param x An OutputStream to print the stack trace
  	 */
	public void printFullTrace(OutputStream x) {
		PrintWriter p = new PrintWriter(x, true);
	   	printFullTrace(p);
	}
	
	
	/**
	 * Prints the stack trace to the specified writer. Collects the entire stack trace 
	 * information of all the internal causes, and displays it.
	 * 
	 * @param w A Writer to print the stack trace
	 */
	public void printFullTrace(Writer w) {
		PrintWriter p;
		
		// A PrintWriter is reused as is so output stays on the caller's writer. Any other writer
		// is wrapped with autoflush.
		if(w instanceof PrintWriter)
			p = (PrintWriter)w;
		else
			p = new PrintWriter(w, true);
		
		// Causes print before this exception, recursing through nested CacheException causes, so
		// the deepest cause comes first and this trace comes last.
		if (mCause instanceof CacheException) {
			 ((CacheException)mCause).printFullTrace(p);
		} else {
			 if(mCause != null)
			 mCause.printStackTrace(p);
		}
		this.printStackTrace(p);
	} 
}
