/*
 * Builds method definitions for a class. A caller creates one with the Database constructor, sets
 * the name, formal spec, return type and the ClassMethod and Final flags through mInternal slots,
 * and links it to its ClassDefinition with setparent. The method body is not a slot value: it is
 * read as a CharacterStream, and getImplementationOut wraps that stream in a CacheWriter so the
 * code can be written through a java.io.Writer.
 */
package com.selberix.classes.Dictionary;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.CharacterStream;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheWriter;
import com.selberix.objects.Database;

/**
 * Projection of a method definition in the dictionary.
 */
public class MethodDefinition extends Persistent implements java.io.Serializable {
    private static final long serialVersionUID = 8105L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%Dictionary.MethodDefinition";
    /**
     * Slot numbers of the properties, as read through mInternal.
     */
    private static int classMethodI = 1, classMethodJ = 0, classMethodK = 1;
    private static int finalI = 2, finalJ = 0, finalK = 2;
    private static int formalSpecI = 3, formalSpecJ = 0, formalSpecK = 3;
    /**
     * Implementation has no K and no setter. Its content changes only through the stream object
     * returned by getImplementation.
     */
    private static int implementationI = 4, implementationJ = 0;
    private static int nameI = 5, nameJ = 0, nameK = 5;
    private static int returnTypeI = 6, returnTypeJ = 0, returnTypeK = 6;
    private static int parentI = 7, parentJ = 0, parentK = 7;

    public MethodDefinition(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    public MethodDefinition(Database database) throws CacheException {
        super(((SysDatabase)database).newCacheObject(CACHE_CLASS_NAME));
    }

    public void setClassMethod(Boolean value) throws CacheException {
        mInternal.setProperty(classMethodI, classMethodJ, classMethodK, 0, "ClassMethod", new Dataholder(value));
    }

    public void setFinal(Boolean value) throws CacheException {
        mInternal.setProperty(finalI, finalJ, finalK, 0, "Final", new Dataholder(value));
    }

    public void setFormalSpec(String value) throws CacheException {
        mInternal.setProperty(formalSpecI, formalSpecJ, formalSpecK, 0, "FormalSpec", new Dataholder(value));
    }

    public CharacterStream getImplementation() throws CacheException {
        // The object property is cast to CharacterStream, and the cast throws ClassCastException
        // if the server returns another type.
        return (CharacterStream) getObjectProperty(implementationI, implementationJ, "Implementation");
    }

    public void setName(String value) throws CacheException {
        mInternal.setProperty(nameI, nameJ, nameK, 0, "Name", new Dataholder(value));
    }

    public void setReturnType(String value) throws CacheException {
        mInternal.setProperty(returnTypeI, returnTypeJ, returnTypeK, 0, "ReturnType", new Dataholder(value));
    }

    public void setparent(ClassDefinition value) throws CacheException {
        // The value is a ClassDefinition object, so the fifth argument is 1. The plain setters
        // above pass 0.
        mInternal.setProperty(parentI, parentJ, parentK, 1, "parent", new Dataholder(value));
    }

    /**
     * A writer that appends to the Implementation stream.
     */
    public java.io.Writer getImplementationOut() throws CacheException {
        // Each call reads the Implementation property again and wraps it in a new CacheWriter.
        return new CacheWriter(getImplementation());
    }
}
