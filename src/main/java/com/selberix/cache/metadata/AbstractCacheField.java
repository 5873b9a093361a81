/*
 * Base for Cache field reflection: it builds on the field introspector from a property definition
 * and leaves character and binary stream access to subclasses. The element's POJO name is taken
 * from the field's inverse type.
 */
package com.selberix.cache.metadata;

import com.selberix.cache.CacheObject;
import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;

import java.io.OutputStream;
import java.io.Writer;

public abstract class AbstractCacheField extends CacheFieldIntrospector implements CacheField {

    /**
     * The CacheClass is cast to CacheClassMetadataImpl, so any other implementation fails with a
     * ClassCastException.
     */
    public AbstractCacheField(CacheClass cc, JavaPropDef p) throws CacheException {
        super((CacheClassMetadataImpl) cc, p);
    }

    public abstract Writer getWriter(CacheObject target) throws CacheException;
    public abstract OutputStream getBStream(CacheObject target) throws CacheException;


    public String getElementTypeJavaPojoName() throws CacheException {
        return getInverseType().getJavaPojoName();
    }

}
