package com.selberix.classes.XML;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.RegisteredObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.StatusCodeHolder;

/**
 * Projection of the server's XML writer: objects are written as XML on the server and the text is
 * fetched with GetXMLString. Every call that returns a status has it checked by parseStatus.
 */
public class Writer extends RegisteredObject implements java.io.Serializable {
    private static final long serialVersionUID = 8301L;
    /**
     * Server class of this projection; every static server call is keyed on it.
     */
    private static String CACHE_CLASS_NAME = "%XML.Writer";
    /**
     * Slot numbers of the properties, as written through mInternal.
     */
    private static int charsetI = 1, charsetJ = 0, charsetK = 1;
    private static int defaultNamespaceI = 2, defaultNamespaceJ = 0, defaultNamespaceK = 2;
    private static int noXMLDeclarationI = 3, noXMLDeclarationJ = 0, noXMLDeclarationK = 3;

    public Writer(CacheObject cacheObject) throws CacheException {
        super(cacheObject);
    }

    public Writer(Database database) throws CacheException {
        super(((SysDatabase)database).newCacheObject(CACHE_CLASS_NAME));
    }

    public void setCharset(String value) throws CacheException {
        mInternal.setProperty(charsetI, charsetJ, charsetK, 0, "Charset", new Dataholder(value));
    }

    public void setDefaultNamespace(String value) throws CacheException {
        mInternal.setProperty(defaultNamespaceI, defaultNamespaceJ, defaultNamespaceK, 0, "DefaultNamespace", new Dataholder(value));
    }

    public void setNoXMLDeclaration(Boolean value) throws CacheException {
        mInternal.setProperty(noXMLDeclarationI, noXMLDeclarationJ, noXMLDeclarationK, 0, "NoXMLDeclaration", new Dataholder(value));
    }

    private void run(String method, Dataholder[] args) throws CacheException {
        getDatabase().parseStatus(mInternal.runInstanceMethod(method, args, 0));
    }

    /**
     * Output goes to a string, which GetXMLString returns.
     */
    public void OutputToString() throws CacheException {
        run("OutputToString", new Dataholder[]{});
    }

    public void StartDocument() throws CacheException {
        run("StartDocument", new Dataholder[]{});
    }

    public void EndDocument() throws CacheException {
        run("EndDocument", new Dataholder[]{});
    }

    public void RootElement(String tag, String namespace) throws CacheException {
        run("RootElement", new Dataholder[]{new Dataholder(tag), new Dataholder(namespace)});
    }

    public void EndRootElement() throws CacheException {
        run("EndRootElement", new Dataholder[]{});
    }

    /**
     * Writes target as the document's root element, named tag or else after its class.
     */
    public void RootObject(RegisteredObject target, String namespace, String local, String tag, String className) throws CacheException {
        run("RootObject", new Dataholder[]{new Dataholder(target), new Dataholder(namespace), new Dataholder(local),
            new Dataholder(tag), new Dataholder(className)});
    }

    /**
     * Writes target as an element inside the root element.
     */
    public void Object(RegisteredObject target, String namespace, String local, String tag) throws CacheException {
        run("Object", new Dataholder[]{new Dataholder(target), new Dataholder(namespace), new Dataholder(local),
            new Dataholder(tag)});
    }

    /**
     * The text written so far; the status comes back in sc.
     */
    public String GetXMLString(StatusCodeHolder sc) throws CacheException {
        Dataholder[] args = new Dataholder[]{new Dataholder(24, null)};
        Dataholder[] out = mInternal.runInstanceMethod("GetXMLString", new int[]{1}, args, 0);
        sc.value = out[1].getStatusCode();
        return out[0].getString();
    }
}
