package com.selberix.cache;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

/**
 * Compiles Java sources with the JDK's compiler, in this process.
 */
public class JavaCompiler {
	/**
	 * @param fullClassNames source files (ending in .java) or class names found under path
	 * @param path root folder of the sources
	 * @param pkg folder the class files go to
	 * @param classPath added to this process's class path
	 * @param out receives the compiler's messages; null for System.err
	 * @throws ClassNotFoundException if there is no compiler or the sources do not compile
	 */
	public static void compile(String[] fullClassNames, String path, String pkg, String classPath, PrintStream out)
		throws ClassNotFoundException {
		javax.tools.JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		if (compiler == null)
			throw new ClassNotFoundException("No Java compiler available: run on a JDK");
		List args = new ArrayList();
		args.add("-d");
		args.add(pkg);
		args.add("-sourcepath");
		args.add(path);
		String cp = System.getProperty("java.class.path");
		if (classPath != null)
			cp = cp + File.pathSeparator + classPath;
		args.add("-classpath");
		args.add(cp);
		for (int i = 0; i < fullClassNames.length; i++) {
			String name = fullClassNames[i];
			if (!name.endsWith(".java"))
				name = new File(path, name.replace('.', File.separatorChar) + ".java").getPath();
			args.add(name);
		}
		if (out == null)
			out = System.err;
		int rc = compiler.run(null, out, out, (String[]) args.toArray(new String[args.size()]));
		if (rc != 0)
			throw new ClassNotFoundException("Compilation of " + args.subList(6, args.size()) + " failed");
	}
}
