package com.privitec.runtime;

import com.selberix.objects.CacheException;
import com.privitec.ObjectManager;

import java.io.Serializable;

/**
 * Accesses the properties of the POJOs of one class. Properties are addressed by the ii of their
 * CacheField. Implemented by JalapenoReflectionHelper and by the helper classes PojoHelperGen
 * generates.
 */
public interface JalapenoHelperInterface {

    public Object get(Object pojo, int ii) throws Exception;

    public void set(Object pojo, int ii, Object value) throws Exception;

    public Serializable getPojoId(Object pojo) throws Exception;

    /**
     * @return false when the POJO has no place for its id
     */
    public boolean setPojoId(Object pojo, Serializable id) throws Exception;

    public Object getVersionProperty(Object pojo) throws Exception;

    public void setVersionProperty(Object pojo, Object value) throws Exception;

    public boolean hasIdPlaceholder() throws CacheException;

    public boolean eligibleForQuickSave(Object pojo, ObjectManager manager, boolean objectsToBeSaved,
                                        boolean requiredPropertiesOnly) throws Exception;

    public Class getJavaType(int ii) throws CacheException;

    public Object newInstance() throws IllegalAccessException, InstantiationException;

    public Object getPrimaryKey(Object pojo) throws Exception;

    /**
     * Writes the POJO's column values to the list, as a bulk insert row.
     */
    public void stuff(Object list, Object pojo, ObjectManager manager) throws Exception;

    /**
     * @param collectReferences true to record the POJOs the given one refers to
     */
    public Dependency prepareDependency(Object pojo, CacheObjectManager manager, boolean collectReferences) throws Exception;

    /**
     * Records in dependency the POJOs that must be saved before the given one.
     */
    public void calculateDependency(Object pojo, Dependency dependency, CacheObjectManager manager) throws Exception;
}
