package com.selberix.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A physical connection of a pool. getConnection hands out its CacheConnection; when the user
 * closes that, the listeners (the pool) hear connectionClosed and the socket stays open.
 */
public class CachePooledConnection implements PooledConnection {

  private CacheConnection connection;
  private ArrayList listeners = new ArrayList();
  private ArrayList statementListeners = new ArrayList();

  public CachePooledConnection(CacheDataSource ds, String user, String password) throws SQLException {
    connection = new CacheConnection(ds, user, password, this);
  }

  public Connection getConnection() throws SQLException {
    if (connection == null) throw new SQLException("Pooled connection closed", "08003");
    connection.reopen();
    return connection;
  }

  public void close() throws SQLException {
    if (connection == null) return;
    connection.closePhysically();
    connection = null;
  }

  void connectionClosed() {
    ConnectionEvent event = new ConnectionEvent(this);
    Object[] l = listeners.toArray();
    for (int i = 0; i < l.length; i++) ((ConnectionEventListener) l[i]).connectionClosed(event);
  }

  public void addConnectionEventListener(ConnectionEventListener listener) {
    listeners.add(listener);
  }

  public void removeConnectionEventListener(ConnectionEventListener listener) {
    listeners.remove(listener);
  }

  // Statements are not pooled, so no statement event is ever sent.
  public void addStatementEventListener(StatementEventListener listener) {
    statementListeners.add(listener);
  }

  public void removeStatementEventListener(StatementEventListener listener) {
    statementListeners.remove(listener);
  }
}
