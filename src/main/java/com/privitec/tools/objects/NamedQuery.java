package com.privitec.tools.objects;

/**
 * A query defined for a class by its mapping, created as a named query of the server class.
 */
public class NamedQuery {

    private String mName;
    private String mQueryText;
    private Class mResultClass;

    /**
     * @param resultClass the Java class of the query's rows, or null
     */
    public NamedQuery(String name, String queryText, Class resultClass) {
        mName = name;
        mQueryText = queryText;
        mResultClass = resultClass;
    }

    public String getName() {
        return mName;
    }

    public String getQueryText() {
        return mQueryText;
    }

    public Class getResultClass() {
        return mResultClass;
    }
}
