package com.selberix.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

/**
* Implements the Savepoint interface.
**/
public class CacheSavepoint implements Savepoint {

  private Connection connection;
	private String name;
  private int id;
  private Statement statement;
  private boolean released;
  
  /**
   * Building the object issues SAVEPOINT on the server at once, on its own statement that rollback
   * reuses later.
   */
  CacheSavepoint(CacheConnection connection, String name, int id) throws SQLException {
    this.connection = connection;
    this.name = name;
    this.id = id;
    released = false;
    statement = connection.createStatement();
    statement.executeUpdate("SAVEPOINT " + this.name);
  }
	
 /**
  * Retrieves the generated ID for the savepoint that this <code>Savepoint</code> object 
	* represents.
	*/
	public int getSavepointId() throws SQLException {
    // An id of -1 marks a named savepoint, so exactly one of getSavepointId and getSavepointName
    // succeeds.
    if (id == -1) {
      throw new SQLException("Savepoint object does not have a numeric identifier");
    }
    return id;
  }
	
 /**
  * Retrieves the name of the savepoint that this <code>Savepoint</code> object 
	* represents.
	*/
	public String getSavepointName() throws SQLException {
    if (id != -1) {
      throw new SQLException("Savepoint object does not have a String identifier");
    }
    return name;
  }
	
	void rollback() throws SQLException {
    if (released) {
      throw new SQLException("Savepoint has already been relased");
    }
    statement.executeUpdate("ROLLBACK TO SAVEPOINT " + name);
  }
  
  /**
   * Only marks the savepoint locally and closes the statement; no SQL is sent, and rollback
   * afterwards throws.
   */
  void release() {
    released = true;
    if (statement != null) {
      try {
        statement.close();
      } catch (SQLException e) {
        // The savepoint is released locally even if closing the statement fails.
      }
    }
    statement = null;
  }
}
