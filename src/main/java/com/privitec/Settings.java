package com.privitec;

/**
 * A contract for the various settings of ObjectManagers.  A Settings object
 * is the way to instruct an ObjectManager to behave in certain ways; the
 * object returned to the consumer does not disclose any information about
 * its provider.
 */
public abstract class Settings implements Cloneable {

    /**
     * Returns a shallow copy of this object.
     * @return clone of this object
     */
    public Object clone() {
        // Because this class implements Cloneable, Object.clone cannot throw here, so the null
        // branch is never taken. The copy is shallow: reference fields such as a subclass's
        // adaptor set are shared by the original and the clone.
        try {
            return super.clone();
        } catch(CloneNotSupportedException e) {
            // should never get here
            return null;
        }
    }

    /**
     * Gets the class loader that will load classes for the databse Provider.
     * 
     * @return ClassLoader - to load Classes.
     */
    public abstract ClassLoader getClassLoader();
    
    /**
     * Sets the ClassLoader to load classes from the database provider.  Must be
     * able to load the implementatio class from the Jalapeno Meta objects.
     * 
     * @param loader - ClassLoader 
     */
    public abstract void setClassLoader(ClassLoader loader);
    
    /**
     * Gets the current client cache type.
     * 
     * @return int value of CLIENT_CACHE_STRONG, or CLIENT_CACHE_WEAK.
     */
    public abstract int getClientCacheType();
    
    /**
     * Sets a new client cache type to be used by this ObjectManager.
     * 
     * @param newType - int value one of: ObjectManager.CLIENT_CACHE_STRONG,
     * ObjectManager.CLIENT_CACHE_WEAK.
     * 
     * @return int - previous setting.
     */
    public abstract int setClientCacheType( int newType);
    
    /**
     * Gets the current fetch policy for the object manager instance.
     * 
     * @return one of the following:
     *     <ul>
     *          <li>ObjectManager.FETCH_POLICY_EAGER</li>
     *          <li>ObjectManager.FETCH_POLICY_LAZY</li>
     *          <li>ObjectManager.FETCH_POLICY_REFETCH_AFTER_SAVE</li>
     *          <li>ObjectManager.FETCH_POLICY_DISCARD_AFTER_SAVE</li>
     *     </ul>
     */
    public abstract int getFetchPolicy();
    
    /**
     * Sets a new fetch policy.
     * 
     * @param newPolicy - One of the following:
     *     <ul>
     *          <li>ObjectManager.FETCH_POLICY_EAGER</li>
     *          <li>ObjectManager.FETCH_POLICY_LAZY</li>
     *          <li>ObjectManager.FETCH_POLICY_REFETCH_AFTER_SAVE</li>
     *          <li>ObjectManager.FETCH_POLICY_DISCARD_AFTER_SAVE</li>
     *     </ul>
     * @return int - the previous policy.
     */
    public abstract int setFetchPolicy( int newPolicy );
    
    /**
     * Gets the current access method used.
     * 
     * @return int - one of <br>ACCESS_METHOD_GENERATE_HELPERS,
     *        ACCESS_METHOD_USE_REFLECTION, or ACCESS_METHOD_FLEXIBLE.
     */
    public abstract int getAccessMethod();
    
    /**
     * Sets a new access method for the object manager.
     * 
     * @param newPolicy - one of:
     *        <ul>
     *           <li>ObjectManager.ACCESS_METHOD_USE_REFLECTION</li> 
     *           <li>ObjectManager.ACCESS_METHOD_GENERATE_HELPERS</li> 
     *           <li>ObjectManager.ACCESS_METHOD_FLEXIBLE</li>
     *        </ul>
     *        
     * @return int - the previous access method used.
     */
    public abstract int setAccessPolicy( int newPolicy );
    
    /**
     * Adds an Adaptor to the adaptors associated with this ObjectManager.
     * 
     * @param adaptor An implementation of com.privitec.Adaptor
     */
    public abstract void setAdaptor(Adaptor adaptor);
    
    /**
     * Removes the adaptor from the list of adaptors associated with this ObjectManager
     * 
     * @param adaptor - an instance of the Adaptor interface
     * 
     * @return true if success.
     */
    public abstract boolean removeAdaptor( Adaptor adaptor );
    
    /**
     * Removes all adaptor instances associated with this ObjectManager.
     */ 
    public abstract void removeAllAdaptors();
    
    /**
     * Returns the value that indicates how many statements will be executed
     * in a single batch during internal synchronization.
     * 
     * @return - int
     */
    public abstract int getMaxBatchSize();
    
    /**
     * Counterpart of getMaxBatchSize. Unlike the cache, fetch and access setters, it returns
     * nothing and has no check helper in this class.
     */
    public abstract void setMaxBatchSize( int batchSize );
    
    /**
     * Returns parameter used to determine the concurrency mode
     * for created statements.
     * 
     * @return int - concurrency mode
     */
    public abstract int getConcurrency();
    
    /**
     * Counterpart of getConcurrency. It returns nothing, and this class provides no check helper
     * for it.
     */
    public abstract void setConcurrency( int concurrency );
    
    /**
     * Sets the default locking mode.
     * 
     * @param isExclusive - boolean - True for exclusive, false for nonexclusive.
     */
    public abstract void setDefaultLockMode( boolean isExclusive );
    
    /**
     * Gets the default locking mode.  True for exclusive, false for nonexclusive.
     * 
     * @return boolean
     */
    public abstract boolean getDefaultLockMode();
    
    
    /**
     * Method used to check client cache type inside setClientCacheType() method of 
     * subclasses.
     * 
     * @param value - the value to check.
     * 
     * @throws IllegalArgumentException if it is not a valid client cache type.
     */
    protected static void checkClientCacheType( int value ){
        // Only 16 and 32 are accepted. Setters call this before changing any state, so a rejected
        // value leaves the old setting in place.
        switch( value ){
            case 16:
            case 32:
                // Valid setting:
                break;
            default:
                throw new IllegalArgumentException("Invalid value for Client Cache Type. Supported values: " +
                                                   "ObjectManager.CLIENT_CACHE_STRONG and "+
                                                   "ObjectManager.CLIENT_CACHE_WEAK");
        }
    }
    
    /**
     * Method used to check client fetch policy inside setFetchPolicy() methods of 
     * subclasses.
     * 
     * @param value - the value to check.
     * 
     * @throws IllegalArgumentException if this is not a supported fetch policy.
     */
    protected static void checkFetchPolicy( int value ){
        // Exactly four values are accepted: 1, 2, 16 and 32. The values 16 and 32 are also the
        // valid client cache types, so an argument passed to the wrong setter still passes this
        // check.
        switch( value ){
            case 1:
            case 2:
            case 16:
            case 32:
                // valid setting
                break;
            default:
                throw new IllegalArgumentException("Invalid value for Fetch Policy. " +
                    "Supported values: \n" +
                    "ObjectManager.FETCH_POLICY_EAGER,\n" +
                    " ObjectManager.FETCH_POLICY_LAZY,\n" +
                    "ObjectManager.FETCH_POLICY_REFETCH_AFTER_SAVE,\n" +
                    " ObjectManager.FETCH_POLICY_DISCARD_AFTER_SAVE");
        }
    }

    
    /**
     * Method used to check access method inside setAccessPolicy() methods of 
     * subclasses.
     * 
     * @param value - the value to check.
     * 
     * @throws IllegalArgumentException if this is not a supported access metod type.
     */
    protected static void checkAccessPolicy( int value ){
        // The accepted values, 256, 512 and 1024, overlap neither the cache-type set nor the
        // fetch-policy set. A value meant for either of those setters is rejected here.
        switch( value ){
            case 256:
            case 512:
            case 1024:
                // valid setting
                break;
            default:
            throw new IllegalArgumentException("Invalid value for Access Policy. " +
                "Supported values: ObjectManager.ACCESS_METHOD_GENERATE_HELPERS, " +
                "ObjectManager.ACCESS_METHOD_USE_REFLECTION and " +
                "ObjectManager.ACCESS_METHOD_FLEXIBLE");
        }
    }
}
