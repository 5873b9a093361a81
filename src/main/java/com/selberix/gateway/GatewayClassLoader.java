package com.selberix.gateway;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;

/**
 * The system class loader of a gateway on Java 9 and later, where the JDK's own is no
 * URLClassLoader: JavaGateway adds the server's class path entries to the system class loader
 * (CONNECT, ADD_TO_CURRENT_CLASSPATH, GENERATE_CLASSES of a jar). Set it with
 * -Djava.system.class.loader=com.selberix.gateway.GatewayClassLoader; it loads the class path
 * (and so the gateway itself) over the platform class loader.
 */
public class GatewayClassLoader extends URLClassLoader {

	public GatewayClassLoader(ClassLoader parent) throws Exception {
		super(new URL[0], parent.getParent());
		StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
		while (st.hasMoreTokens())
			addURL(new File(st.nextToken()).toURI().toURL());
	}
}
