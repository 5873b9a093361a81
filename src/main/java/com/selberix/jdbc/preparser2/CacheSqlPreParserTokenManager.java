package com.selberix.jdbc.preparser2;

/**
 * Token manager of the SQL pre-parser. Tokens (Token) take the text they index into from the
 * input stream set here.
 */
public class CacheSqlPreParserTokenManager {

  /** The SQL text being tokenized. */
  public static final class SqlCharStream {
    public final String buffer;

    public SqlCharStream(String buffer) {
      this.buffer = buffer;
    }
  }

  public static SqlCharStream input_stream;

  public CacheSqlPreParserTokenManager(SqlCharStream stream) {
    input_stream = stream;
  }
}
