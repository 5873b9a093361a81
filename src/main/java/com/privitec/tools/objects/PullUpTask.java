package com.privitec.tools.objects;

import com.privitec.tools.objects.refactoring.Property;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.Database;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Ant task that pulls properties of a class up into its superclass, with their indices when
 * pullindices is set. The properties attribute is a comma-separated list; they are pulled up
 * together, in one transaction, as the pull command does with one.
 */
public class PullUpTask extends RefactoringTask {
	private String mProperties;
	private String mSuperclass;
	private boolean mPullIndices;

	protected void refactor(String url, String user, String password) throws Exception {
		ArrayList names = new ArrayList();
		StringTokenizer tok = new StringTokenizer(mProperties, ", \t", false);
		while (tok.hasMoreTokens()) {
			names.add(tok.nextToken());
		}
		Database db = CacheDatabase.getDatabase(url, user, password);
		db.transactionStart();
		try {
			String classes = Property.pullUp(db, mClassName, mSuperclass,
					(String[]) names.toArray(new String[names.size()]), mPullIndices);
			db.utilities().compileCacheClass(classes, "+db");
			db.utilities().rebuildIndices(classes);
			db.transactionCommit();
		} catch (Exception e) {
			db.transactionRollback();
			throw e;
		} finally {
			db.close();
		}
	}

	public void setProperties(String properties) {
		mProperties = properties;
	}

	public void setSuperclass(String superclass) {
		mSuperclass = superclass;
	}

	public void setPullindices(boolean pullIndices) {
		mPullIndices = pullIndices;
	}
}
