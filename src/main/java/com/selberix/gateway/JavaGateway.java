/*
 * Runs a reflective bridge that lets a remote peer create Java objects, call their methods and
 * read or write their public fields over a framed message channel. main accepts loopback sockets
 * and starts one JavaGateway thread per socket, while runJavaGateway reuses one instance per
 * existing CacheConnection. In both modes run loops on inMessage.readHeader, and processMessage
 * hands each request code to a handler; the handler reads its arguments from inMessage.wire
 * through SysListProxy, does the work, writes a reply header and values to outMessage.wire and
 * calls send. Objects live in orefRegistry under string orefs chosen by the peer, and
 * orefToClassMap records the class name each one was requested as. Member lookups are cached in
 * static maps that every gateway thread shares, guarded by the calledCache monitor. Most handlers
 * catch their own failures and send them back through processException, so the loop carries on
 * with the next request.
 */
package com.selberix.gateway;

import com.selberix.cache.CacheClassBuilder;
import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.InStream;
import com.selberix.jdbc.LogFileStream;
import com.selberix.jdbc.OutStream;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.Database;
import com.privitec.tools.objects.JavaCacheClassMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A Thread whose run method serves one message loop. run and run(boolean) are synchronized, so a
 * single instance never runs two loops at once, even when runJavaGateway hands the same instance
 * to several callers.
 */
public class JavaGateway extends Thread {

	// Message types
	static final int PROTOCOL_VERSION = 0;

	/**
	 * Two-byte reply headers passed to SysListProxy.writeHeader. JAVA_OBJECT_CREATED and
	 * GET_TIMESTAMP are also sent in the middle of a request to ask the peer for new orefs or a
	 * stored timestamp.
	 */
	static final byte[] MESSAGE_CONNECT = {89,48};
	static final byte[] MESSAGE_EXECUTE_METHOD = {89,49};
	static final byte[] MESSAGE_GENERATE_CLASSES = {89,50};
	static final byte[] MESSAGE_GET_JAVA_PROXY = {89,51};
	static final byte[] MESSAGE_DISCONNECT = {89,52};
	static final byte[] MESSAGE_EXCEPTION_RAISED = {89,53};
	static final byte[] MESSAGE_SHUTDOWN = {89,54};
	static final byte[] MESSAGE_JAVA_OBJECT_CREATED = {89,57};
	static final byte[] MESSAGE_JAVA_BINDING_ATTACH = {89,66};
	static final byte[] MESSAGE_GET_AVAILABLE_CLASSES = {89,67};
	static final byte[] MESSAGE_JAVA_BINDING_DETACH = {89,68};
	static final byte[] MESSAGE_JMS_GET_MESSAGE = {89,71};
	static final byte[] MESSAGE_JMS_MESSAGE_ALERT = {89,78};
	static final byte[] MESSAGE_GET_TIMESTAMP = {89,84};
	static final byte[] MESSAGE_LOAD_JAVA_CLASS = {89,90};
	static final byte[] MESSAGE_ADD_TO_CURRENT_CLASSPATH = {89,80};
	static final byte[] MESSAGE_PING = {89,81};
	static final byte[] MESSAGE_REGISTER_ON_DESTRUCT_CALLBACK = {89, 82};
	static final byte[] MESSAGE_JDBC_GATEWAY = {89, 77};

	/**
	 * Request codes that inMessage.readHeader returns and processMessage switches on. upToDate
	 * also checks for GET_TIMESTAMP as the header of the peer's answer.
	 */
	static final int CONNECT = 0x00;
	static final int EXECUTE_METHOD = 0x01;
	static final int GENERATE_CLASSES = 0x02;
	static final int GET_JAVA_PROXY = 0x03;
	static final int DISCONNECT = 0x04;
	static final int EXCEPTION_RAISED = 0x05;
	static final int SHUTDOWN = 0x06;
	static final int JAVA_OBJECT_CREATED = 0x09;
	static final int JAVA_BINDING_ATTACH = 0x12;
	static final int GET_AVAILABLE_CLASSES = 0x13;
	static final int JAVA_BINDING_DETACH = 0x14;
	static final int JMS_GET_MESSAGE = 0x17;
	static final int GET_TIMESTAMP = 0x24;
	static final int LOAD_JAVA_CLASS = 0x2a;
	static final int ADD_TO_CURRENT_CLASSPATH = 0x20;
	static final int PING = 0x21;
	static final int JDBC_GATEWAY_MESSAGE = 0x1d;
	static final int REGISTER_ON_DESTRUCT_CALLBACK = 0x22;
	
	// Member lookup types
	static final int FIND_ANY = 0;
	static final int FIND_CONSTRUCTOR = 1;
	
	/**
	 * Maps Java type names to the peer's type names. It is filled once by the static initializer
	 * and read by marshalReturnValue for the type tag written before each value.
	 */
	static HashMap cacheTypes;
	/**
	 * Static cache of class name to an inner map of member name to a resolved Method, Field,
	 * Constructor or ArrayList of candidates. Every gateway thread shares it, and its monitor also
	 * guards allMethods and allConstructors.
	 */
	static HashMap calledCache = new HashMap();
	/**
	 * CacheConnection to JavaGateway map, created lazily. runJavaGateway fills it under the
	 * JavaGateway.class lock, so repeated calls for one connection get the same instance and its
	 * registries.
	 */
	private static HashMap gateways;
	/**
	 * Class name to the result of getMethods(), and below it getConstructors(), so reflection over
	 * a class's public members runs once per class name across all threads.
	 */
	static HashMap allMethods = new HashMap();
	static HashMap allConstructors = new HashMap();

	/**
	 * Object to a public no-argument Method, invoked when the peer releases that object's oref or
	 * when cleanUp runs. It stays null until the first REGISTER_ON_DESTRUCT_CALLBACK.
	 */
	private HashMap onDestructRegistry; 

	/**
	 * Per-session capture streams made by setRedirect. redirectOutput appends whatever they caught
	 * to each call reply.
	 */
	private JGPrintStream outputRedirect;
	private JGPrintStream errorRedirect;
	/**
	 * Set only in setRedirect. cleanUp treats a non-null value as proof that capture was started
	 * and must be released.
	 */
	private PrintStream originalOuputStream;
	private PrintStream originalErrorStream;
	/**
	 * Read from the CONNECT request. When true, no capture streams exist and redirectOutput writes
	 * two undefined entries instead.
	 */
	private boolean disableOutputRedirect;
	/**
	 * Set by findMethod when any method of the called name returns a value.
	 * executeOverloadedMethod then adds an undefined placeholder for a void overload, so the reply
	 * keeps the same shape whichever overload ran.
	 */
	private boolean overloadHasReturnValue = false;

	/**
	 * Class-name prefixes that exclude() skips. generateClasses rebuilds the list on each request
	 * from TypeMap's initial list plus the names the request carries.
	 */
	private ArrayList exclusions;

	/**
	 * Stays at "-1" until CONNECT or JAVA_BINDING_ATTACH supplies a job id. It is handed to
	 * connection.setCacheJobID before the database is opened lazily for cacheDatabase injection.
	 */
	private String cacheJobNumber = "-1";
	private String namespace;
	
	/**
	 * Set from the optional third command-line argument in main.
	 */
	static int systemClassLevel = 0;

	/**
	 * Opened lazily from connection when needed. generateClasses and disconnect close it and set
	 * it back to null, so the next user reopens it.
	 */
	Database database = null;
	CacheConnection connection;
	CacheClassBuilder classGenerator;

	LogFileStream logFile = null;
	/**
	 * In socket mode these wrap the socket's streams; in runJavaGateway mode init takes them from
	 * the existing connection.
	 */
	InStream inMessage = null;
	OutStream outMessage = null;
	Socket socket = null;
	
	int protocolVersion;
	int port;

	HashMap alreadyGenerated;
	/**
	 * orefRegistry maps oref to live object and orefToClassMap maps oref to requested class name.
	 * Entries are added on construction and by getOref/getOrefs, and removed when a request lists
	 * released orefs.
	 */
	HashMap orefRegistry;
	HashMap orefToClassMap;
	
	/**
	 * Created on the first JDBC_GATEWAY_MESSAGE and kept for the session; cleanUp closes
	 * everything it holds.
	 */
	private com.selberix.jdbcgateway.JDBCGateway jdbcGateway = null;
	
	static {
		cacheTypes = TypeMap.getCacheTypes();
	}

	/**
	 * Socket-mode constructor used by main. The streams must exist before run calls readHeader,
	 * which is why they are built here rather than on CONNECT.
	 */
	JavaGateway(Socket socket, int port, LogFileStream logFile) throws Exception
	{
		this.socket = socket;
		this.port = port;
		this.alreadyGenerated = new HashMap();
		orefRegistry = new HashMap();
		orefToClassMap = new HashMap();
		this.logFile = logFile;
		this.socket.setReuseAddress(true);
		outMessage = new OutStream(this.socket.getOutputStream(), this.logFile);
		inMessage = new InStream(this.socket.getInputStream(),this.logFile);
		disableOutputRedirect = false;
	}
	
	
	// Entry point for a gateway running on an existing connection.
	public static void runJavaGateway(CacheConnection connection, int firstBytes) throws Throwable
	{
		// attachOrExit decides what the loop does with an unknown request code: false throws
		// GatewayException, true ends the loop quietly.
		boolean attachOrExit = false;
		JavaGateway gateway;
		// The class lock makes lookup and creation atomic, so two threads with the same connection
		// cannot each build a gateway; init runs once, for the instance that is stored.
		synchronized(JavaGateway.class) {
			if( gateways == null )
				gateways = new HashMap();
			gateway = (JavaGateway)gateways.get(connection);
			if(gateway == null) {
				gateway = new JavaGateway();
				gateways.put(connection, gateway);
				gateway.init(connection);
			}
		}
		// An attach opens a binding session and the loop then runs with attachOrExit false. Any
		// other first code is handled here, and whatever processMessage returns, the loop that
		// follows runs with attachOrExit true.
		if(firstBytes==JAVA_BINDING_ATTACH)
			gateway.javaBindingAttach();
		else {
			attachOrExit = gateway.processMessage(firstBytes, attachOrExit);
			attachOrExit = true;
		}
		gateway.run(attachOrExit);
	}
	
	/**
	 * Used only by runJavaGateway. socket stays null, so on a closed channel run breaks out
	 * without closing a socket or calling cleanUp.
	 */
	private JavaGateway() throws Exception {
		alreadyGenerated = new HashMap();
		orefRegistry = new HashMap();
		orefToClassMap = new HashMap();
	}
	
	/**
	 * Releases per-session state after a disconnect or a closed channel. The JDBC gateway is
	 * closed first, then pending destruct callbacks run; if one callback throws, the rest are
	 * skipped and the exception leaves cleanUp. Once the maps are nulled, the instance cannot
	 * serve further requests.
	 */
	private void cleanUp() throws Exception {

		if (jdbcGateway != null) jdbcGateway.closeAll();
		
		connection = null;
		database = null;
		classGenerator = null;
		inMessage = null;
		outMessage = null;
		if (onDestructRegistry != null && onDestructRegistry.size()>0) clearDestructRegistry();
		
		if (orefRegistry!=null) {
			orefRegistry.clear();
			orefRegistry = null;	
		}
		if (orefToClassMap!=null) {
			orefToClassMap.clear();
			orefToClassMap = null;	
		}
		if (alreadyGenerated!=null) {
			alreadyGenerated.clear();
			alreadyGenerated = null;	
		}
		if (exclusions!=null) {
			exclusions.clear();
			exclusions = null;	
		}
		// Capture is released only if setRedirect actually started it, which is signalled by
		// originalOuputStream being set.
		if (!disableOutputRedirect && originalOuputStream != null) {
			JGThreadPrintStream.release();
		}
		if (outputRedirect != null) {
			outputRedirect.close();
			outputRedirect = null;
		}
		if (errorRedirect != null) {
			errorRedirect.close();
			errorRedirect = null;
		}
	}
	
	/**
	 * Binds to a connection that was set up elsewhere; messages go through that connection's
	 * streams and log instead of a socket of this gateway's own.
	 */
	private void init(CacheConnection connection) throws Exception {
		this.connection = connection;
		database = CacheDatabase.getDatabase(this.connection);
		createClassGenerator();
		outMessage = (OutStream)this.connection.getOutMessage();
		inMessage = (InStream)this.connection.getInMessage();
		logFile = this.connection.logFile;
	}
	
	/**
	 * Starts a binding session: the oref maps are emptied and pending destruct callbacks are
	 * dropped without being invoked. It then reads version, job number and namespace in wire order
	 * and echoes the version back.
	 */
	void javaBindingAttach() throws Exception {

		try {
			orefRegistry.clear();
			orefToClassMap.clear();

			onDestructRegistry = null;
			
			// Uses whatever disableOutputRedirect already holds, because the attach request
			// carries no redirect flag; in runJavaGateway mode that is the field default, false.
			setRedirect();
		
			protocolVersion = SysListProxy.getInteger(inMessage.wire);
			cacheJobNumber = SysListProxy.getString(inMessage.wire);
			namespace = SysListProxy.getString(inMessage.wire);

			if(this.logFile != null) logFile.logApi(" >> JAVA_BINDING_ATTACH");
		
			if( protocolVersion < 0 ) protocolVersion = PROTOCOL_VERSION;
		
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_JAVA_BINDING_ATTACH);
			SysListProxy.setInteger(outMessage.wire, protocolVersion);

			outMessage.send(0);

			if(this.logFile != null) logFile.logApi(" << JAVA_BINDING_ATTACH");
		
		} catch( Throwable throwable ) {
				processException( throwable );
		}
	}

	/**
	 * Reads a count and that many released orefs, runs their destruct callbacks, then confirms.
	 * processMessage returns true after it, which ends the run loop.
	 */
	void javaBindingDetach() throws Throwable {

		if(this.logFile != null) logFile.logApi(" >> JAVA_BINDING_DETACH");
		int count = SysListProxy.getInteger(inMessage.wire);
		if(count>0)
			updateOrefRegistry(count);
		SysListProxy.writeHeader(outMessage.wire, MESSAGE_JAVA_BINDING_DETACH);
		outMessage.send(0);
		if(this.logFile != null) logFile.logApi(" << JAVA_BINDING_DETACH");
	}

	/**
	 * Arguments are the port, then an optional log path, then an optional level. {"5000"} logs
	 * nothing, {"5000","gw.log"} logs, and {"5000","gw.log","2"} also sets systemClassLevel to 2;
	 * with four or more arguments no log file is opened.
	 */
	public static void main(String[] args) throws Exception
	{
		int port;
		Socket socket;
		LogFileStream logFile = null;
		
		if( args.length == 0 )throw new GatewayException("Port number must be supplied as the first command line argument");
		port = Integer.parseInt( args[0] );

        if( args.length > 1 ) 
		 if( args.length == 2 )
			logFile = new LogFileStream(args[1]); 
		 else if (args.length == 3) {
			logFile = new LogFileStream(args[1]); 
			systemClassLevel = Integer.parseInt(args[2]);
		 }
				
		// Only this machine may connect: a session loads classes and calls methods as it asks.
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress()))
		{
			// Accepts connections forever; each accepted socket gets its own gateway thread, so
			// one slow session does not block the others.
			while(true)
			{
				socket = server.accept();
				try {
					socket.setReuseAddress(true);
					socket.setTcpNoDelay(true);
					new JavaGateway(socket, port, logFile).start();
				}
				catch( Exception clientException ) {
					clientException.printStackTrace();
					socket.close();
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			throw new GatewayException("[Java Gateway] Communication link failure: " + e.getMessage());
		}
	}

	/**
	 * Thread entry for socket mode. attachOrExit is false, so an unknown request code raises an
	 * error instead of ending the loop.
	 */
	public synchronized void run() {
		run(false);
	}
	
	/**
	 * Reads one header per pass and dispatches it. The loop ends when processMessage returns true,
	 * when the peer closes the channel, or when an exception escapes to the outer catch, which
	 * prints it and lets the thread finish.
	 */
	public synchronized void run(boolean attachOrExit) {
		int firstBytes;
		
		try {
			while( true ) {
				try {
					firstBytes = inMessage.readHeader();
				}
				catch(Exception channelUp) {
					// Only these two messages count as a normal close. Any other read failure is
					// rethrown and ends the loop through the outer catch.
					String m = channelUp.getMessage();
					if ((m.equals("Server closed communication device"))||(m.equals("Connection reset"))) {
						if (socket != null) {
							socket.close();
							cleanUp();
						}
						break;
					}
					else throw new GatewayException(channelUp.getMessage());
				}
				if( processMessage(firstBytes, attachOrExit) ) break;
			}
		} catch( Throwable e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true to tell run to stop. DETACH and DISCONNECT do so, and so does an unknown code
	 * when attachOrExit is set; every other handled code returns false.
	 */
	private boolean processMessage(int firstBytes, boolean attachOrExit) throws Throwable {
		
		switch(firstBytes) {
		case EXECUTE_METHOD:
			executeMethod();
			break;
		case JAVA_BINDING_DETACH:
			javaBindingDetach();
			attachOrExit = true;
			return attachOrExit;
		case DISCONNECT:
			disconnect();
			attachOrExit = true;
			return attachOrExit;
		case GET_JAVA_PROXY:
			callConstructor();
			break;
		case CONNECT:
			connect();
			break;
		// shutdown closes the socket and exits the JVM with System.exit.
		case SHUTDOWN:
			shutdown();
		case GET_AVAILABLE_CLASSES:
			getAvailableClasses();
			break;
		case LOAD_JAVA_CLASS:
			loadJavaClass();
			break;
		case PING:
			ping();
			break;
		case REGISTER_ON_DESTRUCT_CALLBACK:
			registerOnDestructCallback();
			break;
		case GENERATE_CLASSES:
			generateClasses();
			break;	
		case JDBC_GATEWAY_MESSAGE:
			getJDBCGatewayMessage();
			break;	
		// The cast assumes this gateway is a JMSGateway; on a plain JavaGateway the cast throws
		// ClassCastException, which run's outer catch prints before the loop ends.
		case JMS_GET_MESSAGE:
			((JMSGateway)this).getJMSMessage();
			break;
		case ADD_TO_CURRENT_CLASSPATH:
		 	addToCurrentClasspath();
			break;
		default:
			if(attachOrExit) {
				attachOrExit = true;
				return attachOrExit;
			}
			throw new GatewayException("Unknown Message: "+firstBytes);
		}
		return false;
	}
	
	private void shutdown() throws Exception
	{
		if(this.logFile != null) logFile.logApi(" >> SHUTDOWN << ");
		socket.close();
		System.exit(0);
	}

	/**
	 * The DISCONNECT reply is sent before the socket is closed, because nothing can reach the peer
	 * afterwards; cleanUp then drops the session state.
	 */
	private void disconnect() throws Exception {
		
		if(this.logFile != null) logFile.logApi(" >> DISCONNECT");

		if( database != null ) { 
			database.close();
		}
		if (!disableOutputRedirect) {
			System.setOut(System.out);
			System.setErr(System.err);
		}
		database = null;				
		SysListProxy.writeHeader(outMessage.wire, MESSAGE_DISCONNECT);
		outMessage.send(0);
		if(this.logFile != null) logFile.logApi(" << DISCONNECT");
		socket.close();
		cleanUp();
	}

	/**
	 * Fields are read in strict wire order: version, shared flag (1 means shared), server
	 * encoding, job number, namespace, classpath entries, redirect flag, one boolean read only to
	 * move past it, and the list length. Reading out of order would misparse every later field.
	 */
	private void connect() throws Exception
	{
		try {
			orefRegistry.clear();
			orefToClassMap.clear();
		
			protocolVersion = SysListProxy.getInteger(inMessage.wire);
			boolean connectionShared = SysListProxy.getInteger(inMessage.wire) == 1 ? true:false;
			String server = SysListProxy.readServerEncoding(inMessage.wire);
			
			ConnectionInfo info = new ConnectionInfo(protocolVersion, server, connectionShared);
			cacheJobNumber = SysListProxy.getString(inMessage.wire);
			namespace = SysListProxy.getString(inMessage.wire);
		
			// Reads the classpath count and paths sent with CONNECT; a count of 0 adds nothing.
			setAdditionalClassPath(null);

			disableOutputRedirect = SysListProxy.getBoolean(inMessage.wire);
			setRedirect();
			
			SysListProxy.getBoolean(inMessage.wire);
			int listLength = SysListProxy.getInteger(inMessage.wire);
		
			if(this.logFile != null) logFile.logApi(" >> CONNECT");
		
			if( protocolVersion < 0 ) protocolVersion = PROTOCOL_VERSION;

			// A new CacheConnection is built over this socket's streams, and the streams are
			// linked back to it so both sides share one connection.
			connection = new CacheConnection(inMessage, outMessage, socket, namespace, port, listLength, logFile);
		
			connection.setConnectionInfo(info);
		
			inMessage.setConnection(connection);
			outMessage.setConnection(connection);
		
			if( gateways == null ) gateways = new HashMap();
		
			createClassGenerator();
		
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_CONNECT);
			SysListProxy.setInteger(outMessage.wire, protocolVersion);
			// The reply carries two integers: the version this gateway settled on and the
			// connection's own version.
			SysListProxy.setInteger(outMessage.wire, connection.getProtocolVersion());
	
			outMessage.send(0);
	    
			if(this.logFile != null) logFile.logApi(" << CONNECT");
		} catch( Throwable throwable ) {
				processException( throwable );
		}
	}
	
	/**
	 * Finds the object for the oref and its public no-argument method of the given name; a missing
	 * object or method is sent back as an exception. Registering the same object again replaces
	 * its earlier method.
	 */
	private void registerOnDestructCallback() throws Exception {
		try {
			String oref = SysListProxy.getString(inMessage.wire);
			String methodName = SysListProxy.getString(inMessage.wire);
			if(this.logFile != null) logFile.logApi(" >> REGISTER_ON_DESTRUCT_CALLBACK");
			Object obj = orefRegistry.get(oref);
			if (obj==null) throw new GatewayException
				("Unable to register destruct callback - no matching object was found");
			Method meth = obj.getClass().getMethod(methodName,new Class[]{});
			if (onDestructRegistry==null) onDestructRegistry = new HashMap();
			onDestructRegistry.put(obj,meth);
			outMessage.send(0);
			if(this.logFile != null) logFile.logApi(" << REGISTER_ON_DESTRUCT_CALLBACK");
		} catch( Throwable throwable ) {
				processException( throwable );
		}	
	}

	/**
	 * Invokes every registered callback with no arguments; an exception from one stops the loop
	 * and propagates to cleanUp.
	 */
	private void clearDestructRegistry() throws Exception {
		Iterator itr = onDestructRegistry.keySet().iterator();
		Object obj;
		while(itr.hasNext()) {
			obj = itr.next();
			Method meth = (Method)onDestructRegistry.get(obj);
			meth.invoke(obj, (Object[]) null);
		}
	}

	/**
	 * Always reads a path count from the wire, even when a jar path is passed in, so callers must
	 * have that count next in the stream. With count 0 and no jar it returns at once; count 2
	 * reads and adds two paths; a jar with count 0 adds only the jar.
	 */
	private void setAdditionalClassPath(String additionalClassPath ) throws Exception
	{
		int size = SysListProxy.getInteger(inMessage.wire);
		
		if( (size == 0) && (additionalClassPath == null)) 
				return;
		
		URL[] urls = new URL[size];
		// The cast requires the system class loader to be a URLClassLoader. addURL is protected,
		// so it is reached reflectively with setAccessible.
		URLClassLoader systemLoader = (URLClassLoader)ClassLoader.getSystemClassLoader();
		// The Class objects are cached lazily in the static fields at the bottom of the class.
		Class systemLoaderClass = classURLClassLoader == null ? (classURLClassLoader = classForName("java.net.URLClassLoader")):classURLClassLoader;
		Method addUrlMethod = systemLoaderClass.getDeclaredMethod(
		                    "addURL",
		                   new Class[] { classURL == null ? (classURL = classForName("java.net.URL")):classURL } );
		addUrlMethod.setAccessible( true );
		String path;
		for (int i=0;i<size;i++) {
			path = SysListProxy.getString(inMessage.wire);
			urls[i] = new File(path).toURL();
			addUrlMethod.invoke( systemLoader, new Object[] { urls[i] } );
		}
		if (additionalClassPath!=null) {
			urls = new URL[] { 
				new File(additionalClassPath).toURL()};
			addUrlMethod.invoke( systemLoader, new Object[] { urls[0] } );
		}
		 
	}

	private void createClassGenerator() throws Exception
	{
		classGenerator = new XMLClassGenerator();
	}
	
	/**
	 * Returns the class names in the named jar. A null or empty name gives a reply with a count of
	 * 0 and no names.
	 */
	private synchronized void getAvailableClasses() throws Exception
	{
		// get the names of all classes in the given jar file
		try {
			String jarFileName = SysListProxy.getString(inMessage.wire);
		
			if(this.logFile != null) logFile.logApi(" >> GET_AVAILABLE_CLASSES: " + jarFileName);
		
			String[] availableClassNames = new String[0];
			if( (jarFileName != null) && (!jarFileName.equals("")) ) {
				ImportClassLoader loader = ImportClassLoader.newInstance(jarFileName);
				availableClassNames = loader.getAllClassNames();
			}
		
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_GET_AVAILABLE_CLASSES);
			SysListProxy.setInteger(outMessage.wire, availableClassNames.length);
			for( int i = 0; i < availableClassNames.length; ++i )
				SysListProxy.setString(outMessage.wire, availableClassNames[i] );
		
			outMessage.send(0);
		
			if(this.logFile != null) logFile.logApi(" << GET_AVAILABLE_CLASSES");
		} catch( Throwable throwable ) {
				processException( throwable );
		}
	}

	
	/**
	 * Reads, in wire order: the name, the classpath entries, then the exclusion count and names. A
	 * name ending in .jar adds that jar to the classpath and generates every class in it; any
	 * other name is passed to a single Generator.generate call.
	 */
	private synchronized void generateClasses() throws Exception
	{
		try {
			String name = SysListProxy.getString(inMessage.wire);
		
			if (name.endsWith(".jar")) 
				setAdditionalClassPath(name);
			else setAdditionalClassPath(null);	
				
			exclusions = TypeMap.getInitialExclusions();
		
			int listLength = SysListProxy.getInteger(inMessage.wire);	
			for( int i = 0; i < listLength; ++i )
				exclusions.add( SysListProxy.getString(inMessage.wire) );
		
			if(this.logFile != null) logFile.logApi(" >> GENERATE_CLASSES: " + name);
		
			Object [] classes;
			// Opened only if needed; it is closed again after compiling, so each request starts
			// from a fresh database.
			if( database == null ) database = CacheDatabase.getDatabase(connection);
		
			if (name.endsWith(".jar")) {
				classes = generateJar(name);
			} else {
				Generator g = new Generator(this);
				Set generatedClasses = g.generate(name);
				classes = generatedClasses.toArray();
			}
		
			String[] compile = new String[classes.length];
			// Each generated Java name is mapped to the peer's class name and compiled with the
			// "fr" flags. The lock serializes compile calls with any other code that synchronizes
			// on the same database object.
			for( int i = 0; i < classes.length; ++i ) {
				compile[i] = TypeMap.getCacheClassName((String)classes[i]);
				synchronized(database){
					database.utilities().compileCacheClass(compile[i],"fr");
				}
			}
		
			database.close();
			database = null;

			// The reply lists the Java class names, not the mapped names sent to the compiler.
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_GENERATE_CLASSES);
			SysListProxy.setInteger(outMessage.wire, classes.length);
			for( int i = 0; i < classes.length; ++i )
				SysListProxy.setString(outMessage.wire, (String)classes[i] );
		
			outMessage.send(0);
		
			if(this.logFile != null) logFile.logApi(" << GENERATE_CLASSES");
		} catch( Throwable throwable ) {
				processException( throwable );
		}
	}

	
	/**
	 * Runs the generator for every class in the jar with one Generator instance, and collects the
	 * results in a HashSet so a class produced by several runs appears once; the order of the
	 * result is not defined.
	 */
	private Object [] generateJar(String name) throws Throwable {
		HashSet classes = new HashSet();
		ImportClassLoader loader = ImportClassLoader.newInstance(name);
		String[] availableClassNames = loader.getAllClassNames();
		Generator g = new Generator(this);
		for( int i = 0; i < availableClassNames.length; i++ ){
			Set s = g.generate(availableClassNames[i]);	
			classes.addAll(s);
		}
		return classes.toArray();
	}
	
	/**
	 * For each released oref, its destruct callback is removed before it is invoked, so it runs at
	 * most once, and then the oref is dropped. An oref that is not registered looks up null, finds
	 * no callback and is simply ignored.
	 */
	private void updateOrefRegistry(int count) throws Throwable {
		
		for (int i=0;i<count;i++) {
			String oref = SysListProxy.getString(inMessage.wire);
			
			Method m;
			Object obj;
			
			if (onDestructRegistry != null && onDestructRegistry.size()>0) {
				obj = orefRegistry.get(oref);
				m = (Method) onDestructRegistry.remove(obj);
				if (m != null)
					m.invoke(obj, (Object[]) null);
			}
				
			orefRegistry.remove(oref);
		}
	}	

	/**
	 * Resolves a member to a Method, an ArrayList of overloaded Methods, a Field (for a get/set
	 * name with no matching method), a Constructor, or an ArrayList of Constructors. The result is
	 * cached per class and member name. The whole lookup runs under the calledCache lock, so the
	 * two-level cache and the allMethods/allConstructors maps change together.
	 */
	private Object findMember(String cacheClassName, String memberName, int ctorType) throws Throwable
	{
		HashMap mapMember;
		Object result = null;

		synchronized (calledCache) {
		mapMember = (HashMap)calledCache.get(cacheClassName);
		// A cache hit returns without loading the class at all.
		if(mapMember != null)
		{
			result = mapMember.get(memberName);
			if(result != null)
				return result;
		}
		else
		{
			mapMember = new HashMap();
			calledCache.put(cacheClassName, mapMember );
		}

		Class javaClass = loadClass(cacheClassName);
		
		if (javaClass == null)
			throw new GatewayException("Class not found: " + cacheClassName);

		// not a constructor lookup and the member name differs from the class name: look for a method

		if ((ctorType != FIND_CONSTRUCTOR) && (!cacheClassName.equals(memberName))) {
			
			// Method lookup is used when the caller did not ask for a constructor and the member
			// name is not the class name.
			Method[] methods = (Method[]) allMethods.get(cacheClassName);
			if (methods == null) {
				methods = javaClass.getMethods();
				allMethods.put(cacheClassName,methods);
			}
			
			ArrayList result1 = new ArrayList();
			for (int i=0; i<methods.length; i++) {
				if(methods[i].getName().equals(memberName)) 
					result1.add(methods[i]);
			}

			// A single match returns the Method itself; several matches return the list, and
			// executeMethod sends that list to executeOverloadedMethod to pick one by argument
			// types.
			if (result1.size()==1) {
				mapMember.put(memberName,result1.get(0));
				return (Method)result1.get(0);
			}
			else if (result1.size()>1) {
				mapMember.put(memberName,result1);
				return result1;
			}
			
			// not a method - check for 'get' or 'set' prefix - could be a field name
			if ((memberName.startsWith("get"))||(memberName.startsWith("set"))) {
				// Strips the three-letter prefix and looks up a public field, case-sensitive:
				// "getCount" becomes field "Count". A missing field throws NoSuchFieldException.
				Field f = javaClass.getField(memberName.substring(3,memberName.length()));
				mapMember.put(memberName,f);
				return f;
			}
			else throw new GatewayException("Member not found: " + memberName);
		}

		// otherwise look for a constructor; none found - throw exception

		else {
			// Only public constructors are returned, so an empty array means the class has no
			// public constructor.
			Constructor[] ctors = (Constructor[]) allConstructors.get(cacheClassName);
			if (ctors == null) {
				ctors = javaClass.getConstructors();
				allConstructors.put(cacheClassName,ctors);
			}
			
			if((ctors == null) || (ctors.length == 0))
				throw new GatewayException("Constructor not found: " + cacheClassName);

			else if(ctors.length == 1) {
					mapMember.put(memberName,ctors[0]);
					return ctors[0];
			}
			else {
				ArrayList result3 = new ArrayList(ctors.length);
				for(int i = 0; i < ctors.length; ++i)
					result3.add(ctors[i]);
				mapMember.put(memberName,result3);
				return result3;
			}
		}
		}
	}

	/**
	 * Wire order: the count of released orefs and the orefs themselves, then the target oref and
	 * the method name, with the arguments read later by the chosen executor. When the oref was
	 * never registered, the oref string itself is used as the class name, which serves static
	 * calls.
	 */
	private void executeMethod() throws Throwable {

		try {
			int count = SysListProxy.getInteger(inMessage.wire);
			if(count>0)
				updateOrefRegistry(count);
			String oref = SysListProxy.getString(inMessage.wire);
			String methodName = SysListProxy.getString(inMessage.wire);

			if(this.logFile != null) logFile.logApi(" >> EXECUTE_METHOD: " + methodName);
		
			String className = (String)orefToClassMap.get(oref);			
			if (className==null) className = oref;
			
			Object obj = orefRegistry.get(oref);
			Object meth;

			// When the recorded class is java.lang.Object but the live object is more specific,
			// the object's own class is searched so its methods can be found.
			if ((className.equals("java.lang.Object"))&&(obj!=null)&&(!(obj.getClass().getName().equals("java.lang.Object"))))
				meth = findMember(obj.getClass().getName(),methodName,FIND_ANY);
			else if (
			        ((obj!=null)&&
			        (
			         (!className.equals(obj.getClass().getName()))&&
			         (obj.getClass().getName().indexOf("$")==-1)&&
			         (java.lang.reflect.Modifier.isPublic(obj.getClass().getModifiers()))&&
			         ((!obj.getClass().isAssignableFrom(loadClass(className)))
			         &&(!loadClass(className).isAssignableFrom(obj.getClass())))
			         )))
				meth = findMember(obj.getClass().getName(),methodName,FIND_ANY);
			else
				meth = findMember(className,methodName,FIND_ANY);			

			// Dispatch follows the kind of member findMember returned; a Constructor arises when
			// the method name equals the class name.
			if (meth instanceof Method)
				executeInstanceMethod((Method)meth,methodName,oref);
						
			else if (meth instanceof Constructor)
				executeConstructor((Constructor)meth,oref);
			
			else if (meth instanceof Field)	{
			
				Object value;
				obj = orefRegistry.get(oref);
			
				// For a field, the header is written first; a getter then adds the typed value,
				// while a setter adds nothing after the header.
				SysListProxy.writeHeader(outMessage.wire, MESSAGE_EXECUTE_METHOD);
			
				if(methodName.startsWith("get")) {
					value = ((Field)meth).get(obj);
					marshalReturnValue(((Field)meth).getType(), value);
				}
				else if (methodName.startsWith("set"))
					executeSetter((Field)meth,obj);
			}
			
			else if (meth instanceof ArrayList)
				executeOverloadedMethod((ArrayList)meth,methodName,oref);

			// Sent only after the executor has filled in the whole reply.
			outMessage.send(0);

			if(this.logFile != null) logFile.logApi(" << EXECUTE_METHOD");
		} catch( Throwable throwable ) {
				processException( throwable );
		}
	}
	
	/**
	 * A static method may run without a registered object; an instance method needs one. A count
	 * of -1 means the values follow in the method's declared parameter order, with no type names
	 * on the wire.
	 */
	void executeInstanceMethod(Method method, String methodName, String oref) throws Throwable {

		Object obj = orefRegistry.get(oref);
		if ((obj==null) && (!java.lang.reflect.Modifier.isStatic(method.getModifiers())))
			throw new Exception("Corresponding Java object not found: make sure you called a constructor");		
		
		Object value;			
		int numArgs = SysListProxy.getInteger(inMessage.wire);
		
		Class[] parameters = null;
		if (numArgs==-1) {
			parameters = method.getParameterTypes();
			numArgs = parameters.length;
		}
		
		Object[] args = null;
		if( numArgs == 0 )
		{
			try {
				value = method.invoke(obj, (Object[]) null);
			}
			catch(InvocationTargetException ie) { 
				// Unwrapping InvocationTargetException means the peer sees the exception the
				// method itself threw, not the reflection wrapper.
				throw ie.getCause();
			}
		}
		else {
			args = unmarshalParameters(numArgs,parameters);
			try {
				value = method.invoke(obj, args);
			}
			catch(InvocationTargetException ie) { 
				throw ie.getCause();
			}
		}
		
		// The reply holds the return value (left out for void), one entry per argument, and then
		// the two captured-output entries.
		SysListProxy.writeHeader(outMessage.wire, MESSAGE_EXECUTE_METHOD);

		Class returnType = method.getReturnType();
		
		// A result declared as Object is sent under its runtime class, so for example an Integer
		// is tagged as a data type. Dynamic proxies keep the declared type.
		if ((value!=null)&&(returnType==(classObject == null ? (classObject = classForName("java.lang.Object")):classObject))&&(!Proxy.isProxyClass(value.getClass())))
			returnType = value.getClass();
		
		if( !returnType.getName().equals("void"))	
			marshalReturnValue(returnType, value);	

		if (args!=null)
			marshalArguments(args);
		redirectOutput();	
	}

	/**
	 * Writes exactly one entry per argument so the peer can match them by position. Arrays of Java
	 * data types are sent back, so changes the callee made in place reach the caller; every other
	 * argument is an undefined entry. Args (int[]{1,2}, "x") give an array entry, then undefined.
	 */
	private void marshalArguments(Object[] args) throws Throwable {
		for (int i=0;i<args.length;i++) {
			if ((args[i]!=null)&&(args[i].getClass().isArray()))
				if (TypeMap.isJavaDataType(args[i].getClass().getComponentType().getName()))
					marshalArray(args[i],args[i].getClass().getComponentType().getName());
				else 
					SysListProxy.setUndefined(outMessage.wire);
			else
				SysListProxy.setUndefined(outMessage.wire);
		}
	}
	
	/**
	 * Every argument arrives with a type name, and unmarshalOverloadParameters fills parameters
	 * from those names; findConstructor or findMethod then matches them against the candidates. A
	 * count of -1 is reported as a missing method.
	 */
	private void executeOverloadedMethod(ArrayList methods, String methodName, String oref) throws Throwable {

		Object obj = orefRegistry.get(oref);

		String className = (String)orefToClassMap.get(oref);			
		if (className==null) className = oref;
		Class javaClass = loadClass(className);
		
		int numArgs = SysListProxy.getInteger(inMessage.wire); // if -1 then method doesn't exist
		Class[] parameters = null;
		Object[] args = null; 
		
		if(numArgs==-1) throw new Exception("Method not found: "+methodName);
		else if (numArgs==0) parameters = null;
		else {
			parameters = new Class[numArgs];
			args = unmarshalOverloadParameters(numArgs,parameters);
		}

		Method method = null;
		Constructor ctor = null;
		Object value = null;
		
		// A method name equal to the class name means construction; callConstructor passes the
		// class name for both.
		if (methodName.equals(className)) {
			ctor = findConstructor(javaClass,parameters,args);
			if (ctor==null) {
				if (parameters==null) {
					try {
						// With no arguments and no public no-argument constructor found,
						// newInstance is tried as a last step.
						value = javaClass.newInstance();
					}
					catch(InstantiationException ie) { 
						throw ie.getCause();
					} 
				} 
				else throw new Exception("No mathching constructor found; parameters: "+(Object)parameters);
			}
			else {
				try {
					value = ctor.newInstance(args);
				}
				catch(InvocationTargetException ie) { 
					throw ie.getCause();
				}
			}
			
			// A class with a public field named cacheDatabase receives the session database, which
			// is opened lazily with the job id first. Classes without that field raise
			// NoSuchFieldException, and that is ignored.
			try {
				Field fld = javaClass.getField("cacheDatabase");
				if( database == null ) {
					connection.setCacheJobID(cacheJobNumber);
				    database = CacheDatabase.getDatabase(connection);
				}
				fld.set(value,database);
			}
			catch(NoSuchFieldException fe) {}
			orefRegistry.put(oref,value);
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_GET_JAVA_PROXY);
		}
		// method
		else {   
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_EXECUTE_METHOD);	
			// Reset before findMethod so that a flag left over from an earlier call cannot add a
			// placeholder to this reply.
			overloadHasReturnValue = false;
			method = findMethod(javaClass,methodName,parameters,args);
			if (method==null)
				throw new Exception("Method not found: "+methodName+ " parameters: "+(Object)parameters);
			if ((obj==null) && (!java.lang.reflect.Modifier.isStatic(method.getModifiers())))
				throw new Exception("Corresponding Java object not found: make sure you called a constructor");		
			try {
				value = method.invoke(obj,args);
			}
			catch(InvocationTargetException ie) { 
				throw ie.getCause();
			}
			
			// Same Object-to-runtime-class narrowing as executeInstanceMethod.
			Class returnType = method.getReturnType();
			if ((value!=null)&&(returnType==(classObject == null ? (classObject = classForName("java.lang.Object")):classObject))&&(!Proxy.isProxyClass(value.getClass())))
				returnType = value.getClass();
			
			if( !returnType.getName().equals("void"))	
				marshalReturnValue(returnType, value);	
			else if (overloadHasReturnValue)
				SysListProxy.setUndefined(outMessage.wire);
			// Array arguments are echoed back as in executeInstanceMethod; the captured output
			// follows.
			if (args!=null)
				marshalArguments(args);
		}
		
		redirectOutput();
	}
				
	/**
	 * With no parameters it returns the public no-argument constructor, or null if there is none.
	 * Otherwise it tries an exact match, then scans public constructors of the same arity whose
	 * parameters all pass compareTypes. None gives null, more than one throws, and exactly one has
	 * its arguments converted in place.
	 */
	private Constructor findConstructor(Class javaClass, Class[] parameters, Object[] args) throws Exception {
		try {
			if (parameters==null) 
				return javaClass.getConstructor();
		}
		catch(NoSuchMethodException ne) {return null;}

		try {
			return javaClass.getConstructor(parameters);
		}
		catch(NoSuchMethodException ne) {
			Constructor[] ctors;
			synchronized (calledCache) {
			ctors = (Constructor[]) allConstructors.get(javaClass.getName());
			if (ctors == null) {
				ctors = javaClass.getConstructors();
				allConstructors.put(javaClass.getName(),ctors);
			}
			}
			
			ArrayList foundCtors = new ArrayList();
			Class[] compare;
			int matches;

			for (int i = 0; i < ctors.length; i++) {
				matches = 0;
				compare = ctors[i].getParameterTypes();
				if (compare.length==parameters.length) {
					for (int j = 0; j<parameters.length; j++ ) {
						if (compareTypes(parameters[j],compare[j])) 
							matches++;
					}
					if (matches==parameters.length)
						foundCtors.add(ctors[i]);
				}
			}
			
			if (foundCtors.size()==0) 
				return null;
				
			if (foundCtors.size()>1)
				throw new Exception("Constructor not found: ambiguous parameter types");
			
			Constructor ctor = (Constructor)foundCtors.get(0);
			compare = ctor.getParameterTypes();
			// Example: an int argument 5 matched to a (long) constructor passes compareTypes, and
			// recastArgument turns Integer 5 into Long 5 in the caller's array.
			for (int i=0; i<compare.length; i++) {
				if (args[i].getClass()!=compare[i])
					args[i] = recastArgument(args[i],compare[i]);
			}
			args = null;
			return ctor;
		}
	}

	/**
	 * Tries an exact getMethod first, but still scans every method of that name, so
	 * overloadHasReturnValue reflects all overloads even when the exact match wins. Null
	 * parameters look up the no-argument method.
	 */
	private Method findMethod(Class javaClass, String methodName, Class[] parameters, Object[] args) throws Exception{

		Method method = null;
		try {
			method = javaClass.getMethod(methodName,parameters);
		}
		catch(NoSuchMethodException e) {}

		int parameterLength = 0;
		if (parameters!=null)
			parameterLength = parameters.length;
		
		Method[] methods;
		synchronized (calledCache) {
		methods = (Method[])allMethods.get(javaClass.getName());
		if (methods==null) {
			methods = javaClass.getMethods();
			allMethods.put(javaClass.getName(),methods);
		}
		}
		
		// Only candidates with the same number of parameters are kept for type comparison.
		ArrayList nameMatches = new ArrayList();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(methodName)) {
				if (!methods[i].getReturnType().getName().equals("void"))
					overloadHasReturnValue = true;
				if (methods[i].getParameterTypes().length==parameterLength)
					nameMatches.add(methods[i]);
			}
		}
		
		if (method!=null) {
			// called method exactly
			return method;
		}
		
		else if (nameMatches.isEmpty()) {
			return null;
		}
		
		else {
		
			// A candidate counts only if every parameter passes compareTypes; a partial match is
			// rejected.
			ArrayList foundMethods = new ArrayList();
			Class[] compare;
			int matches;

			for (int i = 0; i < nameMatches.size(); i++) {
				matches = 0;
				compare = ((Method)nameMatches.get(i)).getParameterTypes();

				for (int j = 0; j<parameterLength; j++ ) {
					if (compareTypes(parameters[j],compare[j])) 
						matches++;
				}

				if (matches==parameterLength)
					// found method where java signature for first parameterLength match 
					// parameters passed
					foundMethods.add(nameMatches.get(i));
			}
				
			nameMatches.clear();
			nameMatches = null;
			method = null;
			compare = null;

			// No match returns null, and the caller reports "Method not found"; two or more
			// matches throw because the call is ambiguous.
			if (foundMethods.isEmpty()) return null;
			
			if (foundMethods.size()==1) {
				// unique
				method = (Method) foundMethods.get(0);
				compare = method.getParameterTypes();
				// Arguments are converted in place, since the caller invokes with the same array.
				// Object parameters are skipped because any value already fits them.
				for (int i=0; i<compare.length; i++) {

					// don't change if compare[i]==java.lang.Object
					if ((compare[i]!=(classObject == null ? (classObject = classForName("java.lang.Object")):classObject))&&(args[i].getClass()!=compare[i]))
						args[i] = recastArgument(args[i],compare[i]);
				}
				args = null;
				return method;
			}

			// if we get here, we have more than one method which matches the java signature
			// so toss an exception
			
			else throw new Exception("Multiple matches found for overloaded method: "+methodName);
		}
	}
	
	
	/**
	 * Converts only the pairs compareTypes accepts: an Integer to Short, Long, Float, Double,
	 * String or Boolean (0 is false, anything else true), and a String to Class via loadClass.
	 * Integer 70000 to short wraps to 4464. Any other pair is returned unchanged.
	 */
	private Object recastArgument(Object arg, Class reqType) throws Exception { 
		if (reqType.isAssignableFrom(arg.getClass())) return arg;
		if (arg.getClass()==(classInteger == null ? (classInteger = classForName("java.lang.Integer")):classInteger))  {
			int val = ((Integer)arg).intValue();
			if ((reqType==(classShort == null ? (classShort = classForName("java.lang.Short")):classShort))||(reqType==short.class)) 
				return new Short((short)val);
			else if ((reqType==(classLong == null ? (classLong = classForName("java.lang.Long")):classLong))||(reqType==long.class))
				return new Long(val);
			else if ((reqType==(classFloat == null ? (classFloat = classForName("java.lang.Float")):classFloat))||(reqType==float.class))
				return new Float(val);
			else if ((reqType==(classDouble == null ? (classDouble = classForName("java.lang.Double")):classDouble))||(reqType==double.class))
				return new Double(val);
			else if (reqType==(classString == null ? (classString = classForName("java.lang.String")):classString))
				return arg.toString();
			else if ((reqType==(classBoolean == null ? (classBoolean = classForName("java.lang.Boolean")):classBoolean))||(reqType==boolean.class)) {
				if (val==0) return false;
				return true;
			}
		}
		else if (reqType==(classClass == null ? (classClass = classForName("java.lang.Class")):classClass))
			return loadClass((String)arg);	
		return arg;
	}
	
	/**
	 * Primitive Class objects are assignable only to themselves, so widening from int is listed
	 * explicitly. The accepted pairs are exactly those recastArgument can convert; int to byte or
	 * char is not among them.
	 */
	private boolean compareTypes(Class arg, Class reqType) {
		// all identical types
		if (reqType.isAssignableFrom(arg))  return true;
		// arg Java base type - reqType any primitive Java type
		if (arg==int.class) 
			if ((reqType==long.class)||(reqType==float.class)||(reqType==double.class)||(reqType==(classInteger == null ? (classInteger = classForName("java.lang.Integer")):classInteger))||(reqType==short.class)||(reqType==(classShort == null ? (classShort = classForName("java.lang.Short")):classShort))||(reqType==(classLong == null ? (classLong = classForName("java.lang.Long")):classLong))||(reqType==(classFloat == null ? (classFloat = classForName("java.lang.Float")):classFloat))||(reqType==(classDouble == null ? (classDouble = classForName("java.lang.Double")):classDouble))||(reqType==(classString == null ? (classString = classForName("java.lang.String")):classString))||(reqType==boolean.class)||(reqType==(classBoolean == null ? (classBoolean = classForName("java.lang.Boolean")):classBoolean))||(reqType==(classObject == null ? (classObject = classForName("java.lang.Object")):classObject))) 
				return true;
		if (arg==(classString == null ? (classString = classForName("java.lang.String")):classString))
			if (reqType==(classClass == null ? (classClass = classForName("java.lang.Class")):classClass))
				return true;
		return false;
	}
	
	/**
	 * Count -1 reads the values in the declared parameter order; any other count reads typed
	 * values. The new object is registered under the peer's oref only after construction succeeds.
	 */
	private void executeConstructor(Constructor ctor, String oref) throws Throwable {
		
		Object obj;
		int numArgs = SysListProxy.getInteger(inMessage.wire);
		Object[] args = null;
		if (numArgs==-1) {
			Class[] parameters = ctor.getParameterTypes();
			args = unmarshalParameters(parameters.length,parameters);
		}
		else args = unmarshalOverloadParameters(numArgs,new Class[numArgs]);
		
		try 
		{
			obj = ctor.newInstance(args);
		}
		catch(InvocationTargetException ie) {
			throw ie.getCause();
		}
		
		// Same cacheDatabase injection as in executeOverloadedMethod, checked on the runtime
		// class.
		try {
			Field fld = obj.getClass().getField("cacheDatabase");
			if( database == null ) {
				connection.setCacheJobID(cacheJobNumber);
			    database = CacheDatabase.getDatabase(connection);
			}
			fld.set(obj,database);
		}
		catch(NoSuchFieldException fe) {}

		SysListProxy.writeHeader(outMessage.wire, MESSAGE_GET_JAVA_PROXY);
		orefRegistry.put(oref, obj);
		redirectOutput();
	}
			
	/**
	 * Reads one value of the field's own type and stores it; for a static field obj may be null.
	 */
	private void executeSetter(Field set, Object obj) throws Exception 
	{
		Object arg = unmarshalParameter(set.getType(),set.getType().getName());
		set.set(obj,arg);
	}

	/**
	 * Wire order matches executeMethod, with the class name where the method name would be. The
	 * oref's class name is recorded before construction, so it remains even if construction fails.
	 */
	private void callConstructor() throws Throwable
	{
		try {
			int count = SysListProxy.getInteger(inMessage.wire);
			if(count>0)
				updateOrefRegistry(count);
			String oref = SysListProxy.getString(inMessage.wire);
			String cacheClassName = SysListProxy.getString(inMessage.wire);

			if(this.logFile != null) logFile.logApi(" >> CALL_JAVA_CONSTRUCTOR");

			Object ctor = findMember(cacheClassName,cacheClassName,FIND_CONSTRUCTOR);				
			orefToClassMap.put(oref,cacheClassName);
			if (ctor instanceof Constructor) {
				executeConstructor((Constructor)ctor,oref);
			}
			else if (ctor instanceof ArrayList) {
				executeOverloadedMethod((ArrayList)ctor,cacheClassName,oref);
			}
			else throw new GatewayException("Constructor not found");
			
			outMessage.send(0);
			if(this.logFile != null) logFile.logApi(" << CALL_JAVA_CONSTRUCTOR");
		} catch( Throwable throwable ) {
				processException( throwable );
		}		
	}
	
	/**
	 * Two stream names map to byte[] and char[]. Otherwise, if the plain name fails, the last '.'
	 * is swapped for '$' to reach a nested class: "a.b.Outer.Inner" becomes "a.b.Outer$Inner".
	 * Only one level is tried, and if both fail the original exception is rethrown.
	 */
	Class loadClass( String cacheClassName ) throws ClassNotFoundException
	{
		Class returnClass;
		// built-in mapping for streams
		if(cacheClassName.equals("%GlobalBinaryStream"))
			return Class.forName( "[B" );
		if(cacheClassName.equals("%GlobalCharacterStream"))
			return Class.forName( "[C" );
		try {
			returnClass = Class.forName( cacheClassName );
		} catch( ClassNotFoundException ex ) { 
			int index = cacheClassName.lastIndexOf('.');
			if ( index == -1 ) 
				throw ex;
			String replacement = cacheClassName.substring(0,index) + "$" + cacheClassName.substring(index+1,cacheClassName.length());
			try {
				returnClass = Class.forName( replacement );
			} catch( ClassNotFoundException exec ) {
				throw ex;
			}
		} 			
		return returnClass;
	}

	private void ping() throws Throwable {
		try {
			if(this.logFile != null) logFile.logApi(" >> PING");
			SysListProxy.writeHeader(outMessage.wire,  MESSAGE_PING);
			outMessage.send(0);
			if(this.logFile != null) logFile.logApi(" << PING");
		} catch( Throwable throwable ) {
			processException( throwable );
		}
	}
	
	private void addToCurrentClasspath() throws Throwable {
		try {
			if(this.logFile != null) logFile.logApi(" >> ADD_TO_CURRENT_CLASSPATH");
			setAdditionalClassPath(null);
			SysListProxy.writeHeader(outMessage.wire,  MESSAGE_ADD_TO_CURRENT_CLASSPATH);
			outMessage.send(0);
			if(this.logFile != null) logFile.logApi(" << ADD_TO_CURRENT_CLASSPATH");
		} catch( Throwable throwable ) {
			processException( throwable );
		}
	}	

	/**
	 * Class.forName loads and initializes the class, so its static initializers run now; a failure
	 * is sent back as an exception.
	 */
	private void loadJavaClass() throws Throwable {
		try {
			String name = SysListProxy.getString(inMessage.wire);

			if(this.logFile != null) logFile.logApi(" >> LOAD_JAVA_CLASS: " + name);
			
			Class.forName(name);
			SysListProxy.writeHeader(outMessage.wire,  MESSAGE_LOAD_JAVA_CLASS);
			outMessage.send(0);
			if(this.logFile != null) logFile.logApi(" << LOAD_JAVA_CLASS");
		} catch( Throwable throwable ) {
			processException( throwable );
		}
	}

	/**
	 * A null array is sent as a data-type list of length -1. Arrays of Java data types get a type
	 * tag and length, then their elements; byte and char contents are appended as raw bytes. Other
	 * arrays become a list of orefs.
	 */
	private void marshalArray(Object returnValue, String arrayType) throws Exception
	{
		if(returnValue == null) {
			SysListProxy.setString(outMessage.wire,"%Library.ListOfDataTypes");
			SysListProxy.setInteger(outMessage.wire,-1);
			return;
		}
		int length = Array.getLength(returnValue);
		String baseType = returnValue.getClass().getComponentType().getName();
	    // The runtime component type wins over the declared name unless the array is Object[]; an
	    // Integer[] is sent as "java.lang.Integer".
	    if (!baseType.equals("java.lang.Object")) arrayType = baseType;
		
		if(TypeMap.isJavaDataType(arrayType))
		{
			if (arrayType.equals("byte")) {
				SysListProxy.setString(outMessage.wire,"%GlobalBinaryStream");
			}
			else if (arrayType.equals("char")) {
				SysListProxy.setString(outMessage.wire,"%GlobalCharacterStream");
			}
			else 
				SysListProxy.setString(outMessage.wire,"%Library.ListOfDataTypes");
			SysListProxy.setInteger(outMessage.wire,length);
		}
		
		// Plain element writes are chosen by type name; a data type that matches none of them is
		// rejected.
		if( arrayType.equals("java.lang.String") )
			for( int i = 0; i < length; ++i )
				SysListProxy.setString(outMessage.wire,((String[]) returnValue)[i]);
		else if( arrayType.equals("int") )
			for( int i = 0; i < length; ++i )
				SysListProxy.setInteger(outMessage.wire,((int[]) returnValue)[i]);
		else if( arrayType.equals("java.lang.Integer") )
			for( int i = 0; i < length; ++i )
				SysListProxy.setIntegerWrapper(outMessage.wire,((Integer[]) returnValue)[i]);
		else if( arrayType.equals("double") )
			for( int i = 0; i < length; ++i ) {
				SysListProxy.setDouble(outMessage.wire,((double[]) returnValue)[i]);
			}
		else if( arrayType.equals("java.lang.Double") )
			for( int i = 0; i < length; ++i )
				SysListProxy.setDoubleWrapper(outMessage.wire,((Double[]) returnValue)[i]);
		else if( arrayType.equals("float") )
			for( int i = 0; i < length; ++i )
				SysListProxy.setFloat(outMessage.wire,((float[]) returnValue)[i]);	
		else if( arrayType.equals("java.lang.Float") )
			for( int i = 0; i < length; ++i )
				SysListProxy.setFloatWrapper(outMessage.wire,((Float[]) returnValue)[i]);	
		else if( arrayType.equals("boolean") )
			for( int i = 0; i < length; ++i )
				SysListProxy.setBoolean(outMessage.wire,((boolean[]) returnValue)[i]);
		else if( arrayType.equals("java.lang.Boolean") )
			for( int i = 0; i < length; ++i )
				SysListProxy.setBooleanWrapper(outMessage.wire,((Boolean[]) returnValue)[i]);
		else if( arrayType.equals("long") )
			for( int i = 0; i < length; ++i )
				SysListProxy.setLong(outMessage.wire,((long[]) returnValue)[i]);
		else if( arrayType.equals("java.lang.Long") )
			for( int i = 0; i < length; ++i )
				SysListProxy.setLongWrapper(outMessage.wire,((Long[]) returnValue)[i]);
		else if( arrayType.equals("short") )
			for( int i = 0; i < length; ++i )
				SysListProxy.setShort(outMessage.wire,((short[]) returnValue)[i]);
		else if( arrayType.equals("java.lang.Short") )
			for( int i = 0; i < length; ++i )
				SysListProxy.setShortWrapper(outMessage.wire,((Short[]) returnValue)[i]);
		else if( arrayType.equals("java.sql.Date") )
			for( int i = 0; i < length; ++i )
				SysListProxy.setSQLDate(outMessage.wire,((java.sql.Date[]) returnValue)[i]);
		else if( arrayType.equals("java.sql.Time") )
			for( int i = 0; i < length; ++i )
				SysListProxy.setSQLTime(outMessage.wire,((java.sql.Time[]) returnValue)[i]);
		else if( arrayType.equals("java.sql.Timestamp") )
			for( int i = 0; i < length; ++i )
				SysListProxy.setSQLTimestamp(outMessage.wire,((java.sql.Timestamp[]) returnValue)[i]);

		else if( arrayType.equals("byte") )
			SysListProxy.concatenate(outMessage.wire,(byte[]) returnValue);
		else if( arrayType.equals("char") )
			SysListProxy.concatenate(outMessage.wire,new String((char[]) returnValue).getBytes());
		else if( TypeMap.isJavaDataType(arrayType) )
			throw new GatewayException("Unsupported base array type: " + arrayType);
		else {
			// getOrefs may send its own JAVA_OBJECT_CREATED message on the same wire, so the reply
			// header is written again here before the object list.
			String[] orefs = getOrefs(arrayType,returnValue,length);
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_EXECUTE_METHOD);
			SysListProxy.setString(outMessage.wire,"%Library.ListOfObjects");
			SysListProxy.setInteger(outMessage.wire,length);
			for( int i = 0; i < length; ++i )
				SysListProxy.setString(outMessage.wire, orefs[i] );
		}
	}

	/**
	 * Reads a type name and length; -1 gives null. Other names are array class names that are
	 * loaded to find the component, so "[I" becomes "int" and "[Ljava.lang.String;" becomes
	 * "java.lang.String". byte and char keep their names.
	 */
	private Object unmarshalArray() throws Exception
	{
		String arrayType;
		Object array;
		int length;
		
		arrayType = SysListProxy.getString(inMessage.wire);
		length = SysListProxy.getInteger(inMessage.wire);

		if( length == -1 ) 
			return null;

		if (!(arrayType.equals("byte"))&&(!(arrayType.equals("char")))) {
			Class c = loadClass(arrayType);
			arrayType = c.getComponentType().getName();
		}
	
		if (arrayType.equals("java.lang.String"))
		{
			String[] sa = new String[length];
			for( int i = 0; i < length; ++i )
				sa[i] = SysListProxy.getString(inMessage.wire);
			array = (Object) sa;
		}
		
		else if( arrayType.equals("int"))
		{
			int[] ia = new int[length];
			for( int i = 0; i < length; ++i )
				ia[i] = SysListProxy.getInteger(inMessage.wire);
			array = (Object) ia;
		}
		
		else  if( arrayType.equals("java.lang.Integer"))
		{
			Integer[] inta = new Integer[length];
			for( int i = 0; i < length; ++i )
				inta[i] = SysListProxy.getIntegerWrapper(inMessage.wire);
			array = (Object) inta;
		}
		
		else if( arrayType.equals("double"))
		{
			double[] da = new double[length];
			for( int i = 0; i < length; ++i )
				da[i] = SysListProxy.getDouble(inMessage.wire);
			array = (Object) da;
		}
		
		else if( arrayType.equals("java.lang.Double"))
		{
			Double[] doubleA = new Double[length];
			for( int i = 0; i < length; ++i )
				doubleA[i] = SysListProxy.getDoubleWrapper(inMessage.wire);
			array = (Object) doubleA;
		}
		
		else if( arrayType.equals("float"))
		{
			float[] fa = new float[length];
			for( int i = 0; i < length; ++i )
				fa[i] = SysListProxy.getFloat(inMessage.wire);
			array = (Object) fa;
		}
		
		else if( arrayType.equals("java.lang.Float"))
		{
			Float[] floatA = new Float[length];
			for( int i = 0; i < length; ++i )
				floatA[i] = SysListProxy.getFloatWrapper(inMessage.wire);
			array = (Object) floatA;
		}
		
		else if( arrayType.equals("boolean"))
		{
			boolean[] ba = new boolean[length];
			for( int i = 0; i < length; ++i )
				ba[i] = SysListProxy.getBoolean(inMessage.wire);
			array = (Object) ba;
		}
		
		else if( arrayType.equals("java.lang.Boolean"))
		{
			Boolean[] booleanA = new Boolean[length];
			for( int i = 0; i < length; ++i )
				booleanA[i] = SysListProxy.getBooleanWrapper(inMessage.wire);
			array = (Object) booleanA;
		}
		
		else if( arrayType.equals("long"))
		{
			long[] la = new long[length];
			for( int i = 0; i < length; ++i )
				la[i] = SysListProxy.getLong(inMessage.wire);
			array = (Object) la;
		}
		
		else if( arrayType.equals("java.lang.Long"))
		{
			Long[] longA = new Long[length];
			for( int i = 0; i < length; ++i )
				longA[i] = SysListProxy.getLongWrapper(inMessage.wire);
			array = (Object) longA;
		}
		
		else if( arrayType.equals("short"))
		{
			short[] sa = new short[length];
			for( int i = 0; i < length; ++i )
				sa[i] = SysListProxy.getShort(inMessage.wire);
			array = (Object) sa;
		}
		
		else if( arrayType.equals("java.lang.Short"))
		{
			Short[] shortA = new Short[length];
			for( int i = 0; i < length; ++i )
				shortA[i] = SysListProxy.getShortWrapper(inMessage.wire);
			array = (Object) shortA;
		}
		
		else if( arrayType.equals("java.sql.Date"))
		{
			java.sql.Date[] dateA = new java.sql.Date[length];
			for( int i = 0; i < length; ++i )
				dateA[i] = SysListProxy.getSQLDate(inMessage.wire);
			array = (Object) dateA;
		}
		
		else if( arrayType.equals("java.sql.Time"))
		{
			java.sql.Time[] timeA = new java.sql.Time[length];
			for( int i = 0; i < length; ++i )
				timeA[i] = SysListProxy.getSQLTime(inMessage.wire);
			array = (Object) timeA;
		}
		
		else if( arrayType.equals("java.sql.Timestamp"))
		{
			java.sql.Timestamp[] timestampA = new java.sql.Timestamp[length];
			for( int i = 0; i < length; ++i )
				timestampA[i] = SysListProxy.getSQLTimestamp(inMessage.wire);
			array = (Object) timestampA;
		}
		
		else if( arrayType.equals("byte"))
		{
		  	  // A zero-length byte or char array arrives as null, not as an empty array.
		  	  if (length == 0) return null;
			  byte[] ba = SysListProxy.getByteArray(inMessage.wire,length);
			  array = (Object) ba;
		}
		
		else if( arrayType.equals("char"))
		{
			if (length == 0) return null;
			byte[] bytea = SysListProxy.getByteArray(inMessage.wire,length);
			// The bytes are decoded with the platform default charset before becoming chars.
			array = (Object) (new String(bytea)).toCharArray();
		}
		
		else if( !TypeMap.isJavaDataType(arrayType) )
		{
			// Object elements arrive as orefs; an oref that is not registered leaves a null
			// element.
			Class c = loadClass(arrayType);
			array = Array.newInstance(c, length);
			for( int i = 0; i < length; ++i )
				Array.set(array,i,orefRegistry.get(SysListProxy.getString(inMessage.wire)));
		}
		else
			throw new GatewayException("Unsupported base array type: " + arrayType);
			
		return array;
	}

	/**
	 * Linear scan comparing by identity (==), so an equal but distinct object gets its own oref;
	 * the cost grows with the number of registered objects.
	 */
	private String orefRegistryLookup(Object value) {
		Object key;
		Iterator itr = orefRegistry.keySet().iterator();
		while (itr.hasNext()) {
			key = itr.next();
			if (orefRegistry.get(key)==value) return (String)key;
		}
		return null;
	}
	
	/**
	 * Known objects reuse their orefs. Unknown ones are announced in a single JAVA_OBJECT_CREATED
	 * message, and the peer's answer supplies that many orefs, which fill the empty slots in
	 * order. With 3 elements and element 1 already known, the two new orefs go to slots 0 and 2.
	 */
	private String[] getOrefs(String arrayType, Object returnValue, int length) throws Exception {
		Object value;
		int i = 0;
		int j = 0;
		String[] retValue = new String[length];
		ArrayList unregisteredObjects = new ArrayList();
		String newOref;
		
		// to reduce trips to server return known orefs and unknown objects to 
		// server
		
		for (;i<length;i++) {
			value = Array.get(returnValue,i);
			newOref = orefRegistryLookup(value);
			if (newOref!=null) {
				retValue[i] = newOref;
			}
			else unregisteredObjects.add(value);
		}
		
		if (unregisteredObjects.isEmpty()) return retValue;
			
		SysListProxy.writeHeader(outMessage.wire,  MESSAGE_JAVA_OBJECT_CREATED);
		SysListProxy.setInteger(outMessage.wire,unregisteredObjects.size());
		SysListProxy.setString(outMessage.wire, TypeMap.getCacheClassName(arrayType));
		
		outMessage.send(0);
		
		// The answer's header is read but its code is not checked; the orefs follow directly.
		inMessage.readHeader();
		for( i = 0; i < unregisteredObjects.size(); ++i ) {
			String oref = SysListProxy.getString(inMessage.wire);
			orefRegistry.put(oref, unregisteredObjects.get(i));
			orefToClassMap.put(oref,arrayType);
			while (retValue[j] != null) j++;
			retValue[j] = oref;
		}
		return retValue;
	}
	
	/**
	 * Single-object version of getOrefs. After registering the new oref, it starts the
	 * EXECUTE_METHOD reply again and writes the type, so the caller's oref follows that type.
	 */
	private String getOref(String type, Object value) throws Exception {
		String newOref = orefRegistryLookup(value);
		if (newOref!=null) return newOref;
		
		SysListProxy.writeHeader(outMessage.wire,  MESSAGE_JAVA_OBJECT_CREATED);
		SysListProxy.setInteger(outMessage.wire,1);
		SysListProxy.setString(outMessage.wire, TypeMap.getCacheClassName(type));
		
		outMessage.send(0);
		inMessage.readHeader();
		String oref = SysListProxy.getString(inMessage.wire);
		orefRegistry.put(oref, value);
		orefToClassMap.put(oref,type);
		SysListProxy.writeHeader(outMessage.wire, MESSAGE_EXECUTE_METHOD);
		SysListProxy.setString(outMessage.wire,type);
		return oref;
	}

	/**
	 * Sends the full stack trace text as an EXCEPTION_RAISED reply so the peer can raise it. If
	 * sending fails, a GatewayException with the original message escapes, and run's outer catch
	 * then ends the loop.
	 */
	void processException(Throwable e) throws Exception {
		try {
			ByteArrayOutputStream bf = new ByteArrayOutputStream();
			PrintStream p = new PrintStream(bf);
			e.printStackTrace(p);
			SysListProxy.writeHeader(outMessage.wire, JavaGateway.MESSAGE_EXCEPTION_RAISED);
			SysListProxy.setString(outMessage.wire, bf.toString());
			outMessage.send(0);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			throw new GatewayException(e.getMessage());
		}
	}

	
	/**
	 * Maps class c and returns every dependency not excluded, keyed and valued by class name, so
	 * the map works as a set. It relies on exclusions having been set by generateClasses.
	 */
	HashMap getDependencies(Class c) throws Exception {
		
		Set dependencySet = new HashSet();
		HashMap dependencyMap = new HashMap();
			
		JavaCacheClassMapper jcClassMapper = new JavaCacheClassMapper();
		jcClassMapper.ignoreNestedGenerics();
		jcClassMapper.setDefaultReplacement('$', "d");
		jcClassMapper.setDefaultReplacement('_', "u");
		jcClassMapper.setDefaultAccessLevel(java.lang.reflect.Modifier.PUBLIC);
		
		jcClassMapper.mapClass(c);
		jcClassMapper.addExclusions(getExclusions());
		
		dependencySet.addAll(jcClassMapper.getDependencies(true));
		
		String clName;
		Iterator iter = dependencySet.iterator();
		while (iter.hasNext()) {
			clName = ((Class)iter.next()).getName();
			if (!exclude(clName))			
				dependencyMap.put(clName,clName);
		}
		return dependencyMap;
	}

	/**
	 * Uses the modification time of the file that holds the class. For a jar resource, the path
	 * "file:/x.jar!/a/B.class" is cut at '!' and the "file:" prefix removed, giving "/x.jar". Any
	 * failure yields the string for Timestamp(0).
	 */
	private String getClassLastCompiled(String className, String cacheClassName){
		
		String lastModStr = null;
		try {
			URL u = loadClass(className).getResource(cacheClassName+".class");
			String pathname = u.getPath();
			String[] array = pathname.split("!");
			if (array.length>1) pathname = array[0].substring(5,array[0].length());
			File f = new File(pathname);
			lastModStr = new Timestamp(f.lastModified()).toString();
		}
		catch(Exception e) {
			lastModStr = new Timestamp(0).toString();
		}
		return lastModStr;

	}
	
	/**
	 * Asks the peer for the timestamp it stored for the class and expects a GET_TIMESTAMP reply.
	 * Equal strings return null, meaning up to date; otherwise the local timestamp is returned.
	 * The comparison is exact, so both sides must use the Timestamp.toString format.
	 */
	String upToDate(String className, String cacheClassName) throws Exception {
		
		String lastModStr = getClassLastCompiled(className,cacheClassName);
		SysListProxy.writeHeader(outMessage.wire,  MESSAGE_GET_TIMESTAMP);
		SysListProxy.setString(outMessage.wire, TypeMap.getCacheClassName(className));
		outMessage.send(0);
		int msgType = inMessage.readHeader();
		if (msgType!=GET_TIMESTAMP )
			throw new GatewayException("Invalid timestamp for class: " + className);
		String timestamp = SysListProxy.getString(inMessage.wire);
		if (lastModStr.equals(timestamp)) return null;
		return lastModStr;
	}
	
	/**
	 * Each value is preceded by its type name, resolved through TypeMap first and loadClass
	 * second. The caller's parameters array is filled in place for the later signature match.
	 */
	private Object[] unmarshalOverloadParameters(int numArgs, Class[] parameters) throws Exception {
		Class c;
		Object[] args = new Object[numArgs];
		for (int i=0; i<numArgs; i++) {
			String cacheClassName = SysListProxy.getString(inMessage.wire);
			c = TypeMap.getJavaClass(cacheClassName);
			if (c==null) 
				c = loadClass(cacheClassName);
			parameters[i] = c;
			args[i] = unmarshalParameter(c,c.getName());	
		}
		return args;
	}


	/**
	 * Uses the declared parameter types, so no type names are read from the wire.
	 */
	private Object[] unmarshalParameters(int numArgs, Class[] parameters) throws Exception {
		Object[] args = new Object[numArgs];
		for (int i=0; i<numArgs; i++) 
			args[i] = unmarshalParameter(parameters[i],parameters[i].getName());	
		return args;
	}
	
	/**
	 * Reads one value shaped by its Java type. Primitives come back boxed, as reflection requires.
	 * A byte takes the first element read, and a char the first character of a string, so an empty
	 * string raises an index exception.
	 */
	private Object unmarshalParameter(Class c, String typeName) throws Exception {
		if (c.isArray())
			return unmarshalArray();
		else {
			if (typeName.equals("boolean")) 
				return SysListProxy.getBooleanWrapper(inMessage.wire);
			else if (typeName.equals("java.lang.Boolean")) 
				return SysListProxy.getBooleanWrapper(inMessage.wire);
			else if (typeName.equals("byte")) {
				byte[] bytea = SysListProxy.getByte(inMessage.wire);
				return new Byte(bytea[0]);
			}
			else if (typeName.equals("double")) 
				return SysListProxy.getDoubleWrapper(inMessage.wire);
			else if (typeName.equals("java.lang.Double")) 
				return SysListProxy.getDoubleWrapper(inMessage.wire);
			else if (typeName.equals("float")) 
				return SysListProxy.getFloatWrapper(inMessage.wire);
			else if (typeName.equals("java.lang.Float")) 
				return SysListProxy.getFloatWrapper(inMessage.wire);
			else if (typeName.equals("int")) 
				return SysListProxy.getIntegerWrapper(inMessage.wire);
			else if (typeName.equals("java.lang.Integer")) 
				return SysListProxy.getIntegerWrapper(inMessage.wire);
			else if (typeName.equals("long")) 
				return SysListProxy.getLongWrapper(inMessage.wire);
			else if (typeName.equals("java.lang.Long")) 
				return SysListProxy.getLongWrapper(inMessage.wire);
			else if (typeName.equals("char")) {
				char[] chars = SysListProxy.getString(inMessage.wire).toCharArray();
				return new Character(chars[0]);
			}
			else if (typeName.equals("short")) 
				return SysListProxy.getShortWrapper(inMessage.wire);
			else if (typeName.equals("java.lang.Short")) 
				return SysListProxy.getShortWrapper(inMessage.wire);
			else if (typeName.equals("java.lang.String"))
				return SysListProxy.getString(inMessage.wire);
			else if (typeName.equals("java.lang.StringBuffer"))
				return new StringBuffer(SysListProxy.getString(inMessage.wire));
			else if (typeName.equals("java.sql.Date"))
				return SysListProxy.getSQLDate(inMessage.wire);
			else if (typeName.equals("java.sql.Time"))
				return SysListProxy.getSQLTime(inMessage.wire);
			else if (typeName.equals("java.sql.Timestamp"))
				return SysListProxy.getSQLTimestamp(inMessage.wire);
			else {
				// Any other type arrives as an oref. A registered oref yields its object; an
				// unregistered one is passed on as the plain string.
				String oref = SysListProxy.getString(inMessage.wire);
				Object obj = orefRegistry.get(oref);
				if (obj==null)
					return oref;
				return obj;
			}
		}	
	}
	
	/**
	 * For Java data types it writes the peer's type tag, then the value. Arrays go to
	 * marshalArray. Any other value writes the mapped type name (the Java name is used for the
	 * oref when no mapping exists), then null or an oref, which may first ask the peer to create
	 * one.
	 */
	private void marshalReturnValue(Class returnType, Object returnValue) throws Exception
	{
		String typeName = returnType.getName();
		
		if ((returnValue!=null)&&(typeName.equals("java.lang.Object"))&&(!Proxy.isProxyClass(returnValue.getClass())))
			typeName = returnValue.getClass().getName();
		
		if(TypeMap.isJavaDataType(typeName))
		{
			String cacheTypeName = (String) cacheTypes.get(typeName);
			SysListProxy.setString(outMessage.wire,cacheTypeName);
		}
		
		if (typeName.equals("int")) 
			SysListProxy.setIntegerWrapper(outMessage.wire, (Integer) returnValue);
		else if (typeName.equals("double"))
			SysListProxy.setDoubleWrapper(outMessage.wire,(Double) returnValue);
		else if (typeName.equals("float"))
			SysListProxy.setFloatWrapper(outMessage.wire, (Float) returnValue);
		else if (typeName.equals("boolean"))
			SysListProxy.setBooleanWrapper(outMessage.wire, (Boolean) returnValue);
		else if (typeName.equals("short"))
			SysListProxy.setShortWrapper(outMessage.wire, (Short) returnValue);
		else if (typeName.equals("long"))
			SysListProxy.setLongWrapper(outMessage.wire, (Long) returnValue);
		else if (typeName.equals("java.lang.String"))
			SysListProxy.setString(outMessage.wire, (String) returnValue);
		else if (typeName.equals("java.lang.Integer"))
			SysListProxy.setIntegerWrapper(outMessage.wire, (Integer) returnValue);
		else if (typeName.equals("java.lang.Boolean"))
			SysListProxy.setBooleanWrapper(outMessage.wire, (Boolean) returnValue);
		else if (typeName.equals("java.lang.Double"))
			SysListProxy.setDoubleWrapper(outMessage.wire, (Double) returnValue);
		else if (typeName.equals("java.lang.Float"))
			SysListProxy.setFloatWrapper(outMessage.wire, (Float) returnValue);
		else if (typeName.equals("java.lang.Long"))
			SysListProxy.setLongWrapper(outMessage.wire, (Long) returnValue);
		else if (typeName.equals("java.lang.Short"))
			SysListProxy.setShortWrapper(outMessage.wire, (Short) returnValue);
		else if (typeName.equals("java.sql.Date"))
			SysListProxy.setSQLDate(outMessage.wire,(Date) returnValue);
		else if (typeName.equals("java.sql.Time"))
			SysListProxy.setSQLTime(outMessage.wire,(Time) returnValue);
		else if (typeName.equals("java.sql.Timestamp"))
			SysListProxy.setSQLTimestamp(outMessage.wire,(Timestamp) returnValue);
		else if (typeName.equals("byte")) {
		 // A byte is sent as a one-element array.
		 byte[] returnBytes = new byte[1];
		 returnBytes[0] = ((Byte) returnValue).byteValue();
		 SysListProxy.setByte(outMessage.wire,returnBytes);
		}	
		else if (typeName.equals("char"))
			 SysListProxy.setString(outMessage.wire, ((Character) returnValue).toString());
		else if( returnType.isArray() )
			marshalArray(returnValue, typeName);	
		else
		{
			String cacheTypeName;
			
			// map a JMS message to its specific message type
			if( (returnValue != null) && (typeName.equals("javax.jms.Message") ) )
				typeName = JMSGateway.getSpecificMessageType(returnValue.getClass());
			
			cacheTypeName = (String) cacheTypes.get(typeName);
				
			SysListProxy.setString(outMessage.wire,cacheTypeName);
			if( returnValue == null ){
				SysListProxy.setString(outMessage.wire,null);
			} else {
				if (cacheTypeName==null || cacheTypeName.equals("")) 
					cacheTypeName = typeName;
				SysListProxy.setString(outMessage.wire, getOref(cacheTypeName,returnValue));
			}
		}	
	}
	
	/**
	 * Prefix test: with "java." excluded, "java.util.List" is skipped but "javax.x" is not.
	 */
	boolean exclude(String name) {
		for (int i = 0; i < exclusions.size(); i++) {
			if (name.startsWith((String)exclusions.get(i)))
				return true;	
		}
		return false;
	}
	
	private ArrayList getExclusions() {
		return exclusions;
	}
	
	/**
	 * The JDBC gateway is created on the first request and kept for the session; the helper reads
	 * the request and writes the reply itself.
	 */
	private void getJDBCGatewayMessage() throws Exception {
		// initialize, for first request only
		if (jdbcGateway == null) 
			jdbcGateway = new com.selberix.jdbcgateway.JDBCGateway();
		
		try {
			JDBCGatewayHelper.processMessage(jdbcGateway,inMessage.wire,outMessage, logFile);
		}
		catch(Exception e) {
			processException(e);
		}
	}
	
	/**
	 * Appends exactly two entries, captured stdout then stderr, each undefined when redirect is
	 * off or nothing was written. When redirect is on, setRedirect must already have created the
	 * streams.
	 */
	void redirectOutput() throws Exception
	{
		// Try to catch for output writen to stream
		if( (disableOutputRedirect) 
				|| (!outputRedirect.wasWrittenTo())) {
			SysListProxy.setUndefined(outMessage.wire);
		}
		else {
			SysListProxy.setString(outMessage.wire, outputRedirect.getWire());
		}
		
		if( (disableOutputRedirect) 
				|| (!errorRedirect.wasWrittenTo())) {
			SysListProxy.setUndefined(outMessage.wire);
		}
		else {
			SysListProxy.setString(outMessage.wire, errorRedirect.getWire());
		}
	}	
	
	private void setRedirect() throws Exception
	{
		// With redirect off, no capture streams are created and redirectOutput never touches them.
		if( disableOutputRedirect ) return;
		
		outputRedirect = new JGPrintStream();
		originalOuputStream = System.out;
		
		errorRedirect = new JGPrintStream();
		originalErrorStream = System.err;
		// Only what this session's thread prints goes to its streams, so sessions keep apart.
		JGThreadPrintStream.capture(outputRedirect, errorRedirect);
	}

	/**
	 * These Class fields are filled lazily by the "field == null ? (field = classForName(...)) :
	 * field" expressions; a repeated fill stores the same Class object.
	 */
	static Class classURL;

	static Class classURLClassLoader;

	static Class classObject;

	static Class classInteger;

	static Class classShort;

	static Class classLong;

	static Class classFloat;

	static Class classDouble;

	static Class classString;

	static Class classBoolean;

	static Class classClass;

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError with the cause
	 * attached, so the lookup can sit inside those expressions.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
		}
	}
}
