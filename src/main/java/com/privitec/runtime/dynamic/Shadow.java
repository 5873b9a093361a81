package com.privitec.runtime.dynamic;

/**
 * Implemented by the dynamic proxy classes that stand for POJOs not yet fetched from the
 * database. The names are chosen not to clash with POJO methods.
 */
public interface Shadow {

    /**
     * @return true once the POJO's data has been fetched
     */
    public boolean isLoaded();

    /**
     * Returns the proxy to its not-fetched state; the next use fetches the data again.
     */
    public void unswizzle();

    /**
     * Fetches the POJO's data unless it is already loaded.
     */
    public void shadowObject_fetchData();
}
