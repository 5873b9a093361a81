/*
 * An OutputStream that turns each write into a String, decoded with the default charset, for
 * Console.print; flush and close do nothing.
 */
package com.selberix.cache.util;

import java.io.IOException;
import java.io.OutputStream;

public class ConsoleOutputStream extends OutputStream {
  private byte littlebuf[] = new byte[1];

  public void write(int b) throws IOException {
    // Keeps only the low 8 bits of b; the one-byte array is reused on every call.
    littlebuf[0] = (byte) b;
    Console.print(new String(littlebuf, 0, 1));
  }

  public void write(byte[] b) throws IOException {
    Console.print(new String(b, 0, b.length));
  }

  public void write(byte[] b, int off, int len) throws IOException {
    Console.print(new String(b, off, len));
  }

  public void flush() throws IOException {
    // do nothing
  }

  public void close() throws IOException {
    // do nothing
  }

}
