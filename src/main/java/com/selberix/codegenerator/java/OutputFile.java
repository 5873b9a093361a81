package com.selberix.codegenerator.java;

import java.io.PrintWriter;

/**
 * Line output with an indent level of four spaces per step. genB and genLn start a line at the
 * current indent; gen and genE continue the current line, genE ending it.
 */
public class OutputFile {
  private PrintWriter mOut;
  private int mIndent = 0;

  public OutputFile(PrintWriter out) {
    mOut = out;
  }

  public void inc() {
    mIndent++;
  }

  public void dec() {
    if (mIndent > 0)
      mIndent--;
  }

  public void resetIndent() {
    mIndent = 0;
  }

  public void gen(String s) {
    mOut.print(s);
  }

  public void genE(String s) {
    mOut.println(s);
  }

  public void genB(String s) {
    for (int i = 0; i < mIndent; i++)
      mOut.print("    ");
    mOut.print(s);
  }

  public void genLn(String s) {
    genB(s);
    mOut.println();
  }
}
