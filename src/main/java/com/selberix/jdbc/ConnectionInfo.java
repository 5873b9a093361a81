/*
 * Holds the per-connection wire settings: protocol version, server locale, whether the server is
 * Unicode and whether doubles travel in IEEE form. A static initializer picks a default encoding
 * once, and the constructors set the flags before setupLocale chooses the server locale from them.
 */
package com.selberix.jdbc;

import java.io.InputStreamReader;

public final class ConnectionInfo implements Cloneable {

  int protocolVersion = 48;

  String serverLocale = "ISO8859_1";
  boolean isUnicodeServer = false;
  boolean useIEEEDouble = true;

  private static String defaultEncoding;
  static {
    try {
      defaultEncoding = (new InputStreamReader (System.in)).getEncoding();
      // The encoding reported as Cp1252 is mapped to ISO8859_1.
      if (defaultEncoding.equals("Cp1252")) {
        defaultEncoding = "ISO8859_1";
      }
    } catch (Throwable t) {
      t.printStackTrace();
    } finally {
      // Falls back to ISO8859_1 when reading the encoding threw or returned null.
      if (defaultEncoding == null) {
        defaultEncoding = "ISO8859_1";
      }
    }
  }

  int sqlEmptyString = 0;

  /**
   * setupLocale is not called here, so serverLocale keeps its ISO8859_1 initializer.
   */
  public ConnectionInfo() {
    isUnicodeServer = true;
  }

  public ConnectionInfo (boolean useIEEEDouble, boolean isUnicodeServer, String locale) {
    this.isUnicodeServer = isUnicodeServer;
    this.useIEEEDouble = useIEEEDouble;
    setupLocale(locale);
  }

  public ConnectionInfo (int protocolVersion, String locale, boolean isUnicodeServer) {
    if (protocolVersion > 0) {
      this.protocolVersion = protocolVersion;
    }
    // This checks the argument, not the field: passing 0 keeps version 48 but still turns IEEE
    // doubles off.
    if (protocolVersion < 41) {
      this.useIEEEDouble = false;
    }
    this.isUnicodeServer = isUnicodeServer;
    setupLocale(locale);
  }

  // A Unicode server always uses ISO8859_1; otherwise the given locale
  // or the default encoding is used.

  private final void setupLocale(String locale) {
    if (! isUnicodeServer) {
      serverLocale = locale == null ? defaultEncoding : locale;
    } else {
      serverLocale = "ISO8859_1";
    }
  }

  public boolean isIEEEDoubleSupported() {
    return useIEEEDouble;
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }
}
