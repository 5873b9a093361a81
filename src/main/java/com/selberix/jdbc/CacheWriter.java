package com.selberix.jdbc;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

/**
* This class enables the streaming interface in CacheStatement and
* CacheResultSet.
*
* See Input/OutputStream for a more detailed description.
**/

public class CacheWriter extends Writer {

  // This class wraps a RealStream so that the user can treat it like
  // a Writer.

  private RealStream stream;

  /**
   * All written characters collect here; nothing goes to the server until flush() or close().
   */
  private char charArray[] = null;

  private long position;

  public CacheWriter(RealStream stream, long position) {
    this.stream = stream;
    this.position = position;
  }

/**
* This methods stores the characters in an array.
*
* PubMeth{
* public void write(char c[], int off, int len)
* }
**/
  public void write(char c[], int off, int len) throws IOException {
    if (stream.closed) {
      throw new IOException("This stream object is closed");
    }
    if (charArray == null) {
      // This is the first call.
      charArray = new char[len];
      System.arraycopy(c, off, charArray, 0, len);
    } else {
      // We already have some characters.  Copy the old array into
      // a new one and append the new characters.
      char newArray[] = new char[len + charArray.length];
      System.arraycopy(charArray, 0, newArray, 0, charArray.length);
      System.arraycopy(c, off, newArray, charArray.length, len);
      charArray = newArray;
    }
  }

  /**
  * This method sends the <tt>char data</tt> to the database
  * converted to a byte array.
  *
  * PubMeth{
  * public void flush()
  * }
  **/
  public void flush() throws IOException {
    if (charArray == null) {
      return;
    }
    try {
      // getBytes() uses the platform default charset. Each flush sends the whole buffer from the
      // same position.
      byte b[] = (new String(charArray)).getBytes();
      stream.sendBytes(position, b, 0, b.length);
    } catch (SQLException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
  * Close the internal stream.
  *
  * PubMeth{
  * public void close()
  * }
  **/
  public void close() throws IOException {
    // Sends any pending characters, then closes the stream.
    if (!stream.closed) flush();
    stream.close();
  }
}
