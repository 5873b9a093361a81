/*
 * Runs SQL over the connection's message protocol and builds the result set that reads the reply.
 * Each execute first sends PREPARE, then run sends EXECUTE with the result-set type, maxRows,
 * fetchSize, timeout and parameters, and readResult parses either an update count or column
 * descriptions, choosing the result set class from concurrency and type. Each request/reply pair
 * is sent while holding the connection's messageCount lock, so messages of different statements on
 * one connection do not interleave. Every prepare or run first closes the current result set, so
 * at most one is open per statement.
 */
package com.selberix.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * A statement on the server, known there by its number (serverCursorNumber). Its SQL is prepared
 * with PREPARE and run with EXECUTE; the reply carries the update count, or the columns of the
 * result set and, for a forward-only set, its first rows. The statement keeps the columns that its
 * result sets read.
 */
public class CacheStatement implements Statement {

  /**
   * One result column, filled field by field from the EXECUTE reply in readResult.
   */
  static final class Column {
    String name, label, typeName, table, schema;
    int type, nullable, precision, scale;
  }

  CacheConnection connection;
  InStream input;
  OutStream output;
  /**
   * Server-side id from the connection; written into every request header and passed to readHeader
   * for each reply.
   */
  int serverCursorNumber;
  int resultSetType;
  int resultSetConcurrency;
  int fetchSize = 0;
  /**
   * Set from the reply status in readResult; tells the result set whether the server has rows left
   * to fetch.
   */
  boolean fetchDone;
  int maxRows = 0;
  /**
   * Column descriptions of the latest result-set reply; read by result sets through column(i) and
   * copied by CacheResultSetMetaData.
   */
  ArrayList columns = new ArrayList();
  String updatableRSTableName;
  String[] updatableRSColumnNames;

  private CacheResultSet resultSet;
  /**
   * -1 means no update count: the last execution gave a result set, or getMoreResults moved past
   * it.
   */
  private int updateCount = -1;
  private int queryTimeout = 0;
  int maxFieldSize = 0;
  private boolean closed = false;
  private boolean poolable = false;
  private boolean closeOnCompletion = false;
  /**
   * SQL strings queued by addBatch and run in order by executeBatch.
   */
  private ArrayList batch = new ArrayList();

  CacheStatement(CacheConnection connection, int type, int concurrency) throws SQLException {
    this.connection = connection;
    resultSetType = type;
    resultSetConcurrency = concurrency;
    // The input stream is made first because newOutStream takes it as an argument.
    serverCursorNumber = connection.newStatementId();
    input = connection.newInStream();
    output = connection.newOutStream(input);
  }

  void checkOpen() throws SQLException {
    // Only prepare checks this, so execute calls on a closed statement fail there.
    if (closed) throw new SQLException("Statement closed", "S1000", 460);
  }

  // Starts a message of this statement.
  SysList request(int code) throws SQLException {
    // Writes the header into the shared wire buffer; the caller adds the body and must call
    // reply() while still holding messageCount.
    output.wire.writeHeader(serverCursorNumber, code);
    return output.wire;
  }

  // Sends the message and reads the reply; returns 100 when the server has no more rows.
  int reply() throws SQLException {
    // The message count is read from the connection's counter under the lock held by every caller.
    output.send(connection.messageCount.getCount());
    return input.readHeader(serverCursorNumber, 0, 100);
  }

  // Prepares sql on the server under this statement's number; returns its number of parameters.
  int prepare(String sql) throws SQLException {
    checkOpen();
    // The previous execution's result set is closed first, so only one set per statement is open.
    closeResultSet();
    updatableRSTableName = null;
    updatableRSColumnNames = null;
    if (connection.logFile != null) connection.logFile.logApi("Prepare " + serverCursorNumber + ": " + sql);
    synchronized (connection.messageCount) {
      request(CacheConnection.PREPARE).set(sql);
      reply();
      // The parameter count is read from input.wire inside the lock, before another message can
      // reuse that buffer.
      return input.wire.getInt();
    }
  }

  /**
   * Runs the prepared SQL with the parameter values, each sent as its java.sql.Types code and its
   * value; true when it gave a result set.
   */
  boolean run(int[] types, Object[] values) throws SQLException {
    closeResultSet();
    synchronized (connection.messageCount) {
      SysList w = request(CacheConnection.EXECUTE);
      // Body layout: result-set type, maxRows, fetchSize, timeout, parameter count, then per
      // parameter its type code and value.
      w.set(resultSetType);
      w.set(maxRows);
      w.set(fetchSize);
      w.set(queryTimeout);
      w.set(types.length);
      for (int i = 0; i < types.length; i++) {
        w.set(types[i]);
        // null goes as undefined, byte[] as raw bytes, anything else as its toString text; e.g.
        // Integer 5 is sent as "5".
        if (values[i] == null) w.setUndefined();
        else if (values[i] instanceof byte[]) w.set((byte[]) values[i]);
        else w.set(values[i].toString());
      }
      // readResult parses input.wire, so it must run inside the same lock.
      return readResult(reply());
    }
  }

  // Asks the server for a result set of the database metadata (see CacheDatabaseMetaData).
  ResultSet metadata(String method, Object[] args) throws SQLException {
    // Reuses the EXECUTE reply parser, so a result-set reply replaces this statement's columns and
    // current result set.
    synchronized (connection.messageCount) {
      SysList w = request(CacheConnection.METADATA);
      w.set(method);
      CacheDatabaseMetaData.writeArguments(w, args);
      readResult(reply());
    }
    return resultSet;
  }

  // Reads the reply to EXECUTE: the update count, or the columns and first rows of a result set.
  // The caller holds the connection's lock.
  private boolean readResult(int status) throws SQLException {
    SysList r = input.wire;
    // A first item of 0 means an update count follows; any other value means column descriptions
    // follow.
    if (r.getInt() == 0) {
      updateCount = r.getInt();
      return false;
    }
    updateCount = -1;
    int count = r.getInt();
    // A fresh list rather than clear(), so metadata objects built from the old list keep their
    // contents.
    columns = new ArrayList();
    for (int i = 0; i < count; i++) {
      Column c = new Column();
      c.name = r.getString();
      c.label = r.getString();
      c.type = r.getInt();
      c.typeName = r.getString();
      c.table = r.getString();
      c.schema = r.getString();
      c.nullable = r.getInt();
      c.precision = r.getInt();
      c.scale = r.getInt();
      columns.add(c);
    }
    fetchDone = status == 100;
    // Updatable concurrency wins over type; otherwise a scrollable type gets the static set, and
    // only forward-only read-only gets the plain set. E.g. TYPE_SCROLL_INSENSITIVE with
    // CONCUR_READ_ONLY gives CacheStaticResultSet.
    if (resultSetConcurrency == ResultSet.CONCUR_UPDATABLE) resultSet = new CacheUpdatableResultSet(this);
    else if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) resultSet = new CacheStaticResultSet(this);
    else resultSet = new CacheResultSet(this);
    return true;
  }

  private void closeResultSet() throws SQLException {
    CacheResultSet rs = resultSet;
    // The field is cleared before rs.close() runs, so a call back to resultSetClosed from that
    // close sees rs differ from resultSet and does not close the statement.
    resultSet = null;
    if (rs != null) rs.close();
  }

  Column column(int i) throws SQLException {
    // Same 1-based check as in CacheResultSetMetaData, but against the live list.
    if (i < 1 || i > columns.size()) throw new SQLException("Invalid column number", "S1002", 463);
    return (Column) columns.get(i - 1);
  }

  String getColumnName(int i) throws SQLException {
    return column(i).name;
  }

  int getColumnType(int i) throws SQLException {
    return column(i).type;
  }

  String getColumnTableName(int i) throws SQLException {
    return column(i).table;
  }

  String getColumnSchemaName(int i) throws SQLException {
    return column(i).schema;
  }

  int getColumnNullable(int i) throws SQLException {
    return column(i).nullable;
  }

  public ResultSet executeQuery(String sql) throws SQLException {
    prepare(sql);
    // SQL is run with zero parameters; if it yields only an update count it has already run on the
    // server when this throws.
    if (!run(new int[0], new Object[0])) throw new SQLException("The statement did not return a result set", "S1000");
    return resultSet;
  }

  public int executeUpdate(String sql) throws SQLException {
    prepare(sql);
    // A query has already run on the server when this throws; its result set stays as the
    // statement's current one.
    if (run(new int[0], new Object[0])) throw new SQLException("The statement returned a result set", "S1000");
    return updateCount;
  }

  public boolean execute(String sql) throws SQLException {
    prepare(sql);
    return run(new int[0], new Object[0]);
  }

  public ResultSet getResultSet() throws SQLException {
    return resultSet;
  }

  public int getUpdateCount() throws SQLException {
    return updateCount;
  }

  public boolean getMoreResults() throws SQLException {
    // One result per execution: this closes the current set and clears the count, so it returns
    // false and getUpdateCount then gives -1.
    closeResultSet();
    updateCount = -1;
    return false;
  }

  public boolean getMoreResults(int current) throws SQLException {
    return getMoreResults();
  }

  public void close() throws SQLException {
    // A second call returns at once without a server message.
    if (closed) return;
    closed = true;
    closeResultSet();
    // CLOSE_STATEMENT is sent only while the connection is open; the local state is closed either
    // way.
    if (!connection.isClosed()) {
      synchronized (connection.messageCount) {
        request(CacheConnection.CLOSE_STATEMENT);
        reply();
      }
    }
  }

  public boolean isClosed() throws SQLException {
    return closed;
  }

  public void addBatch(String sql) throws SQLException {
    batch.add(sql);
  }

  public void clearBatch() throws SQLException {
    batch.clear();
  }

  public int[] executeBatch() throws SQLException {
    int[] counts = new int[batch.size()];
    try {
      // Each entry goes through executeUpdate, so a SELECT throws; a failure stops the loop and
      // propagates, but finally still empties the batch.
      for (int i = 0; i < counts.length; i++) counts[i] = executeUpdate((String) batch.get(i));
    } finally {
      batch.clear();
    }
    return counts;
  }

  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
    // Only NO_GENERATED_KEYS is accepted; any other value throws before the SQL is sent.
    noKeys(autoGeneratedKeys);
    return executeUpdate(sql);
  }

  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
    throw new SQLFeatureNotSupportedException("Generated keys are not supported");
  }

  public int executeUpdate(String sql, String[] columnNames) throws SQLException {
    throw new SQLFeatureNotSupportedException("Generated keys are not supported");
  }

  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
    noKeys(autoGeneratedKeys);
    return execute(sql);
  }

  public boolean execute(String sql, int[] columnIndexes) throws SQLException {
    throw new SQLFeatureNotSupportedException("Generated keys are not supported");
  }

  public boolean execute(String sql, String[] columnNames) throws SQLException {
    throw new SQLFeatureNotSupportedException("Generated keys are not supported");
  }

  private void noKeys(int autoGeneratedKeys) throws SQLException {
    if (autoGeneratedKeys != Statement.NO_GENERATED_KEYS) throw new SQLFeatureNotSupportedException("Generated keys are not supported");
  }

  public ResultSet getGeneratedKeys() throws SQLException {
    throw new SQLFeatureNotSupportedException("Generated keys are not supported");
  }

  public int getMaxFieldSize() throws SQLException {
    return maxFieldSize;
  }

  public void setMaxFieldSize(int max) throws SQLException {
    maxFieldSize = max;
  }

  public int getMaxRows() throws SQLException {
    return maxRows;
  }

  public void setMaxRows(int max) throws SQLException {
    // 0 is allowed; a negative value throws S1009 and leaves the old value.
    if (max < 0) throw new SQLException("Invalid maximum row count: " + max, "S1009");
    maxRows = max;
  }

  // Escapes ({call ...}, {d ...}) go to the server as written; the server reads them.
  public void setEscapeProcessing(boolean enable) throws SQLException {
  }

  public int getQueryTimeout() throws SQLException {
    return queryTimeout;
  }

  public void setQueryTimeout(int seconds) throws SQLException {
    // Not checked; sent as-is with the next EXECUTE.
    queryTimeout = seconds;
  }

  public void cancel() throws SQLException {
    throw new SQLFeatureNotSupportedException("Cancel is not supported");
  }

  // The server sends no warnings, so there are none to keep or clear.
  public SQLWarning getWarnings() throws SQLException {
    return null;
  }

  public void clearWarnings() throws SQLException {
  }

  public void setCursorName(String name) throws SQLException {
    throw new SQLFeatureNotSupportedException("Named cursors are not supported");
  }

  public void setFetchDirection(int direction) throws SQLException {
    // Only FETCH_FORWARD is accepted, and it changes nothing since getFetchDirection is fixed.
    if (direction != ResultSet.FETCH_FORWARD) throw new SQLException("Not supported", "IM001");
  }

  public int getFetchDirection() throws SQLException {
    return ResultSet.FETCH_FORWARD;
  }

  public void setFetchSize(int rows) throws SQLException {
    if (rows < 0) throw new SQLException("Invalid fetch size: " + rows, "S1009");
    fetchSize = rows;
  }

  public int getFetchSize() throws SQLException {
    return fetchSize;
  }

  public int getResultSetConcurrency() throws SQLException {
    return resultSetConcurrency;
  }

  public int getResultSetType() throws SQLException {
    return resultSetType;
  }

  public int getResultSetHoldability() throws SQLException {
    // The statement keeps no holdability of its own; the connection's is reported.
    return connection.getHoldability();
  }

  public Connection getConnection() throws SQLException {
    return connection;
  }

  public void setPoolable(boolean poolable) throws SQLException {
    this.poolable = poolable;
  }

  public boolean isPoolable() throws SQLException {
    return poolable;
  }

  public void closeOnCompletion() throws SQLException {
    closeOnCompletion = true;
  }

  public boolean isCloseOnCompletion() throws SQLException {
    return closeOnCompletion;
  }

  // Called by a result set of this statement when its user closes it.
  void resultSetClosed(CacheResultSet rs) throws SQLException {
    // Closes the statement only under closeOnCompletion and only when the closing set is the
    // current one; a set already replaced is ignored.
    if (closeOnCompletion && rs == resultSet) close();
  }

  public boolean isWrapperFor(Class iface) throws SQLException {
    return iface.isInstance(this);
  }

  public Object unwrap(Class iface) throws SQLException {
    // Only this object itself matches; it wraps no delegate.
    if (iface.isInstance(this)) return this;
    throw new SQLException("Receiver not a wrapper");
  }
}
