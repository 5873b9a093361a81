package com.selberix.jdbc;

import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * A data source whose getConnection hands out pooled connections (through CacheDriver's pool);
 * getPooledConnection opens a new physical connection.
 */
public class CacheConnectionPoolDataSource extends CacheDataSource implements ConnectionPoolDataSource {

  public PooledConnection getPooledConnection() throws SQLException {
    return getPooledConnection(getUser(), getPassword());
  }

  public PooledConnection getPooledConnection(String user, String password) throws SQLException {
    getURL();
    return new CachePooledConnection(this, user, password);
  }
}
