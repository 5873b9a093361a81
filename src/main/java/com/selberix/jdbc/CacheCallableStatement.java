/*
 * Runs a prepared procedure call in one CALL message and keeps the reply's values for the getters.
 * The inherited per-parameter arrays (types, values, set) are joined by modes and outValues, all
 * indexed by parameter number minus one. call adds the in bit for each parameter the inherited
 * setters marked as set, registerOutParameter adds the out bit, and call sends every parameter's
 * mode, type and value under the connection's message lock. Getters go through out, which checks
 * the out bit, records wasNull and converts through CacheResultSet. Parameters are reached by
 * position only; each name-based method throws.
 */
package com.selberix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * A procedure call ({?=call name(?,...)} or {call name(?,...)}), prepared like any statement and
 * run with CALL: each parameter goes with its mode (1 in, 2 out, 3 in and out), its type and its
 * value; the reply holds a value for every parameter, the out values read by the getters.
 */
public class CacheCallableStatement extends CachePreparedStatement implements CallableStatement {

  /**
   * Mode bits per parameter: 1 in, 2 out, 3 both. Bits are added with |=, so setting and
   * registering the same parameter, in either order, gives 3.
   */
  private int[] modes;
  /**
   * The reply's values by parameter index; filled only by call, so reading a registered parameter
   * before any execute gives null.
   */
  private Object[] outValues;
  /**
   * Set by each out read, so wasNull answers for the most recent getter; false before any read.
   */
  private boolean wasNull = false;

  CacheCallableStatement(CacheConnection connection, String sql, int type, int concurrency) throws SQLException {
    super(connection, sql, type, concurrency);
    // Both arrays match the inherited types array in length, one slot for each of its entries.
    modes = new int[types.length];
    outValues = new Object[types.length];
  }

  private void call() throws SQLException {
    checkOpen();
    // Checked before anything is sent: a parameter neither set nor registered (mode 0) stops the
    // call with SQLState 07001, e.g. "Parameter 3 is not set" when only parameters 1 and 2 were
    // given.
    for (int i = 0; i < types.length; i++) {
      if (set[i]) modes[i] |= 1;
      if (modes[i] == 0) throw new SQLException("Parameter " + (i + 1) + " is not set", "07001");
    }
    // The connection's own senders lock this same object, so no other message goes out between
    // this request and its reply.
    synchronized (connection.messageCount) {
      SysList w = request(CacheConnection.CALL);
      // Count first, then one triple of mode, type and value per parameter, in parameter order;
      // out-only parameters still send a value slot.
      w.set(types.length);
      for (int i = 0; i < types.length; i++) {
        w.set(modes[i]);
        w.set(types[i]);
        // Byte arrays go as bytes; any other value goes as its toString text, and null as null.
        if (values[i] instanceof byte[]) w.set((byte[]) values[i]);
        else w.set(values[i] == null ? null : values[i].toString());
      }
      reply();
      SysList r = input.wire;
      int n = r.getInt();
      // The loop stops at the smaller of the reply's count and the parameter count, so extra reply
      // values are left unread and a shorter reply leaves the later slots unchanged.
      for (int i = 0; i < n && i < outValues.length; i++) outValues[i] = r.getObject();
    }
  }

  public boolean execute() throws SQLException {
    call();
    // false: a call yields no result set, matching executeQuery's refusal.
    return false;
  }

  public int executeUpdate() throws SQLException {
    call();
    // No update count is reported for a call, so 0 is returned.
    return 0;
  }

  public ResultSet executeQuery() throws SQLException {
    // Refused before anything is sent; execute or executeUpdate runs the call and the getters read
    // its values.
    throw new SQLException("A procedure call returns no result set", "S1000");
  }

  public void registerOutParameter(int i, int sqlType) throws SQLException {
    checkOpen();
    // Numbers run from 1 to the parameter count; 0 or one past the end gives S1093.
    if (i < 1 || i > types.length) throw new SQLException("Invalid parameter number: " + i, "S1093");
    modes[i - 1] |= 2;
    // The type is taken only for a parameter not yet set, so an in/out parameter keeps the type
    // its setter chose; getObject later picks its Java class from this type.
    if (!set[i - 1]) types[i - 1] = sqlType;
  }

  public void registerOutParameter(int i, int sqlType, int scale) throws SQLException {
    // The scale is not kept; getBigDecimal(int, int) applies one at read time.
    registerOutParameter(i, sqlType);
  }

  public void registerOutParameter(int i, int sqlType, String typeName) throws SQLException {
    registerOutParameter(i, sqlType);
  }

  private Object out(int i) throws SQLException {
    checkOpen();
    // A value present in the reply is still refused unless the parameter was registered as out.
    if (i < 1 || i > types.length || (modes[i - 1] & 2) == 0) throw new SQLException("Parameter " + i + " is not an out parameter", "S1093");
    Object o = outValues[i - 1];
    wasNull = o == null;
    return o;
  }

  public boolean wasNull() throws SQLException {
    return wasNull;
  }

  public String getString(int i) throws SQLException {
    return CacheResultSet.toText(out(i));
  }

  public boolean getBoolean(int i) throws SQLException {
    return CacheResultSet.toBoolean(out(i));
  }

  public byte getByte(int i) throws SQLException {
    // Narrowed from the long value by a plain cast, so 300 read as a byte gives 44.
    return (byte) getLong(i);
  }

  public short getShort(int i) throws SQLException {
    return (short) getLong(i);
  }

  public int getInt(int i) throws SQLException {
    // Same narrowing: a long above Integer.MAX_VALUE wraps rather than failing.
    return (int) getLong(i);
  }

  public long getLong(int i) throws SQLException {
    return CacheResultSet.toLong(out(i));
  }

  public float getFloat(int i) throws SQLException {
    // Narrowed from getDouble by a cast, so digits past float's precision are lost.
    return (float) getDouble(i);
  }

  public double getDouble(int i) throws SQLException {
    return CacheResultSet.toDouble(out(i));
  }

  public BigDecimal getBigDecimal(int i) throws SQLException {
    return CacheResultSet.toDecimal(out(i));
  }

  public BigDecimal getBigDecimal(int i, int scale) throws SQLException {
    BigDecimal d = getBigDecimal(i);
    // Rounds half up: 2.345 with scale 2 gives 2.35; a null value stays null instead of failing in
    // setScale.
    return d == null ? null : d.setScale(scale, BigDecimal.ROUND_HALF_UP);
  }

  public byte[] getBytes(int i) throws SQLException {
    return CacheResultSet.toBytes(out(i));
  }

  public Date getDate(int i) throws SQLException {
    return CacheResultSet.toDate(out(i));
  }

  public Time getTime(int i) throws SQLException {
    return CacheResultSet.toTime(out(i));
  }

  public Timestamp getTimestamp(int i) throws SQLException {
    return CacheResultSet.toTimestamp(out(i));
  }

  // With a calendar the value's fields are read in the calendar's time zone.
  public Date getDate(int i, Calendar cal) throws SQLException {
    // A null calendar falls back to the plain getter with no shift.
    return cal == null ? getDate(i) : (Date) CacheResultSet.shift(getDate(i), TimeZone.getDefault(), cal.getTimeZone());
  }

  public Time getTime(int i, Calendar cal) throws SQLException {
    return cal == null ? getTime(i) : (Time) CacheResultSet.shift(getTime(i), TimeZone.getDefault(), cal.getTimeZone());
  }

  public Timestamp getTimestamp(int i, Calendar cal) throws SQLException {
    return cal == null ? getTimestamp(i) : (Timestamp) CacheResultSet.shift(getTimestamp(i), TimeZone.getDefault(), cal.getTimeZone());
  }

  // The value as the registered type gives it.
  public Object getObject(int i) throws SQLException {
    Object o = out(i);
    if (o == null) return null;
    // The switch uses the registered type, or the setter's type when the parameter was set before
    // registering, as registerOutParameter keeps it.
    switch (types[i - 1]) {
    // Each branch calls its typed getter, which reads the value through out again; e.g. SMALLINT 7
    // comes back as Integer 7, not Short.
    case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return new Integer(getInt(i));
    case Types.BIGINT: return new Long(getLong(i));
    case Types.DOUBLE: case Types.FLOAT: return new Double(getDouble(i));
    case Types.REAL: return new Float(getFloat(i));
    case Types.BOOLEAN: case Types.BIT: return Boolean.valueOf(getBoolean(i));
    case Types.DECIMAL: case Types.NUMERIC: return getBigDecimal(i);
    case Types.DATE: return getDate(i);
    case Types.TIME: return getTime(i);
    case Types.TIMESTAMP: return getTimestamp(i);
    case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return getBytes(i);
    // Every other type, CHAR and VARCHAR among them, comes back as text.
    default: return getString(i);
    }
  }

  public Object getObject(int i, Map map) throws SQLException {
    // The type map is ignored.
    return getObject(i);
  }

  public Object getObject(int i, Class type) throws SQLException {
    Object o = getObject(i);
    // No conversion is tried: a parameter registered as INTEGER asked for as Long.class throws
    // 22018, since getObject gives an Integer; null passes for any class.
    if (o != null && !type.isInstance(o)) throw new SQLException("Parameter " + i + " is not a " + type.getName(), "22018");
    return o;
  }

  public String getNString(int i) throws SQLException {
    return getString(i);
  }

  public Reader getCharacterStream(int i) throws SQLException {
    String s = getString(i);
    // A null value gives a null reader rather than an empty one.
    return s == null ? null : new StringReader(s);
  }

  public Reader getNCharacterStream(int i) throws SQLException {
    return getCharacterStream(i);
  }

  private static SQLException notSupported(String what) {
    // SQLFeatureNotSupportedException is an SQLException, so callers catching SQLException catch
    // these too.
    return new SQLFeatureNotSupportedException(what + " is not supported");
  }

  public Clob getClob(int i) throws SQLException {
    throw notSupported("A CLOB out parameter");
  }

  public Blob getBlob(int i) throws SQLException {
    throw notSupported("BLOB");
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

  // Parameters are named by position only.
  private static SQLException named() {
    return notSupported("Naming a parameter");
  }

  /**
   * Every name-based method, setters included, throws before touching any parameter state.
   */
  public void registerOutParameter(String name, int sqlType) throws SQLException { throw named(); }
  public void registerOutParameter(String name, int sqlType, int scale) throws SQLException { throw named(); }
  public void registerOutParameter(String name, int sqlType, String typeName) throws SQLException { throw named(); }
  public String getString(String name) throws SQLException { throw named(); }
  public boolean getBoolean(String name) throws SQLException { throw named(); }
  public byte getByte(String name) throws SQLException { throw named(); }
  public short getShort(String name) throws SQLException { throw named(); }
  public int getInt(String name) throws SQLException { throw named(); }
  public long getLong(String name) throws SQLException { throw named(); }
  public float getFloat(String name) throws SQLException { throw named(); }
  public double getDouble(String name) throws SQLException { throw named(); }
  public byte[] getBytes(String name) throws SQLException { throw named(); }
  public Date getDate(String name) throws SQLException { throw named(); }
  public Time getTime(String name) throws SQLException { throw named(); }
  public Timestamp getTimestamp(String name) throws SQLException { throw named(); }
  public Object getObject(String name) throws SQLException { throw named(); }
  public BigDecimal getBigDecimal(String name) throws SQLException { throw named(); }
  public Object getObject(String name, Map map) throws SQLException { throw named(); }
  public Ref getRef(String name) throws SQLException { throw named(); }
  public Blob getBlob(String name) throws SQLException { throw named(); }
  public Clob getClob(String name) throws SQLException { throw named(); }
  public Array getArray(String name) throws SQLException { throw named(); }
  public Date getDate(String name, Calendar cal) throws SQLException { throw named(); }
  public Time getTime(String name, Calendar cal) throws SQLException { throw named(); }
  public Timestamp getTimestamp(String name, Calendar cal) throws SQLException { throw named(); }
  public URL getURL(String name) throws SQLException { throw named(); }
  public RowId getRowId(String name) throws SQLException { throw named(); }
  public NClob getNClob(String name) throws SQLException { throw named(); }
  public SQLXML getSQLXML(String name) throws SQLException { throw named(); }
  public String getNString(String name) throws SQLException { throw named(); }
  public Reader getNCharacterStream(String name) throws SQLException { throw named(); }
  public Reader getCharacterStream(String name) throws SQLException { throw named(); }
  public Object getObject(String name, Class type) throws SQLException { throw named(); }
  public void setURL(String name, URL x) throws SQLException { throw named(); }
  public void setNull(String name, int sqlType) throws SQLException { throw named(); }
  public void setBoolean(String name, boolean x) throws SQLException { throw named(); }
  public void setByte(String name, byte x) throws SQLException { throw named(); }
  public void setShort(String name, short x) throws SQLException { throw named(); }
  public void setInt(String name, int x) throws SQLException { throw named(); }
  public void setLong(String name, long x) throws SQLException { throw named(); }
  public void setFloat(String name, float x) throws SQLException { throw named(); }
  public void setDouble(String name, double x) throws SQLException { throw named(); }
  public void setBigDecimal(String name, BigDecimal x) throws SQLException { throw named(); }
  public void setString(String name, String x) throws SQLException { throw named(); }
  public void setBytes(String name, byte[] x) throws SQLException { throw named(); }
  public void setDate(String name, Date x) throws SQLException { throw named(); }
  public void setTime(String name, Time x) throws SQLException { throw named(); }
  public void setTimestamp(String name, Timestamp x) throws SQLException { throw named(); }
  public void setAsciiStream(String name, InputStream x, int length) throws SQLException { throw named(); }
  public void setBinaryStream(String name, InputStream x, int length) throws SQLException { throw named(); }
  public void setObject(String name, Object x, int sqlType, int scale) throws SQLException { throw named(); }
  public void setObject(String name, Object x, int sqlType) throws SQLException { throw named(); }
  public void setObject(String name, Object x) throws SQLException { throw named(); }
  public void setCharacterStream(String name, Reader x, int length) throws SQLException { throw named(); }
  public void setDate(String name, Date x, Calendar cal) throws SQLException { throw named(); }
  public void setTime(String name, Time x, Calendar cal) throws SQLException { throw named(); }
  public void setTimestamp(String name, Timestamp x, Calendar cal) throws SQLException { throw named(); }
  public void setNull(String name, int sqlType, String typeName) throws SQLException { throw named(); }
  public void setRowId(String name, RowId x) throws SQLException { throw named(); }
  public void setNString(String name, String x) throws SQLException { throw named(); }
  public void setNCharacterStream(String name, Reader x, long length) throws SQLException { throw named(); }
  public void setNClob(String name, NClob x) throws SQLException { throw named(); }
  public void setClob(String name, Reader x, long length) throws SQLException { throw named(); }
  public void setBlob(String name, InputStream x, long length) throws SQLException { throw named(); }
  public void setNClob(String name, Reader x, long length) throws SQLException { throw named(); }
  public void setSQLXML(String name, SQLXML x) throws SQLException { throw named(); }
  public void setBlob(String name, Blob x) throws SQLException { throw named(); }
  public void setClob(String name, Clob x) throws SQLException { throw named(); }
  public void setAsciiStream(String name, InputStream x, long length) throws SQLException { throw named(); }
  public void setBinaryStream(String name, InputStream x, long length) throws SQLException { throw named(); }
  public void setCharacterStream(String name, Reader x, long length) throws SQLException { throw named(); }
  public void setAsciiStream(String name, InputStream x) throws SQLException { throw named(); }
  public void setBinaryStream(String name, InputStream x) throws SQLException { throw named(); }
  public void setCharacterStream(String name, Reader x) throws SQLException { throw named(); }
  public void setNCharacterStream(String name, Reader x) throws SQLException { throw named(); }
  public void setClob(String name, Reader x) throws SQLException { throw named(); }
  public void setBlob(String name, InputStream x) throws SQLException { throw named(); }
  public void setNClob(String name, Reader x) throws SQLException { throw named(); }
}
