package com.selberix.gateway;

import java.io.PrintStream;

/**
 * Stands once as System.out and once as System.err for all gateway sessions. What a session's
 * thread, or a thread it starts while capturing, prints goes to that session's capture stream;
 * what other threads print goes to the stream that was in place before.
 */
class JGThreadPrintStream extends PrintStream
{
  private static JGThreadPrintStream sysOut, sysErr;

  /** A one-element holder, shared with the threads started from the capturing thread. */
  private final InheritableThreadLocal capture = new InheritableThreadLocal();

  private JGThreadPrintStream(PrintStream original)
  {
    super(original);
  }

  /** What the current thread prints from now on goes to out and err. */
  static synchronized void capture(PrintStream out, PrintStream err)
  {
    if (sysOut == null) {
      System.setOut(sysOut = new JGThreadPrintStream(System.out));
      System.setErr(sysErr = new JGThreadPrintStream(System.err));
    }
    sysOut.capture.set(new PrintStream[] { out });
    sysErr.capture.set(new PrintStream[] { err });
  }

  /** The current thread, and the threads it started, print to the original streams again. */
  static synchronized void release()
  {
    if (sysOut == null) return;
    sysOut.release(sysOut.capture.get());
    sysErr.release(sysErr.capture.get());
  }

  private void release(Object holder)
  {
    if (holder != null) ((PrintStream[]) holder)[0] = null;
  }

  private PrintStream target()
  {
    PrintStream[] holder = (PrintStream[]) capture.get();
    return holder != null && holder[0] != null ? holder[0] : (PrintStream) out;
  }

  // What JGPrintStream collects is passed on; flush goes to the original stream.
  public void print(String x) { target().print(x); }
  public void println(String x) { target().println(x); }
  public void print(boolean b) { target().print(b); }
  public void println(boolean x) { target().println(x); }
  public void print(char c) { target().print(c); }
  public void println(char x) { target().println(x); }
  public void print(char[] s) { target().print(s); }
  public void println(char[] x) { target().println(x); }
  public void print(double d) { target().print(d); }
  public void println(double x) { target().println(x); }
  public void print(float f) { target().print(f); }
  public void println(float x) { target().println(x); }
  public void print(int i) { target().print(i); }
  public void println(int x) { target().println(x); }
  public void print(long l) { target().print(l); }
  public void println(long x) { target().println(x); }
  public void print(Object obj) { target().print(obj); }
  public void println(Object x) { target().println(x); }
  public void println() { target().println(); }
  public void write(byte[] buf, int off, int len) { target().write(buf, off, len); }
  public void write(int b) { target().write(b); }
}
