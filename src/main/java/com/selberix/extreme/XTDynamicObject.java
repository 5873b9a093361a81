package com.selberix.extreme;

/**
 * A server object opened or created through an XTDatabaseConnection, known by the reference the
 * native library gave it; the library reads mRef when the object is used.
 */
public class XTDynamicObject {
  private XTDatabaseConnection mConnection;
  private int mRef;

  public XTDynamicObject(XTDatabaseConnection connection, int ref) {
    mConnection = connection;
    mRef = ref;
  }

}
