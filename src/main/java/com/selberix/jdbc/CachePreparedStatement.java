/*
 * Runs one SQL statement prepared on the server with positional parameters, which the setters
 * store in three parallel arrays holding, per slot, a java.sql.Types code, a value and a set flag.
 * Typed setters, stream readers and setObject all funnel into the private set method, which checks
 * the 1-based index. Each execution checks that every slot is set and hands the arrays to run from
 * CacheStatement; addBatch snapshots the arrays so executeBatch can replay them one by one.
 * Streams are read fully into memory first, and the calendar forms shift date and time values
 * between zones through CacheResultSet.shift.
 */
package com.selberix.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A statement prepared once on the server; each execution sends the parameter values, each as
 * its java.sql.Types code and its value (a string, a binary string, undefined for NULL, or the
 * stream reference of a CacheClob).
 */
public class CachePreparedStatement extends CacheStatement implements PreparedStatement {

  int[] types;
  Object[] values;
  boolean[] set;
  private ArrayList batchParameters = new ArrayList();

  CachePreparedStatement(CacheConnection connection, String sql, int type, int concurrency) throws SQLException {
    super(connection, type, concurrency);
    // The parameter count returned by prepare sizes all three arrays, so the statement must be
    // prepared first; slot i holds parameter i+1.
    int count = prepare(sql);
    types = new int[count];
    values = new Object[count];
    set = new boolean[count];
  }

  /**
   * Every setter ends here. For example, i=3 writes slot 2, while i=0 or an i above the parameter
   * count throws with SQLState S1093 and leaves every slot unchanged; a closed statement is
   * refused before the index is looked at.
   */
  private void set(int i, int type, Object value) throws SQLException {
    checkOpen();
    if (i < 1 || i > types.length) throw new SQLException("Invalid parameter number: " + i, "S1093");
    types[i - 1] = type;
    values[i - 1] = value;
    set[i - 1] = true;
  }

  private boolean execute(int[] t, Object[] v) throws SQLException {
    // Only the live arrays are checked: batch snapshots differ by reference and skip the loop,
    // since addBatch already checked them when it took them.
    for (int i = 0; v == values && i < set.length; i++) {
      if (!set[i]) throw new SQLException("Parameter " + (i + 1) + " is not set", "07001");
    }
    return run(t, v);
  }

  public ResultSet executeQuery() throws SQLException {
    // execute reports whether a result set was produced, so a statement yielding only an update
    // count is turned into an error here.
    if (!execute(types, values)) throw new SQLException("The statement did not return a result set", "S1000");
    return getResultSet();
  }

  public int executeUpdate() throws SQLException {
    if (execute(types, values)) throw new SQLException("The statement returned a result set", "S1000");
    return getUpdateCount();
  }

  public boolean execute() throws SQLException {
    return execute(types, values);
  }

  // The SQL of a prepared statement is fixed; the forms taking SQL are refused.
  public ResultSet executeQuery(String sql) throws SQLException {
    throw new SQLException("Not allowed on a prepared statement", "S1000");
  }

  public int executeUpdate(String sql) throws SQLException {
    throw new SQLException("Not allowed on a prepared statement", "S1000");
  }

  public boolean execute(String sql) throws SQLException {
    throw new SQLException("Not allowed on a prepared statement", "S1000");
  }

  public void addBatch(String sql) throws SQLException {
    throw new SQLException("Not allowed on a prepared statement", "S1000");
  }

  public void addBatch() throws SQLException {
    // The same all-set check as in execute, so a batch entry can never hold an unset slot.
    for (int i = 0; i < set.length; i++) {
      if (!set[i]) throw new SQLException("Parameter " + (i + 1) + " is not set", "07001");
    }
    // Cloning is what freezes this entry: later setter calls write into the live arrays, not the
    // snapshot, though the value objects themselves are shared.
    batchParameters.add(new Object[] {types.clone(), values.clone()});
  }

  public void clearBatch() throws SQLException {
    batchParameters.clear();
  }

  public int[] executeBatch() throws SQLException {
    int[] counts = new int[batchParameters.size()];
    try {
      for (int i = 0; i < counts.length; i++) {
        Object[] p = (Object[]) batchParameters.get(i);
        // Entries run in the order they were added; one that yields a result set aborts the batch,
        // and the counts of earlier entries are lost with the exception.
        if (execute((int[]) p[0], (Object[]) p[1])) throw new SQLException("A batch statement returned a result set", "S1000");
        counts[i] = getUpdateCount();
      }
    } finally {
      // The batch is emptied whether or not every entry ran, so a failed batch is not replayed by
      // a later executeBatch.
      batchParameters.clear();
    }
    return counts;
  }

  public void clearParameters() throws SQLException {
    // Resetting the flags makes execute and addBatch refuse to run until every parameter is set
    // again; the type codes are left as they were.
    for (int i = 0; i < set.length; i++) {
      set[i] = false;
      values[i] = null;
    }
  }

  public void setNull(int i, int sqlType) throws SQLException {
    set(i, sqlType, null);
  }

  /**
   * typeName is not stored; only the type code and a null value are kept.
   */
  public void setNull(int i, int sqlType, String typeName) throws SQLException {
    set(i, sqlType, null);
  }

  public void setBoolean(int i, boolean x) throws SQLException {
    set(i, Types.BOOLEAN, Boolean.valueOf(x));
  }

  public void setByte(int i, byte x) throws SQLException {
    set(i, Types.TINYINT, new Byte(x));
  }

  public void setShort(int i, short x) throws SQLException {
    set(i, Types.SMALLINT, new Short(x));
  }

  public void setInt(int i, int x) throws SQLException {
    set(i, Types.INTEGER, new Integer(x));
  }

  public void setLong(int i, long x) throws SQLException {
    set(i, Types.BIGINT, new Long(x));
  }

  public void setFloat(int i, float x) throws SQLException {
    set(i, Types.REAL, new Float(x));
  }

  public void setDouble(int i, double x) throws SQLException {
    set(i, Types.DOUBLE, new Double(x));
  }

  public void setBigDecimal(int i, BigDecimal x) throws SQLException {
    set(i, Types.DECIMAL, x);
  }

  public void setString(int i, String x) throws SQLException {
    set(i, Types.VARCHAR, x);
  }

  public void setNString(int i, String x) throws SQLException {
    set(i, Types.VARCHAR, x);
  }

  public void setBytes(int i, byte[] x) throws SQLException {
    set(i, Types.VARBINARY, x);
  }

  public void setDate(int i, Date x) throws SQLException {
    set(i, Types.DATE, x);
  }

  public void setTime(int i, Time x) throws SQLException {
    set(i, Types.TIME, x);
  }

  public void setTimestamp(int i, Timestamp x) throws SQLException {
    set(i, Types.TIMESTAMP, x);
  }

  // With a calendar the value is sent with its fields in the calendar's time zone.
  public void setDate(int i, Date x, Calendar cal) throws SQLException {
    // A null calendar stores the value unchanged; otherwise shift moves it from the calendar's
    // zone to the JVM default zone before it is stored as a DATE.
    setDate(i, cal == null ? x : (Date) CacheResultSet.shift(x, cal.getTimeZone(), TimeZone.getDefault()));
  }

  public void setTime(int i, Time x, Calendar cal) throws SQLException {
    setTime(i, cal == null ? x : (Time) CacheResultSet.shift(x, cal.getTimeZone(), TimeZone.getDefault()));
  }

  public void setTimestamp(int i, Timestamp x, Calendar cal) throws SQLException {
    setTimestamp(i, cal == null ? x : (Timestamp) CacheResultSet.shift(x, cal.getTimeZone(), TimeZone.getDefault()));
  }

  // A negative length reads the stream to its end.
  private static byte[] readBytes(InputStream in, long length) throws SQLException {
    if (in == null) return null;
    try {
      // A non-negative length goes to FakeStream.sendStream, cast to int; otherwise the loop below
      // drains the stream in 8192-byte reads.
      if (length >= 0) return (byte[]) FakeStream.sendStream(in, (int) length, 0);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] b = new byte[8192];
      // InputStream.read with a non-empty buffer returns at least one byte or -1 at end of stream,
      // so the loop ends at end of stream.
      for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
      return out.toByteArray();
    } catch (IOException e) {
      // The IOException becomes an SQLException with SQLState S1000, keeping only its message.
      throw new SQLException("Error reading stream data: " + e.getMessage(), "S1000");
    }
  }

  private static String readChars(Reader in, long length) throws SQLException {
    if (in == null) return null;
    try {
      // Characters go through the same sendStream call as bytes, and the result is taken as a char
      // array.
      if (length >= 0) return new String((char[]) FakeStream.sendStream(in, (int) length, 4));
      StringBuffer out = new StringBuffer();
      char[] c = new char[8192];
      for (int n; (n = in.read(c)) > 0; ) out.append(c, 0, n);
      return out.toString();
    } catch (IOException e) {
      throw new SQLException("Error reading stream data: " + e.getMessage(), "S1000");
    }
  }

  public void setAsciiStream(int i, InputStream x, long length) throws SQLException {
    // Each byte becomes one char with a zero high byte (String(byte[], hibyte, offset, count) with
    // hibyte 0), so byte 0x41 gives 'A' and 0xE9 gives U+00E9; a null stream stores NULL as
    // VARCHAR.
    byte[] b = readBytes(x, length);
    set(i, Types.VARCHAR, b == null ? null : new String(b, 0, 0, b.length));
  }

  public void setUnicodeStream(int i, InputStream x, int length) throws SQLException {
    // The length counts bytes, which are decoded as big-endian UTF-16, two per char: 00 41 00 42
    // gives "AB".
    byte[] b = readBytes(x, length);
    try {
      set(i, Types.VARCHAR, b == null ? null : new String(b, "UTF-16BE"));
    } catch (IOException e) {
      throw new SQLException(e.getMessage(), "S1000");
    }
  }

  public void setBinaryStream(int i, InputStream x, long length) throws SQLException {
    set(i, Types.VARBINARY, readBytes(x, length));
  }

  public void setCharacterStream(int i, Reader x, long length) throws SQLException {
    set(i, Types.VARCHAR, readChars(x, length));
  }

  public void setAsciiStream(int i, InputStream x, int length) throws SQLException {
    setAsciiStream(i, x, (long) length);
  }

  public void setBinaryStream(int i, InputStream x, int length) throws SQLException {
    setBinaryStream(i, x, (long) length);
  }

  public void setCharacterStream(int i, Reader x, int length) throws SQLException {
    setCharacterStream(i, x, (long) length);
  }

  public void setAsciiStream(int i, InputStream x) throws SQLException {
    setAsciiStream(i, x, -1L);
  }

  public void setBinaryStream(int i, InputStream x) throws SQLException {
    setBinaryStream(i, x, -1L);
  }

  public void setCharacterStream(int i, Reader x) throws SQLException {
    setCharacterStream(i, x, -1L);
  }

  public void setNCharacterStream(int i, Reader x, long length) throws SQLException {
    setCharacterStream(i, x, length);
  }

  public void setNCharacterStream(int i, Reader x) throws SQLException {
    setCharacterStream(i, x, -1L);
  }

  // A CacheClob goes as the reference of its server stream; another Clob as its text.
  public void setClob(int i, Clob x) throws SQLException {
    // A null Clob stores NULL as VARCHAR; a foreign Clob is read whole from position 1, as Clob
    // positions start at 1, with its length cast to int.
    if (x instanceof CacheClob) set(i, Types.CLOB, ((CacheClob) x).reference());
    else set(i, Types.VARCHAR, x == null ? null : x.getSubString(1, (int) x.length()));
  }

  public void setClob(int i, Reader x, long length) throws SQLException {
    setCharacterStream(i, x, length);
  }

  public void setClob(int i, Reader x) throws SQLException {
    setCharacterStream(i, x, -1L);
  }

  // A CacheBlob goes as the reference of its server stream; another Blob as its bytes.
  public void setBlob(int i, Blob x) throws SQLException {
    // A null Blob stores NULL as VARBINARY; a foreign Blob is copied whole from position 1, with
    // its length cast to int.
    if (x instanceof CacheBlob) set(i, Types.BLOB, ((CacheBlob) x).reference());
    else set(i, Types.VARBINARY, x == null ? null : x.getBytes(1, (int) x.length()));
  }

  public void setBlob(int i, InputStream x, long length) throws SQLException {
    setBinaryStream(i, x, length);
  }

  public void setBlob(int i, InputStream x) throws SQLException {
    setBinaryStream(i, x, -1L);
  }

  public void setObject(int i, Object x) throws SQLException {
    // Each recognised class keeps its own type code, and the wrapper types go straight to set as
    // they are; any other object, such as a Character, is sent as its toString text with type
    // VARCHAR.
    if (x == null) setNull(i, Types.NULL);
    else if (x instanceof String) setString(i, (String) x);
    else if (x instanceof Integer) set(i, Types.INTEGER, x);
    else if (x instanceof Long) set(i, Types.BIGINT, x);
    else if (x instanceof Short) set(i, Types.SMALLINT, x);
    else if (x instanceof Byte) set(i, Types.TINYINT, x);
    else if (x instanceof Double) set(i, Types.DOUBLE, x);
    else if (x instanceof Float) set(i, Types.REAL, x);
    else if (x instanceof BigDecimal) set(i, Types.DECIMAL, x);
    else if (x instanceof Boolean) set(i, Types.BOOLEAN, x);
    else if (x instanceof Date) set(i, Types.DATE, x);
    else if (x instanceof Time) set(i, Types.TIME, x);
    else if (x instanceof Timestamp) set(i, Types.TIMESTAMP, x);
    else if (x instanceof byte[]) set(i, Types.VARBINARY, x);
    else if (x instanceof Clob) setClob(i, (Clob) x);
    else if (x instanceof Blob) setBlob(i, (Blob) x);
    else if (x instanceof InputStream) setBinaryStream(i, (InputStream) x);
    else if (x instanceof Reader) setCharacterStream(i, (Reader) x);
    else set(i, Types.VARCHAR, x.toString());
  }

  public void setObject(int i, Object x, int targetSqlType) throws SQLException {
    // Large objects and streams ignore targetSqlType and take the conversions of setObject(int,
    // Object); every other value, null included, is stored unconverted under the caller's type
    // code.
    if (x instanceof Clob || x instanceof Blob || x instanceof InputStream || x instanceof Reader) setObject(i, x);
    else set(i, targetSqlType, x);
  }

  public void setObject(int i, Object x, int targetSqlType, int scale) throws SQLException {
    // For DECIMAL and NUMERIC the value is reparsed from its text and rounded half up, e.g. 2.345
    // with scale 2 becomes 2.35; text that is not a number makes the BigDecimal constructor throw
    // NumberFormatException, and other types ignore scale.
    if (x != null && (targetSqlType == Types.DECIMAL || targetSqlType == Types.NUMERIC))
      x = new BigDecimal(x.toString()).setScale(scale, BigDecimal.ROUND_HALF_UP);
    setObject(i, x, targetSqlType);
  }

  // The columns are known once the statement has run.
  public ResultSetMetaData getMetaData() throws SQLException {
    // Callers get null, not empty metadata, before the statement has run.
    return columns.isEmpty() ? null : new CacheResultSetMetaData(this);
  }

  public ParameterMetaData getParameterMetaData() throws SQLException {
    throw new SQLFeatureNotSupportedException("Parameter metadata is not supported");
  }

  public void setRef(int i, Ref x) throws SQLException {
    throw new SQLFeatureNotSupportedException("REF is not supported");
  }

  public void setArray(int i, Array x) throws SQLException {
    throw new SQLFeatureNotSupportedException("ARRAY is not supported");
  }

  public void setURL(int i, URL x) throws SQLException {
    throw new SQLFeatureNotSupportedException("DATALINK is not supported");
  }

  public void setRowId(int i, RowId x) throws SQLException {
    throw new SQLFeatureNotSupportedException("ROWID is not supported");
  }

  public void setNClob(int i, NClob x) throws SQLException {
    // NClob extends Clob, so this takes the same CacheClob or text path as setClob.
    setClob(i, x);
  }

  public void setNClob(int i, Reader x, long length) throws SQLException {
    setCharacterStream(i, x, length);
  }

  public void setNClob(int i, Reader x) throws SQLException {
    setCharacterStream(i, x, -1L);
  }

  public void setSQLXML(int i, SQLXML x) throws SQLException {
    throw new SQLFeatureNotSupportedException("SQLXML is not supported");
  }
}
