package com.privitec.runtime;

import com.selberix.objects.Database;

/**
 * Handle for populating classes with test data through the full (non-light) database of an
 * object manager.
 */
public class PopulateUtils {

    private Database mDB;

    public PopulateUtils(Database fullDatabase) {
        mDB = fullDatabase;
    }

    public Database getDatabase() {
        return mDB;
    }
}
