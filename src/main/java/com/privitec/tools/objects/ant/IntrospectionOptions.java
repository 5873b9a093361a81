package com.privitec.tools.objects.ant;

import org.apache.tools.ant.BuildException;

/**
 * Options for introspection. Every setter except setExclude rejects values outside a fixed set and
 * leaves the old value in place.
 */
public class IntrospectionOptions {
	
  private String defaultAccessLevel = "protected";  // default value
  private String metadata = "default";              // default value
  private String exclude = "";
  private String defaultAccessType = "getters and setters";

/**
 * Constructor for IntrospectionOptions.
 */
public IntrospectionOptions() {
  super();
}

/**
 * Returns the defaultAccessLevel.
 * @return String
 */
public String getDefaultAccessLevel() {
	return defaultAccessLevel;
}

/**
 * Sets the defaultAccessLevel.
 * @param defaultAccessLevel The defaultAccessLevel to set
 */
public void setDefaultAccessLevel(String defaultAccessLevel) {
  // Comparison is case-sensitive, and a null argument throws NullPointerException instead of
  // BuildException.
  if (defaultAccessLevel.equals("private") || defaultAccessLevel.equals("public") || defaultAccessLevel.equals("protected")) {
    this.defaultAccessLevel = defaultAccessLevel;
  }
  else {
    throw new BuildException("Bad value " + defaultAccessLevel +
       " for defaultAccessLevel, must be one of "  +
       "private, or public, or protected");
  }
}

/**
 * Returns the metadata.
 * @return String
 */
public String getMetadata() {
	return metadata;
}

/**
 * Sets the metadata.
 * @param metadata The metadata to set
 */
public void setMetadata(String metadata) throws BuildException {
  // Stores the literal constant, so only the three listed values can ever be held.
  if (metadata.equals("default")) {
    this.metadata = "default";
  }
  else if (metadata.equals("annotations")) {
    this.metadata = "annotations";
  }
  else if (metadata.equals("hibernate")) {
    this.metadata = "hibernate";
  }
  else {
    throw new BuildException("Bad value " + metadata +
       " for metadata, must be one of "  +
       "default, or annotations, or hibernate");
    
  }
}

/**
 * Returns the exclude.
 * @return String
 */
public String getExclude() {
	return exclude;
}

/**
 * Sets the exclude.
 * @param exclude The exclude to set
 */
public void setExclude(String exclude) {
	// Not validated; any string, including empty or null, is kept as given.
	this.exclude = exclude;
}

/**
 * Returns the defaultAccessType.
 * @return String
 */
public String getDefaultAccessType() {
  return defaultAccessType;
}

/**
 * Sets the defaultAccessType.
 * @param defaultAccessType The defaultAccessType to set
 */
public void setDefaultAccessType(String defaultAccessType) {
  // The combined value must be spelled exactly "getters and setters", including single spaces.
  if (defaultAccessType.equals("fields") || defaultAccessType.equals("getters") 
      || defaultAccessType.equals("setters") || defaultAccessType.equals("getters and setters")) {
    this.defaultAccessType = defaultAccessType;
  }
  else {
    throw new BuildException("Bad value " + defaultAccessType
        + " for defaultAccessType, must be one of "
        + "fields" + ", or "
        + "getters" + ", or "
        + "setters" + ", or "
        + "getters and setters");
  }
}


	
}
