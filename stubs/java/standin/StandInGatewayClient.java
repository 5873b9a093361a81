/*
 * STAND-IN FOR THE SERVER. This is not part of the product: it plays the server's (the host's)
 * part towards the Java Gateway and the JDBC Gateway, whose client the server is. It connects to
 * a gateway port and sends the gateway's messages: InStream's 14-byte header with 'Y' at byte 12
 * and '0' + the message type at byte 13, bodies as SysList lists. It answers the gateway's call
 * back for new Java objects (JAVA_OBJECT_CREATED) with object references (orefs) of its own, and
 * turns an EXCEPTION_RAISED reply into a GatewayException carrying the gateway's stack trace.
 *
 * Objects and classes are named by orefs: a created object by the oref given when it is created,
 * a class by its name (static methods). Arguments go either by the Java signature (types null:
 * the method has one form) or as (server type, value) pairs, e.g. "%Library.Integer", 5.
 */
package standin;

import com.selberix.gateway.GatewayException;
import com.selberix.jdbc.InStream;
import com.selberix.jdbc.OutStream;
import com.selberix.jdbc.SysList;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class StandInGatewayClient {

  public static final int CONNECT = 0, EXECUTE_METHOD = 1, GET_JAVA_PROXY = 3, DISCONNECT = 4,
      EXCEPTION_RAISED = 5, SHUTDOWN = 6, JAVA_OBJECT_CREATED = 9, GET_AVAILABLE_CLASSES = 0x13,
      JDBC_GATEWAY = 0x1d, ADD_TO_CURRENT_CLASSPATH = 0x20, PING = 0x21, LOAD_JAVA_CLASS = 0x2a;

  /** The JMS Gateway's message fetch. */
  public static final int JMS_GET_MESSAGE = 0x17;

  /** JDBC gateway operations (the first item of a JDBC_GATEWAY message), as JDBCGatewayHelper numbers them. */
  public static final int JDBC_GET_ERROR_TEXT = 1, JDBC_WAS_ERROR = 6, JDBC_EXEC_UPDATE = 10,
      JDBC_CONNECT = 11, JDBC_EXEC_QUERY = 13, JDBC_GET_COLUMN_NAME = 23, JDBC_REMOVE_CONNECTION = 28,
      JDBC_GET_COLUMN_COUNT = 32, JDBC_PREPARE_STATEMENT = 33, JDBC_GET_ROWS = 36, JDBC_SET_VALUES = 37;

  private final Socket mSocket;
  private final InStream mIn;
  private final OutStream mOut;
  private final ArrayList mReleased = new ArrayList();
  private int mCount = 0;
  private int mLastOref = 0;
  private String mReturnType, mOutput, mErrors;

  public StandInGatewayClient(String host, int port) throws IOException {
    mSocket = new Socket(host, port);
    mSocket.setTcpNoDelay(true);
    mIn = new InStream(mSocket.getInputStream(), null);
    mOut = new OutStream(mSocket.getOutputStream(), null);
  }

  private SysList begin(int type) {
    mOut.wire.writeHeader(0, new byte[] {89, (byte) (48 + type)});
    return mOut.wire;
  }

  /** Sends the message begun with begin(type) and reads its reply, answering call backs on the way. */
  private SysList send(int type) throws Exception {
    mOut.send(++mCount);
    while (true) {
      int code = mIn.readHeader();
      SysList reply = mIn.wire;
      if (code == JAVA_OBJECT_CREATED) {
        int n = reply.getInt();
        SysList w = begin(JAVA_OBJECT_CREATED);
        for (int i = 0; i < n; i++)
          w.set(String.valueOf(++mLastOref));
        mOut.send(++mCount);
      } else if (code == EXCEPTION_RAISED) {
        throw new GatewayException(reply.getString());
      } else if (code != type) {
        throw new GatewayException("Unexpected reply " + code + " to message " + type);
      } else {
        return reply;
      }
    }
  }

  /** Opens the session; classPath entries are added to the gateway's class path. Gives the protocol version. */
  public int connect(String namespace, String[] classPath, boolean disableOutputRedirect, int listLength) throws Exception {
    SysList w = begin(CONNECT);
    w.set(48);
    w.set(1);
    w.set("ISO8859_1");
    w.set("1");
    w.set(namespace);
    w.set(classPath.length);
    for (int i = 0; i < classPath.length; i++)
      w.set(classPath[i]);
    w.set(disableOutputRedirect ? 1 : 0);
    w.set(0);
    w.set(listLength);
    return send(CONNECT).getInt();
  }

  /** The oref is sent with the next create or call, telling the gateway that the server dropped it. */
  public void release(String oref) {
    mReleased.add(oref);
  }

  private SysList beginObjectMessage(int type, String oref, String name) {
    SysList w = begin(type);
    w.set(mReleased.size());
    for (int i = 0; i < mReleased.size(); i++)
      w.set((String) mReleased.get(i));
    mReleased.clear();
    w.set(oref);
    w.set(name);
    return w;
  }

  private static void setArguments(SysList w, String[] types, Object[] values) {
    w.set(types == null ? -1 : values.length);
    for (int i = 0; i < values.length; i++) {
      if (types != null)
        w.set(types[i]);
      w.setObject(values[i]);
    }
  }

  /** Creates a Java object of the class; gives the oref it is known by. */
  public String create(String className, String[] types, Object[] values) throws Exception {
    String oref = String.valueOf(++mLastOref);
    SysList w = beginObjectMessage(GET_JAVA_PROXY, oref, className);
    setArguments(w, types, values);
    readOutput(send(GET_JAVA_PROXY), 0);
    return oref;
  }

  /**
   * Calls a method of the object (or a static method of the class named by oref); gives its value
   * (an oref for an object) or null for none, getReturnType() its server type.
   */
  public Object call(String oref, String method, String[] types, Object[] values) throws Exception {
    SysList w = beginObjectMessage(EXECUTE_METHOD, oref, method);
    setArguments(w, types, values);
    return readOutput(send(EXECUTE_METHOD), values.length);
  }

  /** Reads the reply items: [type, value] unless void, one per (scalar) argument, output, error output. */
  private Object readOutput(SysList reply, int arguments) throws Exception {
    List items = new ArrayList();
    while (!reply.isEnd())
      items.add(reply.getObject());
    int n = items.size();
    mOutput = (String) items.get(n - 2);
    mErrors = (String) items.get(n - 1);
    boolean value = n - 2 - arguments == 2;
    mReturnType = value ? (String) items.get(0) : null;
    return value ? items.get(1) : null;
  }

  public Object getField(String oref, String field) throws Exception {
    beginObjectMessage(EXECUTE_METHOD, oref, "get" + field);
    SysList reply = send(EXECUTE_METHOD);
    mReturnType = reply.getString();
    return reply.getObject();
  }

  public void setField(String oref, String field, Object value) throws Exception {
    beginObjectMessage(EXECUTE_METHOD, oref, "set" + field).setObject(value);
    send(EXECUTE_METHOD);
  }

  public String getReturnType() {
    return mReturnType;
  }

  /** What the last create or call printed to System.out (null for nothing). */
  public String getOutput() {
    return mOutput;
  }

  /** What the last create or call printed to System.err (null for nothing). */
  public String getErrors() {
    return mErrors;
  }

  /** The names of the classes of a jar file or a class folder. */
  public String[] getAvailableClasses(String path) throws Exception {
    begin(GET_AVAILABLE_CLASSES).set(path);
    SysList reply = send(GET_AVAILABLE_CLASSES);
    String[] names = new String[reply.getInt()];
    for (int i = 0; i < names.length; i++)
      names[i] = reply.getString();
    return names;
  }

  public void loadClass(String name) throws Exception {
    begin(LOAD_JAVA_CLASS).set(name);
    send(LOAD_JAVA_CLASS);
  }

  public void addToClassPath(String[] paths) throws Exception {
    SysList w = begin(ADD_TO_CURRENT_CLASSPATH);
    w.set(paths.length);
    for (int i = 0; i < paths.length; i++)
      w.set(paths[i]);
    send(ADD_TO_CURRENT_CLASSPATH);
  }

  /**
   * Receives a message through a JMS consumer the gateway holds (the JMS Gateway), waiting up to
   * timeout ms (0: not at all, negative: until one comes); gives the message's oref, null for none,
   * getReturnType() its server type.
   */
  public String getJMSMessage(String consumerOref, int timeout) throws Exception {
    SysList w = begin(JMS_GET_MESSAGE);
    w.set(consumerOref);
    w.set(timeout);
    SysList reply = send(JMS_GET_MESSAGE);
    mReturnType = reply.getString();
    return reply.getString();
  }

  public void ping() throws Exception {
    begin(PING);
    send(PING);
  }

  /** A JDBC gateway operation with its arguments (Integer, String, Boolean, byte[], SysList, null); gives the reply body. */
  public SysList jdbc(int operation, Object[] args) throws Exception {
    SysList w = begin(JDBC_GATEWAY);
    w.set(operation);
    for (int i = 0; i < args.length; i++)
      w.setObject(args[i]);
    return send(JDBC_GATEWAY);
  }

  /** The rows that one JDBC_GET_ROWS reply carries, each a String[] of its columns. */
  public List jdbcRows(int statement) throws Exception {
    SysList reply = jdbc(JDBC_GET_ROWS, new Object[] {new Integer(statement)});
    List rows = new ArrayList();
    for (int n = reply.getInt(); n != -1; n = reply.getInt()) {
      String[] row = new String[n];
      for (int i = 0; i < n; i++)
        row[i] = reply.getString();
      rows.add(row);
    }
    return rows;
  }

  /** Ends the session: the gateway closes the connection. */
  public void disconnect() throws Exception {
    begin(DISCONNECT);
    send(DISCONNECT);
    mSocket.close();
  }

  /** Stops the gateway (its process exits); it sends no reply. */
  public void shutdown() throws Exception {
    begin(SHUTDOWN);
    mOut.send(++mCount);
    mSocket.close();
  }
}
