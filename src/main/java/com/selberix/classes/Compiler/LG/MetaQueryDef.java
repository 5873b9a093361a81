/*
 * Reads one query projection. Column names and default arguments come back as SList values, the
 * encoded parameter specs as raw bytes, the parameter count as an int, and the query and
 * stored-procedure names as strings. Every getter reads one slot directly from mInternal; none of
 * them goes through getObjectProperty.
 */
package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.SList;

/**
 * Projection of a class query. formalSpecParsed holds the encoded list of its parameter specs.
 */
public class MetaQueryDef extends SerialObject implements java.io.Serializable {
    private static final long serialVersionUID = 1554L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Compiler.LG.MetaQueryDef";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int colNamesI = 1, colNamesJ = 0;
    /**
     * Slots 1 to 6 with J 0, one per getter.
     */
    private static int defaultArgsI = 2, defaultArgsJ = 0;
    private static int formalSpecParsedI = 3, formalSpecParsedJ = 0;
    private static int numParamsI = 4, numParamsJ = 0;
    private static int queryNameI = 5, queryNameJ = 0;
    private static int storedProcNameI = 6, storedProcNameJ = 0;

    public MetaQueryDef(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    public SList getcolNames() throws CacheException {
        return mInternal.getProperty(colNamesI, colNamesJ, 0, "colNames").getList();
    }

    /**
     * defaultArgs is a separate SList from colNames, and nothing here ties its length to
     * numParams.
     */
    public SList getdefaultArgs() throws CacheException {
        return mInternal.getProperty(defaultArgsI, defaultArgsJ, 0, "defaultArgs").getList();
    }

    /**
     * Returned as raw bytes from getBinary, with no decoding in this class.
     */
    public byte[] getformalSpecParsed() throws CacheException {
        return mInternal.getProperty(formalSpecParsedI, formalSpecParsedJ, 0, "formalSpecParsed").getBinary();
    }

    /**
     * numParams is read from its own slot, so the count is not derived from the formalSpecParsed
     * bytes here.
     */
    public int getnumParams() throws CacheException {
        return mInternal.getProperty(numParamsI, numParamsJ, 0, "numParams").getIntValue();
    }

    public String getqueryName() throws CacheException {
        return mInternal.getProperty(queryNameI, queryNameJ, 0, "queryName").getString();
    }

    public String getstoredProcName() throws CacheException {
        return mInternal.getProperty(storedProcNameI, storedProcNameJ, 0, "storedProcName").getString();
    }
}
