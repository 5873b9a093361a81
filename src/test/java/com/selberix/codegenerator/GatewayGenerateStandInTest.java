/*
 * Runs com.selberix.gateway.JavaGateway in a child JVM on a free loopback port next to an
 * in-process StandInServer. It then asks StandInGatewayGenerate to generate server classes for
 * GatewaySample and reads the method dictionary over JDBC to confirm that greet and twice arrived.
 * A second generation request must return no class names, because the first import kept the
 * class's time stamp.
 */
package com.selberix.codegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.junit.Test;

import standin.StandInGatewayGenerate;
import standin.StandInServer;

/** A Java Gateway (started as the README starts it) builds, imports and compiles the server class of a Java class. */
public class GatewayGenerateStandInTest {

	@Test
	public void serverClassIsGeneratedForJavaClass() throws Exception {
		Class.forName("com.selberix.jdbc.CacheDriver");
		StandInServer server = StandInServer.start(0);
		// Port 0 lets the OS pick a free port; the socket is closed at once so the gateway process
		// can bind the same number.
		ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = free.getLocalPort();
		free.close();
		File out = File.createTempFile("gateway", ".out");
		out.deleteOnExit();
		// The child JVM gets the test class path and GatewayClassLoader as its system class
		// loader, and the two --add-opens flags open java.lang and java.net to unnamed modules for
		// reflection.
		ProcessBuilder pb = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/java",
			"--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.net=ALL-UNNAMED",
			"-Djava.system.class.loader=com.selberix.gateway.GatewayClassLoader", "-cp", System.getProperty("java.class.path"),
			"com.selberix.gateway.JavaGateway", String.valueOf(port)});
		// Output and error both go to one temp file, so the child never blocks writing to a pipe
		// nobody reads.
		pb.redirectErrorStream(true);
		pb.redirectOutput(out);
		Process gateway = pb.start();
		try {
			String[] generated = null;
			// Retries while the gateway is not yet listening: each ConnectException waits 50 ms,
			// and the failure at i == 200 (the 201st attempt, after about 10 seconds of sleeping)
			// is rethrown.
			for (int i = 0; generated == null; i++) {
				try {
					generated = StandInGatewayGenerate.generateClasses(port, server.getPort(), "GENGW", "_SYSTEM", "SYS",
						GatewaySample.class.getName());
				} catch (java.net.ConnectException e) {
					if (i == 200)
						throw e;
					Thread.sleep(50);
				}
			}
			// Exactly one class name comes back, the requested one.
			assertEquals(1, generated.length);
			assertEquals(GatewaySample.class.getName(), generated[0]);

			Connection c = DriverManager.getConnection("jdbc:Cache://127.0.0.1:" + server.getPort() + "/GENGW", "_SYSTEM", "SYS");
			PreparedStatement ps = c.prepareStatement("SELECT Name FROM %Dictionary.MethodDefinition WHERE Parent = ?");
			ps.setString(1, GatewaySample.class.getName());
			ResultSet rs = ps.executeQuery();
			ArrayList methods = new ArrayList();
			while (rs.next())
				methods.add(rs.getString(1));
			c.close();
			assertTrue(methods.toString(), methods.contains("greet") && methods.contains("twice"));
			// imported with its time stamp: a second request finds the class up to date
			assertEquals(0, StandInGatewayGenerate.generateClasses(port, server.getPort(), "GENGW", "_SYSTEM", "SYS",
				GatewaySample.class.getName()).length);
		} finally {
			// Both processes are stopped even when an assertion fails, so no gateway or server
			// outlives the test.
			gateway.destroy();
			server.shutdown();
		}
	}
}
