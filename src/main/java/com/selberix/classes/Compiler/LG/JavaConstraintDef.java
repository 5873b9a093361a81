package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;

import java.util.List;

/**
 * Projection of a unique constraint; ConstraintData holds its column numbers as strings.
 */
public class JavaConstraintDef extends SerialObject implements java.io.Serializable {
    private static final long serialVersionUID = 5172L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Compiler.LG.JavaConstraintDef";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int constraintDataI = 1, constraintDataJ = 0;
    private static int constraintObjectNameI = 2, constraintObjectNameJ = 0;
    private static int constraintSQLNameI = 3, constraintSQLNameJ = 0;
    private static int runnableI = 4, runnableJ = 0;

    public JavaConstraintDef(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    public List getConstraintData() throws CacheException {
        return (List) getObjectProperty(constraintDataI, constraintDataJ, "ConstraintData");
    }

    public String getConstraintObjectName() throws CacheException {
        return mInternal.getProperty(constraintObjectNameI, constraintObjectNameJ, 0, "ConstraintObjectName").getString();
    }

    public String getConstraintSQLName() throws CacheException {
        return mInternal.getProperty(constraintSQLNameI, constraintSQLNameJ, 0, "ConstraintSQLName").getString();
    }

    public int getRunnable() throws CacheException {
        return mInternal.getProperty(runnableI, runnableJ, 0, "Runnable").getIntValue();
    }
}
