/*
 * STAND-IN FOR THE SERVER (see StandInServer): one client connection. It reads the driver's
 * messages (header: length, count, statement id with its "more parts" bit, code), runs them on
 * its H2 connection and answers each under the same count and statement id; a reply longer than
 * the part length goes in parts. An error is answered with error code 1 in the header and the
 * body [error code, message, SQLState].
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.h2.jdbcx.JdbcDataSource;

import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.SysList;

class StandInSession extends Thread {

  static final int SQL_ERROR = 1;
  static final int NO_MORE_DATA = 100;

  /**
   * A server procedure called by name ({?=call %Pkg.Name(?,...)}). params holds the values of
   * the parameters in order (the return value first when the call has one), null for those not
   * given; the procedure sets the out values in it.
   */
  interface Procedure {
    void call(StandInSession session, Object[] params) throws Exception;
  }

  /** The server procedures by name; other parts of the stand-in add theirs. */
  static final HashMap procedures = new HashMap();

  private static final Pattern CALL_ESCAPE = Pattern.compile("\\{\\s*(\\?\\s*=\\s*)?call\\s+([^\\s(}]+)\\s*(\\((.*)\\))?\\s*\\}", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  // A prepared statement with its open result set; a static cursor keeps all its rows. A call
  // keeps the procedure's name, whether it returns a value and its number of parameters.
  static final class Cursor {
    String procedure;
    boolean returns;
    int parameters;
    PreparedStatement statement;
    ResultSet resultSet;
    boolean pending;
    int[] types;
    ArrayList rows;
  }

  private StandInServer server;
  private Socket socket;
  private InputStream in;
  private OutputStream out;
  private int number;
  private ConnectionInfo info = new ConnectionInfo();
  private XAConnection xaConnection;
  // The session's H2 connection (procedures of the stand-in work on it).
  Connection connection;
  private HashMap cursors = new HashMap();
  private HashMap streams = new HashMap();
  private HashMap xids = new HashMap();
  private int lastStream = 0;
  private boolean autoCommit = true;
  private boolean inTransaction = false;

  StandInSession(StandInServer server, Socket socket, int number) throws IOException {
    super("stand-in session " + number);
    this.server = server;
    this.socket = socket;
    this.number = number;
    in = socket.getInputStream();
    out = socket.getOutputStream();
    setDaemon(true);
  }

  public void run() {
    byte[] header = new byte[14];
    try {
      while (true) {
        // Reads the parts of one message; the last has the high bit of its statement id clear.
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        int id;
        do {
          if (!readFully(header, 14)) return;
          byte[] part = new byte[SysList.read4ByteInt(header, 0)];
          if (!readFully(part, part.length)) return;
          body.write(part, 0, part.length);
          id = SysList.read4ByteInt(header, 8);
        } while ((id & 0x80000000) != 0);
        int count = SysList.read4ByteInt(header, 4);
        int code = (0xFF & header[12]) | ((0xFF & header[13]) << 8);
        byte[] b = body.toByteArray();
        SysList request = new SysList(b, 0, b.length, false, info);
        if (code == CacheConnection.DISCONNECT) return;
        SysList reply = new SysList(info);
        reply.writeHeader(id, 0);
        int status;
        try {
          status = handle(code, id, request, reply);
        } catch (Exception e) {
          SQLException se = e instanceof SQLException ? (SQLException) e : new SQLException(e.toString(), "S1000", 0);
          reply.writeHeader(id, 0);
          reply.set(se.getErrorCode());
          reply.set(se.getMessage());
          reply.set(se.getSQLState());
          status = SQL_ERROR;
        }
        send(reply, id, count, status);
      }
    } catch (IOException e) {
      // The client went away.
    } finally {
      close();
    }
  }

  private boolean readFully(byte[] b, int len) throws IOException {
    int n = 0;
    while (n < len) {
      int m = in.read(b, n, len - n);
      if (m == -1) return false;
      n += m;
    }
    return true;
  }

  private void send(SysList reply, int id, int count, int status) throws IOException {
    byte[] buffer = reply.getBuffer();
    int length = reply.getLength() - 14;
    byte[] header = new byte[14];
    int offset = 0;
    do {
      int part = Math.min(server.partLength, length - offset);
      SysList.write4ByteInt(header, 0, part);
      SysList.write4ByteInt(header, 4, count);
      SysList.write4ByteInt(header, 8, offset + part < length ? id | 0x80000000 : id);
      header[12] = (byte) status;
      header[13] = (byte) (status >> 8);
      out.write(header);
      out.write(buffer, 14 + offset, part);
      offset += part;
    } while (offset < length);
    out.flush();
  }

  private void close() {
    try {
      for (Iterator i = cursors.values().iterator(); i.hasNext(); ) closeCursor((Cursor) i.next());
      if (xaConnection != null) xaConnection.close();
      socket.close();
    } catch (Exception e) {
      // Nothing is left to answer.
    }
  }

  // Runs one message; returns the status of the reply (0, or 100 when a cursor has no more rows).
  private int handle(int code, int id, SysList r, SysList reply) throws Exception {
    if (connection == null && code != CacheConnection.LOGIN) throw new SQLException("Not logged in", "08003", 0);
    switch (code) {
    case CacheConnection.LOGIN:
      login(r, reply);
      return 0;
    case CacheConnection.PREPARE:
      return prepare(id, r.getString(), reply);
    case CacheConnection.EXECUTE:
      return execute(cursor(id), r, reply);
    case CacheConnection.FETCH_DATA:
      return writeRows(cursor(id), r.getInt(), reply);
    case CacheConnection.FETCH_STATIC_CURSOR:
      return staticFetch(cursor(id), r.getInt(), r.getInt(), reply);
    case CacheConnection.METADATA:
      return metadata(id, r, reply);
    case CacheConnection.CALL:
      call(cursor(id), r, reply);
      return 0;
    case CacheConnection.CLOSE_STATEMENT:
      closeCursor((Cursor) cursors.remove(new Integer(id)));
      return 0;
    case CacheConnection.COMMIT:
      connection.commit();
      StandInStorage.transactionEnd(connection, true);
      inTransaction = false;
      return 0;
    case CacheConnection.ROLLBACK:
      connection.rollback();
      StandInStorage.transactionEnd(connection, false);
      inTransaction = false;
      return 0;
    case CacheConnection.SET_AUTO_COMMIT:
      autoCommit = r.getInt() == 1;
      connection.setAutoCommit(autoCommit);
      inTransaction = false;
      return 0;
    case CacheConnection.SET_ISOLATION:
      connection.setTransactionIsolation(r.getInt());
      return 0;
    case CacheConnection.TRANSACTION_STATE:
      reply.set(inTransaction ? 1 : 0);
      return 0;
    case CacheConnection.STREAM_SIZE:
    case CacheConnection.STREAM_READ:
    case CacheConnection.STREAM_WRITE:
    case CacheConnection.STREAM_TRUNCATE:
    case CacheConnection.STREAM_POSITION:
      stream(code, r, reply);
      return 0;
    case CacheConnection.XA_START:
    case CacheConnection.XA_END:
    case CacheConnection.XA_PREPARE:
    case CacheConnection.XA_COMMIT:
    case CacheConnection.XA_ROLLBACK:
    case CacheConnection.XA_FORGET:
    case CacheConnection.XA_RECOVER:
      xa(code, r.getString(), reply);
      return 0;
    default:
      return StandInObjects.handle(this, code, id, r, reply);
    }
  }

  private void login(SysList r, SysList reply) throws SQLException {
    int version = r.getInt();
    String namespace = r.getString();
    String user = r.getString();
    String password = r.getString();
    int isolation = r.getInt();
    if (!server.user.equalsIgnoreCase(user) || !server.password.equals(password)) {
      throw new SQLException("Access Denied", "28000", 417);
    }
    if (namespace == null || !namespace.matches("[A-Za-z%][A-Za-z0-9_]*")) {
      throw new SQLException("Invalid namespace: " + namespace, "08004", 0);
    }
    JdbcDataSource ds = new JdbcDataSource();
    ds.setURL(server.dbUrl.replace("{ns}", namespace.toUpperCase().replace('%', '_')));
    xaConnection = ds.getXAConnection();
    connection = xaConnection.getConnection();
    connection.setTransactionIsolation(isolation);
    reply.set(version);
    reply.set("ISO8859_1");
    reply.set(1);
    reply.set(String.valueOf(number));
  }

  private Cursor cursor(int id) throws SQLException {
    Cursor c = (Cursor) cursors.get(new Integer(id));
    if (c == null) throw new SQLException("Statement " + id + " is not prepared", "S1010", 0);
    return c;
  }

  private static void closeCursor(Cursor c) throws SQLException {
    if (c != null && c.resultSet != null) c.resultSet.close();
    if (c != null && c.statement != null) c.statement.close();
  }

  /** The object version this stand-in reports as the server's: the newest the client knows. */
  static final String OBJECT_VERSION = "2008.2.0.1";

  /** The product name the stand-in answers with: the server's, as the client expects it. */
  static final String PRODUCT_NAME = "Cache";

  // A question of the driver's DatabaseMetaData, answered by H2's metadata method of that name;
  // the product is the server's, its version the server's object version.
  private int metadata(int id, SysList r, SysList reply) throws Exception {
    String name = r.getString();
    Object[] args = new Object[r.getInt()];
    Class[] kinds = new Class[args.length];
    for (int i = 0; i < args.length; i++) {
      switch (r.getInt()) {
      case 0: break;
      case 1: kinds[i] = String.class; args[i] = r.getString(); break;
      case 2: kinds[i] = int.class; args[i] = new Integer(r.getInt()); break;
      case 3: kinds[i] = boolean.class; args[i] = Boolean.valueOf(r.getInt() == 1); break;
      case 4: {
        String[] a = new String[r.getInt()];
        for (int k = 0; k < a.length; k++) a[k] = r.getString();
        kinds[i] = String[].class;
        args[i] = a;
        break;
      }
      default: {
        int[] a = new int[r.getInt()];
        for (int k = 0; k < a.length; k++) a[k] = r.getInt();
        kinds[i] = int[].class;
        args[i] = a;
      }
      }
    }
    Method[] methods = DatabaseMetaData.class.getMethods();
    Method method = null;
    for (int i = 0; method == null && i < methods.length; i++) {
      Class[] p = methods[i].getParameterTypes();
      boolean fits = methods[i].getName().equals(name) && p.length == args.length;
      for (int k = 0; fits && k < p.length; k++) fits = kinds[k] == null ? !p[k].isPrimitive() : p[k] == kinds[k];
      if (fits) method = methods[i];
    }
    if (method == null) throw new SQLException("Unknown metadata request " + name, "S1000", 0);
    Object result;
    try {
      if (name.equals("getDatabaseProductName")) result = PRODUCT_NAME;
      else if (name.equals("getDatabaseProductVersion")) result = OBJECT_VERSION;
      else result = method.invoke(connection.getMetaData(), args);
    } catch (InvocationTargetException e) {
      throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
    }
    if (result instanceof ResultSet) {
      closeCursor((Cursor) cursors.remove(new Integer(id)));
      Cursor c = new Cursor();
      cursors.put(new Integer(id), c);
      reply.set(1);
      return writeResult(c, (ResultSet) result, ResultSet.TYPE_FORWARD_ONLY, 0, reply);
    }
    if (result instanceof Boolean) reply.set(((Boolean) result).booleanValue() ? 1 : 0);
    else if (result instanceof Integer) reply.set(((Integer) result).intValue());
    else reply.set(result == null ? null : result.toString());
    return 0;
  }

  // A call escape naming a server procedure (a name starting with %) is kept for CALL; any other
  // call becomes H2's CALL statement, its result the return value.
  private int prepare(int id, String sql, SysList reply) throws SQLException {
    sql = StandInDictionary.translate(this, sql);
    closeCursor((Cursor) cursors.remove(new Integer(id)));
    Cursor c = new Cursor();
    Matcher m = CALL_ESCAPE.matcher(sql.trim());
    if (m.matches()) {
      c.procedure = m.group(2);
      c.returns = m.group(1) != null;
      String args = m.group(4) == null ? "" : m.group(4);
      c.parameters = (c.returns ? 1 : 0) + args.length() - args.replace("?", "").length();
      if (!c.procedure.startsWith("%")) c.statement = connection.prepareStatement("CALL " + c.procedure + "(" + args + ")");
      else if (!procedures.containsKey(c.procedure)) throw new SQLException("Procedure " + c.procedure + " does not exist", "42000", 0);
    } else {
      c.statement = connection.prepareStatement(sql);
      c.parameters = c.statement.getParameterMetaData().getParameterCount();
    }
    cursors.put(new Integer(id), c);
    reply.set(c.parameters);
    return 0;
  }

  // Runs a call; the reply holds every parameter's value after it.
  private void call(Cursor c, SysList r, SysList reply) throws Exception {
    if (c.procedure == null) throw new SQLException("Not a procedure call", "S1000", 0);
    int n = r.getInt();
    Object[] params = new Object[n];
    int[] types = new int[n];
    for (int i = 0; i < n; i++) {
      r.getInt();
      types[i] = r.getInt();
      params[i] = r.getObject();
    }
    if (c.statement == null) {
      ((Procedure) procedures.get(c.procedure)).call(this, params);
    } else {
      int first = c.returns ? 1 : 0;
      for (int i = first; i < n; i++) bind(c.statement, i - first + 1, types[i], params[i]);
      ResultSet rs = c.statement.executeQuery();
      if (c.returns && rs.next()) params[0] = rs.getString(1);
      rs.close();
    }
    reply.set(n);
    for (int i = 0; i < n; i++) {
      if (params[i] instanceof byte[]) reply.set((byte[]) params[i]);
      else reply.set(params[i] == null ? null : params[i].toString());
    }
  }

  private int execute(Cursor c, SysList r, SysList reply) throws Exception {
    if (c.statement == null) throw new SQLException("Procedure " + c.procedure + " is run by CALL", "S1000", 0);
    int type = r.getInt();
    c.statement.setMaxRows(r.getInt());
    int fetchSize = r.getInt();
    c.statement.setQueryTimeout(r.getInt());
    int n = r.getInt();
    for (int i = 1; i <= n; i++) bind(c.statement, i, r.getInt(), r.getObject());
    if (c.resultSet != null) c.resultSet.close();
    c.resultSet = null;
    c.rows = null;
    if (!autoCommit) inTransaction = true;
    if (!c.statement.execute()) {
      reply.set(0);
      reply.set(c.statement.getUpdateCount());
      return 0;
    }
    reply.set(1);
    return writeResult(c, c.statement.getResultSet(), type, fetchSize, reply);
  }

  // Describes a result set's columns; a forward-only one sends its first rows, a static one keeps
  // all its rows for FETCH_STATIC_CURSOR.
  private int writeResult(Cursor c, ResultSet rs, int type, int fetchSize, SysList reply) throws Exception {
    c.resultSet = rs;
    ResultSetMetaData md = c.resultSet.getMetaData();
    c.types = new int[md.getColumnCount()];
    reply.set(c.types.length);
    for (int i = 1; i <= c.types.length; i++) {
      c.types[i - 1] = md.getColumnType(i);
      reply.set(md.getColumnName(i));
      reply.set(md.getColumnLabel(i));
      reply.set(md.getColumnType(i));
      reply.set(md.getColumnTypeName(i));
      reply.set(md.getTableName(i));
      reply.set(md.getSchemaName(i));
      reply.set(md.isNullable(i));
      reply.set(md.getPrecision(i));
      reply.set(md.getScale(i));
    }
    c.pending = c.resultSet.next();
    if (type == ResultSet.TYPE_FORWARD_ONLY) return writeRows(c, fetchSize, reply);
    // A static cursor: all rows are read now and fetched by position later.
    c.rows = new ArrayList();
    while (c.pending) {
      c.rows.add(row(c));
      c.pending = c.resultSet.next();
    }
    return 0;
  }

  private void bind(PreparedStatement ps, int i, int type, Object value) throws SQLException {
    if (value == null) {
      ps.setNull(i, type);
    } else if (value instanceof byte[]) {
      ps.setBytes(i, (byte[]) value);
    } else {
      String s = value.toString();
      switch (type) {
      case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: ps.setInt(i, Integer.parseInt(s)); break;
      case Types.BIGINT: ps.setLong(i, Long.parseLong(s)); break;
      case Types.DOUBLE: case Types.FLOAT: ps.setDouble(i, Double.parseDouble(s)); break;
      case Types.REAL: ps.setFloat(i, Float.parseFloat(s)); break;
      case Types.DECIMAL: case Types.NUMERIC: ps.setBigDecimal(i, new BigDecimal(s)); break;
      case Types.BOOLEAN: case Types.BIT: ps.setBoolean(i, s.equals("1") || s.equalsIgnoreCase("true")); break;
      case Types.DATE: ps.setDate(i, Date.valueOf(s)); break;
      case Types.TIME: ps.setTime(i, Time.valueOf(s)); break;
      case Types.TIMESTAMP: ps.setTimestamp(i, Timestamp.valueOf(s)); break;
      case Types.CLOB: ps.setString(i, utf8(streamData(s))); break;
      case Types.BLOB: ps.setBytes(i, streamData(s)); break;
      default: ps.setString(i, s);
      }
    }
  }

  // The values of the current row as they go on the wire; a CLOB or BLOB becomes a stream of this
  // session.
  private Object[] row(Cursor c) throws Exception {
    Object[] row = new Object[c.types.length];
    for (int i = 1; i <= row.length; i++) {
      switch (c.types[i - 1]) {
      case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
        row[i - 1] = c.resultSet.getBytes(i);
        break;
      case Types.BLOB: {
        byte[] b = c.resultSet.getBytes(i);
        row[i - 1] = b == null ? null : newStream(b);
        break;
      }
      case Types.CLOB: {
        String s = c.resultSet.getString(i);
        row[i - 1] = s == null ? null : newStream(s.getBytes("UTF-8"));
        break;
      }
      default:
        row[i - 1] = c.resultSet.getString(i);
      }
    }
    return row;
  }

  private static void writeRow(Object[] row, SysList reply) {
    for (int i = 0; i < row.length; i++) {
      if (row[i] instanceof byte[]) reply.set((byte[]) row[i]);
      else reply.set((String) row[i]);
    }
  }

  // Up to fetchSize rows (10 when 0) of a forward-only cursor; 100 once the last row is sent.
  private int writeRows(Cursor c, int fetchSize, SysList reply) throws Exception {
    if (c.resultSet == null) throw new SQLException("No result set is open", "24000", 0);
    for (int n = 0; c.pending && n < (fetchSize <= 0 ? 10 : fetchSize); n++) {
      writeRow(row(c), reply);
      c.pending = c.resultSet.next();
    }
    return c.pending ? 0 : NO_MORE_DATA;
  }

  // Rows from fromRow (1-based; 0 asks for the last row only) as [start, count, rows...]; 100
  // when the last row is among them.
  private int staticFetch(Cursor c, int fromRow, int count, SysList reply) throws SQLException {
    if (c.rows == null) throw new SQLException("No static cursor is open", "24000", 0);
    int size = c.rows.size();
    int start = fromRow == 0 ? size : fromRow;
    int actual = fromRow == 0 ? (size > 0 ? 1 : 0) : Math.max(0, Math.min(count, size - fromRow + 1));
    reply.set(start);
    reply.set(actual);
    for (int i = 0; i < actual; i++) writeRow((Object[]) c.rows.get(start - 1 + i), reply);
    return start + actual - 1 >= size ? NO_MORE_DATA : 0;
  }

  // A new stream of this session holding data; its reference is what the driver reads by.
  String newStream(byte[] data) {
    String ref = "lob" + (++lastStream);
    streams.put(ref, data);
    return ref;
  }

  private byte[] streamData(String ref) throws SQLException {
    byte[] data = (byte[]) streams.get(ref);
    if (data == null) throw new SQLException("Unknown stream " + ref, "S1000", 0);
    return data;
  }

  private static String utf8(byte[] b) throws SQLException {
    try {
      return new String(b, "UTF-8");
    } catch (IOException e) {
      throw new SQLException(e.getMessage(), "S1000", 0);
    }
  }

  private void stream(int code, SysList r, SysList reply) throws SQLException {
    String ref = r.getString();
    if (ref == null && code == CacheConnection.STREAM_SIZE) ref = newStream(new byte[0]);
    byte[] data = streamData(ref);
    switch (code) {
    case CacheConnection.STREAM_SIZE:
      reply.set(ref);
      reply.set(data.length);
      break;
    case CacheConnection.STREAM_READ: {
      int pos = (int) Math.min(r.getLong(), data.length);
      int len = Math.min(r.getInt(), data.length - pos);
      byte[] b = new byte[len];
      System.arraycopy(data, pos, b, 0, len);
      reply.set(b);
      break;
    }
    case CacheConnection.STREAM_WRITE: {
      int pos = (int) r.getLong();
      byte[] b = r.getBytes();
      byte[] grown = new byte[Math.max(data.length, pos + b.length)];
      System.arraycopy(data, 0, grown, 0, data.length);
      System.arraycopy(b, 0, grown, pos, b.length);
      streams.put(ref, grown);
      reply.set(b.length);
      break;
    }
    case CacheConnection.STREAM_TRUNCATE: {
      byte[] cut = new byte[(int) Math.min(r.getLong(), data.length)];
      System.arraycopy(data, 0, cut, 0, cut.length);
      streams.put(ref, cut);
      break;
    }
    default: {
      byte[] pattern = r.getBytes();
      long found = -1;
      for (int i = (int) r.getLong(); found < 0 && i + pattern.length <= data.length; i++) {
        int k = 0;
        while (k < pattern.length && data[i + k] == pattern[k]) k++;
        if (k == pattern.length) found = i;
      }
      reply.set(found);
    }
    }
  }

  // An XA branch is named by the client's xid text; H2's XA resource does the work.
  private void xa(int code, final String xidText, SysList reply) throws Exception {
    XAResource resource = xaConnection.getXAResource();
    Xid xid = (Xid) xids.get(xidText);
    if (xid == null && xidText != null) {
      xid = new Xid() {
        public int getFormatId() { return 0; }
        public byte[] getGlobalTransactionId() { return xidText.getBytes(); }
        public byte[] getBranchQualifier() { return new byte[0]; }
      };
      xids.put(xidText, xid);
    }
    switch (code) {
    case CacheConnection.XA_START: resource.start(xid, XAResource.TMNOFLAGS); break;
    case CacheConnection.XA_END: resource.end(xid, XAResource.TMSUCCESS); break;
    case CacheConnection.XA_PREPARE: resource.prepare(xid); break;
    case CacheConnection.XA_COMMIT: resource.commit(xid, true); break;
    case CacheConnection.XA_ROLLBACK: resource.rollback(xid); break;
    case CacheConnection.XA_FORGET: resource.forget(xid); break;
    default: resource.recover(XAResource.TMSTARTRSCAN);
    }
    reply.set(0);
  }
}
