package com.selberix.lcbjni;

import com.selberix.extreme.XTDatabaseConnection;
import com.selberix.extreme.XTDynamicObject;
import com.selberix.extreme.XTException;

/**
 * XTDatabaseConnection through the native eXTreme library. The natives throw XTException with the
 * server's message; object calls return the reference of the object on the server.
 */
public class LCBJNIDatabaseConnection implements XTDatabaseConnection {

  static {
    System.loadLibrary("lcbjni");
  }

  public native void connect(String login, String passwd, String namespace) throws XTException;

  public native void disconnect() throws XTException;

  public XTDynamicObject createNew(String className) throws XTException {
    return new XTDynamicObject(this, nativeCreateNew(className));
  }

  /** Lock mode 0 and a timeout of -1 (wait forever) are the defaults. */
  public XTDynamicObject openId(String className, String id) throws XTException {
    return openId(className, id, 0, -1);
  }

  public XTDynamicObject openId(String className, String id, int lockMode, int timeout) throws XTException {
    return new XTDynamicObject(this, nativeOpenId(className, id, lockMode, timeout));
  }

  public native void buildIndices(String className) throws XTException;

  public native void startTransaction() throws XTException;

  public native void commit() throws XTException;

  public native void rollback() throws XTException;

  public native int transactionLevel() throws XTException;

  private native int nativeCreateNew(String className) throws XTException;

  private native int nativeOpenId(String className, String id, int lockMode, int timeout) throws XTException;
}
