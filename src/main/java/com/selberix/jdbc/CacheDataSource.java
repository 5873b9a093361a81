package com.selberix.jdbc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * A factory for connections to a Cache data source. An object that implements the <code>DataSource</code> interface 
 * will typically be registered with a naming service that is based on the Java™ Naming and Directory Interface (JNDI) 
 * API. A driver that uses a <code>DataSource</code> object to manage its database connections is a more portable way 
 * of getting a connection than the <code>DriverManager</code> is.
 * The DataSource interface is implemented by a driver vendor. There are different types of values that 
 * implement the DataSource: <br>
 * - <code>CacheDataSource</code>: This is a basic data source that provides or gets a connection to the physical 
 *   data source. Basic means that it does not support connection pooling or distributed transactions.<br>
 * - <code>CacheConnectionPoolDataSource</code>. This is a data source that provides support for connection pooling.<br>
 * A <code>DataSource</code> object has properties that can be modified when necessary.<br>
 * Applications can use underlying value CacheDataSource transparently through a naming service which supports the 
 * JNDI API. <br>
 * An example that uses JNDI API :
 * <pre>
 * Context ctx;
 *  
 * // creating a data source
 * CacheDataSource ds = new CacheDataSource();
 *  
 * // storing your ds in a directory store
 * Hashtable h = new Hashtable();
 * h.put(Context.INITIAL_CONTEXT_FACTORY,
 *   “com.ibm.jndi.LDAPCtxFactory”);
 *  
 * ctx = new InitialContext(h);
 *  
 * ctx.bind(“cn=SimpleExpressDS”, ds);
 * 
 * // client accessing a DataSource through a naming service
 * Hashtable h = new Hashtable();
 * h.put(Context.INITIAL_CONTEXT_FACTORY,
 *      “com.ibm.jndi.LDAPCtxFactory”);
 *  
 * Context ctx = 
 *               new InitialContext(h);
 *  
 * CacheDataSource ds = (CacheDataSource) ctx.lookup (“cn=SimpleExpressDS”);
 *  
 * conn = ds.getConnection(“user”, “password”);
 * 
 * </pre>
 * 
 * The following properties can be used to describe to the <code>DataSource</code> object how 
 * to establish a connection to the Cache database.
 *<ul>	<li>description - description of the DataSource, for example: "DataSource for billing application"</li>
 *	<li>eventClass - optional name of a class, subclassed from EventBase,
 *		responsible for monitoring events that occur on the physical connection
 *		</li>
 *	<li>loginTimeout - specifies the maximum time to wait while trying to 
 *		connect to a data source</li>
 *</ul>
 */
public  class CacheDataSource implements DataSource {
    /**
     * Loaded once for the class by the static block. A load failure is only printed, and the field
     * stays null.
     */
    static CacheDriver 	driver;

    /**
     * Empty rather than null, because the no-argument getConnection passes these values through.
     */
    private String			password    = "";
    private String			user        = "";
    private String			database    = null;
    private String			server      = null;
    private String			IPv6address = null;
    private String			url			= null;
    private int				port        = 1972;
    private PrintWriter		logStream   = null;
    private String			dataSource  = null;
    private String			description = null;
    /**
     * Kept non-null: both the setter and URL parsing store a string, never null.
     */
    private String			eventClass  = "";
    private int				loginTimeout= 0;	
    private boolean 		nodelay     = true;
	private int			securityLevel = 0;
	private String 		principalName = null;
	private String 		sSLConfigName = null;
	private String keyRecoveryPassword= null;
	/**
	 * Only stored and returned here. The default is read uncommitted.
	 */
	private int isolationLevel=java.sql.Connection.TRANSACTION_READ_UNCOMMITTED;

    static {
        if (driver == null)
            try {
                // The driver is created reflectively by its fully qualified name.
                driver = (CacheDriver) Class.forName("com.selberix.jdbc.CacheDriver").newInstance();
            } catch (Exception e) { e.printStackTrace(); }
    }

/**
 * Creates a connection to the Cache data source using default username and password.
 * @return Connection  Connection
 * @exception SQLException  when an error occurs in creation the Statement
 */
    public synchronized Connection getConnection() throws SQLException {
        return getConnection(user,password);
    }

/**
 * Creates a connection to the Cache data source.
 * @param user   username
 * @param pass   password
 * @return Connection  Connection
 * @exception SQLException  when an error occurs in creation the Statement
 */
    public synchronized Connection getConnection(String user, String pass) throws SQLException {
        // Called for its side effect: it builds and caches url when unset. Once cached, later
        // calls to setServerName, setPortNumber or setDatabaseName do not change it.
        getURL();
        // A pool data source hands out connections through the driver's pool manager. Every other
        // data source opens a new connection on each call.
        if (this instanceof CacheConnectionPoolDataSource)
            return driver.CPManager.lookup((CacheConnectionPoolDataSource) this, user, pass).getConnection();
        else
            return new CacheConnection(this, user, pass, null);
    }
/**
 * Returns the PrintWriter object.
 * @exception 
 */
    public synchronized PrintWriter getLogWriter() {
        return logStream;
    }
/**
 * setLogWriter - sets the output of trace information.
 * @param out   - a PrintWriter object; for example:  <code>new PrintWriter(new FileOutputStream ("trace.txt))</code>.
 *                If <code>out</code> is NULL no tracing information will be generated.
 * @exception 
 */
    public synchronized void setLogWriter(PrintWriter out) {
        this.logStream = out;
    }
/**
 * Sets the loginTimeout property to the time in seconds specifying the requested timeout
 * value for the connection request.
 * @param seconds
 * @exception 
 */
    public synchronized void setLoginTimeout(int seconds) {
        this.loginTimeout = seconds;
    }
/**
 * Returns the <code>loginTimeout</code> property.
 * @exception 
 */
    public synchronized int getLoginTimeout() {
        return loginTimeout;
    }
/** 
 * Sets the logical name of the database to which this DataSource object represents a connection.
 * @param dbName
 */
    public synchronized void setDatabaseName(String dbName) {
        this.database = dbName;
    }
/**
 * Returns the databaseName.
 */
    public synchronized String getDatabaseName() {
        return database;
    }
/** Sets the name of this DataSource.
 */
    public synchronized void setDataSourceName(String dataSourceName) {
        this.dataSource = dataSourceName;
    }
/** Returns the DataSourceName
 */
    public synchronized String getDataSourceName() {
        return dataSource;
    }
/** Set the description of this DataSource to be <code>desc</code>.
 */
    public synchronized void setDescription(String desc) {
        this.description = desc;
    }
/** Returns the description for this DataSource.
 */
    public synchronized String getDescription() {
        return description;
    }
/** 
 * Sets the password to use to connect (if required) to this DataSource.
 * @param password
 */
    public synchronized void setPassword(String password) {
        this.password = password;
    }
/**
 * Returns the password to use to connect to this DataSource.
 * @return   password value.
 */
    public synchronized String getPassword() {
        return password;
    }
/** 
 * Sets the number of the port at which server is accepting connections.
 * If the port value is not set, default value of 1972 will be used to connect.
 * @param port
 */
    public synchronized void setPortNumber(int port) {
        this.port = port;
    }
/**
 * Returns the port number.
 * @return port value (default value is 1972).
 */
    public synchronized int getPortNumber() {
        return port;
    }
/** 
 * Sets the name of a DBMS Server to which the datasource will connect.
 * @param server
 */
    public synchronized void setServerName(String server) {
        this.server = server;
    }
/**
 * Returns the DBMS Server to which the datasource will connect.
 * @return   serverName value.
 */
    public synchronized String getServerName() {
        return server;
    }
/** 
 * Sets the name of an IPv6 address of the DBMS Server to which the datasource will connect.
 * @param value
 */
    public synchronized void setIPv6ServerAddress(String value) {
        this.IPv6address = value;
    }
/**
 * Returns the IPv6 address of the server to which the datasource will connect.
 * @return   IPv6address value.
 */
    public synchronized String getIPv6ServerAddress() {
        return IPv6address;
    }
/** 
 * Sets the username to use to connect (if required) to this DataSource.
 * @param user
 */
    public synchronized void setUser(String user) {
        this.user = user;
    }
/**
 * Returns the user to use to connect to this DataSource.
 * @return   user value.
 */
    public synchronized String getUser() {
        return user;
    }
/**
 * Sets the value for the <code>eventClass</code> property.
 * @param eventClass
 */
    public synchronized void setEventClass(String eventClass) {
        this.eventClass = eventClass;
        // Null is stored as "" so the field is never null.
        if (this.eventClass == null) this.eventClass = "";
    }
/**
 * Returns the eventClass value.
 * @return eventClass value
 */
    public synchronized String getEventClass() {
        return eventClass;
    }
/**
 * Sets a value for the <code>URL</code> property.
 * @param url
 */
    public synchronized void setURL(String url) throws SQLException {
        String s, h;
        int i, j;
        // The prefix check is case-sensitive.
        if (!url.startsWith("jdbc:Cache://"))
            throw new SQLException("Invalid URL: " + url, "S1000");
        h = url.substring(13);
        // The query part is removed, and any credentials in it are applied, before the host is
        // parsed.
        h = parseCredentials(h);
        // Bracketed form for IPv6, for example "[::1]:1972/USER". Both the port and a following
        // slash are required.
        if (h.startsWith("[")) {
            i = h.indexOf("]");
            if (i == -1)
                throw new SQLException("Invalid URL: " + url, "S1000");
            this.IPv6address = h.substring(1, i);
            s = h.substring(i+1);
            if (!s.startsWith(":"))
                throw new SQLException("Invalid URL: " + url, "S1000");
            s = s.substring(1);
            i = s.indexOf("/");
            if (i == -1)
                throw new SQLException("Invalid URL: " + url, "S1000");
        } else {
            // Host form, for example "localhost:1972/USER". A missing colon is rejected.
            i = h.indexOf(":");
            if (i == -1)
                throw new SQLException("Invalid URL: " + url, "S1000");
            this.server = h.substring(0,i);
            s = h.substring(i+1);
            i = s.indexOf("/");
            if (i == -1) {
                port = Integer.parseInt(s);
                this.url = url;
                return;
            }
        }
        // A non-numeric port throws NumberFormatException, not SQLException.
        port = Integer.parseInt(s.substring(0,i));
        s = s.substring(i+1);
        // The rest reads database[/logfile[:eventClass[:nodelay]]], for example
        // "USER/trace.txt:MyEvents:false".
        j = s.indexOf("/");
        if (j == -1) {
            this.database = s;
            // A URL without a log segment drops any log writer set earlier.
            this.logStream = null;
            this.url = url;
            return;
        }
        this.database = s.substring(0,j);
        s = s.substring(j+1);
        // The log file name ends at its first colon.
        j = s.indexOf(":");
        if (j == -1) {
            setLogStream(s);
            this.url = url;
            return;
        }
        setLogStream(s.substring(0,j));
        parseExtension(s.substring(j+1));
        this.url = url;
    }
/**
 * Returns the value of a <code>URL</code> property.
 * @return a string representation of a <code>URL</code> property value.
 */
    public synchronized String getURL() {
        // Built only when no URL was set or parsed, and then kept.
        if (url == null) {
            if (server != null)
                this.url  = "jdbc:Cache://" + server + ":" + port + "/" + database;
            else
                this.url  = "jdbc:Cache://[" + IPv6address + "]:" + port + "/" + database;
        }
        return url;
    }
//	Extended CacheDataSource methods 
/// setNodelay() and getNodelay()
/**
 * Sets TCP/IP connection attribute.
 * The actual call to the underlying TCP/IP 
 * protocol is <code>setTcpNoDelay()</code> with <code>java.net.Socket</code>
 * @param nodelay
 */
    public synchronized void setNodelay(boolean nodelay)       { this.nodelay = nodelay; }
/**
 * Returns the TCP/IP connection attribute.
 * The actual call to the underlying TCP/IP 
 * protocol is <code>getTcpNoDelay()</code> on <code>java.net.Socket</code>
 * @return nodelay value
 */
    public synchronized boolean getNodelay()                   { return nodelay; }

/**
 * servicePrincipalName property: name associated to the service principal when the connection is done with
 * Kerberos authentication. *
 * @param: servicePrincipalName
 */

public synchronized void setServicePrincipalName(String servicePrincipalName)
{
    this.principalName = servicePrincipalName;
}
public synchronized String getServicePrincipalName() { return principalName; }

/**
 * connectionSecurityLevel property: integer value that defines the security level required for the connection.
 */

public synchronized void setConnectionSecurityLevel(int connectionSecurityLevel)
{
    this.securityLevel = connectionSecurityLevel;
}

public synchronized int getConnectionSecurityLevel() { return securityLevel; }

/**
 * SSLConfigurationName property: String value that defines the specific configuration of SSL to be used
 * by the connection. The configuration is specified in the Cache Security section when a settings needed to use the Configuration 
 * in the connection are established.
 */

public synchronized void setSSLConfigurationName(String sSLConfigurationName)
{
    this.sSLConfigName = sSLConfigurationName;
}

public synchronized String getSSLConfigurationName() { return sSLConfigName; }
/**
 * keyRecoveryPassword property: String value that defines password to decipher the encryption key used in 
 * connections with SSL enabled.
 */

public synchronized void setKeyRecoveryPassword(String keyRecoveryPassword)
{
    this.keyRecoveryPassword = keyRecoveryPassword;
}

public synchronized String getKeyRecoveryPassword() { return keyRecoveryPassword; }

    
/** Sets the file to which trace output is written; an existing file is replaced.
 */
    public synchronized void setLogFile(String name) throws SQLException {
        setLogStream(name);
    }

    private synchronized void setLogStream(String name) throws SQLException {
        // A null or empty name turns tracing off.
        if ((name == null) || (name.equals(""))) {
            this.logStream = null;
            return;
        }
        try {
            File f = new File(name);
            // The file is deleted first, so the append-mode open starts it empty. Autoflush is on,
            // so each println is written immediately.
            f.delete();
            this.logStream = new PrintWriter(new FileOutputStream(f,true), true);
        } catch (Exception e) {
            // Any failure, including a failed open, is reported under SQLState S1000.
            throw new SQLException("Invalid log file name: " + name, "S1000");
        }
    }
public synchronized int getDefaultTransactionIsolation()
{
	return isolationLevel;
}
public synchronized void setDefaultTransactionIsolation(int level)
{
	isolationLevel= level;
}
    private void parseExtension(String extension) {
        int i;

        i = extension.indexOf(":");
        if (i == -1) {
            // Without a colon, the whole extension is the event class name.
            eventClass = extension;
            return;
        }
        this.eventClass = extension.substring(0,i);
        extension = extension.substring(i+1);
        // Only "false", in any case, turns nodelay off. Any other value leaves the current
        // setting.
        if (extension.equalsIgnoreCase("false")) this.nodelay = false;
    }

    private String parseCredentials(String url) {
        String s, user, password = null;
        int i;

        // Credentials follow "?", for example "host:1972/USER?username=u&password=p".
        i = url.indexOf("?");
        // With no "?", the URL is returned unchanged and the credentials are untouched.
        if (i == -1) return url;
        s = url.substring(i+1);
        url = url.substring(0, i);
        i = s.indexOf("username=");
        // A query without "username=" is dropped and the credentials stay as they were.
        if (i == -1) return url;
        t:
        {
            // 9 is the length of "username=". The user runs up to "&password=", or to the end of
            // the string.
            s = s.substring(i+9);
            i = s.indexOf("&password=");
            if (i == -1) {
                user = s;
                // No password given, so the labelled block is left and the current password is
                // kept.
                break t;
            }
            user = s.substring(0,i);
            // 10 is the length of "&password=". Everything after it, including any further
            // parameters, becomes the password.
            password = s.substring(i+10);
        }
        this.user = user;
        // The user is always replaced once "username=" is present; the password only when given.
        if (password != null) this.password = password;
        return url;
    }


	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		throw new java.sql.SQLFeatureNotSupportedException("No parent logger");
	}

	public boolean isWrapperFor(Class iface) throws SQLException {
		return iface.isInstance(this);
	}

	public Object unwrap(Class iface) throws SQLException {
		// Unwrapping only ever returns this object itself.
		if (iface.isInstance(this))
			return this;
		else
			throw new SQLException("Receiver not a wrapper");
	}

}
