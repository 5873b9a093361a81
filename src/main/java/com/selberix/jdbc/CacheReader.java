package com.selberix.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/**
* This class enables the streaming
* interface in CacheStatement and CacheResultSet. It verifies there is
* data available and provides methods for the user to read small amounts
* of data.
*
* See Input/OutputStream for a more detailed description.
**/

public class CacheReader extends Reader {

  /**
   * Stays false when the server reports a size of 0 or less, so read() then returns -1 without
   * touching the stream.
   */
  private boolean ready = false;

  private Stream stream;

  /**
  * Create a CacheReader over a Stream.
  **/
  CacheReader(CacheConnection conn, String sql, int col, int maxStreamSize, int row) throws SQLException {
    // Type 4 selects a character stream, matching the type FakeStream.sendStream reads through a
    // Reader.
    stream = new RealStream(conn, sql, null, col, 4, maxStreamSize, row);
    ((RealStream) stream).getSize();
    if (stream.size > 0) {
      ready = true;
    }
  }

  /**
  * Create a CacheReader over a Stream.
  **/
  CacheReader(CacheConnection conn, byte oid[], int type, int maxStreamSize, int row) throws SQLException {
    init(conn, oid, type, maxStreamSize, row);
  }

  CacheReader(CacheConnection conn, byte oid[], int type) throws SQLException {
    init(conn, oid, type, -1, 0);
  }

  private void init(CacheConnection conn, byte oid[], int type, int maxStreamSize, int row) throws SQLException {
    stream = new RealStream(conn, null, oid, type, 4, maxStreamSize, row);
    ((RealStream) stream).getStreamSize();
    if (stream.size > 0) {
      ready = true;
    }
  }

  /**
  * Create a CacheReader over a String literal.
  **/
  CacheReader(String data) throws SQLException {
    // Marked ready even for an empty literal; the first fetch then returns -1, so read() still
    // reports end of data.
    stream = new FakeStream(data.toCharArray(), 4, -1, 0);
    ready = true;
  }

  // Reader methods.

  /**
  * This method returns boolean indicating whether it is OK to call
  * read().
  **/
  public boolean ready() {
    return ready;
  }

  /**
  * This method reads a single character.  It returns the character
  * cast as an int or -1 if there was no remaining data to be read.
  *
  * PubMeth{
  * public int read()
  * }
  **/
  public int read() throws IOException {
    char c[] = new char[1];
    int status = read(c, 0, 1);
    // Both -1 and a zero count from the array form map to -1.
    if (status <= 0) {
      return -1;
    } else {
      return c[0];
    }
  }

  /**
  * This method reads a number of characters into a char[] starting at some offset.
  * It returns an int indicating the number of characters read.
  *
  * PubMeth{
  * public int read(char c[], int off, int len)
  * }
  **/
  public synchronized int read(char c[], int off, int len) throws IOException {
    int totRead = 0;
    if (! ready) {
      return -1;
    } else if (len == 0) {
      return 0;
    }
    // Keeps fetching until len characters are filled or the stream ends. On end, a partial count
    // is returned, and -1 only when nothing was read in this call.
    try {
      while(true) {
        int lenRead = stream.fetchStream(c, off + totRead, len - totRead);
        if (lenRead < 0) {
          return (totRead == 0 ? lenRead : totRead);
        } else {
          totRead += lenRead;
        }
        if (totRead >= len) {
          break;
        }
      }
    } catch (Exception e) {
        throw new IOException("Unable to read stream data");
    }
    return totRead;
  }

  boolean isNull() {
    return stream.isNull();
  }

  /**
  * Close the Reader.
  *
  * PubMeth{
  * public void close()
  * }
  **/
  public void close() throws IOException {
    stream.close();
    // After close, ready is false, so later reads return -1 instead of reaching the closed stream.
    ready = false;
  }

  // Other useful methods.

  /**
  * This method returns a String representing the entire stream.
  * PubMeth{
  * public final String toUnicodeString()
  * }
  * Param{Unicode String}
  **/
  final String toUnicodeString() throws SQLException {
    try {
      if (stream.size == 0) {
        return "";
      }
      // The buffer is sized from the stream size and the String is cut to the count actually read.
      // A -1 from read makes the String constructor throw, which surfaces as the SQLException
      // below.
      char data[] = new char[stream.size];
      int read = read(data);
      return new String(data, 0, read);
    } catch (Exception e) {
      throw new SQLException("Error read stream data " + e.getMessage(), "S1000");
    }
  }
}
