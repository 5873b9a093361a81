/*
 * Java-side handle to a server object named by an integer reference in mRef, with CLOSED_OREF
 * marking a handle that has no live reference. Each server call follows one pattern: take the
 * CacheJNI lock, push a method on mRef, invoke it, pop the result, then release the lock, and the
 * catch releases the lock before rethrowing any CallinException. Property access, delete and the
 * array form of runInstanceMethod do nothing or return null, while getState and clearReadState
 * throw UnsupportedOperationException. finalize passes mRef to CloseOref when the handle is
 * collected.
 */
package com.selberix.cache.jni;

import com.selberix.cache.AbstractCacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;

public class CacheExternalOref extends AbstractCacheObject {

    /**
     * Sentinel reference value; mRef starts at it and keeps it while init returns it.
     */
    static final int CLOSED_OREF = -123;

    protected SysDatabase mDB;

    protected String mTypeName;

    private int mRef = CLOSED_OREF;

    protected int mServerSideReferences = 0;

    protected CacheClass mCacheClass = null;

    private Object mUserData = null;

    private int mOrefBeforeClose = 0;

    private int mCount = -1;

    private int mOnHold = 0;

    private Oid mOid = null;

    /**
     * The default init() returns CLOSED_OREF, so this handle starts closed unless a subclass
     * overrides init.
     */
    public CacheExternalOref() throws CacheException {
        super((Database) null, "", 0);
        mRef = init();
    }

    protected int init() throws CacheException {
        return CLOSED_OREF;
    }

    protected CacheExternalOref(int ref) {
        super((Database) null, "", ref);
        mRef = ref;
    }

    /**
     * The copy takes the same reference number as the source; if incrementRefCount fails, the copy
     * is marked closed before the exception is rethrown.
     */
    public CacheExternalOref(CacheExternalOref oref) throws CacheException {
        super((Database) null, "", oref.mRef);
        mRef = oref.mRef;
        try {
            incrementRefCount();
        } catch (CallinException e) {
            mRef = CLOSED_OREF;
            throw e;
        }
    }

    public final Object getZRef() throws CacheException {
        int ref = getOref();
        return String.valueOf(ref) + "@" + mTypeName;
    }

    private Id getIdInternal() throws CacheException {

        try {
            CacheJNI.getLock();
            CacheJNI.native_PushMethod(mRef, "%Id", 1);
            CacheJNI.InvokeMethod(0);
            // The popped string is used as is to build the Id.
            String s = CacheJNI.PopString();
            CacheJNI.releaseLock();
            return new Id(s);
        } catch (CallinException callinException) {
            CacheJNI.releaseLock();
            throw callinException;
        }
    }

    public void delete() throws CacheException {
    }

    public Dataholder getProperty(String s, boolean flag) throws CacheException {
        return null;
    }

    public void setProperty(String s, Dataholder dataholder) throws CacheException {
    }

    public Dataholder getProperty(int i, int j, int k, String s) throws CacheException {
        return null;
    }

    public void setProperty(int i, int j, int k, int l, String s, Dataholder dataholder) throws CacheException {
    }

    public Oid getOid() throws CacheException {
        return getOidInternal();
    }

    protected Oid getOidInternal() throws CacheException {

        try {
            CacheJNI.getLock();
            CacheJNI.native_PushMethod(mRef, "%Oid", 1);
            CacheJNI.InvokeMethod(0);
            String s = CacheJNI.PopString();
            CacheJNI.releaseLock();
            return new Oid(s);
        } catch (CallinException callinException) {
            CacheJNI.releaseLock();
            throw callinException;
        }
    }

    public int save() throws CacheException {

        try {
            CacheJNI.getLock();
            CacheJNI.native_PushMethod(mRef, "%Save", 1);
            CacheJNI.InvokeMethod(0);
            // The popped integer is returned unchanged as the status.
            int status = CacheJNI.PopInt();
            CacheJNI.releaseLock();
            return status;
        } catch (CallinException e) {
            CacheJNI.releaseLock();
            throw e;
        }
    }

    public Dataholder[] runInstanceMethod(String s, int[] ai, Dataholder adataholder[], int i) throws CacheException {
        return null;
    }

    public Dataholder runInstanceMethod(String s, Dataholder adataholder[], int i) throws CacheException {

        try {

            CacheJNI.getLock();

            // Method kind 3 pushes with flag 0 and every other kind pushes with flag 1.
            if (i == 3)
                CacheJNI.native_PushMethod(mRef, s, 0);
            else
                CacheJNI.native_PushMethod(mRef, s, 1);

            int j = adataholder.length;
            for (int k = 0; k < j; k++)
                ;

            CacheJNI.InvokeMethod(0);

            CacheJNI.releaseLock();

            return null;
        } catch (CallinException callinException) {
            CacheJNI.releaseLock();
            throw callinException;
        }
    }

    public int getState() {
        throw new UnsupportedOperationException(
                "Method getState() is not implemented in class com.selberix.cache.jni.CacheExternalOref");
    }

    public void clearReadState() {
        throw new UnsupportedOperationException(
                "Method clearReadState() is not implemented in class com.selberix.cache.jni.CacheExternalOref");
    }

    /**
     * The server is asked only while mCacheClass is null, and the answer is stored in mTypeName;
     * the returned value is mCacheClass as it stands.
     */
    public CacheClass getCacheClass() throws CacheException {
        if (mCacheClass == null) {
            try {
                CacheJNI.getLock();
                CacheJNI.native_PushMethod(mRef, "%ClassName", 1);
                CacheJNI.InvokeMethod(0);
                String cls = CacheJNI.PopString();
                CacheJNI.releaseLock();
                mTypeName = cls;
            } catch (CallinException callinException) {
                CacheJNI.releaseLock();
                throw callinException;
            }
        }
        return mCacheClass;
    }

    public void setCacheClass(CacheClass cacheclass) throws CacheException {
        // Setting the first class, or an equal one again, is allowed; a different class raises
        // SystemError.
        if (mCacheClass != null && !mCacheClass.equals(cacheclass)) {
            throw new SystemError("Attempt to replace CacheClass");
        }
        mCacheClass = cacheclass;
        mTypeName = mCacheClass.getName();
    }

    protected void incrementRefCount() throws CallinException {
        CacheJNI.getLock();
        try {
            CacheJNI.CloseOref(mRef);
        } catch (CallinException callinException) {
            CacheJNI.releaseLock();
            throw callinException;
        }
        CacheJNI.releaseLock();
    }

    /**
     * A CallinException is ignored so that finalization continues and the lock is still released.
     */
    protected void finalize() throws Throwable {
        CacheJNI.getLock();
        try {
            CacheJNI.CloseOref(mRef);
        } catch (CallinException e) {
        }
        CacheJNI.releaseLock();
    }

    protected void close() throws CacheException {
    }

    /**
     * Ignores both arguments and delegates to the no-argument init.
     */
    protected int init(String s, boolean flag) throws CacheException {
        return init();
    }

}
