/*
 * STAND-IN FOR THE SERVER. This is not part of the product: it plays the part of the database
 * server (the host) for tests and for trying the client by hand. It listens on a loopback port,
 * speaks the driver's wire protocol (InStream's 14-byte header, SysList bodies) and hands the SQL
 * on to an embedded H2 database, one H2 database per namespace.
 *
 * Start: java -cp <classes>:<h2.jar> standin.StandInServer [port]
 * Settings (system properties): standin.port (default 1972), standin.user / standin.password
 * (default _SYSTEM / SYS), standin.db (H2 URL, {ns} is replaced by the namespace; default
 * jdbc:h2:mem:{ns};DB_CLOSE_DELAY=-1), standin.part (largest reply part in bytes, default 16384).
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class StandInServer extends Thread {

  final String user = System.getProperty("standin.user", "_SYSTEM");
  final String password = System.getProperty("standin.password", "SYS");
  final String dbUrl = System.getProperty("standin.db", "jdbc:h2:mem:{ns};DB_CLOSE_DELAY=-1");
  final int partLength = Integer.getInteger("standin.part", 16384).intValue();

  private ServerSocket serverSocket;
  private int sessions = 0;

  /** Listens on the loopback port (0 picks a free one) and serves each client in its own thread. */
  public static StandInServer start(int port) throws IOException {
    StandInServer server = new StandInServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
    server.start();
    return server;
  }

  private StandInServer(ServerSocket serverSocket) {
    super("stand-in server " + serverSocket.getLocalPort());
    this.serverSocket = serverSocket;
    setDaemon(true);
  }

  public int getPort() {
    return serverSocket.getLocalPort();
  }

  public void run() {
    try {
      while (true) {
        Socket socket = serverSocket.accept();
        socket.setTcpNoDelay(true);
        new StandInSession(this, socket, nextSession()).start();
      }
    } catch (IOException e) {
      if (!serverSocket.isClosed()) e.printStackTrace();
    }
  }

  private synchronized int nextSession() {
    return ++sessions;
  }

  public void shutdown() throws IOException {
    serverSocket.close();
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 1972).intValue();
    StandInServer server = start(port);
    System.out.println("Stand-in server listening on 127.0.0.1:" + server.getPort());
    server.join();
  }
}
