package com.selberix.objects.reflect;

/**
 * The layout of the serial state of a class: one element per stored property.
 */
public interface CacheSerialStorageMetadata {

	/** Null when the class has no serial state. */
	StorageElemt[] getStorageElements();

	interface StorageElemt {

		String getFieldName();

		/** The element's position in the serial state. */
		int getIndex();
	}
}
