/*
 * Describes one class query from a compiled MetaQueryDef. The constructor copies the name, the
 * stored procedure name and the default arguments. The parameter count, column names, full
 * statement and parameter descriptions are fetched from the definition on first request and
 * cached. Statement text comes from Dataholder using the procedure name and a parameter count.
 * Ordering, both in compareTo and in the comparator C, goes by query name, and subclasses supply
 * the database.
 */
package com.selberix.cache.metadata;

import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.Compiler.LG.MetaQueryDef;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.SList;
import com.selberix.objects.reflect.CacheArgumentInfo;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheQueryDefinition;

import java.sql.SQLException;
import java.util.Comparator;

abstract class CacheQueryMetadataImpl implements Comparable,
                                                 CacheQueryDefinition {
    protected CacheClassMetadataImpl mClass;
    private MetaQueryDef mClientQueryDef;
    private String mStatement = null;
    /**
     * Left null when the definition has no default arguments; getDefaultArgs then returns an empty
     * array.
     */
    private Object[] mDefArgs;
    private SList mColNames;
    /**
     * volatile so that an array published by initParameterArray is seen fully by the
     * unsynchronized null check in getParameters.
     */
    private volatile CacheArgumentInfo[] mParameters;
    private String mProcName;
    private String mName;
    /**
     * -1 marks the count as not yet fetched; getNumberOfParameters replaces it on first call.
     */
    private int mNumParam;

    public CacheQueryMetadataImpl(CacheClass cacheClass,
                                  MetaQueryDef queryDef) throws CacheException {
        mClass = (CacheClassMetadataImpl)cacheClass;
        mClientQueryDef = queryDef;
        SList defArgs = queryDef.getdefaultArgs();
        if (defArgs != null) {
            mDefArgs = defArgs.toArray();
        }
        mProcName = queryDef.getstoredProcName();
        mName = mClientQueryDef.getqueryName();
        mNumParam = -1;
    }

    public final String getName() {
        return mName;
    }

    public final CacheClass getDeclaringClass() {
        return mClass;
    }

    public final int getNumberOfParameters() throws CacheException {
        if (mNumParam < 0) {
            mNumParam = mClientQueryDef.getnumParams();
        }
        return mNumParam;
    }

    /**
     * Builds new text on every call and rejects only counts above the maximum; for example, with 3
     * parameters, 4 throws and 2 returns a statement for 2 arguments.
     */
    public String getStatement(int numParam) throws CacheException {
        if (numParam > getNumberOfParameters()) {
            throw new CacheException(
              "Invalid number of parameters (" + numParam +
              ") for query " + getName() +
              ": maximum allowed are " + getNumberOfParameters());
        }
        return makeStatement(numParam);
    }

    /**
     * Only the statement for the full parameter count is cached.
     */
    public String getStatement() throws CacheException {
        if (mStatement == null) {
            mStatement = makeStatement(getNumberOfParameters());
        }
        return mStatement;
    }

    protected abstract SysDatabase getDatabase();

    private String makeStatement(int numParams) {
        return Dataholder.makeQueryStatement(mProcName, numParams);
    }

    public int compareTo(Object o) {
        return compareQueries(this, o);
    }

    static Class cacheQueryDefinitionClass;

    /**
     * Same dispatch as for methods, but by query name: the CacheQueryDefinition operand supplies
     * the name, and zsign negates the result when it is the second argument.
     */
    private static int compareQueries(Object o1, Object o2) {
        CacheQueryDefinition qd;
        Object ob;
        int zsign;
        if (o1 instanceof CacheQueryDefinition) {
            qd = (CacheQueryDefinition)o1;
            ob = o2;
            zsign = 1;
        }
        else if (o2 instanceof CacheQueryDefinition) {
            ob = o1;
            qd = (CacheQueryDefinition)o2;
            zsign = -1;
        }
        else {
            final String cc = "com.selberix.objects.reflect.CacheQueryDefinition";
            throw new ClassCastException(
                "Neither of objects are instances of " +
                (cacheQueryDefinitionClass == null
                    ? (cacheQueryDefinitionClass = classForName(cc))
                    : cacheQueryDefinitionClass).getName() +
                " [o1: " + o1.getClass().getName() + "]" +
                " [o2:" + o2.getClass().getName() + "]"
            );
        }
        try {
            if (ob instanceof String) {
                return zsign * (qd.getName().compareTo((String) ob));
            }
            CacheQueryDefinition qds = (CacheQueryDefinition)ob;
            return zsign * (qd.getName().compareTo(qds.getName()));
        } catch (CacheException e) {
            // The CacheException is replaced by a ClassCastException and is not attached as its
            // cause.
            throw new ClassCastException("Query definition is invalid.");
        }
    }

    public static class C implements Comparator {
        public static C instance = new C();

        public int compare(Object o1, Object o2) {
            return compareQueries(o1, o2);
        }
    }

    /**
     * The array copy throws ArrayStoreException if any stored default is not a String.
     */
    public String[] getDefaultArgs() {
        if (mDefArgs == null) {
            return new String[0];
        }
        String[] res = new String[mDefArgs.length];
        System.arraycopy(mDefArgs, 0, res, 0, mDefArgs.length);
        return res;
    }

    public String getProcName() {
        return mProcName;
    }

    /**
     * A non-null column list is cached; while the definition provides none, every call throws.
     */
    public String[] getResultSetColumnNames() throws CacheException {
        if (mColNames == null) {
            mColNames = mClientQueryDef.getcolNames();
        }
        if (mColNames == null) {
            throw new CacheException(
                "No column names information is available for query " +
                mClass.getName() + ":" + mName
            );
        }
        String[] res = new String[mColNames.size()];
        return (String[])mColNames.toArray(res);
    }

    /**
     * Unsynchronized fast path; initParameterArray checks again under the lock, so the array is
     * built at most once.
     */
    public CacheArgumentInfo[] getParameters() throws CacheException {
        if (mParameters == null) {
            try {
                initParameterArray();
            } catch (SQLException e) {
                throw new CacheException(e,
                    "Failed to get parameters information for query " +
                    mClass.getName() + ":" + mName
                );
            }
        }
        CacheArgumentInfo[] res = new CacheArgumentInfo[mParameters.length];
        System.arraycopy(mParameters, 0, res, 0, mParameters.length);
        return res;
    }

    /**
     * Reads one entry per declared parameter from the parsed formal spec, each as name, type name,
     * one skipped item and default value. Modifier 16 is always set and 4 is added when there is a
     * default, so a parameter with a default gets 20 and one without gets 16. Each type is looked
     * up by name in the class's database.
     */
    private synchronized void initParameterArray()
        throws CacheException, SQLException {
        if (mParameters != null) {
            return;
        }
        Object argSPList = SysListProxy.createSysList(
            mClientQueryDef.getformalSpecParsed(), false, new ConnectionInfo()
        );
        CacheArgumentInfo[] params = new CacheArgumentInfo[getNumberOfParameters()];
        for (int l = 0; l < params.length; l++) {
            Object spec = SysListProxy.getSysList(argSPList);
            String name = SysListProxy.getString(spec);
            String typeName = SysListProxy.getString(spec);
            SysListProxy.skip(spec, 1);
            String vdef = SysListProxy.getString(spec);
            int argModifier = 16;
            if (vdef != null) {
                // a default value makes the parameter optional
                argModifier |= 4;
            }
            CacheClass type = mClass.getDatabase().getCacheClass(typeName);
            params[l] = new QueryParameter(
                name, type, typeName, vdef,
                0, argModifier
            );
        }
        // Assigned only after every entry is built, so concurrent readers never see a partly
        // filled array.
        mParameters = params;
    }

	/**
	 * Same resolution as in the method metadata: a missing class becomes a NoClassDefFoundError
	 * with its cause, thrown unchecked.
	 */
	static Class classForName(String cc) {
		try {
			try {
				return Class.forName(cc);
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError().initCause(e);
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	private static <T extends Throwable>
	RuntimeException rethrow(Throwable e) throws T {
		throw (T)e;
	}
}
