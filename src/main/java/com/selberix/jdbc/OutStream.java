package com.selberix.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

// Sends the messages built in wire: the 14-byte header (length, message count, statement ID and
// code) followed by the body, cut into parts of at most partLength body bytes when that is set.

public final class OutStream {

  public SysList wire;

  private OutputStream outputStream;
  private LogFileStream logFile;
  private int partLength = 0;
  private CacheConnection connection;
  // The InStream that reads the replies to the messages sent here.
  InStream replyTo;

  public OutStream(OutputStream outputStream, LogFileStream logFile) {
    this.outputStream = outputStream;
    this.logFile = logFile;
    wire = new SysList();
  }

  public void setConnection(CacheConnection connection) {
    this.connection = connection;
    wire.setConnectionInfo(connection.connectionInfo);
    partLength = connection.listLength;
  }

  // Sends the message begun with wire.writeHeader under the given message count. A part that is
  // followed by more parts has the high bit of its statement ID set.
  public synchronized void send(int count) throws SQLException {
    byte[] buffer = wire.getBuffer();
    int bodyLength = wire.getLength() - 14;
    int id = SysList.read4ByteInt(buffer, 8);
    if (connection != null) connection.reader = replyTo;
    try {
      if (partLength <= 0 || bodyLength <= partLength) {
        SysList.write4ByteInt(buffer, 0, bodyLength);
        SysList.write4ByteInt(buffer, 4, count);
        outputStream.write(buffer, 0, bodyLength + 14);
      } else {
        byte[] header = new byte[14];
        System.arraycopy(buffer, 0, header, 0, 14);
        for (int offset = 0; offset < bodyLength; offset += partLength) {
          int length = Math.min(partLength, bodyLength - offset);
          SysList.write4ByteInt(header, 0, length);
          SysList.write4ByteInt(header, 4, count);
          SysList.write4ByteInt(header, 8, offset + length < bodyLength ? id | 0x80000000 : id);
          outputStream.write(header, 0, 14);
          outputStream.write(buffer, 14 + offset, length);
        }
      }
      outputStream.flush();
    } catch (IOException e) {
      throw new SQLException("Communication error: " + e.getMessage(), "08S01", 461);
    }
    if (logFile != null) {
      logFile.dump(buffer, 14, bodyLength, 1, buffer);
    }
  }
}
