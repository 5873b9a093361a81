/*
 * Reads a query's rows forward from the statement's incoming value list and converts each raw
 * value to the JDBC type asked for, at the moment it is asked for. next() skips whatever is left
 * of the current row and asks the server for another block when the list runs dry. The typed
 * getters go through value(), which moves the list to the wanted column, and then through one of
 * the static to... conversions. currentRow, currentColumn, isAfterLast and wasNull are cursor
 * state shared by all these paths, and next() must return true before any column can be read.
 * Scrolling, updates and several SQL types are refused with exceptions.
 */
package com.selberix.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * A forward-only, read-only result set. Its rows lie in the statement's input list one column
 * value after the other; the server sends them in blocks of the fetch size (FETCH_DATA) and
 * answers 100 with the last block. currentColumn is the column the list is positioned on in the
 * current row; column count + 1 is the start of the next row. Values are strings, binary strings
 * or undefined for SQL NULL; a CLOB or BLOB column holds the OID of a server stream.
 */
public class CacheResultSet implements ResultSet {

  /**
   * Source of the column list, the incoming value list, the row and field-size limits, the fetch
   * size and the connection used for fetches.
   */
  CacheStatement statement;
  /**
   * 0 before the first successful next(); afterwards, the number of rows that next() has returned.
   */
  int currentRow = 0;
  /**
   * Ranges from 1 to column count + 1; value() and getWire() advance it and next() resets it to 1.
   */
  int currentColumn;
  /**
   * Once set, this stays true, and every later next() returns false at once.
   */
  boolean isAfterLast = false;
  boolean closed = false;
  // Key of the current row of an updatable result set, sent ahead of the row's columns.
  int rowID;
  /**
   * Set by each value() call from the raw value, so it describes the last column actually read.
   */
  private boolean wasNull = false;

  /**
   * Starting at column count + 1 places the cursor at a row's end, so the first next() has nothing
   * from an earlier row to skip.
   */
  CacheResultSet(CacheStatement statement) throws SQLException {
    this.statement = statement;
    currentColumn = statement.columns.size() + 1;
  }

  /**
   * Synchronized on this result set; fetchMoreData takes a second lock on the connection's message
   * counter.
   */
  public synchronized boolean next() throws SQLException {
    checkOpen();
    int end = statement.columns.size() + 1;
    // A maxRows of 0 means no limit. With maxRows 3, the fourth call returns false here without
    // touching the list, even if more rows have already arrived.
    if (isAfterLast || (statement.maxRows != 0 && currentRow == statement.maxRows)) {
      isAfterLast = true;
      return false;
    }
    SysList wire = statement.input.wire;
    // Skips any columns of the current row that were not read; the column reached is stored back.
    currentColumn = wire.advance(currentColumn, end);
    // Not reaching the row's end, or finding the list empty, means the buffered block is used up.
    // After the server has answered 100, no further block exists, so the result ends.
    if (currentColumn != end || wire.isEnd()) {
      if (statement.fetchDone) {
        isAfterLast = true;
        return false;
      }
      fetchMoreData();
      // The second advance finishes skipping the old row in the newly fetched data; if the list is
      // still at its end, the server sent no further row.
      currentColumn = wire.advance(currentColumn, end);
      if (wire.isEnd()) {
        isAfterLast = true;
        return false;
      }
    }
    // Records where this row starts in the list; column positions are counted from this point.
    wire.saveCurrentRowPosition();
    // The list now stands at the row's first value, which is what currentColumn = 1 expresses.
    currentColumn = 1;
    currentRow++;
    return true;
  }

  // Asks the server for the next block of rows, appended to the rows still in the list.
  void fetchMoreData() throws SQLException {
    // Holds the connection's message counter for the whole exchange, so building the request,
    // sending it and reading the reply form one step against any other code that locks the same
    // counter.
    synchronized (statement.connection.messageCount) {
      statement.request(CacheConnection.FETCH_DATA).set(statement.fetchSize);
      statement.output.send(statement.connection.messageCount.getCount());
      // The header read must match this cursor and FETCH_DATA. A reply code of 100 marks the final
      // block, so next() stops asking once that block is consumed.
      statement.fetchDone = statement.input.readHeader(statement.serverCursorNumber, InStream.FETCH_DATA, 100) == 100;
    }
  }

  // Reads the key that leads the current row and makes the row's columns start after it.
  int getRowID() throws SQLException {
    // Reads an int from wherever the list stands, so this belongs before any column of the row is
    // read.
    int id = statement.input.wire.getInt();
    statement.input.wire.saveCurrentRowPosition();
    return id;
  }

  void checkOpen() throws SQLException {
    // Checked first by next(), every value() read and getMetaData(); close() only sets the flag.
    if (closed) throw new SQLException("ResultSet closed", "S1000", 460);
  }

  // The value of column i of the current row: a String, a byte[] or null.
  private Object value(int i) throws SQLException {
    checkOpen();
    statement.column(i);
    // Before the first next() currentRow is 0, and after the end isAfterLast is set; both cases
    // are rejected with SQLState 24000.
    if (currentRow == 0 || isAfterLast) throw new SQLException("Invalid cursor position", "24000");
    SysList wire = statement.input.wire;
    // Moves on from the column last consumed. For example, after reading column 2, currentColumn
    // is 3, and reading column 5 advances past columns 3 and 4.
    currentColumn = wire.advance(currentColumn, i);
    Object o = wire.getObject();
    // The value just read has been consumed, so the list now stands at column i + 1.
    currentColumn = i + 1;
    // Taken from the raw value before truncation or conversion, so SQL NULL is recorded even when
    // a getter maps it to 0 or false.
    wasNull = o == null;
    // The statement's largest field size cuts character and binary values.
    int max = statement.maxFieldSize;
    // Only these six types are cut, and a limit of 0 means no limit. With max 4, VARCHAR "abcdef"
    // becomes "abcd" and a 10-byte VARBINARY keeps its first 4 bytes; strings are cut by chars,
    // not bytes.
    switch (statement.getColumnType(i)) {
    case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
      if (max > 0 && o instanceof String && ((String) o).length() > max) o = ((String) o).substring(0, max);
      if (max > 0 && o instanceof byte[] && ((byte[]) o).length > max) {
        byte[] b = new byte[max];
        System.arraycopy(o, 0, b, 0, max);
        o = b;
      }
    }
    return o;
  }

  /** The values of the current row as a list of their own (the light binding reads rows so). */
  public Object getWire() throws SQLException {
    checkOpen();
    if (currentRow == 0 || isAfterLast) throw new SQLException("Invalid cursor position", "24000");
    SysList wire = statement.input.wire;
    // Goes back to column 1 from wherever the row was read up to, so the sublist always begins
    // with the row's first value.
    currentColumn = wire.advance(currentColumn, 1);
    SysList row = wire.subList(statement.columns.size());
    // The whole row is consumed, so the next call to next() has nothing of this row left to skip.
    currentColumn = statement.columns.size() + 1;
    return row;
  }

  private boolean isClob(int i) throws SQLException {
    // The column's declared type decides whether the CLOB and BLOB paths are taken; the raw value
    // alone cannot tell an OID from text.
    return statement.getColumnType(i) == Types.CLOB;
  }

  private boolean isBlob(int i) throws SQLException {
    return statement.getColumnType(i) == Types.BLOB;
  }

  // Conversions of a value as the server sends it (a String, a byte[], another item or null);
  // CacheCallableStatement reads its out values with them too.
  static String text(Object o) throws SQLException {
    // null stays null, so each caller decides how SQL NULL reads.
    if (o == null) return null;
    if (!(o instanceof byte[])) return o.toString();
    try {
      // ISO8859_1 maps each byte to the char with the same code from 0 to 255, so the text has
      // exactly one char per byte.
      return new String((byte[]) o, "ISO8859_1");
    } catch (UnsupportedEncodingException e) {
      throw new SQLException(e.getMessage(), "S1000");
    }
  }

  private static SQLException badValue(String s, String type) {
    // SQLState 22018 marks text that cannot be read as the target type; the offending text is put
    // in the message.
    return new SQLException("Invalid value for " + type + ": " + s, "22018");
  }

  // Binary values read as hex digits.
  static String toText(Object o) {
    if (!(o instanceof byte[])) return o == null ? null : o.toString();
    byte[] b = (byte[]) o;
    StringBuffer hex = new StringBuffer();
    // For example, bytes 0x1F and 0xA0 give "1fa0". Masking after the shift stops sign extension
    // of a negative byte from leaking into the high digit.
    for (int k = 0; k < b.length; k++) hex.append(Character.forDigit((b[k] >> 4) & 0xF, 16)).append(Character.forDigit(b[k] & 0xF, 16));
    return hex.toString();
  }

  static boolean toBoolean(Object o) throws SQLException {
    String s = text(o);
    // Only "true" in any case and "1" count as true. null, "yes", "2" and any other text read as
    // false, with no error.
    return s != null && (s.equalsIgnoreCase("true") || s.equals("1"));
  }

  static long toLong(Object o) throws SQLException {
    String s = text(o);
    // SQL NULL reads as 0; callers tell it apart from a real 0 through wasNull.
    if (s == null) return 0;
    try {
      return Long.parseLong(s);
    } catch (NumberFormatException e) {
      try {
        // Text that Long.parseLong rejects is tried as a decimal, so "12.9" gives 12 with the
        // fraction dropped, and "1E3" gives 1000.
        return new BigDecimal(s).longValue();
      } catch (NumberFormatException e2) {
        throw badValue(s, "a number");
      }
    }
  }

  static double toDouble(Object o) throws SQLException {
    String s = text(o);
    // As with toLong, SQL NULL reads as 0.
    if (s == null) return 0;
    try {
      return Double.parseDouble(s);
    } catch (NumberFormatException e) {
      throw badValue(s, "a number");
    }
  }

  static BigDecimal toDecimal(Object o) throws SQLException {
    String s = text(o);
    // SQL NULL stays null here, unlike the primitive conversions.
    if (s == null) return null;
    try {
      return new BigDecimal(s);
    } catch (NumberFormatException e) {
      throw badValue(s, "a number");
    }
  }

  static byte[] toBytes(Object o) throws SQLException {
    // A byte[] is returned as the same array. Any other value is encoded as ISO8859_1, one byte
    // per char, the reverse of text().
    if (o == null || o instanceof byte[]) return (byte[]) o;
    try {
      return o.toString().getBytes("ISO8859_1");
    } catch (UnsupportedEncodingException e) {
      throw new SQLException(e.getMessage(), "S1000");
    }
  }

  static Date toDate(Object o) throws SQLException {
    String s = text(o);
    try {
      // Text longer than 10 chars keeps only its first 10, so a value shaped "yyyy-mm-dd hh:mm:ss"
      // reads as its date part.
      return s == null ? null : Date.valueOf(s.length() > 10 ? s.substring(0, 10) : s);
    } catch (IllegalArgumentException e) {
      throw badValue(s, "a date");
    }
  }

  static Time toTime(Object o) throws SQLException {
    String s = text(o);
    if (s == null) return null;
    // Drops everything up to the first space, and then everything from the first dot. For example,
    // "yyyy-mm-dd 12:34:56.789" becomes "12:34:56"; text with neither passes unchanged to
    // Time.valueOf.
    if (s.indexOf(' ') >= 0) s = s.substring(s.indexOf(' ') + 1);
    if (s.indexOf('.') >= 0) s = s.substring(0, s.indexOf('.'));
    try {
      return Time.valueOf(s);
    } catch (IllegalArgumentException e) {
      throw badValue(s, "a time");
    }
  }

  static Timestamp toTimestamp(Object o) throws SQLException {
    String s = text(o);
    if (s == null) return null;
    try {
      // Text of exactly 10 chars is taken as a date alone and read as midnight of that day.
      return Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
    } catch (IllegalArgumentException e) {
      throw badValue(s, "a timestamp");
    }
  }

  public void close() throws SQLException {
    // A second close() returns at once, so the statement is told only once.
    if (closed) return;
    closed = true;
    statement.resultSetClosed(this);
  }

  public boolean wasNull() throws SQLException {
    return wasNull;
  }

  public String getString(int i) throws SQLException {
    // A CLOB column holds a stream OID, so its text is read through the Clob; the length is cast
    // to int for getSubString.
    if (isClob(i)) {
      Clob c = getClob(i);
      return c == null ? null : c.getSubString(0, (int) c.length());
    }
    // Binary values come back as hex digits through toText, and other values as their text.
    return toText(value(i));
  }

  public boolean getBoolean(int i) throws SQLException {
    return toBoolean(value(i));
  }

  public byte getByte(int i) throws SQLException {
    return (byte) getLong(i);
  }

  public short getShort(int i) throws SQLException {
    return (short) getLong(i);
  }

  public int getInt(int i) throws SQLException {
    return (int) getLong(i);
  }

  public long getLong(int i) throws SQLException {
    return toLong(value(i));
  }

  public float getFloat(int i) throws SQLException {
    return (float) getDouble(i);
  }

  public double getDouble(int i) throws SQLException {
    return toDouble(value(i));
  }

  public BigDecimal getBigDecimal(int i) throws SQLException {
    return toDecimal(value(i));
  }

  public BigDecimal getBigDecimal(int i, int scale) throws SQLException {
    BigDecimal d = getBigDecimal(i);
    // For example, 2.345 at scale 2 gives 2.35 under ROUND_HALF_UP; null stays null.
    return d == null ? null : d.setScale(scale, BigDecimal.ROUND_HALF_UP);
  }

  public byte[] getBytes(int i) throws SQLException {
    // A BLOB column holds a stream OID, so the bytes are read through the Blob rather than taken
    // from the list.
    if (isBlob(i)) {
      Blob b = getBlob(i);
      return b == null ? null : b.getBytes(0, (int) b.length());
    }
    return toBytes(value(i));
  }

  public Date getDate(int i) throws SQLException {
    return toDate(value(i));
  }

  public Time getTime(int i) throws SQLException {
    return toTime(value(i));
  }

  public Timestamp getTimestamp(int i) throws SQLException {
    return toTimestamp(value(i));
  }

  // With a calendar the value's fields are read in the calendar's time zone.
  public Date getDate(int i, Calendar cal) throws SQLException {
    // The value is first read in the JVM's default zone and then rebuilt with the same fields in
    // the calendar's zone. For example, a value reading 10:00 becomes the instant that is 10:00 in
    // the calendar's zone. A null calendar gives the plain read.
    return cal == null ? getDate(i) : (Date) shift(getDate(i), TimeZone.getDefault(), cal.getTimeZone());
  }

  public Time getTime(int i, Calendar cal) throws SQLException {
    return cal == null ? getTime(i) : (Time) shift(getTime(i), TimeZone.getDefault(), cal.getTimeZone());
  }

  public Timestamp getTimestamp(int i, Calendar cal) throws SQLException {
    return cal == null ? getTimestamp(i) : (Timestamp) shift(getTimestamp(i), TimeZone.getDefault(), cal.getTimeZone());
  }

  // The date, time or timestamp whose fields in zone to are those of d in zone from.
  static java.util.Date shift(java.util.Date d, TimeZone from, TimeZone to) {
    if (d == null) return null;
    // Splits d into its fields as seen in zone from.
    Calendar a = Calendar.getInstance(from);
    a.setTime(d);
    Calendar b = Calendar.getInstance(to);
    // Clearing b removes the current moment that getInstance started from, so only the fields
    // copied next decide the result.
    b.clear();
    b.set(a.get(Calendar.YEAR), a.get(Calendar.MONTH), a.get(Calendar.DATE), a.get(Calendar.HOUR_OF_DAY), a.get(Calendar.MINUTE), a.get(Calendar.SECOND));
    b.set(Calendar.MILLISECOND, a.get(Calendar.MILLISECOND));
    // Keeps the subclass of the input: a Time stays a Time, a Timestamp stays a Timestamp, and
    // anything else becomes a java.sql.Date.
    if (d instanceof Time) return new Time(b.getTimeInMillis());
    if (!(d instanceof Timestamp)) return new Date(b.getTimeInMillis());
    Timestamp t = new Timestamp(b.getTimeInMillis());
    // new Timestamp(long) keeps only millisecond precision, so the original nanos are set again
    // afterwards.
    t.setNanos(((Timestamp) d).getNanos());
    return t;
  }

  public InputStream getAsciiStream(int i) throws SQLException {
    if (isClob(i)) {
      Clob c = getClob(i);
      return c == null ? null : c.getAsciiStream();
    }
    // For non-CLOB columns the stream is built from getBytes: text gives one byte per char, and a
    // BLOB gives its bytes read from the server.
    byte[] b = getBytes(i);
    return b == null ? null : new ByteArrayInputStream(b);
  }

  public InputStream getUnicodeStream(int i) throws SQLException {
    String s = getString(i);
    try {
      // UTF-16BE gives two bytes per char, high byte first, so "A" streams as 0x00 0x41.
      return s == null ? null : new ByteArrayInputStream(s.getBytes("UTF-16BE"));
    } catch (UnsupportedEncodingException e) {
      throw new SQLException(e.getMessage(), "S1000");
    }
  }

  public InputStream getBinaryStream(int i) throws SQLException {
    if (isBlob(i)) {
      Blob b = getBlob(i);
      return b == null ? null : b.getBinaryStream();
    }
    // Non-BLOB columns fall through to getAsciiStream, so a CLOB column yields its ASCII stream
    // and other columns yield their bytes.
    return getAsciiStream(i);
  }

  public Reader getCharacterStream(int i) throws SQLException {
    if (isClob(i)) {
      Clob c = getClob(i);
      return c == null ? null : c.getCharacterStream();
    }
    String s = getString(i);
    // A non-CLOB value is fully read into a String first; the Reader only wraps it.
    return s == null ? null : new StringReader(s);
  }

  public Clob getClob(int i) throws SQLException {
    // Other column types are refused rather than converted into a Clob.
    if (!isClob(i)) throw new SQLException("Column " + i + " is not a CLOB", "S1000");
    String oid = text(value(i));
    // SQL NULL gives null instead of a Clob bound to this connection.
    return oid == null ? null : new CacheClob(statement.connection, oid, i, 4, -1);
  }

  public Blob getBlob(int i) throws SQLException {
    // Other column types are refused, as getClob does for CLOB.
    if (!isBlob(i)) throw new SQLException("Column " + i + " is not a BLOB", "S1000");
    String oid = text(value(i));
    return oid == null ? null : new CacheBlob(statement.connection, oid, i);
  }

  public Object getObject(int i) throws SQLException {
    // The column's declared type chooses the Java class that is returned.
    switch (statement.getColumnType(i)) {
    case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: {
      int v = getInt(i);
      // getInt returns 0 for SQL NULL, so wasNull, which was set during that read, is what tells
      // the cases apart; the same holds for the next three cases.
      return wasNull ? null : new Integer(v);
    }
    case Types.BIGINT: {
      long v = getLong(i);
      return wasNull ? null : new Long(v);
    }
    case Types.DOUBLE: case Types.FLOAT: {
      double v = getDouble(i);
      return wasNull ? null : new Double(v);
    }
    case Types.REAL: {
      float v = getFloat(i);
      return wasNull ? null : new Float(v);
    }
    case Types.BOOLEAN: case Types.BIT: {
      boolean v = getBoolean(i);
      return wasNull ? null : Boolean.valueOf(v);
    }
    // These getters return null on SQL NULL themselves, so no wasNull check is needed.
    case Types.DECIMAL: case Types.NUMERIC: return getBigDecimal(i);
    case Types.DATE: return getDate(i);
    case Types.TIME: return getTime(i);
    case Types.TIMESTAMP: return getTimestamp(i);
    case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return getBytes(i);
    case Types.CLOB: return getClob(i);
    case Types.BLOB: return getBlob(i);
    // CHAR, VARCHAR and any type not listed above are returned as strings, with binary values as
    // hex.
    default: return getString(i);
    }
  }

  public Object getObject(int i, Map map) throws SQLException {
    // The type map is ignored; the value is the same as getObject(i).
    return getObject(i);
  }

  public Object getObject(int i, Class type) throws SQLException {
    Object o = getObject(i);
    // No conversion is tried. An INTEGER column asked for as Long.class throws 22018, while SQL
    // NULL passes as null for any class.
    if (o != null && !type.isInstance(o)) throw new SQLException("Column " + i + " is not a " + type.getName(), "22018");
    return o;
  }

  public String getNString(int i) throws SQLException {
    return getString(i);
  }

  public Reader getNCharacterStream(int i) throws SQLException {
    return getCharacterStream(i);
  }

  public int findColumn(String label) throws SQLException {
    // Labels are searched before names, case-insensitively, and the lowest matching index wins. If
    // column 1's label and column 2's name are both "y", the first loop returns 1.
    for (int i = 1; i <= statement.columns.size(); i++) {
      if (statement.column(i).label.equalsIgnoreCase(label)) return i;
    }
    for (int i = 1; i <= statement.columns.size(); i++) {
      if (statement.column(i).name.equalsIgnoreCase(label)) return i;
    }
    // SQLState S1002 with code 463 is thrown only after both passes have found no match.
    throw new SQLException("Invalid column name: " + label, "S1002", 463);
  }

  // The server sends no warnings, so there are none to keep or clear.
  public SQLWarning getWarnings() throws SQLException {
    return null;
  }

  public void clearWarnings() throws SQLException {
  }

  public String getCursorName() throws SQLException {
    throw new SQLFeatureNotSupportedException("Named cursors are not supported");
  }

  public ResultSetMetaData getMetaData() throws SQLException {
    checkOpen();
    // A new metadata object backed by the statement is built on each call.
    return new CacheResultSetMetaData(statement);
  }

  public boolean isBeforeFirst() throws SQLException {
    // True before the first next() call. After next() has returned false on an empty result,
    // isAfterLast makes this false.
    return currentRow == 0 && !isAfterLast;
  }

  public boolean isAfterLast() throws SQLException {
    return isAfterLast;
  }

  public boolean isFirst() throws SQLException {
    // True only while the first row is current.
    return currentRow == 1 && !isAfterLast;
  }

  public int getRow() throws SQLException {
    // Reports 0 once past the end, even though currentRow still counts the rows read.
    return isAfterLast ? 0 : currentRow;
  }

  private SQLException notScrollable() {
    return new SQLException("Result set not scrollable", "S1000");
  }

  public boolean isLast() throws SQLException {
    // isLast throws along with every positioning call, since this cursor only moves through
    // next().
    throw notScrollable();
  }

  public void beforeFirst() throws SQLException {
    throw notScrollable();
  }

  public void afterLast() throws SQLException {
    throw notScrollable();
  }

  public boolean first() throws SQLException {
    throw notScrollable();
  }

  public boolean last() throws SQLException {
    throw notScrollable();
  }

  public boolean absolute(int row) throws SQLException {
    throw notScrollable();
  }

  public boolean relative(int rows) throws SQLException {
    throw notScrollable();
  }

  public boolean previous() throws SQLException {
    throw notScrollable();
  }

  public void setFetchDirection(int direction) throws SQLException {
    // Any direction other than FETCH_FORWARD is refused with SQLState IM001.
    if (direction != ResultSet.FETCH_FORWARD) throw new SQLException("Not supported", "IM001");
  }

  public int getFetchDirection() throws SQLException {
    return ResultSet.FETCH_FORWARD;
  }

  public void setFetchSize(int rows) throws SQLException {
    // Stored on the statement. fetchMoreData reads statement.fetchSize, so the new size applies to
    // the next block requested.
    statement.setFetchSize(rows);
  }

  public int getFetchSize() throws SQLException {
    return statement.fetchSize;
  }

  public int getType() throws SQLException {
    return ResultSet.TYPE_FORWARD_ONLY;
  }

  public int getConcurrency() throws SQLException {
    // Reports the statement's setting, while this class itself refuses every update call.
    return statement.resultSetConcurrency;
  }

  public boolean rowUpdated() throws SQLException {
    // No row can change through this class, so all three report false.
    return false;
  }

  public boolean rowInserted() throws SQLException {
    return false;
  }

  public boolean rowDeleted() throws SQLException {
    return false;
  }

  public Statement getStatement() throws SQLException {
    return statement;
  }

  public int getHoldability() throws SQLException {
    // Holdability is a property of the connection, not of this result set.
    return statement.connection.getHoldability();
  }

  public boolean isClosed() throws SQLException {
    return closed;
  }

  public boolean isWrapperFor(Class iface) throws SQLException {
    // True for any interface or class this object is an instance of, ResultSet included.
    return iface.isInstance(this);
  }

  public Object unwrap(Class iface) throws SQLException {
    if (iface.isInstance(this)) return this;
    throw new SQLException("Receiver not a wrapper");
  }

  private SQLException notSupported(String what) {
    // SQLFeatureNotSupportedException extends SQLException, so callers catching SQLException also
    // catch it.
    return new SQLFeatureNotSupportedException(what + " is not supported");
  }

  public Ref getRef(int i) throws SQLException {
    throw notSupported("REF");
  }

  public Array getArray(int i) throws SQLException {
    throw notSupported("ARRAY");
  }

  public URL getURL(int i) throws SQLException {
    throw notSupported("DATALINK");
  }

  public RowId getRowId(int i) throws SQLException {
    throw notSupported("ROWID");
  }

  public NClob getNClob(int i) throws SQLException {
    throw notSupported("NCLOB");
  }

  public SQLXML getSQLXML(int i) throws SQLException {
    throw notSupported("SQLXML");
  }

  // Changes go through CacheUpdatableResultSet; this result set is read-only.
  private SQLException notUpdatable() {
    return new SQLException("ResultSet not updatable", "S1000");
  }

  public void insertRow() throws SQLException {
    throw notUpdatable();
  }

  public void updateRow() throws SQLException {
    throw notUpdatable();
  }

  public void deleteRow() throws SQLException {
    throw notUpdatable();
  }

  public void refreshRow() throws SQLException {
    throw notUpdatable();
  }

  public void cancelRowUpdates() throws SQLException {
    throw notUpdatable();
  }

  public void moveToInsertRow() throws SQLException {
    throw notUpdatable();
  }

  public void moveToCurrentRow() throws SQLException {
    throw notUpdatable();
  }

  // The forms by column label.
  public String getString(String label) throws SQLException { return getString(findColumn(label)); }
  /**
   * Each label form resolves the label through findColumn, so an unknown label throws S1002 before
   * any value is read.
   */
  public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }
  public byte getByte(String label) throws SQLException { return getByte(findColumn(label)); }
  public short getShort(String label) throws SQLException { return getShort(findColumn(label)); }
  public int getInt(String label) throws SQLException { return getInt(findColumn(label)); }
  public long getLong(String label) throws SQLException { return getLong(findColumn(label)); }
  public float getFloat(String label) throws SQLException { return getFloat(findColumn(label)); }
  public double getDouble(String label) throws SQLException { return getDouble(findColumn(label)); }
  public BigDecimal getBigDecimal(String label, int scale) throws SQLException { return getBigDecimal(findColumn(label), scale); }
  public byte[] getBytes(String label) throws SQLException { return getBytes(findColumn(label)); }
  public Date getDate(String label) throws SQLException { return getDate(findColumn(label)); }
  public Time getTime(String label) throws SQLException { return getTime(findColumn(label)); }
  public Timestamp getTimestamp(String label) throws SQLException { return getTimestamp(findColumn(label)); }
  public InputStream getAsciiStream(String label) throws SQLException { return getAsciiStream(findColumn(label)); }
  public InputStream getUnicodeStream(String label) throws SQLException { return getUnicodeStream(findColumn(label)); }
  public InputStream getBinaryStream(String label) throws SQLException { return getBinaryStream(findColumn(label)); }
  public Object getObject(String label) throws SQLException { return getObject(findColumn(label)); }
  public Reader getCharacterStream(String label) throws SQLException { return getCharacterStream(findColumn(label)); }
  public BigDecimal getBigDecimal(String label) throws SQLException { return getBigDecimal(findColumn(label)); }
  public Object getObject(String label, Map map) throws SQLException { return getObject(findColumn(label), map); }
  public Object getObject(String label, Class type) throws SQLException { return getObject(findColumn(label), type); }
  public Ref getRef(String label) throws SQLException { return getRef(findColumn(label)); }
  public Blob getBlob(String label) throws SQLException { return getBlob(findColumn(label)); }
  public Clob getClob(String label) throws SQLException { return getClob(findColumn(label)); }
  public Array getArray(String label) throws SQLException { return getArray(findColumn(label)); }
  public Date getDate(String label, Calendar cal) throws SQLException { return getDate(findColumn(label), cal); }
  public Time getTime(String label, Calendar cal) throws SQLException { return getTime(findColumn(label), cal); }
  public Timestamp getTimestamp(String label, Calendar cal) throws SQLException { return getTimestamp(findColumn(label), cal); }
  public URL getURL(String label) throws SQLException { return getURL(findColumn(label)); }
  public RowId getRowId(String label) throws SQLException { return getRowId(findColumn(label)); }
  public NClob getNClob(String label) throws SQLException { return getNClob(findColumn(label)); }
  public SQLXML getSQLXML(String label) throws SQLException { return getSQLXML(findColumn(label)); }
  public String getNString(String label) throws SQLException { return getNString(findColumn(label)); }
  public Reader getNCharacterStream(String label) throws SQLException { return getNCharacterStream(findColumn(label)); }
  /**
   * Every update method, by index or by label, throws without reading its arguments or the row.
   */
  public void updateNull(int i) throws SQLException { throw notUpdatable(); }
  public void updateBoolean(int i, boolean x) throws SQLException { throw notUpdatable(); }
  public void updateByte(int i, byte x) throws SQLException { throw notUpdatable(); }
  public void updateShort(int i, short x) throws SQLException { throw notUpdatable(); }
  public void updateInt(int i, int x) throws SQLException { throw notUpdatable(); }
  public void updateLong(int i, long x) throws SQLException { throw notUpdatable(); }
  public void updateFloat(int i, float x) throws SQLException { throw notUpdatable(); }
  public void updateDouble(int i, double x) throws SQLException { throw notUpdatable(); }
  public void updateBigDecimal(int i, BigDecimal x) throws SQLException { throw notUpdatable(); }
  public void updateString(int i, String x) throws SQLException { throw notUpdatable(); }
  public void updateBytes(int i, byte[] x) throws SQLException { throw notUpdatable(); }
  public void updateDate(int i, Date x) throws SQLException { throw notUpdatable(); }
  public void updateTime(int i, Time x) throws SQLException { throw notUpdatable(); }
  public void updateTimestamp(int i, Timestamp x) throws SQLException { throw notUpdatable(); }
  public void updateAsciiStream(int i, InputStream x, int length) throws SQLException { throw notUpdatable(); }
  public void updateBinaryStream(int i, InputStream x, int length) throws SQLException { throw notUpdatable(); }
  public void updateCharacterStream(int i, Reader x, int length) throws SQLException { throw notUpdatable(); }
  public void updateObject(int i, Object x, int scale) throws SQLException { throw notUpdatable(); }
  public void updateObject(int i, Object x) throws SQLException { throw notUpdatable(); }
  public void updateRef(int i, Ref x) throws SQLException { throw notUpdatable(); }
  public void updateBlob(int i, Blob x) throws SQLException { throw notUpdatable(); }
  public void updateClob(int i, Clob x) throws SQLException { throw notUpdatable(); }
  public void updateArray(int i, Array x) throws SQLException { throw notUpdatable(); }
  public void updateRowId(int i, RowId x) throws SQLException { throw notUpdatable(); }
  public void updateNString(int i, String x) throws SQLException { throw notUpdatable(); }
  public void updateNClob(int i, NClob x) throws SQLException { throw notUpdatable(); }
  public void updateSQLXML(int i, SQLXML x) throws SQLException { throw notUpdatable(); }
  public void updateNCharacterStream(int i, Reader x, long length) throws SQLException { throw notUpdatable(); }
  public void updateAsciiStream(int i, InputStream x, long length) throws SQLException { throw notUpdatable(); }
  public void updateBinaryStream(int i, InputStream x, long length) throws SQLException { throw notUpdatable(); }
  public void updateCharacterStream(int i, Reader x, long length) throws SQLException { throw notUpdatable(); }
  public void updateBlob(int i, InputStream x, long length) throws SQLException { throw notUpdatable(); }
  public void updateClob(int i, Reader x, long length) throws SQLException { throw notUpdatable(); }
  public void updateNClob(int i, Reader x, long length) throws SQLException { throw notUpdatable(); }
  public void updateNCharacterStream(int i, Reader x) throws SQLException { throw notUpdatable(); }
  public void updateAsciiStream(int i, InputStream x) throws SQLException { throw notUpdatable(); }
  public void updateBinaryStream(int i, InputStream x) throws SQLException { throw notUpdatable(); }
  public void updateCharacterStream(int i, Reader x) throws SQLException { throw notUpdatable(); }
  public void updateBlob(int i, InputStream x) throws SQLException { throw notUpdatable(); }
  public void updateClob(int i, Reader x) throws SQLException { throw notUpdatable(); }
  public void updateNClob(int i, Reader x) throws SQLException { throw notUpdatable(); }
  /**
   * The label forms do not call findColumn, so even an unknown label gets the not-updatable error.
   */
  public void updateNull(String label) throws SQLException { throw notUpdatable(); }
  public void updateBoolean(String label, boolean x) throws SQLException { throw notUpdatable(); }
  public void updateByte(String label, byte x) throws SQLException { throw notUpdatable(); }
  public void updateShort(String label, short x) throws SQLException { throw notUpdatable(); }
  public void updateInt(String label, int x) throws SQLException { throw notUpdatable(); }
  public void updateLong(String label, long x) throws SQLException { throw notUpdatable(); }
  public void updateFloat(String label, float x) throws SQLException { throw notUpdatable(); }
  public void updateDouble(String label, double x) throws SQLException { throw notUpdatable(); }
  public void updateBigDecimal(String label, BigDecimal x) throws SQLException { throw notUpdatable(); }
  public void updateString(String label, String x) throws SQLException { throw notUpdatable(); }
  public void updateBytes(String label, byte[] x) throws SQLException { throw notUpdatable(); }
  public void updateDate(String label, Date x) throws SQLException { throw notUpdatable(); }
  public void updateTime(String label, Time x) throws SQLException { throw notUpdatable(); }
  public void updateTimestamp(String label, Timestamp x) throws SQLException { throw notUpdatable(); }
  public void updateAsciiStream(String label, InputStream x, int length) throws SQLException { throw notUpdatable(); }
  public void updateBinaryStream(String label, InputStream x, int length) throws SQLException { throw notUpdatable(); }
  public void updateCharacterStream(String label, Reader x, int length) throws SQLException { throw notUpdatable(); }
  public void updateObject(String label, Object x, int scale) throws SQLException { throw notUpdatable(); }
  public void updateObject(String label, Object x) throws SQLException { throw notUpdatable(); }
  public void updateRef(String label, Ref x) throws SQLException { throw notUpdatable(); }
  public void updateBlob(String label, Blob x) throws SQLException { throw notUpdatable(); }
  public void updateClob(String label, Clob x) throws SQLException { throw notUpdatable(); }
  public void updateArray(String label, Array x) throws SQLException { throw notUpdatable(); }
  public void updateRowId(String label, RowId x) throws SQLException { throw notUpdatable(); }
  public void updateNString(String label, String x) throws SQLException { throw notUpdatable(); }
  public void updateNClob(String label, NClob x) throws SQLException { throw notUpdatable(); }
  public void updateSQLXML(String label, SQLXML x) throws SQLException { throw notUpdatable(); }
  public void updateNCharacterStream(String label, Reader x, long length) throws SQLException { throw notUpdatable(); }
  public void updateAsciiStream(String label, InputStream x, long length) throws SQLException { throw notUpdatable(); }
  public void updateBinaryStream(String label, InputStream x, long length) throws SQLException { throw notUpdatable(); }
  public void updateCharacterStream(String label, Reader x, long length) throws SQLException { throw notUpdatable(); }
  public void updateBlob(String label, InputStream x, long length) throws SQLException { throw notUpdatable(); }
  public void updateClob(String label, Reader x, long length) throws SQLException { throw notUpdatable(); }
  public void updateNClob(String label, Reader x, long length) throws SQLException { throw notUpdatable(); }
  public void updateNCharacterStream(String label, Reader x) throws SQLException { throw notUpdatable(); }
  public void updateAsciiStream(String label, InputStream x) throws SQLException { throw notUpdatable(); }
  public void updateBinaryStream(String label, InputStream x) throws SQLException { throw notUpdatable(); }
  public void updateCharacterStream(String label, Reader x) throws SQLException { throw notUpdatable(); }
  public void updateBlob(String label, InputStream x) throws SQLException { throw notUpdatable(); }
  public void updateClob(String label, Reader x) throws SQLException { throw notUpdatable(); }
  public void updateNClob(String label, Reader x) throws SQLException { throw notUpdatable(); }
}
