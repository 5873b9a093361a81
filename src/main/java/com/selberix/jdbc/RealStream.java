package com.selberix.jdbc;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

// A stream held by the server, named by its OID or by its handle (the handle of a new stream is
// given by the server on the first size query). Bytes are read and written by position; a
// character stream (type 4) decodes the rest of the stream as UTF-8 on its first read.

class RealStream extends Stream {

  CacheConnection connection;
  String streamOID;
  Object streamHandle;
  int cursorNumber;
  // The size limit the stream was made with; maxStreamSize counts down from it as data is read.
  int sizeLimit;
  private long position = 0;
  private char[] chars;
  private int charOffset;

  RealStream(CacheConnection con, String oid, byte[] handle, int cursor, int type, int maxStreamSize, int row) {
    super(type, maxStreamSize, row);
    connection = con;
    streamOID = oid;
    streamHandle = handle;
    cursorNumber = cursor;
    sizeLimit = maxStreamSize;
  }

  // The name the server knows the stream by: the OID, else the handle.
  String reference() throws SQLException {
    if (streamOID != null) return streamOID;
    if (streamHandle == null) return null;
    try {
      return new String((byte[]) streamHandle, "ISO8859_1");
    } catch (UnsupportedEncodingException e) {
      throw new SQLException(e.getMessage(), "S1000");
    }
  }

  private SysList begin(int code) throws SQLException {
    if (closed) throw new SQLException("This stream object is closed", "08003");
    SysList w = connection.beginMessage(0, code);
    w.set(reference());
    return w;
  }

  // Size of an OID stream.
  void getSize() throws SQLException {
    synchronized (connection.messageCount) {
      begin(CacheConnection.STREAM_SIZE);
      SysList r = connection.sendAndRead(0);
      r.getString();
      setSize(r.getInt());
    }
  }

  // Size of a handle stream; a stream without a handle is created on the server here.
  void getStreamSize() throws SQLException {
    synchronized (connection.messageCount) {
      begin(CacheConnection.STREAM_SIZE);
      SysList r = connection.sendAndRead(0);
      if (streamOID == null) {
        try {
          streamHandle = r.getString().getBytes("ISO8859_1");
        } catch (UnsupportedEncodingException e) {
          throw new SQLException(e.getMessage(), "S1000");
        }
      } else {
        r.getString();
      }
      setSize(r.getInt());
    }
  }

  private void setSize(int size) {
    this.size = size;
    available = size - (int) position;
  }

  // Reads up to len bytes from pos (0-based); fewer at the end of the stream.
  byte[] getByteStream(long pos, int len) throws SQLException {
    synchronized (connection.messageCount) {
      SysList w = begin(CacheConnection.STREAM_READ);
      w.set(pos);
      w.set(len);
      byte[] b = connection.sendAndRead(0).getBytes();
      return b == null ? new byte[0] : b;
    }
  }

  int sendBytes(long pos, byte[] data, int offset, int len) throws SQLException {
    byte[] part = new byte[len];
    System.arraycopy(data, offset, part, 0, len);
    synchronized (connection.messageCount) {
      SysList w = begin(CacheConnection.STREAM_WRITE);
      w.set(pos);
      w.set(part);
      return connection.sendAndRead(0).getInt();
    }
  }

  void truncateStream(long len) throws SQLException {
    synchronized (connection.messageCount) {
      SysList w = begin(CacheConnection.STREAM_TRUNCATE);
      w.set(len);
      connection.sendAndRead(0);
    }
  }

  // Position of pattern at or after start, -1 when absent.
  long getPosition(byte[] pattern, long start) throws SQLException {
    synchronized (connection.messageCount) {
      SysList w = begin(CacheConnection.STREAM_POSITION);
      w.set(pattern);
      w.set(start);
      return connection.sendAndRead(0).getLong();
    }
  }

  synchronized int fetchStream(Object targetData, int offset, int maxbytes) throws SQLException {
    if (closed) throw new SQLException("This stream object is closed", "08003");
    if (maxStreamSize > 0 && maxbytes > maxStreamSize) maxbytes = maxStreamSize;
    if (targetData instanceof char[]) {
      if (chars == null) {
        try {
          chars = available > 0 ? new String(getByteStream(position, available), "UTF-8").toCharArray() : new char[0];
        } catch (UnsupportedEncodingException e) {
          throw new SQLException(e.getMessage(), "S1000");
        }
        position = size;
        available = 0;
      }
      int n = Math.min(maxbytes, chars.length - charOffset);
      if (n <= 0 || maxStreamSize == 0) return -1;
      System.arraycopy(chars, charOffset, targetData, offset, n);
      charOffset += n;
      if (maxStreamSize > 0) maxStreamSize -= n;
      return n;
    }
    if (available <= 0 || maxStreamSize == 0) return -1;
    byte[] b = getByteStream(position, Math.min(maxbytes, available));
    if (b.length == 0) return -1;
    System.arraycopy(b, 0, targetData, offset, b.length);
    position += b.length;
    available -= b.length;
    if (maxStreamSize > 0) maxStreamSize -= b.length;
    return b.length;
  }

  boolean isNull() {
    return streamOID == null && streamHandle == null;
  }

  synchronized void close() throws IOException {
    closed = true;
    chars = null;
  }
}
