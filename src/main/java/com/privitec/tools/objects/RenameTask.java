/*
 * Ant task that hands its class, property and new-name attributes to the refactoring command as a
 * rename request.
 */
package com.privitec.tools.objects;

import com.privitec.tools.objects.refactoring.Property;

/**
 * Ant task that renames a property of a class.
 */
public class RenameTask extends RefactoringTask {
	private String mProperty;
	private String mNewName;

	protected void refactor(String url, String user, String password) throws Exception {
		// Attributes that were never set are passed as null in their slots.
		Property.test(new String[] {"rename", mClassName, mProperty, mNewName}, url, user, password);
	}

	public void setProperty(String property) {
		mProperty = property;
	}

	public void setNewname(String newName) {
		mNewName = newName;
	}
}
