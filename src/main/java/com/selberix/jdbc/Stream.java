package com.selberix.jdbc;

import java.io.IOException;
import java.sql.SQLException;

// Data source of the LOB readers and input streams: RealStream reads a stream held by the server,
// FakeStream data held locally. A reader fetches characters, an input stream bytes.

abstract class Stream {

  // Largest number of units still to be read; negative means no limit.
  int maxStreamSize;
  int size;
  int available;
  boolean closed = false;

  Stream(int streamType, int maxStreamSize, int row) {
    this.maxStreamSize = maxStreamSize;
  }

  // Copies up to maxbytes units into targetData (a byte[] or char[]) at offset; -1 at the end.
  abstract int fetchStream(Object targetData, int offset, int maxbytes) throws SQLException;

  abstract boolean isNull();

  abstract void close() throws IOException;

  int available() throws IOException {
    return available > 0 ? available : 0;
  }
}
