/*
 * The query type that CacheClass returns; it adds nothing to CacheQueryMetadata.
 */
package com.selberix.objects.reflect;

public interface CacheQueryDefinition extends CacheQueryMetadata {
}
