/*
 * Defines an Ant data type that holds a list of named class entries and a classpath, which tasks
 * can read directly or through a refid to another definition of the same type. Ant calls
 * createClass for each nested class element, and the classpath setters or addClasspath for the
 * path; each of these refuses to work once the instance is a reference. setRefid copies the
 * referenced instance's list and path fields, so both instances then share the same list and path
 * objects.
 */
package com.privitec.tools.objects.ant;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.DataType;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

public class ClassesDataType extends DataType{
	/**
	 * Stays null until the first createClass call, so getClasses returns null when no class
	 * element was given.
	 */
	protected ArrayList mClasses;
	private Path mPath; 
	
	public ClassesDataType(){
	}
	
	/**
	 * Shares the list and path objects of the source rather than copying them.
	 */
	protected ClassesDataType(ClassesDataType sif) {
        mClasses = sif.mClasses;
        mPath = sif.mPath;
        setProject(sif.getProject());
    }
	
	/**
	 * The new entry is added before it is returned, so the attributes Ant later sets on it are
	 * visible in the list.
	 */
	public NamedEntity createClass(){
		if (isReference()) {
            throw noChildrenAllowed();
        }
		if (mClasses == null){
			mClasses = new ArrayList();
		}
		
		NamedEntity c = new NamedEntity();
		mClasses.add(c);
		return c;
	}
	
	public Path getClasspath(){
		return mPath;
	}
	
	public ArrayList getClasses(){
		return mClasses;
	}
	
	public void setClasspath(Path mPath){
		if (isReference()) {
            throw tooManyAttributes();
        }
		this.mPath = mPath;
	}

	public void setClasspathref(Reference r) {
        if (isReference()) {
            throw tooManyAttributes();
        }

        mPath = (Path)r.getReferencedObject();
    }
	
	/**
	 * The first path is kept as given; each later path is appended to it, which changes that first
	 * Path object.
	 */
	public void addClasspath(Path path) {
        if (isReference()) {
            throw noChildrenAllowed();
        }

        if (mPath == null) {
            mPath = path;
        } else {
            mPath.add(path);
        }
    }
    
    /**
     * Returns the name under which this class is registered as a data type in the project, falling
     * back to the simple class name, e.g. "ClassesDataType". getRef uses it in its error message.
     */
    protected String getDataTypeName() {
        String className = null;
        Project p = getProject();
        if (p != null) {
            Hashtable h = p.getDataTypeDefinitions();
            for (Enumeration e = h.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                if (h.get(key) == getClass()) {
                    return key;
                }
            }
        }
                                                                                                                                                             
        className = getClass().getName();
        return className.substring(className.lastIndexOf('.') + 1);
    }
	
	/**
	 * Circular references are checked only until the type is marked checked; the resolved object
	 * must be of this class or a subclass.
	 */
	protected ClassesDataType getRef(Project p){
		if (!isChecked()){
        	Stack stk = new Stack();
        	stk.push(this);
        	dieOnCircularReference(stk, p);
    	}
    	
    	Object o = getRefid().getReferencedObject(p);
    	if (!(getClass().isAssignableFrom(o.getClass()))){
			throw new BuildException(getRefid().getRefId()
                                     +" doesn\'t denote a "+
                                     getDataTypeName());
    	}else{
        	return (ClassesDataType) o;
    	}
	}
	
	/**
	 * A reference clones the instance it points to rather than itself.
	 */
	public Object clone() throws CloneNotSupportedException {
		if (isReference()) {
			ClassesDataType c = getRef(getProject());
			return c.clone();
		} else {
			return super.clone();
		}
	}
	
	
	/**
	 * Must come before any class or classpath is set. Because the referenced fields are copied at
	 * once, a path later added to the target's existing path shows through here, but a list the
	 * target creates afterwards does not.
	 */
	public void setRefid( Reference ref ) throws BuildException {
		if (mClasses != null || mPath != null) {
            throw noChildrenAllowed();
        }
        Object o = ref.getReferencedObject(getProject());
        if(o instanceof ClassesDataType){
        	ClassesDataType c = (ClassesDataType) o;
        	this.mClasses = c.mClasses;
        	this.mPath = c.mPath;
        	super.setRefid(ref);
        }else{
        	throw new BuildException("Instance of " + o.getClass().getName() + 
        		" is not instanceof ClassesDataType: have you used loaderref so" +
        		" that typedefs and taskdefs are all using the same class loader?");
        }
	}
}
