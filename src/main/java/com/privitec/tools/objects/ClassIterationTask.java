package com.privitec.tools.objects;

import com.privitec.ApplicationContext;
import com.privitec.ObjectManager;
import com.privitec.tools.objects.ant.ClassesDataType;
import com.privitec.tools.objects.ant.Connection;
import com.privitec.tools.objects.ant.NamedEntity;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

/**
 * Ant task that runs an action on each class of a classes element.
 */
public abstract class ClassIterationTask extends Task {
    /**
     * Connection
     */
    private Connection mConnection;

    /**
     * Classes
     */
    protected ClassesDataType mClasses;

    /**
     * getClasspath
     *
     * @return Path
     */
    public Path getClasspath() {
        // Needs a classes element to have been added first, or this throws NullPointerException.
        return mClasses.getClasspath();
    }

    /**
     * getClasses
     *
     * @return ArrayList
     */
    public ArrayList getClasses() {
        return mClasses.getClasses();
    }

    /**
     * If the user didn't supply a classes element, complain. Connect to the
     * database, load each listed class and perform the action on it, then
     * perform the post action.
     *
     * @exception BuildException
     *                Description of Exception
     */
    public void execute() throws BuildException {

        // Fails the build early when the classes element is absent.
        if (mClasses == null) {
            throw new BuildException("fatal error no classes element");
        }

        // mConnection must be set by a connection element. Otherwise this throws
        // NullPointerException, outside the BuildException wrapping below.
        String uri = "jdbc:Cache://" + mConnection.getHost() + ":" + mConnection.getPort() + "/"
                + mConnection.getNamespace();

        URLClassLoader urlClassLoader = null;
        try {
            ObjectManager manager = ApplicationContext.createObjectManager(uri, mConnection
                    .getUser(), mConnection.getPassword(),"full");
            ClassLoader classLoader = null;

            if (mClasses.getClasspath() != null) {
				String[] classpathArray = mClasses.getClasspath().list();
				URL[] urlArray = new URL[classpathArray.length];
				for (int count = 0; count < classpathArray.length; count++) {

					// File.toURL ends a directory's URL with a slash, so URLClassLoader searches
					// it as a directory rather than as a jar.
					urlArray[count] = new java.io.File(classpathArray[count]).toURL();
				}
				urlClassLoader = new URLClassLoader(urlArray);
				classLoader = urlClassLoader;
			} else {
				// do the default - use the context class loader
				classLoader = Thread.currentThread().getContextClassLoader();

			}

            if (mClasses.getClasses() != null) {
                for (Iterator iter = mClasses.getClasses().iterator(); iter
                        .hasNext();) {
                    NamedEntity ne = (NamedEntity) iter.next();

                    Class c = null;

                    // initialize=false loads each class without running its static initializers.
                    // An unknown name ends the build through the catch below.
                    c = Class.forName(ne.getName(), false, classLoader);

                    // Classes are handled in list order. The first failure stops the rest and
                    // skips postAction.
                    performOneAction(manager, c, ne);
                }
                // Runs once after all classes, even when the list is empty.
                postAction(manager);
            } else {
                // A null class list is not an error; the task only reports it.
                System.out.println("In " + this.getClass().toString() + " no classes to process");
            }
        } catch (Exception e) {
            // Every failure inside the try, checked or not, reaches Ant as a BuildException.
            throw new BuildException(e);
        } finally {
            if (urlClassLoader != null) {
                try {
                    urlClassLoader.close();
                } catch (IOException e) {
                    // nothing more can be done with the jar files here
                }
            }
        }
    }

    /**
     * <p>
     * performOneAction.
     * </p>
     *
     * @param manager a {@link com.privitec.ObjectManager} object.
     * @param c a {@link java.lang.Class} object.
     * @param namedEntity a {@link java.lang.Object} object.
     * @throws java.lang.Exception if any.
     */
    protected abstract void performOneAction(ObjectManager manager, Class c, Object namedEntity)
            throws Exception;


    /**
     * <p>
     * postAction.
     * </p>
     *
     * @param manager a {@link com.privitec.ObjectManager} object.
     * @throws java.lang.Exception if any.
     */
    protected void postAction(ObjectManager manager) throws Exception {
    }

    // Process an empty <connection> element.
    /**
     * <p>
     * addConnection.
     * </p>
     *
     * @param c a
     *            {@link com.privitec.tools.objects.ant.Connection} object.
     */
    public void addConnection(com.privitec.tools.objects.ant.Connection c) {
        // A later connection element replaces an earlier one.
        mConnection = c;
    }

    /**
     * addClasses
     *
     * @param classes
     *            ClassesDataType
     */
    public void addConfiguredClasses(ClassesDataType classes) {
        mClasses = classes;
    }
}
