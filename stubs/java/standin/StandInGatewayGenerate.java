/*
 * STAND-IN FOR THE SERVER (see StandInServer): the server's side of a Java Gateway's
 * GENERATE_CLASSES. The server asks a gateway to build server classes for a Java class (or all
 * classes of a jar); the gateway answers by calling back into the server on the same connection
 * (it opens the binding there, uploads the class definitions, imports and compiles them) and at
 * last replies with the names of the Java classes it generated. Here the stand-in connects to the
 * gateway, logs in to a stand-in server session for the namespace, and hands each call back of the
 * gateway to that session unchanged and its answer back to the gateway, until the gateway's reply;
 * the gateway's own question GET_TIMESTAMP (when was the server class imported) it answers from the
 * class's parameter IMPORTTIMESTAMP. The root class of such classes, %Net.Remote.Proxy, is put in the
 * namespace first.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.selberix.gateway.GatewayException;
import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.SysList;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.Database;

public final class StandInGatewayGenerate {

  private static final int CONNECT = 0, GENERATE_CLASSES = 2, DISCONNECT = 4, EXCEPTION_RAISED = 5, GET_TIMESTAMP = 0x24;
  private static final String PROXY = "%Net.Remote.Proxy";

  private StandInGatewayGenerate() {
  }

  /**
   * Lets the gateway at gatewayPort generate the server classes for a Java class or jar into
   * namespace of the stand-in server at serverPort; gives the names of the Java classes generated.
   */
  public static String[] generateClasses(int gatewayPort, int serverPort, String namespace, String user, String password,
    String name) throws Exception {
    Socket gateway = new Socket("127.0.0.1", gatewayPort);
    Socket server = new Socket("127.0.0.1", serverPort);
    String url = "jdbc:Cache://127.0.0.1:" + serverPort + "/" + namespace;
    Connection dictionary = DriverManager.getConnection(url, user, password);
    try {
      // the server's root of the classes that stand for Java classes
      Database db = CacheDatabase.getDatabase(url, user, password);
      db.utilities().importClass(new StringReader("<Export><Class name=\"" + PROXY + "\"><Super>%RegisteredObject</Super>"
        + "<System>3</System></Class></Export>"), "ck");
      db.close();

      SysList login = new SysList();
      login.writeHeader(1, CacheConnection.LOGIN);
      login.set(48);
      login.set(namespace);
      login.set(user);
      login.set(password);
      login.set(java.sql.Connection.TRANSACTION_READ_COMMITTED);
      write(server.getOutputStream(), login);
      byte[][] answer = read(new DataInputStream(server.getInputStream()));
      if ((answer[0][12] | answer[0][13]) != 0) throw new GatewayException("Login to the stand-in failed");

      SysList connect = new SysList();
      connect.writeHeader(0, 89 | (48 + CONNECT) << 8);
      connect.set(48);
      connect.set(1);
      connect.set("ISO8859_1");
      connect.set("1");
      connect.set(namespace);
      connect.set(0);
      connect.set(1);
      connect.set(0);
      connect.set(0);
      relay(gateway, server, dictionary, connect);

      SysList generate = new SysList();
      generate.writeHeader(0, 89 | (48 + GENERATE_CLASSES) << 8);
      generate.set(name);
      generate.set(0);
      SysList reply = relay(gateway, server, dictionary, generate);
      String[] classes = new String[reply.getInt()];
      for (int i = 0; i < classes.length; i++) classes[i] = reply.getString();

      SysList disconnect = new SysList();
      disconnect.writeHeader(0, 89 | (48 + DISCONNECT) << 8);
      relay(gateway, server, dictionary, disconnect);
      return classes;
    } finally {
      gateway.close();
      server.close();
      dictionary.close();
    }
  }

  /**
   * Sends a gateway message and passes the gateway's call backs to the server session until the
   * gateway replies; gives the reply's body.
   */
  private static SysList relay(Socket gateway, Socket server, Connection dictionary, SysList message) throws Exception {
    OutputStream toGateway = gateway.getOutputStream();
    DataInputStream fromGateway = new DataInputStream(gateway.getInputStream());
    OutputStream toServer = server.getOutputStream();
    DataInputStream fromServer = new DataInputStream(server.getInputStream());
    write(toGateway, message);
    while (true) {
      byte[][] m = read(fromGateway);
      byte[] header = m[0];
      if (header[12] == 89) {
        SysList body = new SysList(m[1]);
        if (header[13] - 48 == EXCEPTION_RAISED) throw new GatewayException(body.getString());
        if (header[13] - 48 != GET_TIMESTAMP) return body;
        // the import time stamp of the server class, "" for a class not imported yet
        PreparedStatement ps = dictionary.prepareStatement(
          "SELECT DefaultValue FROM %Dictionary.ParameterDefinition WHERE Parent = ? AND Name = 'IMPORTTIMESTAMP'");
        ps.setString(1, body.getString());
        ResultSet rs = ps.executeQuery();
        SysList answer = new SysList();
        answer.writeHeader(0, 89 | (48 + GET_TIMESTAMP) << 8);
        answer.set(rs.next() ? rs.getString(1) : "");
        ps.close();
        write(toGateway, answer);
        continue;
      }
      toServer.write(header);
      toServer.write(m[1]);
      toServer.flush();
      if (((header[12] & 0xFF) | (header[13] & 0xFF) << 8) == CacheConnection.DISCONNECT) continue;
      byte[][] answer = read(fromServer);
      toGateway.write(answer[0]);
      toGateway.write(answer[1]);
      toGateway.flush();
    }
  }

  /** One message: its header (of the last part) and its body (all parts). */
  private static byte[][] read(DataInputStream in) throws IOException {
    java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
    byte[] header = new byte[14];
    int id;
    do {
      in.readFully(header);
      byte[] part = new byte[SysList.read4ByteInt(header, 0)];
      in.readFully(part);
      body.write(part, 0, part.length);
      id = SysList.read4ByteInt(header, 8);
    } while ((id & 0x80000000) != 0);
    byte[] b = body.toByteArray();
    SysList.write4ByteInt(header, 0, b.length);
    return new byte[][] {header, b};
  }

  private static void write(OutputStream out, SysList message) throws IOException {
    byte[] buffer = message.getBuffer();
    SysList.write4ByteInt(buffer, 0, message.getLength() - 14);
    SysList.write4ByteInt(buffer, 4, 1);
    out.write(buffer, 0, message.getLength());
    out.flush();
  }
}
