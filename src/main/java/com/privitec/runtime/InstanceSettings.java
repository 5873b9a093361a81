package com.privitec.runtime;

import com.privitec.Adaptor;
import com.privitec.Settings;

import java.util.Iterator;
import java.util.Set;

/**This class is a wrapper around the Settings class.
 * It is used to hold instance settings of CacheObjectManager.
 *
 * Constructor Summary:
 * InstanceSettings(CacheObjectManager mgr)
 * InstanceSettings(CacheObjectManager mgr, Settings settings)
 * Method Summary:
 * public ClassLoader getClassLoader()
 * public void setClassLoader(ClassLoader classLoader)
 * public int setFetchPolicy(int fetchPolicy)
 * public void setConcurrency(int concurrency)
 * public int setClientCacheType(int cacheType)
 * public int setAccessPolicy(int accessMethod)
 * public void setAdaptor(Adaptor newAdaptor)
 * public boolean removeAdaptor(Adaptor adaptor)
 * public void removeAllAdaptors()
 * public void setMaxBatchSize(int maxBatchSize)
 * @hidden
 */

public class InstanceSettings extends com.privitec.Settings
{
    /**
     * All settings live in the object manager. Getters read through to it, so they reflect changes
     * made elsewhere.
     */
    private CacheObjectManager mObjectManager;

    public InstanceSettings(CacheObjectManager objectManager)
    {
        mObjectManager = objectManager;
    }

    public InstanceSettings(CacheObjectManager objectManager, Settings settings)
    {
        // Copies only the values the given Settings actually set: a non-null loader, and positive
        // policies and concurrency.
        mObjectManager = objectManager;
        if (settings.getClassLoader() != null)
        {
            setClassLoader(settings.getClassLoader());
        }
        int v = settings.getFetchPolicy();
        if (v > 0)
        {
            setFetchPolicy(v);
        }
        v = settings.getClientCacheType();
        if (v > 0)
        {
            setClientCacheType(v);
        }
        v = settings.getAccessMethod();
        if (v > 0)
        {
            setAccessPolicy(v);
        }
        // settings must be an ApplicationSettings, or this cast throws ClassCastException.
        Set adaptors = ((ApplicationSettings)settings).mAdaptors;
        if (adaptors != null)
        {
            for (Iterator iter = adaptors.iterator(); iter.hasNext(); )
            {
                setAdaptor((Adaptor)iter.next());
            }
        }
        v = settings.getMaxBatchSize();
        // Batch sizes of -100 or below are not copied, while zero and small negatives are.
        if (v > -100)
        {
            setMaxBatchSize(v);
        }
        v = settings.getConcurrency();
        if (v > 0)
        {
            setConcurrency(v);
        }
    }

    public ClassLoader getClassLoader()
    {
        return mObjectManager.getClassLoader();
    }

    public void setClassLoader(ClassLoader cl)
    {
        mObjectManager.setClassLoader(cl);
    }

    public int getClientCacheType()
    {
        return mObjectManager.getClientCacheType();
    }

    public int setClientCacheType(int cacheType)
    {
        // The value is checked before the manager is changed.
        checkClientCacheType(cacheType);
        return mObjectManager.setClientCacheType(cacheType);
    }

    public int getFetchPolicy()
    {
        return mObjectManager.getFetchPolicy();
    }

    public int setFetchPolicy(int fetchPolicy)
    {
        checkFetchPolicy(fetchPolicy);
        return mObjectManager.setFetchPolicy(fetchPolicy);
    }

    public int getAccessMethod()
    {
        return mObjectManager.getAccessMethod();
    }

    public int setAccessPolicy(int accessMethod)
    {
        checkAccessPolicy(accessMethod);
        return mObjectManager.setAccessMethod(accessMethod);
    }

    public void setAdaptor(Adaptor newAdaptor)
    {
        mObjectManager.setAdaptor(newAdaptor);
    }

    public boolean removeAdaptor(Adaptor adaptor)
    {
        return mObjectManager.removeAdaptor(adaptor);
    }

    public void removeAllAdaptors()
    {
        mObjectManager.removeAllAdaptors();
    }

    public int getMaxBatchSize()
    {
        return mObjectManager.getMaxBatchSize();
    }

    public void setMaxBatchSize(int m)
    {
        mObjectManager.setMaxBatchSize(m);
    }

    public int getConcurrency()
    {
        return mObjectManager.getConcurrency();
    }

    public void setConcurrency(int concurrency)
    {
        mObjectManager.setConcurrency(concurrency);
    }

    /**
     * Set the default lock mode of the underlying database connection.
     * @param lockMode the new default lock mode
     */
    public void setDefaultLockMode(boolean lockMode)
    {
        // Applies to the connection held by the object manager.
        mObjectManager.mDB.setDefaultLockMode(lockMode);
    }

    /**
     * Get the default lock mode of the underlying database connection.
     * @return the current default lock mode
     */
    public boolean getDefaultLockMode()
    {
        return mObjectManager.mDB.getDefaultLockMode();
    }
}
