package com.selberix.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A connection to the server: a socket that carries the messages of this class, each a 14-byte
 * header (InStream) and a SysList body. Requests go out under a rising message count that each
 * reply repeats.
 */
public class CacheConnection implements Connection {

  // Message codes of the driver. Every code sent to the server is defined here.
  public static final int LOGIN = 1;
  public static final int DISCONNECT = 2;
  public static final int PREPARE = 3;
  public static final int EXECUTE = 4;
  public static final int FETCH_DATA = 5;
  public static final int FETCH_STATIC_CURSOR = 6;
  public static final int CLOSE_STATEMENT = 7;
  public static final int COMMIT = 8;
  public static final int ROLLBACK = 9;
  public static final int SET_AUTO_COMMIT = 10;
  public static final int SET_ISOLATION = 11;
  public static final int TRANSACTION_STATE = 12;
  public static final int STREAM_SIZE = 13;
  public static final int STREAM_READ = 14;
  public static final int STREAM_WRITE = 15;
  public static final int STREAM_TRUNCATE = 16;
  public static final int STREAM_POSITION = 17;
  public static final int CALL = 18;
  public static final int METADATA = 19;
  public static final int XA_START = 20;
  public static final int XA_END = 21;
  public static final int XA_PREPARE = 22;
  public static final int XA_COMMIT = 23;
  public static final int XA_ROLLBACK = 24;
  public static final int XA_FORGET = 25;
  public static final int XA_RECOVER = 26;
  // The light binding's messages (QuickStatement).
  public static final int QS_LOAD = 100;
  public static final int QS_LOAD_BY_PK = 101;
  public static final int QS_FIND_BY_PK = 102;
  public static final int QS_FIND_BY_CONSTRAINT = 103;
  public static final int QS_BULK_LOAD = 104;
  public static final int QS_CREATE = 105;
  public static final int QS_STORE = 106;
  public static final int QS_REMOVE = 107;
  public static final int QS_REMOVE_BY_PK = 108;
  public static final int QS_BULK_CREATE = 109;
  public static final int QS_BULK_STORE = 110;
  public static final int QS_BULK_SAVE_BY_PK = 111;
  public static final int QS_CHILD_LOAD = 112;
  public static final int QS_CHILD_REMOVE = 113;
  public static final int QS_CHILD_INSERT = 114;
  public static final int QS_QUERY = 115;
  public static final int QS_SET_STREAM = 116;
  public static final int QS_SET_READER = 117;
  public static final int QS_CLOSE = 118;
  // The full binding's messages (JBindDatabase, ReadOnlyDatabase, CustomMsgDBAdapter).
  public static final int JB_RUN_METHOD = 130;
  public static final int JB_GET_PROPERTY = 131;
  public static final int JB_SET_PROPERTY = 132;
  public static final int JB_RELEASE = 133;
  public static final int JB_ZOBJVAL = 135;
  public static final int JB_READ_OBJECT = 136;
  public static final int JB_STREAM_WRITE = 137;
  public static final int JB_LIST_BUFFER = 138;
  public static final int JB_ARRAY_BUFFER = 139;
  public static final int JB_LEGALIZE = 140;
  public static final int CM_EXPORT_DDL = 150;

  /** Counts the messages sent; also the lock held around each request and its reply. */
  public static final class MessageCount {
    public int count = 0;

    public synchronized int getCount() {
      return ++count;
    }
  }

  /**
   * The databases opened over this connection. When it closes, each gets onConnectionClosed(),
   * found by name as InStream finds the Java Gateway, so the driver does not depend on them.
   */
  public static final class DatabaseRegistry {
    private ArrayList databases = new ArrayList();

    public synchronized void register(Object database) {
      databases.add(database);
    }

    public synchronized void unregister(Object database) {
      databases.remove(database);
    }

    void connectionClosed() throws SQLException {
      SQLException failure = null;
      Object[] open;
      synchronized (this) {
        open = databases.toArray();
        databases.clear();
      }
      for (int i = 0; i < open.length; i++) {
        try {
          open[i].getClass().getMethod("onConnectionClosed", new Class[0]).invoke(open[i], new Object[0]);
        } catch (Exception e) {
          if (failure == null) failure = new SQLException("Closing database " + open[i] + ": " + e, "S1000");
        }
      }
      if (failure != null) throw failure;
    }
  }

  public final MessageCount messageCount = new MessageCount();
  public LogFileStream logFile;
  InputStream inputStream;
  ConnectionInfo connectionInfo = new ConnectionInfo();
  // Largest body of one message part sent; 0 sends each message whole.
  int listLength = 0;

  // The InStream reading the current reply, whose body holds the error of processError.
  InStream reader;
  private Socket socket;
  private java.io.OutputStream socketOutput;
  private InStream in;
  private OutStream out;
  private String namespace;
  private String url;
  private String user;
  private String cacheJobID = "";
  private CachePooledConnection pooled;
  private DatabaseRegistry registry = new DatabaseRegistry();
  private boolean closed = false;
  private boolean autoCommit = true;
  private boolean readOnly = false;
  private int isolation;
  private int holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
  private int lastStatementId = 0;
  private int lastSavepointId = 0;
  private Map typeMap = new HashMap();
  private Properties clientInfo = new Properties();

  /**
   * Opens a socket to the data source's server and port and logs in to its namespace. A pooled
   * connection is handed back to its pool by close().
   */
  CacheConnection(CacheDataSource ds, String user, String password, CachePooledConnection pooled) throws SQLException {
    this.pooled = pooled;
    this.user = user;
    url = ds.getURL();
    namespace = ds.getDatabaseName();
    if (ds.getLogWriter() != null) logFile = new LogFileStream(ds.getLogWriter());
    try {
      socket = new Socket();
      socket.connect(new InetSocketAddress(ds.getServerName() != null ? ds.getServerName() : ds.getIPv6ServerAddress(), ds.getPortNumber()), ds.getLoginTimeout() * 1000);
      socket.setTcpNoDelay(ds.getNodelay());
      inputStream = socket.getInputStream();
      socketOutput = socket.getOutputStream();
      out = new OutStream(socketOutput, logFile);
      in = new InStream(this);
      out.replyTo = in;
    } catch (IOException e) {
      throw new SQLException("Unable to connect to " + ds.getURL() + ": " + e.getMessage(), "08001", 461);
    }
    isolation = ds.getDefaultTransactionIsolation();
    if (logFile != null) logFile.logApi("Connect " + ds.getURL() + " user " + user);
    int version;
    String locale;
    boolean unicode;
    try {
      synchronized (messageCount) {
        SysList w = beginMessage(0, LOGIN);
        w.set(connectionInfo.protocolVersion);
        w.set(namespace);
        w.set(user);
        w.set(password);
        w.set(isolation);
        SysList r = sendAndRead(0);
        version = r.getInt();
        locale = r.getString();
        unicode = r.getInt() == 1;
        cacheJobID = r.getString();
      }
    } catch (SQLException e) {
      // A refused login closes the socket.
      abort(null);
      throw e;
    }
    setConnectionInfo(new ConnectionInfo(version, locale, unicode));
  }

  /** A connection over a socket the Java Gateway already talks on, with its streams. */
  public CacheConnection(InStream in, OutStream out, Socket socket, String namespace, int port, int listLength, LogFileStream logFile) throws SQLException {
    try {
      socketOutput = socket.getOutputStream();
    } catch (IOException e) {
      throw new SQLException("Communication error: " + e.getMessage(), "08S01", 461);
    }
    this.in = in;
    this.out = out;
    this.socket = socket;
    this.namespace = namespace;
    this.listLength = listLength;
    this.logFile = logFile;
    url = "jdbc:Cache://" + socket.getInetAddress().getHostAddress() + ":" + socket.getPort() + "/" + namespace;
    inputStream = in.inputStream;
    out.replyTo = in;
  }

  public void setConnectionInfo(ConnectionInfo info) {
    connectionInfo = info;
    in.setConnection(this);
    out.setConnection(this);
  }

  public ConnectionInfo getConnectionInfo() {
    return connectionInfo;
  }

  public int getProtocolVersion() {
    return connectionInfo.protocolVersion;
  }

  public String getCacheJobID() throws SQLException {
    checkOpen();
    return cacheJobID;
  }

  public void setCacheJobID(String id) {
    cacheJobID = id;
  }

  public Object getOutMessage() {
    return out;
  }

  public Object getInMessage() {
    return in;
  }

  /** A statement of the light binding's messages on this connection. */
  public QuickStatement createQuickStatement() throws SQLException {
    checkOpen();
    return new QuickStatement(this);
  }

  public DatabaseRegistry registerDatabase() {
    return registry;
  }

  // A statement's own pair of streams: its replies are read into its own list.
  InStream newInStream() throws SQLException {
    try {
      InStream input = new InStream(this);
      input.setConnection(this);
      return input;
    } catch (IOException e) {
      throw new SQLException("Communication error: " + e.getMessage(), "08S01", 461);
    }
  }

  OutStream newOutStream(InStream replyTo) {
    OutStream output = new OutStream(socketOutput, logFile);
    output.replyTo = replyTo;
    output.setConnection(this);
    return output;
  }

  public synchronized int newStatementId() {
    return ++lastStatementId;
  }

  /** Starts a message to the server; the body is appended to the returned list. */
  public SysList beginMessage(int statementId, int code) throws SQLException {
    if (closed) throw new SQLException("Connection closed", "08003", 461);
    out.wire.writeHeader(statementId, code);
    return out.wire;
  }

  /** Sends the message begun by beginMessage and returns the body of the server's reply. */
  public SysList sendAndRead(int statementId) throws SQLException {
    out.send(messageCount.getCount());
    in.readHeader(statementId, 0, 0);
    return in.wire;
  }

  /**
   * Handles a reply's nonzero error code. The code the caller expects (commMode, e.g. 100 for
   * "no more data") is returned; any other is the server's error, whose body holds the SQL code,
   * message and SQLState.
   */
  int processError(int error, int commMode) throws SQLException {
    if (error == commMode) return error;
    SysList body = (reader != null ? reader : in).wire;
    int code = body.getInt();
    String message = body.getString();
    String state = body.getString();
    if (logFile != null) logFile.logApi("Server error " + code + ": " + message);
    throw new SQLException(message, state, code);
  }

  private void send(int code, int value) throws SQLException {
    synchronized (messageCount) {
      beginMessage(0, code).set(value);
      sendAndRead(0);
    }
  }

  public int sendXAMessage(int code, String xid) throws SQLException {
    if (logFile != null) logFile.logApi("XA message " + code + " " + xid);
    synchronized (messageCount) {
      // Not beginMessage: a transaction goes on after the user closed a pooled connection.
      out.wire.writeHeader(0, code);
      out.wire.set(xid);
      return sendAndRead(0).getInt();
    }
  }

  /** Whether the server has a transaction open on this connection. */
  public boolean inTransaction() throws SQLException {
    synchronized (messageCount) {
      beginMessage(0, TRANSACTION_STATE);
      return sendAndRead(0).getInt() > 0;
    }
  }

  public Statement createStatement() throws SQLException {
    return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
  }

  public Statement createStatement(int type, int concurrency) throws SQLException {
    checkOpen();
    return new CacheStatement(this, type, concurrency);
  }

  public Statement createStatement(int type, int concurrency, int holdability) throws SQLException {
    return createStatement(type, concurrency);
  }

  public PreparedStatement prepareStatement(String sql) throws SQLException {
    return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
  }

  public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException {
    checkOpen();
    return new CachePreparedStatement(this, sql, type, concurrency);
  }

  public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException {
    return prepareStatement(sql, type, concurrency);
  }

  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
    if (autoGeneratedKeys != Statement.NO_GENERATED_KEYS) throw new SQLFeatureNotSupportedException("Generated keys are not supported");
    return prepareStatement(sql);
  }

  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
    throw new SQLFeatureNotSupportedException("Generated keys are not supported");
  }

  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
    throw new SQLFeatureNotSupportedException("Generated keys are not supported");
  }

  public CallableStatement prepareCall(String sql) throws SQLException {
    return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
  }

  public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException {
    checkOpen();
    return new CacheCallableStatement(this, sql, type, concurrency);
  }

  public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException {
    return prepareCall(sql, type, concurrency);
  }

  public String nativeSQL(String sql) throws SQLException {
    return sql;
  }

  public void setAutoCommit(boolean autoCommit) throws SQLException {
    send(SET_AUTO_COMMIT, autoCommit ? 1 : 0);
    this.autoCommit = autoCommit;
  }

  public boolean getAutoCommit() throws SQLException {
    checkOpen();
    return autoCommit;
  }

  public void commit() throws SQLException {
    send(COMMIT, 0);
  }

  public void rollback() throws SQLException {
    send(ROLLBACK, 0);
  }

  /**
   * A pooled connection ends its work (what is open is rolled back, autocommit is on again) and
   * goes back to its pool; any other sends DISCONNECT, which the server does not answer, and
   * closes the socket.
   */
  public void close() throws SQLException {
    if (closed) return;
    if (pooled != null) {
      if (!autoCommit) {
        rollback();
        setAutoCommit(true);
      }
      closed = true;
      pooled.connectionClosed();
      return;
    }
    closePhysically();
  }

  // The registered databases are told first, while they can still send.
  void closePhysically() throws SQLException {
    SQLException failure = null;
    try {
      registry.connectionClosed();
    } catch (SQLException e) {
      failure = e;
    }
    closed = true;
    if (logFile != null) logFile.logApi("Disconnect");
    try {
      if (!socket.isClosed()) {
        synchronized (messageCount) {
          out.wire.writeHeader(0, DISCONNECT);
          out.send(messageCount.getCount());
        }
      }
    } catch (SQLException e) {
      // The socket is closed below in any case.
    } finally {
      try {
        socket.close();
      } catch (IOException e) {
        throw new SQLException("Communication error: " + e.getMessage(), "08S01", 461);
      }
    }
    if (failure != null) throw failure;
  }

  // Called by the pool when it hands this connection out again.
  void reopen() {
    closed = false;
  }

  public boolean isClosed() throws SQLException {
    return closed;
  }

  private void checkOpen() throws SQLException {
    if (closed) throw new SQLException("Connection closed", "08003", 461);
  }

  public DatabaseMetaData getMetaData() throws SQLException {
    checkOpen();
    return new CacheDatabaseMetaData(this, url, user);
  }

  public void setReadOnly(boolean readOnly) throws SQLException {
    this.readOnly = readOnly;
  }

  public boolean isReadOnly() throws SQLException {
    return readOnly;
  }

  // The namespace stands for the catalog; it is fixed at login.
  public void setCatalog(String catalog) throws SQLException {
  }

  public String getCatalog() throws SQLException {
    return namespace;
  }

  public void setTransactionIsolation(int level) throws SQLException {
    send(SET_ISOLATION, level);
    isolation = level;
  }

  public int getTransactionIsolation() throws SQLException {
    return isolation;
  }

  // The server sends no warnings, so there are none to keep or clear.
  public SQLWarning getWarnings() throws SQLException {
    return null;
  }

  public void clearWarnings() throws SQLException {
  }

  public Map getTypeMap() throws SQLException {
    return typeMap;
  }

  public void setTypeMap(Map map) throws SQLException {
    typeMap = map;
  }

  public void setHoldability(int holdability) throws SQLException {
    this.holdability = holdability;
  }

  public int getHoldability() throws SQLException {
    return holdability;
  }

  public synchronized Savepoint setSavepoint() throws SQLException {
    lastSavepointId++;
    return new CacheSavepoint(this, "SP" + lastSavepointId, lastSavepointId);
  }

  public Savepoint setSavepoint(String name) throws SQLException {
    return new CacheSavepoint(this, name, -1);
  }

  public void rollback(Savepoint savepoint) throws SQLException {
    ((CacheSavepoint) savepoint).rollback();
  }

  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    ((CacheSavepoint) savepoint).release();
  }

  /** A new, empty CLOB on the server. */
  public Clob createClob() throws SQLException {
    return new CacheClob(this, (byte[]) null, 0);
  }

  /** A new, empty BLOB on the server. */
  public Blob createBlob() throws SQLException {
    return new CacheBlob(this, (byte[]) null, 0);
  }

  public NClob createNClob() throws SQLException {
    throw new SQLFeatureNotSupportedException("NCLOB is not supported");
  }

  public SQLXML createSQLXML() throws SQLException {
    throw new SQLFeatureNotSupportedException("SQLXML is not supported");
  }

  public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    throw new SQLFeatureNotSupportedException("ARRAY is not supported");
  }

  public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
    throw new SQLFeatureNotSupportedException("STRUCT is not supported");
  }

  public boolean isValid(int timeout) throws SQLException {
    if (closed) return false;
    try {
      int previous = socket.getSoTimeout();
      if (timeout > 0) socket.setSoTimeout(timeout * 1000);
      try {
        inTransaction();
      } finally {
        socket.setSoTimeout(previous);
      }
      return true;
    } catch (SQLException e) {
      return false;
    } catch (IOException e) {
      return false;
    }
  }

  public void setClientInfo(String name, String value) throws SQLClientInfoException {
    clientInfo.setProperty(name, value);
  }

  public void setClientInfo(Properties properties) throws SQLClientInfoException {
    clientInfo = properties;
  }

  public String getClientInfo(String name) throws SQLException {
    return clientInfo.getProperty(name);
  }

  public Properties getClientInfo() throws SQLException {
    return clientInfo;
  }

  // Schemas are named in the SQL itself.
  public void setSchema(String schema) throws SQLException {
  }

  public String getSchema() throws SQLException {
    return null;
  }

  public void abort(Executor executor) throws SQLException {
    closed = true;
    try {
      socket.close();
    } catch (IOException e) {
      throw new SQLException("Communication error: " + e.getMessage(), "08S01", 461);
    }
  }

  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
    try {
      socket.setSoTimeout(milliseconds);
    } catch (IOException e) {
      throw new SQLException("Communication error: " + e.getMessage(), "08S01", 461);
    }
  }

  public int getNetworkTimeout() throws SQLException {
    try {
      return socket.getSoTimeout();
    } catch (IOException e) {
      throw new SQLException("Communication error: " + e.getMessage(), "08S01", 461);
    }
  }

  public boolean isWrapperFor(Class iface) throws SQLException {
    return iface.isInstance(this);
  }

  public Object unwrap(Class iface) throws SQLException {
    if (iface.isInstance(this)) return this;
    throw new SQLException("Receiver not a wrapper");
  }
}
