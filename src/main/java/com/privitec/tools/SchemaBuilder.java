package com.privitec.tools;

import com.selberix.objects.CacheException;
import com.privitec.tools.objects.Persister;
import com.privitec.tools.objects.SchemaBuilderConfigurator;
import com.privitec.tools.objects.common.Messages;
import com.privitec.tools.objects.common.PersisterProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class is a main persister class that drive all persistence operations. It
 * must be created using properties that describe how to persister will work.
 *
 */
public class SchemaBuilder {

	/** Database connection */
	private Connection mCon;

    /** Effective properties*/
    PersisterProperties mPersisterProperties;

    /** Ormprovider, one of "annotations", "hibernate" or "default" */
    private String mOrmProvider;

    /** Generating Java Projection with generation type msg */
    private static final String GENERATING_JAVA_PROJECTION_WITH_GENERATION_TYPE =
        Messages.getString("SchemaBuilder.GENERATION");
    
    
    /** IN_DIR message */
    private static final String IN_DIR = 
        Messages.getString("SchemaBuilder.IN_DIR");
    
    /** Space String in messages */
    private static final String WORD_SEP = " ";
    
    /** Message for a config file that cannot be opened */
    private static final String FILE_DOES_NOT_EXIST_WHERE_FILE_NAME_IS = Messages.getString("SchemaBuilder.FILE_DOES_NOT_EXIST_WHERE_FILE_NAME_IS");

    /** Default config file name */
    public static final String CONFIG_FILE_NAME = Messages.getString("SchemaBuilderWizard.RUN_PERSISTER_WIZARD_PROPERTIES");
    
    /**
     * @return persister properties
     */
    public PersisterProperties getPersisterProperties() {
        return this.mPersisterProperties;
    }
    
    
    /**
     * @param props 
     * @return new SchemaBuilder
     */
    public static SchemaBuilder getRunPersister(Properties props) {
    	return new SchemaBuilder(props);    	
    }
    
    /**
     * create persister with properties
     * @param props 
     */
    public SchemaBuilder(Properties props) {
      this.mPersisterProperties = new PersisterProperties(props);
    }    
    
    /**
     * @param props 
     * @param defaultFileName 
     */
    public SchemaBuilder(Properties props, String defaultFileName) {
        this.mPersisterProperties = new PersisterProperties(props, defaultFileName);
    }    
    
    /**
     * create RunPersister with properties and password
     * @param props 
     * @param password 
     * @return new SchemaBuilder
     */
    public static SchemaBuilder getRunPersister(Properties props, String password) {
        // The password goes into the caller's Properties object before construction, so
        // PersisterProperties sees it, and the caller's object keeps it afterwards.
        props.setProperty("password", password);
        SchemaBuilder rv = new SchemaBuilder(props);
        rv.getPersisterProperties().setRunTimeSwitches(props);
        return rv;    	
    }

    /**
     * create persister and run it
     * @param args 
     */
    public static void main(String[] args) {
        Integer generationType;
        // argument processing
        String configFileNameParam = null;
        boolean readPropsStream = false;
        Properties props = null;
        Connection con = null;

        try {
            // Options are read left to right, and a later -f or -fd replaces an earlier one. With
            // no option at all, system properties are used.
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-f")) {
                    // -f consumes the next argument. A trailing -f throws
                    // ArrayIndexOutOfBoundsException, which the outer catch turns into exit status
                    // 1.
                    configFileNameParam = args[++i];
                } else if (args[i].equals("-fd")) {
                    configFileNameParam = CONFIG_FILE_NAME;
                } else {
                    // Any other argument ends the run with exit status 1 through the outer catch.
                    throw new IllegalArgumentException("Unknown option: " + args[i]);
                }
            }
            if (configFileNameParam != null) {
                InputStream in = null;
                boolean readPropsFile = true;
                try {
                    File configFileRef = new File(configFileNameParam);
                    in = new FileInputStream(configFileRef);
                } catch (IOException e) {
                    readPropsFile = false;
                    System.out.println(FILE_DOES_NOT_EXIST_WHERE_FILE_NAME_IS + configFileNameParam);
                    e.printStackTrace();
                    throw new Exception(FILE_DOES_NOT_EXIST_WHERE_FILE_NAME_IS + configFileNameParam);
                }
                if (readPropsFile) {
                    try {
                        readPropsStream = true;
                        props = new Properties();
                        props.load(in);
                    } catch (IOException e) {
                        // If the file opened but could not be parsed, the run falls back to system
                        // properties below.
                        readPropsStream = false;
                    } finally {
                        in.close();
                    }
                }

            }
            SchemaBuilder rp = null;
            // This is true only when a config file was both opened and loaded.
            if (readPropsStream) {
                rp = new SchemaBuilder(props);
                rp.getPersisterProperties().setRunTimeSwitches(props);
            } else {
                rp = new SchemaBuilder(System.getProperties());
                rp.getPersisterProperties().setRunTimeSwitches(System.getProperties());
            }
            generationType = rp.mPersisterProperties.getGenerationType();
            con = rp.getDB();
            rp.run(con, null, generationType.toString(), System.out);
            // The connection is closed only on success; on failure System.exit ends the process
            // instead.
            con.close();

        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }

    }

    /**
     * get database connection using properties
     * @return 
     * @throws ClassNotFoundException
     * @throws SQLException
     */
    public Connection getDB() throws ClassNotFoundException, SQLException {
        // load the driver
        Class.forName("com.selberix.jdbc.CacheDriver");

        // build up URL from host, port and namespace
        String url = "jdbc:Cache://" + mPersisterProperties.getHost() + ":" + mPersisterProperties.getPort() + "/"
                + mPersisterProperties.getNameSpace();
        String logFile = "";
        if (!mPersisterProperties.getLogFile().equals(""))
            logFile = "/" + mPersisterProperties.getLogFile();
        // Kept in mCon so close() and finalize() can release it. A second call overwrites mCon, so
        // close() reaches only the latest connection.
        mCon = DriverManager.getConnection(url + logFile, mPersisterProperties.getProperties());

        return mCon;
    }

    /**
     * close database connection
     * @throws SQLException
     */
    public void close() throws SQLException {
        // This can be called repeatedly; a missing or already closed connection is left alone.
        if (mCon != null && !mCon.isClosed())
            mCon.close();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * Start main persister function
     * @param  classesArray 
     * @throws SQLException
     * @throws CacheException
     * @throws IOException
     * @throws ClassNotFoundException
     * @throws Exception
     */
    public void run(String[] classesArray) 
    throws ClassNotFoundException, SQLException, CacheException, IOException, Exception {
        // Opens a fresh connection, passes "0" as gt and no output stream.
        run(getDB(), classesArray, "0", null); //$NON-NLS-1$
    }

    /**
     * Uses db connection and list classes to create db schema
     * @param db 
     * @param classesArray 
     * @param gt 
     * @param o 
     * @throws Exception
     */
    public void run(Connection db, Object[] classesArray, String gt, PrintStream o) throws Exception {
        run(db, classesArray, gt, o, null, null);
    }

    /**
     * Uses db connection and list classes to create db schema
     * @param db 
     * @param classesArray 
     * @param gt 
     * @param o 
     * @param cl 
     * @param names
     * @throws Exception
     */
    public void run(Connection db, Object[] classesArray, String gt, PrintStream o, URL[] cl, String[] names)
    throws Exception {
        mOrmProvider = mPersisterProperties.getOrmProvider();

        
        String classPath = mPersisterProperties.getClassPath();
        SchemaBuilderConfigurator config = null;
        // Without explicit names, classes come from the include list and the classpath in the
        // properties. Otherwise the caller's URLs and class names are used.
        if (names == null) {             
            config = new SchemaBuilderConfigurator(mPersisterProperties.getInclude(), classPath);
        } else {
            config = new SchemaBuilderConfigurator(cl, names);
        }

        config.setJavaSourceDir(mPersisterProperties.getProjectionDirectory());
        config.setDefaultJavaProjectionPackage(mPersisterProperties.getDefaultJavaProjectionPackage());

        //
        // get configuration and init config
        //
        StringTokenizer st = new StringTokenizer(mPersisterProperties.getExclude(), "\t\n\r" + " ,"); //$NON-NLS-1$
        while (st.hasMoreTokens()) {
            config.addExcludeString(st.nextToken());
        }

        int accessLevel = SchemaBuilderConfigurator.calcDefaultAccessLevel(mPersisterProperties.getDefaultAccessLevel());
        int accessType = SchemaBuilderConfigurator.calcDefaultAccessType(mPersisterProperties.getDefaultAccessType());

        config.setDefaultAccessLevel(accessLevel);
        config.setDefaultAccessType(accessType);
        config.setDollarReplacement(mPersisterProperties.getDollarReplacement());
        config.setUnderscoreReplacement(mPersisterProperties.getUnderscoreReplacement());
        config.setRebuildIndices(mPersisterProperties.rebuildIndices());
        config.setMaxStringLength(mPersisterProperties.getMaxStringLength());
        config.setMaxStringLengthInKey(mPersisterProperties.getMaxStringLengthInKey());
        
        // run
        Persister p = new Persister(config, db);

        // The comparison is case-sensitive. Any value other than "annotations" or "hibernate"
        // makes no mapping call, and a null provider throws NullPointerException here.
        if (mOrmProvider.equals("annotations")) {
            p.useAnnotations();
        } else if (mOrmProvider.equals("hibernate")) {
            p.useHibernateXMLDescriptors();
        } else if (mOrmProvider.equals("default")) {
            //no mapping information provided
        }

        // Output and merge must be set before persist() for them to take effect there.
        p.setOutput(o);
        p.setDoMerge(getPersisterProperties().getDoMerge());

        // persister starts with call persist on Persister object
        p.persist();

        // call generateStandardJavaProjections on Persister object
        int generationType = Integer.parseInt(gt.trim());
        // Generation type 0 skips projection generation. Any other value prints a message, so o
        // must not be null in that case.
        if (generationType != 0) {
            o.println(GENERATING_JAVA_PROJECTION_WITH_GENERATION_TYPE
            		+ generationType + WORD_SEP + IN_DIR + WORD_SEP + config.getJavaSourceDir());
            p.generateStandardJavaProjections(new Integer(generationType).toString());
        }

        // close persister
        p.close();
    }

}
