package com.privitec.tools.objects;

import com.privitec.tools.objects.refactoring.Property;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Ant task that pushes properties of a class down into its subclasses. Both attributes are
 * comma-separated lists.
 */
public class PushDownTask extends RefactoringTask {
	private String mProperties;
	private String mSubclasses;

	protected void refactor(String url, String user, String password) throws Exception {
		// The command line form: pushm class subclass... -p property...
		ArrayList args = new ArrayList();
		args.add("pushm");
		args.add(mClassName);
		addAll(args, mSubclasses);
		args.add("-p");
		addAll(args, mProperties);
		Property.test((String[]) args.toArray(new String[args.size()]), url, user, password);
	}

	private static void addAll(ArrayList args, String list) {
		StringTokenizer tok = new StringTokenizer(list, ", \t", false);
		while (tok.hasMoreTokens()) {
			args.add(tok.nextToken());
		}
	}

	public void setProperties(String properties) {
		mProperties = properties;
	}

	public void setSubclasses(String subclasses) {
		mSubclasses = subclasses;
	}
}
