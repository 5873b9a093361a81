package com.selberix.cache.util;

/**
 * The console that ConsoleOutputStream writes to: the process's standard output.
 */
public class Console {

  public static synchronized void print(String s) {
    System.out.print(s);
    System.out.flush();
  }
}
