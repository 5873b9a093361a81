package com.selberix.gateway;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import standin.StandInGatewayClient;

/** A gateway started as the README starts it: its own JVM, on a free port (then moreArgs), with the test class path. */
class GatewayProcess {

	final Process process;
	final int port;

	GatewayProcess(String mainClass, String... moreArgs) throws Exception {
		ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		port = free.getLocalPort();
		free.close();
		File out = File.createTempFile("gateway", ".out");
		out.deleteOnExit();
		ArrayList command = new ArrayList(Arrays.asList(new String[] { System.getProperty("java.home") + "/bin/java",
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.net=ALL-UNNAMED",
				"-Djava.system.class.loader=com.selberix.gateway.GatewayClassLoader", "-cp", System.getProperty("java.class.path"),
				mainClass, String.valueOf(port) }));
		command.addAll(Arrays.asList(moreArgs));
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.redirectErrorStream(true);
		pb.redirectOutput(out);
		process = pb.start();
	}

	/** A new client session (the gateway needs a moment to listen). */
	StandInGatewayClient client() throws Exception {
		for (int i = 0;; i++) {
			try {
				return new StandInGatewayClient("127.0.0.1", port);
			} catch (ConnectException e) {
				if (i == 200)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	/** Whether it takes a connection through an address of this machine other than loopback (false if there is none). */
	boolean acceptsThroughAnotherAddress() throws Exception {
		for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress a : Collections.list(n.getInetAddresses()))
				if (!a.isLoopbackAddress() && !a.isLinkLocalAddress()) {
					try {
						new Socket(a, port).close();
						return true;
					} catch (ConnectException e) {
						return false;
					}
				}
		return false;
	}

	/** The exit code after a SHUTDOWN, -1 if it is still running. */
	int exitCode() throws Exception {
		return process.waitFor(20, TimeUnit.SECONDS) ? process.exitValue() : -1;
	}

	void stop() {
		process.destroy();
	}
}
