/*
 * Serves a private copy of a byte[] or char[] as a Stream, handing out successive slices through
 * fetchStream until the data or the maxStreamSize limit runs out. The static sendStream helper
 * does the reverse, draining a Reader or InputStream into a new array of a given size.
 */
package com.selberix.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

class FakeStream extends Stream {

  Object data;
  int dataOffset;

  FakeStream(Object data, int streamType, int maxStreamSize, int row) throws SQLException {
    super(streamType, maxStreamSize, row);
    // A null source marks an SQL null through size -1, which isNull reports.
    if (data == null) {
      size = -1;
      available = -1;
      return;
    } else {
      // Any other type leaves this.data null, so the arraycopy below fails and is reported as an
      // SQLException.
      if (data instanceof byte[]) {
        size = ((byte[]) data).length;
        this.data = new byte [size];
      } else if (data instanceof char[]) {
        size = ((char[]) data).length;
        this.data = new char [size];
      }
    }
    try {
      System.arraycopy(data, 0, this.data, 0, size);
    } catch (Exception e) {
      throw new SQLException("error reading stream data " + e.getMessage(), "S1000");
    }
    available = size;
    dataOffset = 0;
  }

  // The data is held in the 'data' buffer.
  // This method copies the next part of it into targetData.

  synchronized int fetchStream (Object targetData, int offset, int maxbytes) throws SQLException {
    if (closed) {
      throw new SQLException("This stream object is closed", "08003");
    } else if ((available <= 0) || (maxStreamSize == 0)) {
      return -1;
    }
    // Example: available 10, limit 4, request 8 gives 4 chars, the limit drops to 0 and the next
    // call returns -1.
    if (maxbytes > (available)) {
      maxbytes = available;
    }
    if ((maxStreamSize > 0) && (maxbytes > maxStreamSize)) {
      maxbytes = maxStreamSize;
    }
    System.arraycopy(data, dataOffset, targetData, offset, maxbytes);
    dataOffset = dataOffset + maxbytes;
    // A negative limit only grows more negative here, so it never caps a read.
    if (maxStreamSize != 0) {
      maxStreamSize -= maxbytes;
    }
    available -= maxbytes;
    return maxbytes;
  }

  boolean isNull() {
    return size == -1;
  }

  synchronized void close() throws IOException {
    if (closed) {
      return;
    }
    size = 0;
    data = null;
    dataOffset = 0;
    available = 0;
    closed = true;
  }

  static Object sendStream(Object stream, int size, int type) throws IOException {
    int remaining = size;
    int current = 0;
    int len;

    // Type 4 is a character stream read through a Reader.
    if (type == 4) {
      Reader r = (Reader) stream;
      // If the source ends early the array keeps its full size, with the unread tail left as
      // zeros.
      char theStream[] = new char [size];
      while (remaining > 0) {
        len = r.read(theStream, current, remaining);
        if (len == -1) {
          break;
        }
        current += len;
        remaining -= len;
      }
      return theStream;
    } else {
      InputStream s = (InputStream) stream;
      byte theStream[] = new byte[size];
      while (remaining > 0) {
        len = s.read(theStream, current, remaining);
        if (len == -1) {
          break;
        }
        current += len;
        remaining -= len;
      }
      return theStream;
    }
  }
}
