package com.selberix.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The driver for URLs of the form jdbc:Cache://host:port/NAMESPACE (see CacheDataSource.setURL);
 * the user and password come from the properties "user" and "password" or from the URL.
 */
public class CacheDriver implements Driver {

  /** The pool of the connections that CacheConnectionPoolDataSource hands out. */
  final CacheConnectionPoolManager CPManager = new CacheConnectionPoolManager();

  static {
    // A registration failure is only printed, so the class stays loaded but unregistered.
    try {
      DriverManager.registerDriver(new CacheDriver());
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  public Connection connect(String url, Properties info) throws SQLException {
    // Returning null instead of throwing lets DriverManager move on to the next driver for a
    // foreign URL.
    if (!acceptsURL(url)) return null;
    CacheDataSource ds = new CacheDataSource();
    ds.setURL(url);
    String user = info == null ? null : info.getProperty("user");
    String password = info == null ? null : info.getProperty("password");
    // Credentials in the properties win over those parsed from the URL; without either, the data
    // source's own value is passed on.
    return ds.getConnection(user != null ? user : ds.getUser(), password != null ? password : ds.getPassword());
  }

  public boolean acceptsURL(String url) throws SQLException {
    return url != null && url.startsWith("jdbc:Cache://");
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    DriverPropertyInfo user = new DriverPropertyInfo("user", info == null ? null : info.getProperty("user"));
    DriverPropertyInfo password = new DriverPropertyInfo("password", info == null ? null : info.getProperty("password"));
    user.required = true;
    password.required = true;
    return new DriverPropertyInfo[] {user, password};
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("No logger");
  }
}
