package com.privitec.tools.objects;

/**
 * The side of the class mapper that a mapping provider calls back: classes met as property types
 * are registered to be mapped too.
 */
public interface MappingToolInterface {

    /**
     * @return false when the class is not to be mapped, for instance because it is excluded
     */
    public boolean registerDependency(Class javaClass);

    public String cacheClassNameFor(Class javaClass);
}
