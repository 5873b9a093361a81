package com.selberix.extreme;

/**
 * Error reported by an eXTreme connection.
 */
public class XTException extends Exception {

  public XTException(String message) {
    super(message);
  }
}
