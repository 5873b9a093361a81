package com.selberix.extreme;

import com.selberix.lcbjni.LCBJNIDatabaseConnection;

/**
 * Factory used to create XTDatabase connections.
 */
public class XTDatabaseConnectionFactory
{
 /**
  * Create the JNI version of the connection to the Cache Extreme Server
  *
  */
  public static LCBJNIDatabaseConnection createJNIDatabaseConnection () {
    // Each call returns a new instance. Nothing is shared between callers.
    return new LCBJNIDatabaseConnection();
  }

}
