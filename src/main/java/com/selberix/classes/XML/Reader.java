package com.selberix.classes.XML;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.ObjectHandle;
import com.selberix.classes.RegisteredObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.ObjectHandleHolder;
import com.selberix.objects.StatusCodeHolder;

/**
 * Projection of the server's XML reader: elements are correlated with classes, and Next hands out
 * one object per correlated element.
 */
public class Reader extends RegisteredObject implements java.io.Serializable {
    private static final long serialVersionUID = 8302L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%XML.Reader";

    public static String getCacheClassName() {
        return CACHE_CLASS_NAME;
    }

    public Reader(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    public Reader(Database database) throws CacheException {
        super(((SysDatabase)database).newCacheObject(CACHE_CLASS_NAME));
    }

    /**
     * Reads the document from xml; format null means the default.
     */
    public void OpenString(String xml, String format) throws CacheException {
        Dataholder[] args = new Dataholder[]{new Dataholder(xml), new Dataholder(format)};
        getDatabase().parseStatus(mInternal.runInstanceMethod("OpenString", args, 0));
    }

    /**
     * Elements named element are read as objects of className.
     */
    public void Correlate(String element, String className) throws CacheException {
        Dataholder[] args = new Dataholder[]{new Dataholder(element), new Dataholder(className)};
        getDatabase().parseStatus(mInternal.runInstanceMethod("Correlate", args, 0));
    }

    /**
     * Puts the next correlated object in oref (or null) and the status in sc; returns a positive
     * value while an object was read.
     */
    public int Next(ObjectHandleHolder oref, StatusCodeHolder sc) throws CacheException {
        Dataholder[] args = new Dataholder[]{new Dataholder(512, null), new Dataholder(24, null)};
        Dataholder[] out = mInternal.runInstanceMethod("Next", new int[]{1, 2}, args, 0);
        CacheObject obj = out[1].getCacheObject();
        oref.set(obj == null ? null : (ObjectHandle)obj.newJavaInstance());
        sc.value = out[2].getStatusCode();
        return out[0].getIntValue();
    }
}
