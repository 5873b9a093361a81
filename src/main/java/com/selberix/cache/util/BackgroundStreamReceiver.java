/*
 * A thread that copies a character stream, one char at a time, to an optional OutputStream and,
 * unless skipped, an in-memory buffer until end of stream, then sets done. Exceptions are stored
 * rather than thrown, so callers poll isDone and then call checkException to rethrow.
 */
package com.selberix.cache.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class BackgroundStreamReceiver extends Thread {
  private volatile BufferedReader mIr = null;
  private volatile OutputStream mOut = null;
  private StringBuffer mBuf = null;
  private volatile Exception mEx = null;
  volatile boolean done = false;

  public BackgroundStreamReceiver(InputStream in, OutputStream out,
      String name, int priority, boolean skipSaveOutput) {
    super(name);
    setPriority(priority);
    mIr = new BufferedReader(new InputStreamReader(in));

    if (!skipSaveOutput)
      mBuf = new StringBuffer();
    mOut = out;
  }

  public String getResult() {
    // Meaningful only once done is true, since run keeps appending until then.
    return mBuf.toString();
  }

  public void run() {
    int i;
    OutputStreamWriter w = null;
    try {
      if (mOut != null)
        w = new OutputStreamWriter(mOut);

      for (;;) {

        // Yields when nothing is ready, but read below still blocks until data or end of stream.
        if (!mIr.ready())
          yield();

        i = mIr.read();

        if (i < 0) {
          if (mOut != null) {
            w.flush();
          }
          break;
        }

        if (mBuf != null)
          mBuf.append((char) i);
        if (mOut != null) {
          w.write(i);
          // Besides the flush at end of stream, output is flushed after each char with value 10.
          if (i == 10) {
            w.flush();
          }
        }

      };
    } catch (Exception e) {
      mEx = e;
    }

    done = true;
  }

  public boolean isDone() {
    return done;
  }

  public void checkException() throws Exception {
    if (mEx != null)
      throw mEx;
  }

}
