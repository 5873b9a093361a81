package com.selberix.cache;

import java.util.ArrayList;

import javax.sql.DataSource;

/**
 * The list a POJO gets for a collection under the lazy fetch policy. It counts as initialized once
 * its whole content has been fetched; until then saving leaves the collection alone.
 */
public class LazyList extends ArrayList {
	private transient DataSource mDataSource;
	private boolean mInitialized;

	/** The data source the list's content comes from. */
	public void injectInitializerData(DataSource dataSource) {
		mDataSource = dataSource;
	}

	public boolean isInitialized() {
		return mInitialized;
	}

	/** Marks the content as fetched in full. */
	public void fetchAll() {
		mInitialized = true;
	}
}
