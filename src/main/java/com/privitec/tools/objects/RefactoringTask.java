package com.privitec.tools.objects;

import com.privitec.tools.objects.ant.Connection;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Base of the Ant tasks that run a refactoring command on one class, on the database named by a
 * connection element.
 */
public abstract class RefactoringTask extends Task {
	private Connection mConnection;
	protected String mClassName;

	public void execute() throws BuildException {
		if (mConnection == null) {
			throw new BuildException("fatal error no connection element");
		}
		String uri = "jdbc:Cache://" + mConnection.getHost() + ":" + mConnection.getPort() + "/"
				+ mConnection.getNamespace();
		try {
			refactor(uri, mConnection.getUser(), mConnection.getPassword());
		} catch (Exception e) {
			throw new BuildException(e);
		}
	}

	/**
	 * Runs the refactoring command, which opens the database, commits on success and rolls back
	 * on failure.
	 */
	protected abstract void refactor(String url, String user, String password) throws Exception;

	public void setClassname(String className) {
		mClassName = className;
	}

	public void addConnection(Connection c) {
		mConnection = c;
	}
}
