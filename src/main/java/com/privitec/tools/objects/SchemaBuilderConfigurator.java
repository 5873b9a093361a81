package com.privitec.tools.objects;

import java.net.URL;

/**
 * The configurator of a SchemaBuilder run: the classes of a path or the named classes, with the
 * settings of the run. JDK classes are never mapped.
 */
public class SchemaBuilderConfigurator extends DefaultConfiguratorForPath {

    private String mJavaSourceDir;
    private String mDollarReplacement;
    private String mUnderscoreReplacement;
    private boolean mRebuildIndices = true;
    private int mMaxStringLength = 4096;
    private int mMaxStringLengthInKey = 128;

    /**
     * @param include classpath-like list of classes, jars, zips and directories to map
     * @param classpathDir root of the relative elements of include, and the classpath
     */
    public SchemaBuilderConfigurator(String include, String classpathDir) {
        super(include, classpathDir);
        setExcludeJava(true);
    }

    public SchemaBuilderConfigurator(URL[] classpath, String[] classNames) {
        super(classpath, classNames);
        setExcludeJava(true);
    }

    /**
     * An empty or null directory keeps the default, the src folder of the working directory.
     */
    public void setJavaSourceDir(String dir) {
        mJavaSourceDir = (dir == null || dir.length() == 0) ? null : dir;
    }

    public String getJavaSourceDir() {
        return (mJavaSourceDir == null) ? super.getJavaSourceDir() : mJavaSourceDir;
    }

    /**
     * @param pkg the package of the Java projections; empty or null for the default
     */
    public void setDefaultJavaProjectionPackage(String pkg) {
        mDefaultJavaProjectionPackage = pkg;
    }

    public void setDollarReplacement(String replacement) {
        mDollarReplacement = replacement;
    }

    public String getDollarReplacement() {
        return mDollarReplacement;
    }

    public void setUnderscoreReplacement(String replacement) {
        mUnderscoreReplacement = replacement;
    }

    public String getUnderscoreReplacement() {
        return mUnderscoreReplacement;
    }

    public void setRebuildIndices(boolean rebuild) {
        mRebuildIndices = rebuild;
    }

    public boolean rebuildIndices() {
        return mRebuildIndices;
    }

    public void setMaxStringLength(int length) {
        mMaxStringLength = length;
    }

    public int getMaxStringLength() {
        return mMaxStringLength;
    }

    public void setMaxStringLengthInKey(int length) {
        mMaxStringLengthInKey = length;
    }

    public int getMaxStringLengthInKey() {
        return mMaxStringLengthInKey;
    }
}
