package com.selberix.cache.jni;

/**
 * Native bridge to the server process. A call is a sequence of pushes, an invoke and pops on the
 * native side, so callers hold the lock from getLock to releaseLock around each sequence.
 */
public class CacheJNI {

    static {
        System.loadLibrary("cachejni");
    }

    private static Thread mOwner = null;
    private static int mHolds = 0;

    /**
     * Reentrant: the owning thread may take the lock again, and must release it as often.
     */
    public static synchronized void getLock() {
        Thread me = Thread.currentThread();
        boolean interrupted = false;
        while (mOwner != null && mOwner != me) {
            try {
                CacheJNI.class.wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted)
            me.interrupt();
        mOwner = me;
        mHolds++;
    }

    public static synchronized void releaseLock() {
        if (mOwner != Thread.currentThread())
            return;
        if (--mHolds == 0) {
            mOwner = null;
            CacheJNI.class.notifyAll();
        }
    }

    /** Pushes method name of object ref; flag 1 expects a return value, 0 none. */
    public static native void native_PushMethod(int ref, String method, int flag) throws CallinException;

    public static native void InvokeMethod(int numArgs) throws CallinException;

    public static native String PopString() throws CallinException;

    public static native int PopInt() throws CallinException;

    public static native void CloseOref(int ref) throws CallinException;
}
