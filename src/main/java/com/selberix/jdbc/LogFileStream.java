package com.selberix.jdbc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

// Trace of the messages a connection or gateway exchanges: API calls as text lines, messages as
// their header fields followed by a hex and character dump of the body.

public final class LogFileStream {

  private PrintWriter out;

  public LogFileStream(String fileName) throws IOException {
    out = new PrintWriter(new FileOutputStream(fileName, true), true);
  }

  public LogFileStream(PrintWriter out) {
    this.out = out;
  }

  public synchronized void logApi(String text) {
    out.println(new java.util.Date() + " " + text);
  }

  // Dumps the body bytes of wire from offset on; direction 0 is received, 1 is sent.
  public void dump(SysList wire, int offset, int direction, byte[] header) {
    byte[] data = wire.getData();
    dump(data, offset, data.length - offset, direction, header);
  }

  public synchronized void dump(byte[] data, int offset, int length, int direction, byte[] header) {
    out.println((direction == 0 ? "Received" : "Sent") + " length " + SysList.read4ByteInt(header, 0)
        + " count " + SysList.read4ByteInt(header, 4) + " id " + SysList.read4ByteInt(header, 8)
        + " code " + ((0xFF & header[12]) | ((0xFF & header[13]) << 8)));
    StringBuffer hex = new StringBuffer();
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < length; i++) {
      int b = data[offset + i] & 0xFF;
      hex.append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 0xF, 16)).append(' ');
      text.append(b >= 32 && b < 127 ? (char) b : '.');
      if (i % 16 == 15 || i == length - 1) {
        while (hex.length() < 48) hex.append(' ');
        out.println("  " + hex + " " + text);
        hex.setLength(0);
        text.setLength(0);
      }
    }
  }
}
