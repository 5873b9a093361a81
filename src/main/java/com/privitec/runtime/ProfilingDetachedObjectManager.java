/*
 * Wraps the inherited findPOJO and findProxy lookups with counters of total, successful (non-null)
 * and failed (null) requests. dumpReport prints them, followed by the inherited weak statistics.
 * Both lookups are synchronized on this manager, so each total stays equal to its success and
 * failure counts once a lookup has returned normally. createHook returns an unstarted Thread that
 * prints the report to the given stream when run.
 */
package com.privitec.runtime;

import com.selberix.classes.CacheRootObject;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;

import java.io.PrintStream;

public class ProfilingDetachedObjectManager extends DetachedObjectsManager {

    public int getNumPojoFailedRequests() {
        return mNumPojoFailedRequests;
    }

    public int getNumPojoRequests() {
        return mNumPojoRequests;
    }

    public int getNumPojoSuccRequests() {
        return mNumPojoSuccRequests;
    }

    public int getNumProxyFailedRequests() {
        return mNumProxyFailedRequests;
    }

    public int getNumProxyRequests() {
        return mNumProxyRequests;
    }

    public int getNumProxySuccRequests() {
        return mNumProxySuccRequests;
    }

    /**
     * Written only inside the synchronized lookups; the getters and dumpReport read them without a
     * lock.
     */
    private int mNumPojoRequests;
   private int mNumPojoSuccRequests;
   private int mNumPojoFailedRequests;

   private int mNumProxyRequests;
   private int mNumProxySuccRequests;
   private int mNumProxyFailedRequests;

   public ProfilingDetachedObjectManager(Database database)
   {
      super(database);
   }

   public synchronized Object findPOJO(CacheRootObject proxy, boolean idOnly) throws CacheException
   {
       mNumPojoRequests++;
       // An exception from the lookup leaves the request counted in the total but in neither
       // success nor failure.
       Object o = super.findPOJO(proxy, idOnly);
       if (o == null) {
           mNumPojoFailedRequests++;
       } else {
           mNumPojoSuccRequests++;
       }

       return o;
   }

   public synchronized Persistent findProxy(Object pojo, boolean idOnly) throws Exception
   {
       mNumProxyRequests++;
       Persistent o = super.findProxy(pojo, idOnly);
       if (o == null) {
           mNumProxyFailedRequests++;
       } else {
           mNumProxySuccRequests++;
       }
       return o;
   }


   protected boolean isProfileOn()
   {
      return true;
   }

   public void dumpReport(PrintStream out)
   {
       // Example: 10 requests with 8 found and 2 missing print as "Pojo Requests:  10: 8/2".
       out.println("Pojo Requests:  " + mNumPojoRequests + ": " + mNumPojoSuccRequests + "/" + mNumPojoFailedRequests);
       out.println("Proxy Requests: " + mNumProxyRequests + ": " + mNumProxySuccRequests + "/" + mNumProxyFailedRequests);

       reportWeakStatistics(out);
   }

   public Thread createHook(final PrintStream out)
   {
      return new Thread(
              new Runnable() {
                 public void run()
                 {
                    // Reads the counters when the thread runs, not when the hook is created.
                    dumpReport(out);
                 }
              }
      );
   }
}
