package com.privitec.tools.objects.ant;

import org.apache.tools.ant.BuildException;

/**
 * Options for the Java projections generated after the schema is built. Every value is a
 * non-null string; generation type "0" generates no projections.
 */
public class RoundTripProjectionOptions {

    private String mDefaultJavaProjectionPackage = "";
    private String mGenerationType = "0";
    private String mProjectionDir = "";

    public String getDefaultJavaProjectionPackage() {
        return mDefaultJavaProjectionPackage;
    }

    public void setDefaultJavaProjectionPackage(String pkg) {
        mDefaultJavaProjectionPackage = (pkg == null) ? "" : pkg;
    }

    public String getGenerationType() {
        return mGenerationType;
    }

    /**
     * @param type a non-negative whole number
     */
    public void setGenerationType(String type) {
        try {
            if (Integer.parseInt(type) >= 0) {
                mGenerationType = type;
                return;
            }
        } catch (NumberFormatException e) {
            // rejected below
        }
        throw new BuildException("Bad value " + type + " for generationType, must be a non-negative number");
    }

    public String getProjectionDir() {
        return mProjectionDir;
    }

    public void setProjectionDir(String dir) {
        mProjectionDir = (dir == null) ? "" : dir;
    }
}
