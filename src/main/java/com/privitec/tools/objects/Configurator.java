package com.privitec.tools.objects;

import java.util.Collection;

/**
 * Says which Java classes the schema builder maps and with which defaults.
 */
public interface Configurator {

    public Collection getJavaClassesToPersist() throws ClassNotFoundException;

    /** Package or class name prefixes not to map; may be null. */
    public Collection getExclusions();

    public int getDefaultAccessLevel();

    public int getDefaultAccessType();

    public String getDefaultJavaProjectionPackage();

    public String getJavaSourceDir();

    public boolean generateForGettersOnly();

    public String getDollarReplacement();

    public String getUnderscoreReplacement();

    public boolean rebuildIndices();

    public int getMaxStringLength();

    public int getMaxStringLengthInKey();
}
