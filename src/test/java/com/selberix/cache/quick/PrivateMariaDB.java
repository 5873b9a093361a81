package com.selberix.cache.quick;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assume;

/**
 * A private MariaDB server (Debian's mariadb-server) for the tests of the third-party database
 * path: its own data folder under target/ and its own loopback port, run as root, stopped by the
 * test. Reached through MySQL Connector/J, which names the product "MySQL".
 */
public class PrivateMariaDB {

	private static final String INSTALL = "apt-get install -y mariadb-server";

	private Process mProcess;
	private File mDir;
	private int mPort;

	/**
	 * Starts a new server with the given databases. Without mariadb-server the test is skipped,
	 * except under CI, where it fails; a server that does not come up fails with its log.
	 */
	public static PrivateMariaDB start(String[] databases) throws Exception {
		String server = find("mariadbd");
		String install = find("mariadb-install-db");
		if (server == null || install == null) {
			String why = "MariaDB is not installed (" + INSTALL + "): the third-party database tests need it";
			if (System.getenv("CI") != null) {
				throw new IllegalStateException(why);
			}
			Assume.assumeTrue(why, false);
		}
		PrivateMariaDB db = new PrivateMariaDB();
		File target = new File("target").getAbsoluteFile();
		target.mkdirs();
		db.mDir = Files.createTempDirectory(target.toPath(), "mariadb").toFile();
		File data = new File(db.mDir, "data");
		File log = new File(db.mDir, "log.txt");
		run(new String[] {install, "--no-defaults", "--datadir=" + data, "--user=root",
			"--auth-root-authentication-method=normal", "--skip-test-db"}, log, true);
		ServerSocket free = new ServerSocket(0);
		db.mPort = free.getLocalPort();
		free.close();
		db.mProcess = run(new String[] {server, "--no-defaults", "--datadir=" + data, "--user=root",
			"--port=" + db.mPort, "--bind-address=127.0.0.1", "--socket=" + new File(db.mDir, "sock"),
			"--pid-file=" + new File(db.mDir, "pid"), "--skip-log-bin", "--innodb-buffer-pool-size=32M",
			"--character-set-server=utf8mb4"}, log, false);
		for (int i = 0; ; i++) {
			try {
				Connection c = db.connect();
				for (int k = 0; k < databases.length; k++) {
					c.createStatement().execute("CREATE DATABASE " + databases[k]);
				}
				c.close();
				return db;
			} catch (SQLException e) {
				if (!db.mProcess.isAlive() || i == 300) {
					db.mProcess.destroy();
					throw new IllegalStateException("MariaDB did not start: " + e.getMessage() + "\n" + tail(log));
				}
				Thread.sleep(100);
			}
		}
	}

	/** jdbc:mysql://127.0.0.1:port/, user root with no password. */
	public String getURL() {
		return "jdbc:mysql://127.0.0.1:" + mPort + "/";
	}

	public Connection connect() throws SQLException {
		return DriverManager.getConnection(getURL(), "root", "");
	}

	/** Ends the server and removes its data. */
	public void stop() throws Exception {
		if (mProcess != null) {
			mProcess.destroy();
			mProcess.waitFor();
		}
		delete(mDir);
	}

	private static Process run(String[] command, File log, boolean wait) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(Arrays.asList(command));
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
		Process p = pb.start();
		if (wait && p.waitFor() != 0) {
			throw new IllegalStateException(command[0] + " failed:\n" + tail(log));
		}
		return p;
	}

	private static String tail(File log) throws IOException {
		String s = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		return s.substring(Math.max(0, s.length() - 2000));
	}

	private static String find(String name) {
		List dirs = new ArrayList(Arrays.asList(System.getenv("PATH").split(File.pathSeparator)));
		dirs.add("/usr/sbin");
		dirs.add("/usr/bin");
		for (int i = 0; i < dirs.size(); i++) {
			File f = new File((String) dirs.get(i), name);
			if (f.canExecute()) {
				return f.getPath();
			}
		}
		return null;
	}

	private static void delete(File f) throws IOException {
		File[] in = f.listFiles();
		for (int i = 0; in != null && i < in.length; i++) {
			delete(in[i]);
		}
		f.delete();
	}
}
