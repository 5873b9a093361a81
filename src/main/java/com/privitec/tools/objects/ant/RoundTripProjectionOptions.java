/*
 * Bean of three string settings that a nested Ant element fills through the setters and the build
 * reads back through the getters.
 */
package com.privitec.tools.objects.ant;

/**
 * Options for the Java projections generated after the schema is built; generation type "0"
 * generates no projections.
 */
public class RoundTripProjectionOptions {

    /**
     * The defaults are empty strings and "0", so the getters return null only after a setter was
     * given null.
     */
    private String mDefaultJavaProjectionPackage = "";
    private String mGenerationType = "0";
    private String mProjectionDir = "";

    public String getDefaultJavaProjectionPackage() {
        return mDefaultJavaProjectionPackage;
    }

    public void setDefaultJavaProjectionPackage(String pkg) {
        mDefaultJavaProjectionPackage = pkg;
    }

    public String getGenerationType() {
        return mGenerationType;
    }

    public void setGenerationType(String type) {
        mGenerationType = type;
    }

    public String getProjectionDir() {
        return mProjectionDir;
    }

    public void setProjectionDir(String dir) {
        mProjectionDir = dir;
    }
}
