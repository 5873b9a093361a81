/*
 * The argument type that CacheMethodMetadata.getArgumentTypes returns; it adds nothing to the
 * argument metadata.
 */
package com.selberix.objects.reflect;

public interface CacheArgument extends CacheArgumentMetadata {
}
