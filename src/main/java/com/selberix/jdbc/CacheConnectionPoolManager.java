package com.selberix.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

/**
 * Keeps the idle pooled connections of each URL and user. A connection handed out comes back when
 * its user closes it; one that reports an error is closed and dropped.
 */
final class CacheConnectionPoolManager implements ConnectionEventListener {

  private HashMap idle = new HashMap();
  private HashMap keys = new HashMap();

  synchronized CachePooledConnection lookup(CacheConnectionPoolDataSource ds, String user, String password) throws SQLException {
    String key = ds.getURL() + "\u0000" + user + "\u0000" + password;
    ArrayList list = (ArrayList) idle.get(key);
    if (list != null && !list.isEmpty()) return (CachePooledConnection) list.remove(list.size() - 1);
    CachePooledConnection pc = (CachePooledConnection) ds.getPooledConnection(user, password);
    pc.addConnectionEventListener(this);
    keys.put(pc, key);
    return pc;
  }

  public synchronized void connectionClosed(ConnectionEvent event) {
    Object key = keys.get(event.getSource());
    ArrayList list = (ArrayList) idle.get(key);
    if (list == null) idle.put(key, list = new ArrayList());
    list.add(event.getSource());
  }

  public synchronized void connectionErrorOccurred(ConnectionEvent event) {
    keys.remove(event.getSource());
    PooledConnection pc = (PooledConnection) event.getSource();
    pc.removeConnectionEventListener(this);
    try {
      pc.close();
    } catch (SQLException e) {
      // the connection is already unusable
    }
  }
}
