/*
 * Merges the settings of an optional properties file and a caller's Properties into one store,
 * then answers typed getters that fall back to fixed defaults. The two-argument constructor loads
 * the file first and copies the caller's entries over it. setRunTimeSwitches can later overwrite
 * just the run switches. Most getters read the shared store through get, which treats an empty
 * value as missing. The two replacement getters read the store directly.
 */
package com.privitec.tools.objects.common;

import com.privitec.tools.objects.DefaultConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * The settings of a SchemaBuilder run, read from properties. Unset values have defaults, so the
 * getters return no null except for the name replacements.
 */
public class PersisterProperties {

    /**
     * Every key below is this prefix plus a setting name, and the getters look up only these full
     * keys.
     */
    public static final String PREFIX = "com.selberix.schemabuilder.";
    public static final String HOST = PREFIX + "host";
    public static final String PORT = PREFIX + "port";
    public static final String NAMESPACE = PREFIX + "namespace";
    public static final String LOGFILE = PREFIX + "logfile";
    public static final String METADATA = PREFIX + "metadata";
    public static final String CLASSPATH = PREFIX + "classpath";
    public static final String CLASSES = PREFIX + "classes";
    public static final String EXCLUDE = PREFIX + "exclude";
    public static final String PROJECTION_DIR = PREFIX + "projectiondir";
    public static final String PROJECTION_PACKAGE = PREFIX + "defaultjavaprojectionpackage";
    public static final String ACCESS_LEVEL = PREFIX + "defaultaccesslevel";
    public static final String ACCESS_TYPE = PREFIX + "defaultaccesstype";
    public static final String GENERATION_TYPE = PREFIX + "generationtype";
    public static final String IS_MERGE = PREFIX + "merge";
    public static final String IS_REBUILD_INDICES = PREFIX + "rebuildindices";
    public static final String DOLLAR_REPL = PREFIX + "dollarreplacement";
    public static final String UNDERSCORE_REPL = PREFIX + "underscorereplacement";
    public static final String STRING_MAX_LEN = PREFIX + "maxstringlength";
    public static final String KEY_MAX_LEN = PREFIX + "maxstringlengthinkey";

    /** The settings that setRunTimeSwitches takes over. */
    private static final String[] SWITCHES = {
        GENERATION_TYPE, IS_MERGE, IS_REBUILD_INDICES, DOLLAR_REPL, UNDERSCORE_REPL, STRING_MAX_LEN, KEY_MAX_LEN
    };

    /**
     * The single merged store. getProperties hands out this same object, so changes made through
     * it are seen by every getter.
     */
    private Properties mProperties = new Properties();

    public PersisterProperties(Properties props) {
        putAll(props);
    }

    /**
     * The file's properties, if the file can be read, are overridden by props.
     */
    public PersisterProperties(Properties props, String defaultFileName) {
        File file = new File(defaultFileName);
        // Only an existing regular file is read. A missing path or a directory leaves the store
        // empty before props are copied.
        if (file.isFile()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    mProperties.load(in);
                } finally {
                    // Closed in finally, so a failed load still releases the stream.
                    in.close();
                }
            } catch (IOException e) {
                // A read error is printed to standard output, and the run goes on with the
                // caller's properties and any entries already loaded.
                System.out.println(Messages.getString("SchemaBuilder.FILE_DOES_NOT_EXIST_WHERE_FILE_NAME_IS") + defaultFileName);
            }
        }
        putAll(props);
    }

    private void putAll(Properties props) {
        // keySet holds only props' own entries, so values that props would take from its defaults
        // list are not copied.
        for (Iterator iter = props.keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            mProperties.setProperty(key, props.getProperty(key));
        }
    }

    /**
     * Takes over the run switches (generation type, merge, index rebuild, replacements and
     * lengths) that props sets.
     */
    public void setRunTimeSwitches(Properties props) {
        // Switches absent from props keep their current value. For example, props holding only the
        // merge key changes merge and leaves the generation type as it was.
        for (int i = 0; i < SWITCHES.length; i++) {
            String value = props.getProperty(SWITCHES[i]);
            if (value != null) {
                mProperties.setProperty(SWITCHES[i], value);
            }
        }
    }

    /**
     * All properties, the login ("user", "password") included.
     */
    public Properties getProperties() {
        return mProperties;
    }

    public String getHost() { return get(HOST, "localhost"); }

    public String getPort() { return get(PORT, "1972"); }

    public String getNameSpace() { return get(NAMESPACE, "USER"); }

    public String getLogFile() { return get(LOGFILE, ""); }

    /** "default", "annotations" or "hibernate". */
    public String getOrmProvider() { return get(METADATA, "default"); }

    public String getClassPath() { return get(CLASSPATH, ""); }

    /** The classes, jars and directories to map, as a classpath-like list. */
    public String getInclude() { return get(CLASSES, ""); }

    public String getExclude() { return get(EXCLUDE, DefaultConfigurator.EXCLUDE); }

    public String getProjectionDirectory() { return get(PROJECTION_DIR, ""); }

    /** The package of the Java projections; empty for the default (the class's package + ".cache"). */
    public String getDefaultJavaProjectionPackage() { return get(PROJECTION_PACKAGE, DefaultConfigurator.DEFAULT_JAVA_PROJECTION_PACKAGE); }

    public String getDefaultAccessLevel() { return get(ACCESS_LEVEL, DefaultConfigurator.DEFAULT_ACCESS_LEVEL); }

    public String getDefaultAccessType() { return get(ACCESS_TYPE, DefaultConfigurator.DEFAULT_ACCESS_TYPE); }

    /** 0 for no Java projections. */
    public Integer getGenerationType() { return Integer.valueOf(get(GENERATION_TYPE, "0").trim()); }

    /**
     * Boolean.valueOf is true only for "true" in any case, so "yes" or "1" read as false.
     */
    public boolean getDoMerge() { return Boolean.valueOf(get(IS_MERGE, "false")).booleanValue(); }

    /**
     * Defaults to true when unset or empty, but any set value other than "true" (in any case)
     * turns the rebuild off.
     */
    public boolean rebuildIndices() { return Boolean.valueOf(get(IS_REBUILD_INDICES, "true")).booleanValue(); }

    /**
     * Read without get, so it returns null when unset, and an empty string stays empty instead of
     * falling back to a default.
     */
    public String getDollarReplacement() { return mProperties.getProperty(DOLLAR_REPL); }

    public String getUnderscoreReplacement() { return mProperties.getProperty(UNDERSCORE_REPL); }

    public int getMaxStringLength() { return Integer.parseInt(get(STRING_MAX_LEN, "4096").trim()); }

    public int getMaxStringLengthInKey() { return Integer.parseInt(get(KEY_MAX_LEN, "128").trim()); }

    /**
     * An empty value counts as unset.
     */
    private String get(String key, String defaultValue) {
        String value = mProperties.getProperty(key);
        // For example, a host set to "" yields "localhost". A value made of spaces is not empty
        // and is returned as it is.
        return (value == null || value.length() == 0) ? defaultValue : value;
    }
}
