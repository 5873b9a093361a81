package com.selberix;

/**
 * Facts about the client process.
 */
public class MachineInfo {

	/**
	 * Simple name of the program this JVM runs (the main class or jar, without package or path),
	 * "java" when the JVM does not tell.
	 */
	public static String getExeName() {
		String cmd = System.getProperty("sun.java.command");
		if (cmd == null || cmd.trim().length() == 0)
			return "java";
		String name = cmd.trim().split(" ")[0];
		name = name.substring(name.lastIndexOf(java.io.File.separatorChar) + 1);
		if (name.endsWith(".jar"))
			return name.substring(0, name.length() - 4);
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
