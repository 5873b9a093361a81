package com.privitec.runtime;

import com.privitec.Adaptor;
import com.privitec.Settings;

import java.util.HashSet;
import java.util.Set;

/**
 * Stores various settings (such as access method, etc) for an object 
 * manager. The default constructor sets all parameters to default 
 * values, but these settings can be changed by calling set-methods of 
 * this object.  Currently supported parameters are:
 *
 * <ul><li>Fetch Policy</li>
 * <li>Access Method</li>
 * <li>Client-side cache type</li>
 * <li>Maximal batch size for internal synchronization</li>
 * <li>used custom ClassLoader</li>
 * <li>used ResultSet concurrency type</li>
 * <li>default locking mode</li>
 * <li>adaptors</li>
 * </ul>
 */
public class ApplicationSettings extends Settings {
    
    /**
     * Fetch policy and cache type start at 0, which their checkers would not accept. Their getters
     * return 0 until a setter runs, and the first setter call returns 0 as the previous value.
     */
    private int mFetchPolicy = 0;
    private int mClientCacheType = 0;
    /**
     * Access policy also starts at 0 until setAccessPolicy is called.
     */
    private int mAccessPolicy;
    private int mMaxBatchSize;
    private int mConcurrency;
    private boolean mDefaultLockingMode;
    private ClassLoader mClassLoader = null;

    /**
     * The set is created lazily by the first setAdaptor call, so null means no adaptor was ever
     * added. The remove methods check for null for this reason. A clone shares this same set with
     * the original.
     */
    protected Set mAdaptors;
    
    public ApplicationSettings() {
        super();
        // Batch size and concurrency start at -100 rather than a count. The default locking mode
        // is exclusive (true).
        mMaxBatchSize = -100;
        mConcurrency = -100;
        mDefaultLockingMode = true;
    }
    
    public ClassLoader getClassLoader() {
        return mClassLoader;
    }
    
    public void setClassLoader( ClassLoader loader ) {
        mClassLoader = loader;
    }
    
    public int getClientCacheType() {
        return mClientCacheType;
    }
    
    public int setClientCacheType( int newType) {
        // The check comes first, so an invalid type throws without touching the field.
        checkClientCacheType( newType );
        int old = mClientCacheType;
        mClientCacheType = newType;
        return old;
    }
    
    public int getFetchPolicy() {
        return mFetchPolicy;
    }
    
    public int setFetchPolicy( int newPolicy ){
        checkFetchPolicy( newPolicy );
        int old =  mFetchPolicy;
        mFetchPolicy = newPolicy;
        return old;
    }
        
    public int getAccessMethod() {
        return mAccessPolicy;
    }
    
    public int setAccessPolicy( int newPolicy ) {
        checkAccessPolicy( newPolicy );
        int old = mAccessPolicy;
        mAccessPolicy = newPolicy;
        return old;
    }
    
    /**
     * Adds an Adaptor to the adaptors associated with this ObjectManager.
     * 
     * @param adaptor An implementation of com.privitec.Adaptor
     */
    public void setAdaptor(Adaptor adaptor) {
        // A HashSet keeps one entry per equal adaptor, so adding the same adaptor twice registers
        // it once.
        if (mAdaptors == null) {
            mAdaptors = new HashSet();
        }
        mAdaptors.add(adaptor);
    }
 
    /**
     * Removes the adaptor from the list of adaptors associated with this ObjectManager
     * 
     * @param adaptor - an instance of the Adaptor interface
     * 
     * @return true if success.
     */
    public boolean removeAdaptor(Adaptor adaptor) {
        if (mAdaptors == null) return false;
        return mAdaptors.remove(adaptor);
    }
 
    /**
     * Removes all adaptor instances associated with this ObjectManager.
     */ 
    public void removeAllAdaptors() {
        if (mAdaptors == null) return;
        mAdaptors.clear();
    }
   
    /**
     * Returns the value that indicated how many statements will be executed
     * in a single batch during internal synchronization.  By default this
     * parameter is set to -100.
     * 
     * @return - int
     */
    public int getMaxBatchSize(){ return mMaxBatchSize; }
    
    /**
     * No range check is done here: zero and negative sizes are stored as given.
     */
    public void setMaxBatchSize( int batchSize ){
        mMaxBatchSize = batchSize;
    }
    
    /**
     * Returns parameter used to determine the concurrency mode
     * for created statements.
     * 
     * @return int - concurrency mode
     */
    public int getConcurrency() {
        return mConcurrency;
    }
    
    public void setConcurrency( int concurrency ){
        mConcurrency = concurrency;    
    }
    
    public boolean getDefaultLockMode(){
        return mDefaultLockingMode;
    }
    
    public void setDefaultLockMode( boolean isExclusive ){
        mDefaultLockingMode = isExclusive;
    }
}
