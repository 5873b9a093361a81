package com.privitec.tools.objects;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * Base of the mapping providers that read a mapping source of their own (JPA annotations,
 * Hibernate descriptors). What the source leaves open is answered by the helper mapping that the
 * class mapper hands in, its DefaultMappingProvider: that one holds the run's settings (access,
 * name replacements, projection package) and registers the classes met as property types.
 * Alone, before a helper is set, a provider only tells which classes are transient.
 */
public abstract class DelegatingMappingProvider extends DefaultMappingProvider {

    /** The mapping that answers what this one leaves open. */
    protected Java2DBMapping mHelper;

    protected DelegatingMappingProvider() {
        super(null);
    }

    public void setHelperMapping(Java2DBMapping delegate) {
        mHelper = delegate;
    }

    public int getAccessLevel(Class aClass) {
        return mHelper.getAccessLevel(aClass);
    }

    public int getAccessType(Class aClass) {
        return mHelper.getAccessType(aClass);
    }

    public String cacheClassNameFor(Class javaClass) {
        return mHelper.cacheClassNameFor(javaClass);
    }

    public String cacheFieldNameFor(Object member) {
        return mHelper.cacheFieldNameFor(member);
    }

    public String cacheFieldTypeFor(Object member) {
        return mHelper.cacheFieldTypeFor(member);
    }

    public String getJavaProjectionPackage(Class aClass) {
        return mHelper.getJavaProjectionPackage(aClass);
    }

    /**
     * A class whose Java superclass the source does not map extends the system class of its
     * kind; other classes as the helper says.
     */
    public String getExtendedClass(Class aClass) {
        Class superclass = aClass.getSuperclass();
        if (superclass == null || superclass == Object.class || !isClassTransient(superclass)) {
            return mHelper.getExtendedClass(aClass);
        }
        return isSerial(aClass) ? "%Library.SerialObject" : "%Library.Persistent";
    }

    /**
     * The server type that the helper gives a property of the member's name and of the given
     * type (a target or element class that the source names); a class is registered to be
     * mapped too.
     */
    protected String cacheTypeOf(Object member, final Class type) {
        try {
            return mHelper.cacheFieldTypeFor(new PropertyDescriptor(javaFieldNameFor(member), null, null) {
                public synchronized Class getPropertyType() {
                    return type;
                }
            });
        } catch (IntrospectionException e) {
            throw new IllegalStateException("Can not create Property Descriptor for " + member + " of type " + type.getName());
        }
    }
}
