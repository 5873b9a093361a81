package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;

import java.util.List;

/**
 * Projection of the SQL table of a class or child table.
 */
public class JavaTableDef extends SerialObject implements java.io.Serializable {
    private static final long serialVersionUID = 5171L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Compiler.LG.JavaTableDef";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int constraintsI = 1, constraintsJ = 0;
    private static int hasPrimaryKeyI = 2, hasPrimaryKeyJ = 0;
    private static int primaryKeyI = 3, primaryKeyJ = 0;

    public JavaTableDef(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    public List getConstraints() throws CacheException {
        return (List) getObjectProperty(constraintsI, constraintsJ, "Constraints");
    }

    public boolean getHasPrimaryKey() throws CacheException {
        return mInternal.getProperty(hasPrimaryKeyI, hasPrimaryKeyJ, 0, "HasPrimaryKey").getBooleanValue();
    }

    public JavaConstraintDef getPrimaryKey() throws CacheException {
        return (JavaConstraintDef) getObjectProperty(primaryKeyI, primaryKeyJ, "PrimaryKey");
    }
}
