package com.selberix.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.SQLException;

// Top level dispatcher of Server return messages.

public final class InStream {

  final static int FETCH_DATA = 1;
  final static int BYTE_STREAM = 2;

  LogFileStream logFile;

  // An instance of SysLIst to decode incoming messages.

  public SysList wire;

  // The values from the message header read with readHeader().
  
  private byte header[];

  private int messageLength;
  private int ID;
  private int count;
  private int error;

  // The incoming message as a byte array -- this is used internally
  // to transfer data into a String or create a byte data stream.

  private byte[] ucs2; 

  private CacheConnection connection; // Pointer back to Connection.

  private int highBit;

  InputStream inputStream;

  InStream (CacheConnection connection) throws IOException {
    inputStream = connection.inputStream;
    wire = new SysList();
    this.connection = connection;
    this.logFile = this.connection.logFile;
    // 14 bytes: length (0-3), message count (4-7), statement ID (8-11) and error code (12-13).
    header = new byte[14];
  }

  public InStream (InputStream inStream, LogFileStream logFile) throws IOException {
    inputStream = inStream;
    wire = new SysList();
    this.connection = null;
    this.logFile = logFile;
    header = new byte[14];
  }

  public void setConnection(CacheConnection connection) {
    this.connection = connection;
    wire.setConnectionInfo(this.connection.connectionInfo);
  }

  // Parses the header for information -- this is *always* the first part of the
  // reply.

  private synchronized void checkHeader(int id) throws SQLException {
	  getHeader();
    messageLength = SysList.read4ByteInt(header, 0);
    count = SysList.read4ByteInt(header, 4);
    ID = SysList.read4ByteInt(header, 8);
    // The high bit of the ID means more parts of the reply follow; it is cleared before the ID is
    // compared.
    if ((highBit = ID & 0x80000000) != 0) {
      ID = ID & 0x7FFFFFFF;
    }
    // Little-endian 16-bit value; for example, bytes 0x59 and 0x00 give 89.
    error = (0xFF & header[12]) | ((0xFF & header[13]) << 8);
    // A wrong count or statement number closes the connection, except for Java Gateway messages.
    if ((count != connection.messageCount.count) && (! isJavaGatewayMessage())) {
      invalidMessageReceived();
    }
    if ((id != ID) && (! isJavaGatewayMessage())) {
      connection.close();
      throw new SQLException("Invalid Statement Number (452); expected: " + id + " got: " + ID + ". Connection closed", "08S01", 452);
    }
  }

  // Reads a single reply into wire without checking message count or statement number.
  synchronized void quickReadHeader() throws Exception {
    // Skips the count and ID checks and throws on any nonzero error code.
    int n = 0;
    while( n < 14 ) {
      int m = inputStream.read(header, n, 14 - n);
      if( -1 == m )
        throw new Exception("Error retrieving info: make sure your server supports GetNamespaces");
      n += m;
    }
    messageLength = SysList.read4ByteInt(header, 0);
    error = (0xFF & header[12]) | ((0xFF & header[13]) << 8);
    if( error != 0 )
      throw new Exception("Error retrieving info: " + error);
    wire.readData(inputStream,messageLength);
  }

  // Reads a reply from the server. Also parses the header to detect
  // any errors and handles them.

  synchronized int readHeader (int outID, int mode, int commMode) throws SQLException {
    try {
      int outStreamOffset;
      highBit = 1;
      // FETCH_DATA appends after the offset from resetFDRead and logs from there. BYTE_STREAM
      // accumulates into ucs2. Other modes start the wire over.
      if (mode == FETCH_DATA) {
        outStreamOffset = wire.resetFDRead();
        // Reads parts until one arrives with the high bit clear.
        while (highBit != 0) {
          checkHeader(outID);
          wire.readData(inputStream, messageLength);
          if ((logFile != null) && (highBit == 0)) {
            logFile.dump(wire,outStreamOffset,0,header);
          }
        }
      } else if (mode == BYTE_STREAM) {
        ucs2 = null;
        while (highBit != 0) {            
          checkHeader(outID);
          readStream(messageLength);
        }
      } else {
        wire.resetRead();
        while (highBit != 0) {            
          checkHeader(outID);
          wire.readData(inputStream, messageLength);
          if ((logFile != null) && (highBit == 0)) {
            logFile.dump(wire, 0, 0, header);
          }
        }
      }
      
      // The error is checked only after every part is read, so the input stays aligned on the next
      // message.
      if ( error != 0 ) {
        if (isJavaGatewayMessage()) {
          // Callback into the Java Gateway.
          javaGatewayCallback(outID, mode == BYTE_STREAM, mode, commMode);
        } else {
          // The result of processError goes back to the caller instead of 0.
          return connection.processError(error,commMode);
        }
      }
      return 0;
    } catch (IOException e) {
      throw new SQLException("Communication error: " + e.getMessage(), "08S01", 461); //Comms Link Failure
    }
  }

  private final boolean isJavaGatewayMessage() {
    return (error & 0xFF) == 89;
  }

  // Return the stream data to the ResultSet.

  byte[] getRawBytes() throws SQLException {
    return ucs2;
  }

  // Appends the raw stream data of a message to the ucs2 buffer.

  synchronized void readStream(int len) throws IOException {
    int offset, fromLength, requestedLen;
    byte[] tempUCS2;
    requestedLen = len;

    if (ucs2 == null) {
      ucs2 = new byte[len];
      offset = 0;
      fromLength = 0;
    } else {
      // Each part grows the buffer by its length; for example, 100 existing bytes plus a 50-byte
      // part give 150, with the new bytes at offset 100.
      tempUCS2 = new byte[len + ucs2.length]; // Notice the +
      fromLength = ucs2.length;
      System.arraycopy(ucs2,0,tempUCS2, 0, ucs2.length);
      offset = ucs2.length;
      ucs2 = tempUCS2;
    }

    int lenRead;
    // read may return fewer bytes than asked, so loop until the whole part arrives; end of input
    // is an error.
    while(len > 0) {
      lenRead = inputStream.read(ucs2,offset,len);
      if (lenRead == -1) {
        throw new IOException("Server closed communication device");
      }
      offset = offset + lenRead;
      len = len - lenRead;
    }

    if (logFile != null) {
      logFile.dump(ucs2,fromLength,requestedLen,0,header);
    }
    return;
  }

  // This is normally used to get the first header from the protocol handler.

  public synchronized int readHeader() throws Exception {
    wire.resetRead();
    highBit = 1;
    while (highBit != 0) {
      getHeader(); // some parameters will be update
      messageLength = SysList.read4ByteInt(header, 0); //messageLen
      count = SysList.read4ByteInt(header, 4);
      ID = SysList.read4ByteInt(header,8);
      // Unlike checkHeader, no count, ID or error check is made here.
      highBit = ID & 0x80000000;
      wire.readData(inputStream, messageLength);
    }
    if (logFile != null) {
      logFile.dump(wire,0,0,header);
    }
    // Example: a byte of 0x32 at position 13 returns 2.
    return header[13]-48;
  }

    /*
     * Logs any pending data, closes the connection and reports the
     * unexpected message count.
     */
  private synchronized void invalidMessageReceived() throws SQLException {
    try {
      // Only drains for the log once the last part is seen; available() counts only bytes already
      // buffered.
      if ((logFile != null) && (highBit == 0)) {
        do {
          int available = inputStream.available();
          if( available >= 1 ) {
            wire.readData(inputStream, available);
          } else
            break;
        } while( true );
        logFile.dump(wire,0,0,header);
      }
      int expected = connection.messageCount.count;
      connection.close();
      throw new SQLException("Invalid Message Count (452); expected: " + expected + " got: " + this.count + ". Connection closed", "08S01", 452);
    } catch (IOException e) {
      throw new SQLException("Communication error: " + e.getMessage(), "08S01", 461); //Comms Link Failure
    }
  }

  private void javaGatewayCallback(int outID, boolean isStream, int mode, int commMode)
    throws SQLException {
    try {  
      // Just need to rebuild 'wire' if we have a ucs2 buffer.
      // The 'readData' is not performed, so the buffer data stays pinned.
      if (isStream) {
        // For stream replies the gateway works on ucs2 wrapped in a fresh SysList.
        wire = new SysList(ucs2);
      }

      // The gateway may exchange its own messages, so the count is restored afterwards.
      int savedOutCount = connection.messageCount.count;

      Object args[] = new Object[2];
      args[0] = connection;
      Class classArgs[] = new Class[2];

      classArgs[0] = CacheConnection.class;
      classArgs[1] = int.class;
      args[1] = new Integer(header[13] - 0x30);

      Class runnerClass = Class.forName("com.selberix.gateway.JavaGateway");
      Method runnerMeth = runnerClass.getMethod("runJavaGateway",classArgs);
      runnerMeth.invoke(null, args);
      int rtnID = ((Integer) args[1]).intValue();
      connection.messageCount.count = savedOutCount;
      // 114 reads a further reply and clears ucs2; any other value keeps the wire's data as ucs2.
      if( rtnID == 114) {
        readHeader(outID, mode, commMode);
        ucs2 = null;
      } else {
        ucs2 = wire.getData();
      }
    } catch(Exception e) {
      throw new SQLException("JavaGateway Callback Error: " + e.getMessage(), "08S01", 461);
    }    
  }
    
    /*
     * Reads the 14 byte message header.
     */
  private void getHeader() throws SQLException
  {
    try
    {
      int n = 0;
      // A read may return fewer than 14 bytes, so it loops until the header is complete; -1 at any
      // point means the server closed the connection.
      int m = inputStream.read(header, n, 14);
      if( -1 == m )
        throw new SQLException("Server closed communication device");
      n += m;
      while( n != 14 )
      {
        m = inputStream.read(header,n,14-n);
        if( -1 == m )
          throw new SQLException("Server closed communication device");
        n += m;
      }
    }
    catch( IOException e )
    {
      throw new SQLException("Communication error: " + e.getMessage(), "08S01", 461); //Comms Link Failure
    }
  }
}
