package com.privitec.tools.objects;

import com.privitec.tools.objects.refactoring.ClassRefactoring;

/**
 * Ant task that extracts a new superclass from a class, also moving its secondary supers when
 * pullinterfaces is set.
 */
public class ExtractSuperTask extends RefactoringTask {
	private String mSuperclass;
	private boolean mPullInterfaces;

	protected void refactor(String url, String user, String password) throws Exception {
		ClassRefactoring.test(new String[] {"extract", mClassName, mSuperclass, String.valueOf(mPullInterfaces)},
				url, user, password);
	}

	public void setSuperclass(String superclass) {
		mSuperclass = superclass;
	}

	public void setPullinterfaces(boolean pullInterfaces) {
		mPullInterfaces = pullInterfaces;
	}
}
