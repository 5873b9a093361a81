package com.selberix.objects.reflect;

/**
 * A relationship of a Java property as a mapping tool describes it for the class generator.
 */
public class CacheRelationshipInfo {

	/** The Java class at the other end. */
	public Class relatedClass;

	/** The property at the other end. */
	public String inverseField;

	/** A parent-children relationship rather than a one-many one. */
	public boolean parentChild;

	/** This end holds the many or the children side. */
	public boolean pointsToManyOrChildren;
}
