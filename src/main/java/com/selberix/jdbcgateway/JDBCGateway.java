/*
 * Keeps JDBC objects under integer ids so the caller works with numbers only. Connections,
 * statement entries and LOBs all draw their ids from one counter, so an id belongs to exactly one
 * kind of object. Each public call looks up its object through private helpers that throw
 * SQLException for a missing or wrong-kind id, and the public call turns that into the recorded
 * error via fail. Closing cascades: removing a connection closes its entries, and closing an entry
 * frees the LOBs it owns. XA branches live in three parallel lists; each commit or rollback ends
 * the current branches, finishes them and starts fresh ones.
 */
package com.selberix.jdbcgateway;

import com.selberix.transaction.CacheXid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The JDBC Gateway's worker: keeps third-party JDBC connections, statements (with their current
 * result set), result sets of metadata calls and LOBs under integer ids (from 1 up) for the
 * server, which calls it through JDBCGatewayHelper.
 * <p>
 * Every call first clears the last error. A call that fails records the message (wasError,
 * getErrorText) and gives -1, null or false. Calls returning no id give 0 when done.
 * Columns and parameters are numbered from 1. Plain getters read the entry's result set, the
 * "c" getters the out parameters of a callable statement, the "st" getters result set columns
 * as Java's standard text (e.g. yyyy-mm-dd for dates).
 */
public class JDBCGateway {

  /** A statement (null for a result set of a metadata call) and its current result set. */
  private static class Entry {
    /**
     * The owning connection: removeConnection closes every entry whose conId matches, and
     * getArgResultSet copies it into the entry it creates.
     */
    int conId;
    /**
     * Null for result sets from metadata calls and from getArgResultSet; such entries fail both
     * the prepared and the callable check.
     */
    Statement st;
    /**
     * Replaced by the exec calls, getResultSet, getMoreResults and cnext; null when there is no
     * current result set, which makes the plain getters fail.
     */
    ResultSet rs;
    /** Bytes or characters collected for a stream parameter (initStrCont .. rmStrCont). */
    ByteArrayOutputStream bytes;
    /**
     * Created and cleared together with bytes; container checks only bytes, so chars is non-null
     * whenever bytes is.
     */
    StringBuffer chars;
    Entry(int conId, Statement st, ResultSet rs) {
      this.conId = conId;
      this.st = st;
      this.rs = rs;
    }
  }

  /**
   * Connection id -> java.sql.Connection, including the JDBC connections taken from XA
   * connections.
   */
  private HashMap mConnections = new HashMap();
  /**
   * Entry id -> Entry, for both statements and metadata or out-parameter result sets.
   */
  private HashMap mEntries = new HashMap();
  /** LOB id -> Blob or Clob; mLobOwner: LOB id -> entry id. */
  private HashMap mLobs = new HashMap();
  private HashMap mLobOwner = new HashMap();
  /**
   * Shared by connections, entries and LOBs and never reset, not even by closeAll, so ids are not
   * handed out twice by one gateway.
   */
  private int mNextId = 1;
  /**
   * Null means the last call succeeded; every public call except a few plain accessors resets it
   * first.
   */
  private String mError = null;

  /**
   * Only stored and reported here: setXAMode and isXA are the only code that touches it.
   */
  private boolean mXAMode = false;
  /** XA connections with their resources and current branches, in the order opened. */
  private ArrayList mXAConnections = new ArrayList();
  /**
   * Index i of mXAConnections, mXAResources and mXids belongs to the same XA connection; entries
   * are only ever appended together or cleared together.
   */
  private ArrayList mXAResources = new ArrayList();
  /**
   * startBranches replaces each element in place, so the index alignment survives every commit or
   * rollback.
   */
  private ArrayList mXids = new ArrayList();

  /**
   * Post-increment: the first id handed out is 1, so 0 and -1 stay free to mean "done" and
   * "failed".
   */
  private int newId() {
    return mNextId++;
  }

  /**
   * Falls back to toString for exceptions without a message, such as a NullPointerException, so
   * the error text is never null. Gives -1 so int callers can return it directly; other callers
   * drop it and return null or false.
   */
  private int fail(Exception e) {
    mError = e.getMessage() == null ? e.toString() : e.getMessage();
    return -1;
  }

  private Connection con(int id) throws SQLException {
    // Boxes the id because the map keys are Integer objects; an int key would not match.
    Connection c = (Connection) mConnections.get(new Integer(id));
    if (c == null)
      throw new SQLException("No connection with id " + id);
    return c;
  }

  private Entry entry(int id) throws SQLException {
    Entry e = (Entry) mEntries.get(new Integer(id));
    if (e == null)
      throw new SQLException("No statement or result set with id " + id);
    return e;
  }

  /**
   * Fails when the entry exists but has no current result set, for example after execUpdate or
   * before any query ran.
   */
  private ResultSet rs(int id) throws SQLException {
    ResultSet r = entry(id).rs;
    if (r == null)
      throw new SQLException("No result set for id " + id);
    return r;
  }

  /**
   * Rejects plain prepared statements and metadata entries, whose st is null and so not an
   * instance of anything.
   */
  private CallableStatement call(int id) throws SQLException {
    Statement st = entry(id).st;
    if (!(st instanceof CallableStatement))
      throw new SQLException("Not a callable statement: " + id);
    return (CallableStatement) st;
  }

  /**
   * CallableStatement extends PreparedStatement, so callable statements pass this check and accept
   * the same setters and exec calls.
   */
  private PreparedStatement prepared(int id) throws SQLException {
    Statement st = entry(id).st;
    if (!(st instanceof PreparedStatement))
      throw new SQLException("Not a prepared statement: " + id);
    return (PreparedStatement) st;
  }

  /** Result set metadata: of the current result set, else of the prepared statement. */
  private ResultSetMetaData meta(int id) throws SQLException {
    // Preferring the result set means column information matches what was actually returned; the
    // statement's metadata lets callers inspect columns before executing.
    Entry e = entry(id);
    if (e.rs != null)
      return e.rs.getMetaData();
    return prepared(id).getMetaData();
  }

  private int put(int conId, Statement st, ResultSet rs) {
    // The id is taken before the entry is stored; callers build the statement first, so a failing
    // prepare never uses up an entry.
    int id = newId();
    mEntries.put(new Integer(id), new Entry(conId, st, rs));
    return id;
  }

  public boolean wasError() {
    // True until the next call that resets mError, so it must be checked right after the call it
    // concerns.
    return mError != null;
  }

  public String getErrorText() {
    return mError == null ? "" : mError;
  }

  // ---- connections

  public int connect(String url, String user, String password) {
    // Cleared first so wasError and getErrorText describe only this call.
    mError = null;
    try {
      return addConnection(DriverManager.getConnection(url, user, password));
    } catch (Exception e) {
      return fail(e);
    }
  }

  /**
   * props holds "key=value" pairs separated by ';', for example "user=sa;password=".
   */
  public int connectWithPropString(String url, String props) {
    mError = null;
    try {
      return addConnection(DriverManager.getConnection(url, parseProps(props)));
    } catch (Exception e) {
      return fail(e);
    }
  }

  /**
   * Splits on ';' and then at the first '='; keys are trimmed but values are not. Example:
   * "user=sa;password=a=b" gives user "sa" and password "a=b", while "password=" gives an empty
   * password. Pairs without '=' or starting with '=' are skipped, and so are empty pieces between
   * ";;".
   */
  private static Properties parseProps(String props) {
    Properties p = new Properties();
    if (props == null)
      return p;
    StringTokenizer st = new StringTokenizer(props, ";");
    while (st.hasMoreTokens()) {
      String pair = st.nextToken();
      int eq = pair.indexOf('=');
      if (eq > 0)
        p.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1));
    }
    return p;
  }

  /**
   * No lookup or duplicate check: every call registers the connection under a fresh id.
   */
  private int addConnection(Connection c) {
    int id = newId();
    mConnections.put(new Integer(id), c);
    return id;
  }

  /**
   * Entries are closed before the connection itself so their LOBs, result sets and statements go
   * first. A failing close stops the loop and leaves the connection registered.
   */
  public int removeConnection(int conId) {
    mError = null;
    try {
      Connection c = con(conId);
      // Iterates over a copy of the keys because close removes entries from mEntries, which would
      // break a live iterator.
      Iterator it = new ArrayList(mEntries.keySet()).iterator();
      while (it.hasNext()) {
        Integer id = (Integer) it.next();
        if (((Entry) mEntries.get(id)).conId == conId)
          close(id.intValue());
      }
      mConnections.remove(new Integer(conId));
      c.close();
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  /** Closes every statement, result set, LOB and connection; XA branches are rolled back. */
  public int closeAll() {
    // Each step has its own try so one failure does not stop the rest; the result is -1 if any
    // step failed and mError then holds the last failure.
    mError = null;
    int result = 0;
    // Entries go first, freeing their LOBs, then the XA branches are rolled back while their
    // connections are still open, and only then are connections closed.
    Iterator it = new ArrayList(mEntries.keySet()).iterator();
    while (it.hasNext()) {
      try {
        close(((Integer) it.next()).intValue());
      } catch (Exception e) {
        result = fail(e);
      }
    }
    try {
      rollbackBranches();
    } catch (Exception e) {
      result = fail(e);
    }
    // The JDBC connections of XA connections are in this map too, so they are closed before their
    // XAConnection objects below.
    it = mConnections.values().iterator();
    while (it.hasNext()) {
      try {
        ((Connection) it.next()).close();
      } catch (Exception e) {
        result = fail(e);
      }
    }
    mConnections.clear();
    for (int i = 0; i < mXAConnections.size(); i++) {
      try {
        ((XAConnection) mXAConnections.get(i)).close();
      } catch (Exception e) {
        result = fail(e);
      }
    }
    // All three XA lists are cleared together so their indexes stay aligned for later connectXA
    // calls.
    mXAConnections.clear();
    mXAResources.clear();
    mXids.clear();
    return result;
  }

  public int setAutoCommit(int conId, boolean autoCommit) {
    mError = null;
    try {
      // JDBC commits the pending transaction when auto-commit changes during one, as the standard
      // requires.
      con(conId).setAutoCommit(autoCommit);
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int commit(int conId) {
    mError = null;
    try {
      con(conId).commit();
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int rollback(int conId) {
    mError = null;
    try {
      con(conId).rollback();
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  public String getDatabaseProductName(int conId) {
    mError = null;
    try {
      // Reads the product name from the driver's DatabaseMetaData.
      return con(conId).getMetaData().getDatabaseProductName();
    } catch (Exception e) {
      fail(e);
      return null;
    }
  }

  // ---- statements

  public int prepareStatement(int conId, String sql) {
    mError = null;
    try {
      // con throws for an unknown id before the driver is asked, so no entry is created.
      return put(conId, con(conId).prepareStatement(sql), null);
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int prepareCall(int conId, String sql) {
    mError = null;
    try {
      // Stored like a prepared statement; call accepts only entries made here.
      return put(conId, con(conId).prepareCall(sql), null);
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int setString(int id, int index, String value) {
    mError = null;
    try {
      // Works on callable statements too, since they are prepared statements.
      prepared(id).setString(index, value);
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  /**
   * The text value is converted to the given java.sql.Types type by the driver; null sets SQL
   * NULL.
   */
  public int setValue(int id, int index, String value, int sqlType) {
    mError = null;
    try {
      // setObject with a target type lets the driver convert the text: setValue(id, 2, "42",
      // Types.INTEGER) binds the integer 42 to the second parameter.
      if (value == null)
        prepared(id).setNull(index, sqlType);
      else
        prepared(id).setObject(index, value, sqlType);
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int registerOutParameter(int id, int index, int sqlType) {
    mError = null;
    try {
      // Only valid on entries from prepareCall; the c getters read the value after execution.
      call(id).registerOutParameter(index, sqlType);
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  /** Runs the query; its result set becomes the statement's current one. */
  public int execQuery(int id) {
    mError = null;
    try {
      Entry e = entry(id);
      // The previous result set is closed first so repeated runs of the same statement do not
      // leave old cursors open. If executeQuery throws, rs stays null.
      closeResultSet(e);
      e.rs = prepared(id).executeQuery();
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  /** The update count. */
  public int execUpdate(int id) {
    mError = null;
    try {
      closeResultSet(entry(id));
      // executeUpdate gives a row count or 0, never negative, so -1 here always means failure.
      return prepared(id).executeUpdate();
    } catch (Exception e) {
      return fail(e);
    }
  }

  /** 1 when the first result is a result set (then the current one), 0 for an update count. */
  public int execute(int id) {
    mError = null;
    try {
      Entry e = entry(id);
      closeResultSet(e);
      // JDBC execute is true when the first result is a result set; for an update count the entry
      // keeps no result set and getUpdateCount reads it.
      if (!prepared(id).execute())
        return 0;
      e.rs = e.st.getResultSet();
      return 1;
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int getUpdateCount(int id) {
    mError = null;
    try {
      // JDBC gives -1 when the current result is a result set or there are no more results, which
      // looks the same as a failure; check wasError to tell them apart.
      return entry(id).st.getUpdateCount();
    } catch (Exception e) {
      return fail(e);
    }
  }

  /** Takes the statement's current result as its result set: 1 if it is one, 0 if not. */
  public int getResultSet(int id) {
    mError = null;
    try {
      Entry e = entry(id);
      // JDBC getResultSet gives null when the current result is an update count or there are none
      // left.
      e.rs = e.st.getResultSet();
      return e.rs == null ? 0 : 1;
    } catch (Exception e) {
      return fail(e);
    }
  }

  /** Moves to the next result: 1 if it is a result set (then the current one), 0 if not. */
  public int getMoreResults(int id) {
    mError = null;
    try {
      Entry e = entry(id);
      // Cleared before the call because getMoreResults by default closes the current result set,
      // so the entry never points at a closed one.
      e.rs = null;
      if (!e.st.getMoreResults())
        return 0;
      e.rs = e.st.getResultSet();
      return 1;
    } catch (Exception e) {
      return fail(e);
    }
  }

  /** A result set returned in an out parameter, under a new id. */
  public int getArgResultSet(int id, int index) {
    mError = null;
    try {
      // The cast throws when the parameter holds something else, and fail reports that.
      ResultSet r = (ResultSet) call(id).getObject(index);
      // The new entry has no statement, so removeResultSet frees its id; it keeps the owner's
      // connection id so removeConnection closes it as well.
      return put(entry(id).conId, null, r);
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int removeStatement(int id) {
    mError = null;
    try {
      // close fails for an unknown id, so removing one twice reports an error.
      close(id);
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  /** Closes the result set; an id that has no statement is freed with it. */
  public int removeResultSet(int id) {
    mError = null;
    try {
      Entry e = entry(id);
      // A metadata or out-parameter result set has nothing else to keep, so its id is dropped; a
      // statement keeps its id for further execution.
      if (e.st == null)
        close(id);
      else
        closeResultSet(e);
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  private void closeResultSet(Entry e) throws SQLException {
    if (e.rs != null) {
      ResultSet r = e.rs;
      // The field is cleared before close so that, even if close throws, the entry no longer holds
      // the result set.
      e.rs = null;
      r.close();
    }
  }

  private void close(int id) throws SQLException {
    // Removed first, so an unknown id is reported and the entry cannot be closed twice.
    Entry e = (Entry) mEntries.remove(new Integer(id));
    if (e == null)
      throw new SQLException("No statement or result set with id " + id);
    // Copies the keys because freeLob removes from mLobOwner while this loop runs.
    Iterator it = new ArrayList(mLobOwner.keySet()).iterator();
    while (it.hasNext()) {
      Integer lob = (Integer) it.next();
      if (((Integer) mLobOwner.get(lob)).intValue() == id)
        freeLob(lob);
    }
    closeResultSet(e);
    if (e.st != null)
      e.st.close();
  }

  // ---- metadata result sets

  public int getTables(int conId, String catalog, String schemaPattern, String tableNamePattern, String[] types) {
    mError = null;
    try {
      // Stored with a null statement; per JDBC a null types array means all table types.
      return put(conId, null, con(conId).getMetaData().getTables(catalog, schemaPattern, tableNamePattern, types));
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int getColumns(int conId, String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) {
    mError = null;
    try {
      return put(conId, null, con(conId).getMetaData().getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern));
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int getPrimaryKeys(int conId, String catalog, String schema, String table) {
    mError = null;
    try {
      return put(conId, null, con(conId).getMetaData().getPrimaryKeys(catalog, schema, table));
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int getProcedures(int conId, String catalog, String schemaPattern, String procedureNamePattern) {
    mError = null;
    try {
      return put(conId, null, con(conId).getMetaData().getProcedures(catalog, schemaPattern, procedureNamePattern));
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int getProcedureColumns(int conId, String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) {
    mError = null;
    try {
      return put(conId, null, con(conId).getMetaData().getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern));
    } catch (Exception e) {
      return fail(e);
    }
  }

  // ---- rows

  /** The current result set, null when there is none. */
  public ResultSet getRS(int id) {
    // Neither clears nor sets the error: an unknown id or a missing result set simply gives null.
    Entry e = (Entry) mEntries.get(new Integer(id));
    return e == null ? null : e.rs;
  }

  public boolean next(int id) {
    mError = null;
    try {
      // rs fails for an id without a result set, so this gives false with an error rather than a
      // silent false.
      return rs(id).next();
    } catch (Exception e) {
      fail(e);
      return false;
    }
  }

  /** Next row of the result the statement produced, taking it from the statement on first use. */
  public boolean cnext(int id) {
    mError = null;
    try {
      Entry e = entry(id);
      // Takes the result set from the statement only on the first call; afterwards the same cursor
      // is advanced.
      if (e.rs == null)
        e.rs = e.st.getResultSet();
      // A statement that produced no result set gives false without recording an error.
      return e.rs != null && e.rs.next();
    } catch (Exception e) {
      fail(e);
      return false;
    }
  }

  public String getString(int id, int column) {
    mError = null;
    try {
      return rs(id).getString(column);
    } catch (Exception e) {
      fail(e);
      return null;
    }
  }

  public String cgetString(int id, int index) {
    mError = null;
    try {
      // Reads an out parameter of a callable statement, after registerOutParameter and execution.
      return call(id).getString(index);
    } catch (Exception e) {
      fail(e);
      return null;
    }
  }

  public String stgetString(int id, int column) {
    mError = null;
    try {
      // Uses the driver's object and its toString: a DECIMAL comes back as BigDecimal text such as
      // "12.50", and SQL NULL as null.
      Object o = rs(id).getObject(column);
      return o == null ? null : o.toString();
    } catch (Exception e) {
      fail(e);
      return null;
    }
  }

  public String stgetDate(int id, int column) {
    mError = null;
    try {
      java.sql.Date d = rs(id).getDate(column);
      // java.sql.Date.toString always gives yyyy-mm-dd.
      return d == null ? null : d.toString();
    } catch (Exception e) {
      fail(e);
      return null;
    }
  }

  public String stgetTime(int id, int column) {
    mError = null;
    try {
      java.sql.Time t = rs(id).getTime(column);
      // java.sql.Time.toString gives hh:mm:ss.
      return t == null ? null : t.toString();
    } catch (Exception e) {
      fail(e);
      return null;
    }
  }

  public String stgetTimestamp(int id, int column) {
    mError = null;
    try {
      java.sql.Timestamp t = rs(id).getTimestamp(column);
      // java.sql.Timestamp.toString gives yyyy-mm-dd hh:mm:ss.f with up to nine fraction digits.
      return t == null ? null : t.toString();
    } catch (Exception e) {
      fail(e);
      return null;
    }
  }

  // ---- result set metadata; booleans are given as 1 or 0

  public int columnCount(int id) {
    // Same as getColumnCount under another name.
    return getColumnCount(id);
  }

  public int getColumnCount(int id) {
    mError = null;
    try {
      // Works on a prepared statement before it is executed, through meta's fallback.
      return meta(id).getColumnCount();
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int getColumnType(int id, int column) {
    mError = null;
    try {
      // Gives a java.sql.Types code; some codes are negative (LONGVARCHAR is -1), so check
      // wasError before treating -1 as failure.
      return meta(id).getColumnType(column);
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int getPrecision(int id, int column) {
    mError = null;
    try {
      return meta(id).getPrecision(column);
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int getScale(int id, int column) {
    mError = null;
    try {
      return meta(id).getScale(column);
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int getColumnDisplaySize(int id, int column) {
    mError = null;
    try {
      return meta(id).getColumnDisplaySize(column);
    } catch (Exception e) {
      return fail(e);
    }
  }

  /** The column's label (its name unless the query renamed it). */
  public String getColumnName(int id, int column) {
    mError = null;
    try {
      // getColumnLabel rather than getColumnName, so an alias from "AS" is reported.
      return meta(id).getColumnLabel(column);
    } catch (Exception e) {
      fail(e);
      return null;
    }
  }

  public String columnTypeName(int id, int column) {
    // Same as getColumnTypeName under another name.
    return getColumnTypeName(id, column);
  }

  public String getColumnTypeName(int id, int column) {
    mError = null;
    try {
      return meta(id).getColumnTypeName(column);
    } catch (Exception e) {
      fail(e);
      return null;
    }
  }

  /** ResultSetMetaData.columnNoNulls, columnNullable or columnNullableUnknown. */
  public int isNullable(int id, int column) {
    mError = null;
    try {
      // The three standard values are 0, 1 and 2, so -1 only ever means failure.
      return meta(id).isNullable(column);
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int isCurrency(int id, int column) {
    mError = null;
    try {
      // Booleans are mapped to 1 or 0 so that -1 stays free for failure; the next three methods do
      // the same.
      return meta(id).isCurrency(column) ? 1 : 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int isAutoIncrement(int id, int column) {
    mError = null;
    try {
      return meta(id).isAutoIncrement(column) ? 1 : 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int isCaseSensitive(int id, int column) {
    mError = null;
    try {
      return meta(id).isCaseSensitive(column) ? 1 : 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int isReadOnly(int id, int column) {
    mError = null;
    try {
      return meta(id).isReadOnly(column) ? 1 : 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  // ---- parameter metadata

  private ParameterMetaData params(int id) throws SQLException {
    // Fails for metadata and out-parameter entries, since they have no prepared statement.
    return prepared(id).getParameterMetaData();
  }

  public int getParameterCount(int id) {
    mError = null;
    try {
      return params(id).getParameterCount();
    } catch (Exception e) {
      return fail(e);
    }
  }

  public String getParameterClassName(int id, int index) {
    mError = null;
    try {
      return params(id).getParameterClassName(index);
    } catch (Exception e) {
      fail(e);
      return null;
    }
  }

  public String getParameterTypeName(int id, int index) {
    mError = null;
    try {
      return params(id).getParameterTypeName(index);
    } catch (Exception e) {
      fail(e);
      return null;
    }
  }

  public int getParameterMode(int id, int index) {
    mError = null;
    try {
      // Gives ParameterMetaData's mode constants (in, in-out, out or unknown), not 1 or 0.
      return params(id).getParameterMode(index);
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int getParameterType(int id, int index) {
    mError = null;
    try {
      // A java.sql.Types code; as with getColumnType, -1 can be a real type.
      return params(id).getParameterType(index);
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int getParameterPrecision(int id, int index) {
    mError = null;
    try {
      return params(id).getPrecision(index);
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int getParameterScale(int id, int index) {
    mError = null;
    try {
      return params(id).getScale(index);
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int isParameterNullable(int id, int index) {
    mError = null;
    try {
      // Gives ParameterMetaData's nullability constants, not the 1 or 0 used by isParameterSigned.
      return params(id).isNullable(index);
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int isParameterSigned(int id, int index) {
    mError = null;
    try {
      return params(id).isSigned(index) ? 1 : 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  // ---- LOBs: a LOB id, 0 for SQL NULL; positions start at 1

  private int addLob(int id, Object lob) {
    // SQL NULL gives 0 without using up an id; the owner is recorded so that closing entry id
    // frees the LOB.
    if (lob == null)
      return 0;
    int lobId = newId();
    mLobs.put(new Integer(lobId), lob);
    mLobOwner.put(new Integer(lobId), new Integer(id));
    return lobId;
  }

  public int getBLOB(int id, int column) {
    mError = null;
    try {
      // The LOB is owned by the result set's entry, so it is freed when that entry is closed.
      return addLob(id, rs(id).getBlob(column));
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int getCLOB(int id, int column) {
    mError = null;
    try {
      return addLob(id, rs(id).getClob(column));
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int cgetBLOB(int id, int index) {
    mError = null;
    try {
      // Owned by the callable statement's entry, like getBLOB for result sets.
      return addLob(id, call(id).getBlob(index));
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int cgetCLOB(int id, int index) {
    mError = null;
    try {
      return addLob(id, call(id).getClob(index));
    } catch (Exception e) {
      return fail(e);
    }
  }

  private Object lob(int lobId) throws SQLException {
    // A BLOB id passed where a CLOB is expected is found here but fails at the cast in the caller.
    Object o = mLobs.get(new Integer(lobId));
    if (o == null)
      throw new SQLException("No LOB with id " + lobId);
    return o;
  }

  /** Up to len bytes from pos; fewer at the end of the BLOB. */
  public byte[] getBLOBBytes(int id, int lobId, int pos, int len) {
    mError = null;
    try {
      Blob b = (Blob) lob(lobId);
      // rest is the bytes left from pos through the end. Example: length 10, pos 8, len 5 gives
      // rest 3, so bytes 8 to 10; pos 11 gives rest 0, and a larger pos gives a negative rest
      // clamped to 0.
      long rest = b.length() - pos + 1;
      return b.getBytes(pos, (int) Math.max(0, Math.min(len, rest)));
    } catch (Exception e) {
      fail(e);
      return null;
    }
  }

  public byte[] cgetBLOBBytes(int id, int lobId, int pos, int len) {
    // Same as getBLOBBytes; the LOB id alone selects the data.
    return getBLOBBytes(id, lobId, pos, len);
  }

  /** Up to len characters from pos; fewer at the end of the CLOB. */
  public String getCLOBSubstr(int id, int lobId, int pos, int len) {
    mError = null;
    try {
      Clob c = (Clob) lob(lobId);
      // Same clamping as getBLOBBytes: length 4, pos 3, len 10 gives rest 2, so two characters.
      long rest = c.length() - pos + 1;
      return c.getSubString(pos, (int) Math.max(0, Math.min(len, rest)));
    } catch (Exception e) {
      fail(e);
      return null;
    }
  }

  public String cgetCLOBSubstr(int id, int lobId, int pos, int len) {
    // Same as getCLOBSubstr.
    return getCLOBSubstr(id, lobId, pos, len);
  }

  public int removeLOB(int id, int lobId) {
    mError = null;
    try {
      // Looked up first only to report an unknown id, since freeLob does nothing for a missing
      // one.
      lob(lobId);
      freeLob(new Integer(lobId));
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  private void freeLob(Integer lobId) throws SQLException {
    // The map entries are removed before free, so the id is dropped even if free throws.
    Object o = mLobs.remove(lobId);
    mLobOwner.remove(lobId);
    if (o instanceof Blob)
      ((Blob) o).free();
    else if (o instanceof Clob)
      ((Clob) o).free();
  }

  // ---- stream parameters: collect the data for a statement, then bind it

  public int initStrCont(int id) {
    mError = null;
    try {
      Entry e = entry(id);
      // A second call discards any data already collected.
      e.bytes = new ByteArrayOutputStream();
      e.chars = new StringBuffer();
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  private Entry container(int id) throws SQLException {
    Entry e = entry(id);
    // Stream setters and add calls fail until initStrCont has run for this id.
    if (e.bytes == null)
      throw new SQLException("No stream data started for id " + id);
    return e;
  }

  public int addBytes(int id, byte[] data) {
    mError = null;
    try {
      // Null data throws and is reported through fail.
      container(id).bytes.write(data, 0, data.length);
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int addString(int id, String data) {
    mError = null;
    try {
      container(id).chars.append(data);
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int setBinaryStream(int id, int index) {
    mError = null;
    try {
      // The buffers are not cleared after binding, so the same data can be bound again, or
      // extended, until rmStrCont.
      byte[] data = container(id).bytes.toByteArray();
      // The exact byte count is passed so the driver knows the length up front.
      prepared(id).setBinaryStream(index, new ByteArrayInputStream(data), data.length);
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int setCharacterStream(int id, int index) {
    mError = null;
    try {
      String data = container(id).chars.toString();
      // The length is in chars, taken from the collected String.
      prepared(id).setCharacterStream(index, new StringReader(data), data.length());
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int rmStrCont(int id) {
    mError = null;
    try {
      // Succeeds even if no stream data was started.
      Entry e = entry(id);
      e.bytes = null;
      e.chars = null;
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  // ---- distributed transactions: each XA connection works in its own branch

  public boolean isXA() {
    return mXAMode;
  }

  /** 0 turns XA mode off, any other value on. */
  public int setXAMode(int mode) {
    mError = null;
    // Any non-zero value turns it on: setXAMode(2) is the same as setXAMode(1).
    mXAMode = mode != 0;
    return 0;
  }

  /**
   * Opens an XA connection from the named XADataSource class, configured by its setters from
   * "key=value;..." pairs (for example "URL=jdbc:...;user=sa"), and starts its branch. Gives the
   * connection id of its JDBC connection.
   */
  public int connectXA(String dataSourceClass, String props) {
    mError = null;
    try {
      // The class needs a public no-argument constructor and must implement XADataSource, or the
      // cast fails.
      XADataSource ds = (XADataSource) Class.forName(dataSourceClass).newInstance();
      Properties p = parseProps(props);
      Method[] methods = ds.getClass().getMethods();
      Iterator it = p.keySet().iterator();
      while (it.hasNext()) {
        String key = (String) it.next();
        Method setter = null;
        // Takes the first public method named "set" + key, in any letter case, with one String
        // parameter. Example: "URL=jdbc:x;user=sa" calls setURL and setUser; a setter that takes
        // an int is not matched, and an error names the key.
        for (int i = 0; i < methods.length && setter == null; i++) {
          Class[] types = methods[i].getParameterTypes();
          if (methods[i].getName().equalsIgnoreCase("set" + key) && types.length == 1 && types[0] == String.class)
            setter = methods[i];
        }
        if (setter == null)
          throw new SQLException("No property " + key + " in " + dataSourceClass);
        setter.invoke(ds, new Object[] { p.getProperty(key) });
      }
      XAConnection xac = ds.getXAConnection();
      XAResource res;
      Xid xid;
      try {
        // If getting the resource or starting its branch fails, the XA connection is closed and
        // the error rethrown.
        res = xac.getXAResource();
        xid = new CacheXid();
        res.start(xid, XAResource.TMNOFLAGS);
      } catch (Exception e) {
        try {
          xac.close();
        } catch (Exception ignore) {
          // the original error is reported
        }
        throw e;
      }
      // Added to the three lists only after the branch has started, so a failed connect never
      // breaks their alignment.
      mXAConnections.add(xac);
      mXAResources.add(res);
      mXids.add(xid);
      // The JDBC connection gets an ordinary connection id, so the usual statement calls work
      // inside the branch.
      return addConnection(xac.getConnection());
    } catch (Exception e) {
      return fail(e);
    }
  }

  /**
   * Two-phase commit over all branches: all are prepared, then committed; if one fails to
   * prepare, all are rolled back. New branches are started for the next transaction.
   */
  public int commitXA() {
    mError = null;
    try {
      // Every branch is ended with TMSUCCESS before prepare.
      endBranches();
      // Branches prepared as XA_RDONLY are already finished by the resource and are not committed.
      boolean[] readOnly = new boolean[mXAResources.size()];
      try {
        for (int i = 0; i < mXAResources.size(); i++)
          readOnly[i] = ((XAResource) mXAResources.get(i)).prepare((Xid) mXids.get(i)) == XAResource.XA_RDONLY;
      } catch (Exception e) {
        // If any prepare throws, every branch is rolled back, including the ones already prepared.
        // Example: with three branches and the second failing, all three are rolled back and new
        // ones are started.
        for (int i = 0; i < mXAResources.size(); i++) {
          try {
            ((XAResource) mXAResources.get(i)).rollback((Xid) mXids.get(i));
          } catch (Exception ignore) {
            // a branch that failed to prepare may be gone already
          }
        }
        // New branches are started even after a failure, so the connections can go on working.
        startBranches();
        return fail(e);
      }
      try {
        for (int i = 0; i < mXAResources.size(); i++) {
          // commit with onePhase false completes the second phase for each prepared branch.
          if (!readOnly[i])
            ((XAResource) mXAResources.get(i)).commit((Xid) mXids.get(i), false);
        }
      } finally {
        // In finally, so new branches start even if a commit throws partway.
        startBranches();
      }
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  public int rollbackXA() {
    mError = null;
    try {
      rollbackBranches();
      // Starts new branches so work can continue in the next transaction; without them the
      // connections would have no active branch.
      startBranches();
      return 0;
    } catch (Exception e) {
      return fail(e);
    }
  }

  private void rollbackBranches() throws Exception {
    // Branches must be ended before they can be rolled back; a failure in any end or rollback
    // stops the loop.
    endBranches();
    for (int i = 0; i < mXAResources.size(); i++)
      ((XAResource) mXAResources.get(i)).rollback((Xid) mXids.get(i));
  }

  private void endBranches() throws Exception {
    // TMSUCCESS ends each branch's work as complete, which both prepare and rollback need first.
    for (int i = 0; i < mXAResources.size(); i++)
      ((XAResource) mXAResources.get(i)).end((Xid) mXids.get(i), XAResource.TMSUCCESS);
  }

  private void startBranches() throws Exception {
    for (int i = 0; i < mXAResources.size(); i++) {
      // Each branch gets a new Xid object, stored at the same index so the lists stay aligned.
      Xid xid = new CacheXid();
      mXids.set(i, xid);
      ((XAResource) mXAResources.get(i)).start(xid, XAResource.TMNOFLAGS);
    }
  }
}
