/*
 * Answers JAAS login callbacks by printing text messages and supplying a user name and password,
 * either from values given to the constructor or by reading standard input. Names are read one
 * byte at a time up to a newline. Passwords are read the same way while a masking thread keeps
 * redrawing the prompt line to cover echoed keystrokes, and is told to stop once the line ends.
 * The password bytes are decoded with the default charset, and the temporary buffers are blanked
 * before the characters are returned.
 */
package com.selberix.jgss;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Callback handler that interacts with the user.
 * Prompts for password input; obscures echo through MaskingThread.
 * If a username or password is given to the constructor, it is used
 * instead of prompting.
 */

public class GSSCallbackHandler implements CallbackHandler {

  /**
   * Set only by the two-argument constructor; null or an empty string means the user is prompted
   * instead.
   */
  String username = null;
  String password = null;

  public GSSCallbackHandler(String username,String password)  {
    this.username = username;
    this.password = password;
  }

  public GSSCallbackHandler()  {
  }

  /**
   * Handles the callbacks.
   */
  public void handle(Callback[] callbacks)
      throws IOException, UnsupportedCallbackException {

    // Callbacks are filled in array order, so an unsupported one throws after the earlier ones
    // have already been answered.
    for (int i = 0; i < callbacks.length; i++) {
      if (callbacks[i] instanceof TextOutputCallback) {

          // display the message according to the specified type
          TextOutputCallback toc = (TextOutputCallback)callbacks[i];
          switch (toc.getMessageType()) {
          case TextOutputCallback.INFORMATION:
              System.out.println(toc.getMessage());
              break;
          case TextOutputCallback.ERROR:
              System.out.println("ERROR: " + toc.getMessage());
              break;
          case TextOutputCallback.WARNING:
              System.out.println("WARNING: " + toc.getMessage());
              break;
          default:
              throw new IOException("Unsupported message type: " +
                  toc.getMessageType());
          }

      } else if (callbacks[i] instanceof NameCallback) {

        // prompt the user for a username
        NameCallback nc = (NameCallback)callbacks[i];
        // An empty preset name is treated like null, so the user is prompted.
        if(username != null && username.length() > 0) {
          nc.setName(username);
        } else {
          // The name prompt goes to standard error, while the password prompt is printed to
          // standard output by the masking thread.
          System.err.print(nc.getPrompt());
          System.err.flush();
          nc.setName(readLine(System.in));
        }

      } else if (callbacks[i] instanceof PasswordCallback) {

        // prompt the user for sensitive information
        PasswordCallback pc = (PasswordCallback)callbacks[i];
        if(password != null && password.length() > 0) {
          pc.setPassword(password.toCharArray());
        } else {
	  pc.setPassword(readPassword(System.in,pc.getPrompt()));
        }

      } else
          throw new UnsupportedCallbackException
              (callbacks[i], "Unrecognized Callback");
    }
  }

  private String readLine(InputStream in) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      int c;
      // Reading a single byte per call takes nothing past the newline from the stream, so later
      // reads see the rest of the input.
      while ((c = in.read()) != -1 && c != '\n') {
          bytes.write(c);
      }
      // Null is returned only at end of stream with nothing read; a last line without a newline is
      // still returned.
      if (c == -1 && bytes.size() == 0) {
          return null;
      }
      String line = bytes.toString();
      // A trailing carriage return is dropped, so "abc\r\n" yields "abc".
      return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
  }

  private char[] readPassword(InputStream in, String prompt) throws IOException {
      MaskingThread maskingthread = new MaskingThread(prompt);
      String os = System.getProperty("os.name");
      // On OpenVMS the masking loop is not started, but the prompt is still printed by the
      // constructor.
      if(!os.equals("OpenVMS")) {
        Thread thread = new Thread(maskingthread);
        thread.start();
      }

      char[] lineBuffer;
      char buf[];
      buf = lineBuffer = new char[128];

      int room = buf.length;
      int offset = 0;
      int c;

      loop:   while (true) {
          switch (c = in.read()) {
            case -1:
            case '\n':
                  break loop;

            case '\r':
                  int c2 = in.read();
                  if ((c2 == '\n') || (c2 == -1)) {
                      break loop;
                  } else {
                      // The stream is wrapped once, so later lone carriage returns reuse the same
                      // pushback stream.
                      if (!(in instanceof PushbackInputStream)) {
                          in = new PushbackInputStream(in);
                      }
                      ((PushbackInputStream)in).unread(c2);
                  }
                  // a lone carriage return is kept as part of the input

            default:
                  // When room runs out the buffer grows by 128: at offset 128 the new array has
                  // 256 chars and room is 127, since one slot is filled right away; the old array
                  // is blanked.
                  if (--room < 0) {
                      buf = new char[offset + 128];
                      room = buf.length - offset - 1;
                      System.arraycopy(lineBuffer, 0, buf, 0, offset);
                      Arrays.fill(lineBuffer, ' ');
                      lineBuffer = buf;
                  }
                  buf[offset++] = (char) c;
                  break;
          }
      }
      maskingthread.stopMasking();
      // Empty input gives null rather than an empty array.
      if (offset == 0) {
          return null;
      }
      byte bytes[] = new byte[offset];
      for (int j = 0; j < offset; j++) {
          // Each char holds one byte value (0 to 255) from read(), so the cast restores the raw
          // byte, and decoding can then join multibyte sequences.
          bytes[j] = (byte) buf[j];
      }
      CharBuffer decoded = Charset.defaultCharset().decode(ByteBuffer.wrap(bytes));
      Arrays.fill(bytes, (byte) 0);
      char ret[] = new char[decoded.remaining()];
      decoded.get(ret);
      // The decoded buffer is blanked only when it exposes a backing array.
      if (decoded.hasArray()) {
          Arrays.fill(decoded.array(), ' ');
      }
      Arrays.fill(buf, ' ');
      return ret;
  }


  /**
   * Run as a Runnable inside a new thread by the password reader.
   */
  class MaskingThread extends Thread {
    private volatile boolean stop;
    private String prompt;

    /**
     * Prints the prompt and keeps its last line for masking.
     */
    public MaskingThread(String prompt) {
        if (!prompt.endsWith(" ")) {
            prompt += " ";
        }
        System.out.print(prompt);

        int pos;
        // Only the text after the last newline is kept, because each redraw returns to the start
        // of the current line only.
        while ((pos = prompt.indexOf('\n')) >= 0) {
            prompt = prompt.substring(pos+1);
        }
        this.prompt = prompt;
    }

    /**
     * Begin masking until asked to stop.
     */
    public void run() {
        int priority = Thread.currentThread().getPriority();
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        try {
            while(!stop) {
                // Returns to the line start, reprints the prompt and a space, then steps back one
                // column, overwriting a character echoed at that spot about once per millisecond.
                System.out.print("\r" + prompt + " \b");
                System.out.flush();
                try {
                    Thread.sleep(1);
                } catch(InterruptedException ie) {
                    // Restores the interrupt flag and ends masking.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        } finally {
            Thread.currentThread().setPriority(priority);
        }
    }

    /**
     * Instruct the thread to stop masking.
     */
    public void stopMasking() {
        // The flag is volatile, so the loop sees this write from the reading thread.
        this.stop = true;
    }
  }
}
