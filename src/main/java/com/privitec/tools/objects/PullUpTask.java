package com.privitec.tools.objects;

import com.privitec.tools.objects.refactoring.Property;

/**
 * Ant task that pulls a property of a class up into its superclass, with its indices when
 * pullindices is set.
 */
public class PullUpTask extends RefactoringTask {
	private String mProperty;
	private String mSuperclass;
	private boolean mPullIndices;

	protected void refactor(String url, String user, String password) throws Exception {
		Property.test(new String[] {mPullIndices ? "pulli" : "pull", mClassName, mProperty, mSuperclass},
				url, user, password);
	}

	public void setProperties(String property) {
		mProperty = property;
	}

	public void setSuperclass(String superclass) {
		mSuperclass = superclass;
	}

	public void setPullindices(boolean pullIndices) {
		mPullIndices = pullIndices;
	}
}
