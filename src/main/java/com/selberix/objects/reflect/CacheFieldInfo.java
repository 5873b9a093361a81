/*
 * Adds a field's name to the element's type information.
 */
package com.selberix.objects.reflect;

public interface CacheFieldInfo extends CacheElementInfo {

	String getName();
}
