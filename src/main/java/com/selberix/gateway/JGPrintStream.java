/*
 * Captures everything printed to it in an in-memory buffer; System.out is only handed to the
 * superclass constructor and is never printed to by these overrides. Printed text is later drained
 * with getWire, which returns the collected text and empties the buffer. wasWrittenTo reports
 * whether any print or println call happened since the last drain.
 */
package com.selberix.gateway;

import java.io.PrintStream;

class JGPrintStream extends PrintStream
{
  private StringBuffer wire;
  private boolean wasWrittenTo = false;
  
  protected boolean wasWrittenTo() { return wasWrittenTo; }
  /**
   * Returns the text and resets both the buffer and the flag, so each call yields only output
   * produced since the previous one.
   */
  protected String getWire() 
  { 
    String tmp = wire.toString();
    wire = new StringBuffer();
    wasWrittenTo = false;
    return tmp;
  }

  JGPrintStream()
  { 
    super(System.out);
    wire = new StringBuffer();
  }

// print methods collect the output in the wire buffer
  public void print(String x) { wire.append(x); wasWrittenTo = true; }
  public void println(String x) { wire.append(x); println(); }
  public void print(boolean b) { wire.append(b); wasWrittenTo = true; }
  public void println(boolean x) { wire.append(x); println(); }
  public void print(char c) { wire.append(c); wasWrittenTo = true; }
  public void println(char x ) { wire.append(x); println(); }
  public void print(char[] s) { wire.append(s); wasWrittenTo = true; }
  public void println(char[] x) { wire.append(x); println(); }
  public void print(double d) { wire.append(d); wasWrittenTo = true; }
  public void println(double x) { wire.append(x); println(); }
  public void print(float f) { wire.append(f); wasWrittenTo = true; }
  public void println(float x) { wire.append(x); println(); }
  public void print(int i) { wire.append(i); wasWrittenTo = true; }
  public void println(int x) { wire.append(x); println(); }
  public void print(long l) { wire.append(l); wasWrittenTo = true; }
  public void println(long x) { wire.append(x); println(); }
  public void print(Object obj) { wire.append(obj); wasWrittenTo = true; }
  public void println(Object x) { wire.append(x); println(); }
  /**
   * Every println variant ends here, appending '\n' then '\r' in that order and setting the flag.
   */
  public void println() { wire.append('\n'); wire.append('\r'); wasWrittenTo = true; }
  
  public void close() 
  { 
    wire = null; super.flush(); 
  }

  /**
   * Raw bytes are decoded with the platform default charset and appended, but unlike the print
   * methods they leave wasWrittenTo unchanged. After close they are dropped.
   */
  public void write(byte[] buf, int off, int len)
  {
    if (wire == null) return;
    byte[] tmp = new byte[len];
    System.arraycopy(buf,off,tmp,0,len);
    wire.append(new String(tmp));
  }
  
  public void write(int b) 
  { 
    if (wire == null) return;
    byte[] tmp = new byte[1];
    tmp[0] = (byte)b;
    wire.append(new String(tmp));
  }
}
