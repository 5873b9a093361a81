package com.selberix.jdbc.preparser2;

import com.selberix.jdbc.ListUtil;

/**
 * Describes the input token stream.
 */

public class Token {
    /**
     * Source text the token's columns index into; beginColumn and endColumn are character offsets
     * into it, and endColumn is inclusive.
     */
    protected String buffer;
    private int bufLen;

    /**
     * An integer that describes the kind of this token.
     */
    public int kind;

    /** The line number of the first character of this Token. */
    public int beginLine;
    /** The column number of the first character of this Token. */
    public int beginColumn;
    /** The line number of the last character of this Token. */
    public int endLine;

    public int endColumn;
    /**
     * The string image of the token.
     */
    public String image;

    /**
     * A reference to the next regular (non-special) token from the input
     * stream.  If this is the last token from the input stream, or if the
     * token manager has not read tokens beyond this one, this field is
     * set to null.  This is true only if this token is also a regular
     * token.  Otherwise, see below for a description of the contents of
     * this field.
     */
    public Token next;

    /**
     * This field is used to access special tokens that occur prior to this
     * token, but after the immediately preceding regular (non-special) token.
     * If there are no such special tokens, this field is set to null.
     * When there are more than one such special token, this field refers
     * to the last of these special tokens, which in turn refers to the next
     * previous special token through its specialToken field, and so on
     * until the first special token (whose specialToken field is null).
     * The next fields of special tokens refer to other special tokens that
     * immediately follow it (without an intervening regular token).  If there
     * is no such token, this field is null.
     */
    public Token specialToken;

    /**
     * Takes its buffer from the token manager's static input stream, which must already be set.
     */
    public Token() {
      buffer = CacheSqlPreParserTokenManager.input_stream.buffer;
      bufLen = buffer.length();
    }

    public Token(String buffer) {
      this.buffer = buffer;
      bufLen = buffer.length();
    }

    /**
     * Returns token length
     */
    public int getLength() {
      // Plain difference of the offsets; a token at offsets 3 to 5 gives 2.
      return endColumn - beginColumn;
    }

    /**
     * Returns the image.
     */
    public String toString()
    {
        // The image is computed once from the buffer and cached; later changes to the columns do
        // not alter it.
        if(image==null) {
            // A start at or past the end of the buffer stands for end of input.
            if(beginColumn >= bufLen) image = "<EOS>";
            else {
                if(endColumn >= bufLen) 
                        image = buffer.substring(beginColumn, bufLen - 1);
                else image = buffer.substring(beginColumn, endColumn + 1);
            }
        }
        return image;
    }

    public String toCanonizedFloatingPointString() {
      return ListUtil.canonizeFloatingPointString(buffer.substring(beginColumn, endColumn + 1));
    }

    public String toStringUnQuoted() {
      char quote = buffer.charAt(beginColumn);
      // For a quoted literal, the opening quote at beginColumn and the character at endColumn are
      // dropped, so 'abc' at offsets 0 to 4 gives abc. Doubled quotes inside are left as they are.
      if(quote == '\'' || quote == '\"') return buffer.substring(beginColumn + 1, endColumn);
      else return buffer.substring(beginColumn, endColumn + 1);
    }

    public String getTDSValue() {
      int i;
      // Finds the first '{' at or after the token start, then the first quote after it, and
      // returns the text up to the closing quote. For {ts 'a''b'} the result is a''b. Returns null
      // when the brace, the opening quote or the closing quote is absent.
      if((i = buffer.indexOf('{', beginColumn)) < 0) return null;
      if((i = buffer.indexOf('\'', i)) < 0) return null;
      int j = buffer.indexOf('\'', i + 1);
      // skip doubled (escaped) quotes
      while(j > 0 && j + 1 < endColumn && buffer.charAt(j + 1) == '\'') j = buffer.indexOf('\'', j + 2);
      if(j < 0) return null;
      return buffer.substring(i + 1, j);
    }

  /**
   * ofKind is not used; every token comes from the shared pool and is rebound to the current input
   * buffer.
   */
  public static final Token newToken(int ofKind)
  {
    switch(ofKind)
    {
      default :
        // getToken resets only next and the parameter fields. Kind, columns, image and
        // specialToken keep their values from the earlier use, so callers must assign them.
        Token t = Token.getToken();
        t.buffer = CacheSqlPreParserTokenManager.input_stream.buffer;
        t.bufLen = t.buffer.length();
        return t;
    }
  }

  public static final Token newToken(int ofKind, String buffer)
  {
    switch(ofKind)
    {
      default :
        Token t = Token.getToken();
        t.buffer = buffer;
        t.bufLen = t.buffer.length();
        return t;
    }
  }


  /**
   * Moves this token's start back to where p starts; endColumn is kept, and an image already
   * cached is not recomputed.
   */
  public void prepend(Token p) {
      beginColumn = p.beginColumn;
  }

  //
  // Object pooling
  //

  private static int counter = 0;
  private static final int POOL_SIZE = 32;
  private static Token[] tBuffer = null;
  private static boolean expandable = false;

  /**
   * Allows objects to be resused because used objects 
   * are recycled and new objects are created only if
   * all available objects in the pool have been created.
   * In expandable mode, as many objects as required can 
   * be created at the expense of memory.
   */
  public static void setExpandable(boolean expandable) {
      Token.expandable = expandable;
  }

  /**
   * The pool holds 32 tokens, created on first use and shared by all callers. Outside expandable
   * mode the 33rd request wraps to slot 0 and hands out the first token again, so a token stays
   * valid only until 32 more have been requested.
   */
  private static Token getToken() {

      if (tBuffer == null) {
          tBuffer = new Token[POOL_SIZE];
          for (int i=0; i < tBuffer.length; i++)
              tBuffer[i] = new Token();
          counter = 0;
      }

      if (expandable) {
          if (counter >= tBuffer.length) {
              // Doubling leaves the new upper slots null; they are filled lazily below.
              resizePool();
          }
          if (tBuffer[counter] == null) {
              tBuffer[counter] = new Token();
          }
      } else if (counter >= tBuffer.length) {
          counter = 0;
      }

      // reset flds
      tBuffer[counter].next = null;
      tBuffer[counter].isParam = false;
      tBuffer[counter].format = 0;
      tBuffer[counter].paramType = 0;

      return tBuffer[counter++];
  }

  private static void resizePool() {
      int tBufLen = tBuffer.length * 2;
      Token[] t = new Token[tBufLen];
      System.arraycopy(tBuffer, 0, t, 0, tBuffer.length);
      tBuffer = t;
  }

  /**
   * Allows objects to be resused from the first element of the pool.
   * Can be useful when required objects are known 
   * to be used promptly before the next usage.
   */
  public static void reinit() {
      // Later requests reuse tokens from slot 0, so tokens handed out earlier must no longer be in
      // use.
      counter = 0;
  }

  /**
  * Best call this method before calling reinit
  */
  public static int getPoolSize() {
      // tBuffer is created by the first newToken, so calling this earlier throws
      // NullPointerException.
      return tBuffer.length;
  }


  /**
   * Holds 0 or one of the CAST_ codes below, and is reset to 0 each time the token is reused.
   */
  public int     format    = 0;
  public static final int CAST_CHAR32   = 1;
  public static final int CAST_CHAR128  = 2;
  public static final int CAST_CHAR512  = 3;
  public static final int CAST_CHAR     = 4;
  public static final int CAST_INT      = 10;
  public static final int CAST_NUM      = 11;
  public boolean isParam = false;
  public char paramType = 0;


}
