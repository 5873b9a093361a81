package com.privitec.tools.objects.ant;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.DataType;
import org.apache.tools.ant.types.Reference;

/**
 * Ant data type holding connection settings. It can be defined once with an id and reused
 * elsewhere through refid.
 */
public class Connection extends DataType {
	
	  private String namespace = "USER"; // default value
	  private String host = "localhost";
	  private String port = "1972";

	  private String user = "_SYSTEM"; // default value
	  private String password = ""; // default value
	  private String logfile = "";

	  /**
	   * Constructor for Connection.
	   */
	  public Connection() {
	    super();
	  }

	  /**
	   * Sets the namespace to the given value.
	   * @param namespace 
	   */
	  public void setNamespace(String namespace) {
	    // Ant does not allow a reference element to carry other attributes, so every setter
	    // rejects a value once refid is set.
	    if (isReference()) {
	      throw tooManyAttributes();
	    }
	    this.namespace = namespace;
	  }
	  
	  public String getNamespace(){
		  return namespace;
	  }

	  /**
	   * @return Returns the host.
	   */
	  public String getHost() {
	    return host;
	  }

	  /**
	   * @param host The host to set.
	   */
	  public void setHost(String host) {
	    if (isReference()) {
	      throw tooManyAttributes();
	    }
	    this.host = host;
	  }

	  /**
	   * @return Returns the port.
	   */
	  public String getPort() {
	    return port;
	  }

	  /**
	   * @param port The port to set.
	   */
	  public void setPort(String port) {
	    if (isReference()) {
	      throw tooManyAttributes();
	    }
	    this.port = port;
	  }

	  /**
	   * @return Returns the user.
	   */
	  public String getUser() {
	    return user;
	  }

	  /**
	   * @param user The user to set.
	   */
	  public void setUser(String user) {
	    if (isReference()) {
	      throw tooManyAttributes();
	    }
	    this.user = user;
	  }

	  /**
	   * @return Returns the password.
	   */
	  public String getPassword() {
	    return password;
	  }

	  /**
	   * @param password The password to set.
	   */
	  public void setPassword(String password) {
	    if (isReference()) {
	      throw tooManyAttributes();
	    }
	    this.password = password;
	  }
	  
	  /**
	   * @return Returns the logfile.
	   */
	  public String getLogfile() {
	    return logfile;
	  }

	  /**
	   * @param logfile The logfile to set.
	   */
	  public void setLogfile(String logfile) {
	    if (isReference()) {
	      throw tooManyAttributes();
	    }
	    this.logfile = logfile;
	  }

	  /**
	   * Returns a display name for the data type this
	   * instance represents.
	   * @return the registered type name, or the short class name
	   */
	  protected String getDataTypeName() {
	    // Looks for the name this class was registered under in the project, so error messages use
	    // the build file's element name.
	    Project project = getProject();
	    if (project != null) {
	      Hashtable h = project.getDataTypeDefinitions();
	      for (Enumeration e = h.keys(); e.hasMoreElements();) {
	        String key = (String) e.nextElement();
	        if (h.get(key) == getClass()) {
	          return key;
	        }
	      }
	    }
	    // Fallback when there is no project or no matching definition, e.g.
	    // "com.privitec.tools.objects.ant.Connection" gives "Connection".
	    String className = getClass().getName();
	    return className.substring(className.lastIndexOf('.') + 1);
	  }

	  /**
	   * Creates a cloned Connection.
	   * @return a cloned Connection
	   * @throws CloneNotSupportedException
	   */
	  public Object clone() throws CloneNotSupportedException {
	    // A reference clones the object it points to, not this empty placeholder.
	    if (isReference()) {
	      return getRef(getProject()).clone();
	    } 
	    else {
	      return super.clone();
	    }
	  }

	  protected Connection getRef(Project p) {
	    // The circular-reference check runs only until the reference has been marked checked.
	    if (!isChecked()) {
	      Stack stk = new Stack();
	      stk.push(this);
	      dieOnCircularReference(stk, p);
	    }

	    Object o = getRefid().getReferencedObject(p);
	    // Accepts this class or a subclass; anything else under that id fails the build.
	    if (!(getClass().isAssignableFrom(o.getClass())))  {
	      throw new BuildException(getRefid().getRefId() + " doesn't denote a "
	          + getDataTypeName()); 
	    } 
	    else {
	      return (Connection) o;
	    }
	  }

	  /**
	   * @param refid the Reference to base this instance on.
	   * @throws BuildException on error
	   */
	  public void setRefid(Reference refid) throws BuildException {
	     // The referenced object must already be defined in the project when refid is set.
	     Object o = refid.getReferencedObject(getProject());
		 // instanceof also fails when the same class was loaded by two different class loaders,
		 // which is why the message mentions loaderref.
		 if (o instanceof Connection) {
			 // Copies every setting directly into the fields, overwriting any attributes set
			 // earlier, so the getters return the referenced values without resolving the
			 // reference.
			 Connection ref2 = (Connection) o;
			 namespace = ref2.namespace;
			 host      = ref2.host;
			 port      = ref2.port;
			 user      = ref2.user;
			 password      = ref2.password;
			 logfile      = ref2.logfile;
	         super.setRefid(refid);
	     } 
		 else {
	         throw new BuildException("not instanceof Connection: have you used loaderref so that typedefs and taskdefs are all using the same class loader?");
	     }
	  }
  
	
}
