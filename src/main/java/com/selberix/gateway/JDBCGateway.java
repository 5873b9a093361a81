package com.selberix.gateway;

import com.selberix.jdbc.LogFileStream;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The Java implementation of the primary JDBC Gateway. This is a simple thread handler for creating JDBC connections
 * and maintaining the connection information.
 */
public class JDBCGateway
  extends JavaGateway {

  //--------------------------------------------------------------------------------------------------------------------
  //
  // Creates a new instance of a JDBC Gateway object
  //

  protected JDBCGateway(Socket socket, int id, LogFileStream logStream) throws Exception {
    super(socket, id, logStream);
  }

  //--------------------------------------------------------------------------------------------------------------------
  //
  // Main entry point of JDBC gateway. Establish the listener socket to accept incoming connection requests and start
  // a gateway thread for each one.
  //

  public static void main(String[] args) throws Exception {

    int port;
    LogFileStream out = null;
    if (args.length == 0) {
      // The port is the only required argument.
      throw new GatewayException("Port number must be supplied as the first command line argument");
    }
    // A non-numeric port throws NumberFormatException before any socket opens.
    port = Integer.parseInt(args[0]);
    if (args.length > 1) {
      // A log is kept only with exactly two arguments. Otherwise out stays null.
      if (args.length == 2) {
        out = new LogFileStream(args[1]);
      }
    }

    // Only this machine may connect: a session connects to databases and loads classes as it asks.
    try (ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
      while (true) {
        // One gateway thread per accepted client. The loop ends only when accept throws.
        Socket connectToClientSocket = serverSocket.accept();
        try {
          // Disables Nagle's algorithm so small request and reply messages are sent without delay.
          connectToClientSocket.setTcpNoDelay(true);
          connectToClientSocket.setReuseAddress(true);
          // The listening port is passed as the gateway id, so every gateway gets the same id.
          JDBCGateway gateway = new JDBCGateway(connectToClientSocket, port, out);
          gateway.start();
        }
        catch (Exception clientException) {
          // A failure with one client leaves the listener serving the others.
          clientException.printStackTrace();
          try {
            connectToClientSocket.close();
          }
          catch (Exception ignored) {
          }
        }
      }
    }
    catch (Exception e) {
      // A listener failure stops it for all future clients.
      e.printStackTrace();
      throw new GatewayException("[JDBC Gateway] Communication link failure: " + e.getMessage());
    }
  }
}
