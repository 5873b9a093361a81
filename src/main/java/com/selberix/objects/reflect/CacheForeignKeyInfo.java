package com.selberix.objects.reflect;

/**
 * A foreign key of a class, as CacheClassMetadataImpl.getForeignKeyInfo lists them.
 */
public interface CacheForeignKeyInfo {
}
