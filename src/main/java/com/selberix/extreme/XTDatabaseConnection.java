package com.selberix.extreme;

/**
 * XTDatabaseConnection interface
 **/

public interface XTDatabaseConnection
{
  /*
   * Establish a connection to a Cache Extreme server.
   *
   * @param login A valid login for the namespace
   * @param passwd Password for same
   * @param namespace name of the database to connect to
   *
   * @exception XTException if an error occurs
   **/

  public void connect(String login, String passwd, String namespace) throws XTException;
  /**
   * Deactivates the current connection.
   *
   * @exception XTException if it is unable to disconnect from the server
   */

  public void disconnect() throws XTException;

  /**
   * Create a new object in Cache.
   *
   * @param className Fully qualified name of object to create without the
   * package prefix ("." replaced with "_")
   * @return a dynamic object. Class must be known in the Cache database.
   * @exception XTException if a non-existent or incorrect class is identified
   */

  public XTDynamicObject createNew(String className) throws XTException;

  /**
   * Open an existing object in Cache.
   *
   * @param className Fully qualified name of object to open without the
   * package prefix ("." replaced with "_")
   * @param id Identifier of object to retrieve. 0 corresponds to the first;
   * omit, or use negative number, to retrieve NEXT object in sequence.
   * @return a dynamic object. Class and/or object must be known in the Cache
   * database.
   * @exception XTException if a non-existent or incorrect class/id is identified
   */

  public XTDynamicObject openId(String className, String id) throws XTException;

  /**
   * Open an existing object in Cache.
   *
   * @param className Fully qualified name of object to open without the
   * package prefix ("." replaced with "_")
   * @param id Identifier of object to retrieve. 0 corresponds to the first;
   * omit, or use negative number, to retrieve NEXT object in sequence.
   * @param lockMode locking mode of object
   * @param timeout Lock timeout in seconds; -1 to wait forever (default);
   * outcome selectable via exceptions: ObjectFindFailure (LockTimeout) vs
   * ObjectCantFindFailure (ObjectDeleteByAnotherProcess).
   * @return a dynamic object. Class and/or object must be known in the Cache
   * database.
   * @exception XTException if a non-existent or incorrect class/id is identified
   */

  public XTDynamicObject openId(String className, String id, int lockMode, int timeout) throws XTException;

  /**
   * Build indexes for class
   *
   * @param className Fully qualified name of object to open without the
   * package prefix ("." replaced with "_")
   * @exception XTException if a non-existent class is identified
   */

  public void buildIndices(String className) throws XTException;

  /**
   * Start a transaction
   *
   * @exception XTException if the server does not support transactions
   */

  public void startTransaction() throws XTException;

  /**
   * Commit a transaction
   *
   * @exception XTException if the server does not support transactions or
   * if this is not a valid transaction
   */

  public void commit() throws XTException;

  /**
   * Roll back the current transaction
   *
   * @exception XTException if the server does not support transactions or
   * if this is not a valid transaction
   */

  public void rollback() throws XTException;

  /**
   * Return the current level of TRANSACTION LEVEL for this connection.
   *
   * @exception XTException if the server does not support transactions.
   * @return a non-negative Integer of the number of nested transactions
   * pending or 0 if no transaction is active
   */

  public int transactionLevel() throws XTException;
}
