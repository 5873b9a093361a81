package com.selberix.cache;

import com.selberix.objects.CacheException;
import com.selberix.objects.Id;
import com.selberix.objects.ObjectClosedException;
import com.selberix.objects.Oid;
import com.selberix.objects.reflect.CacheClass;

/** Wrapper for CacheObject used to prevent WeakValuesHashMap from garbage collecting proxy objects.
*/
class WrapperCacheObject implements CacheObject
{
    AbstractCacheObject mCacheObject ;
    private boolean mInstantiated;

    /** Returns the wrapped object. */
    public CacheObject getMe()
    {
		return mCacheObject ;
    }

    /** Constructor.
	 * @param cacheObject CacheObject
	 *
     */
    public WrapperCacheObject( AbstractCacheObject cacheObject ) throws CacheException
    {
		super() ;
		mCacheObject = cacheObject ;
		mInstantiated = false;
		cacheObject.increaseCount() ;
    }

	/** Set object property.
	* @param pClassno class number
	* @param pPropno property number
	* @param pLocation location
	* @param pOref id
	* @param pDataValue property data
	* @param pValue property value
	*/      
    public void setProperty( int pClassno, int pPropno, int pLocation, int pOref, String pDataValue, Dataholder pValue ) throws CacheException
    {
		mCacheObject.setProperty( pClassno, pPropno, pLocation,  pOref, pDataValue, pValue ) ;	
    }
    
	/** Set object property.
	* @param pName property name
	* @param pValue property value
	*/      
    public void setProperty( String pName, Dataholder pValue ) throws CacheException
    {
		mCacheObject.setProperty( pName, pValue) ;	
	}
	
	/** Get object property.
	* @param pClassno class number
	* @param pPropno property number
	* @param pLocation location
	* @param pOref id
	*/  
    public Dataholder getProperty( int pClassno, int pPropno, int pLocation, String pOref ) throws CacheException
	{
		return mCacheObject.getProperty( pClassno, pPropno, pLocation, pOref ) ;
	}
	
    /** Get object property.
	* @param pName property name
	* @param pForceOpen set if force open is needed
	* @return property value
	**/ 
    public Dataholder getProperty( String pName, boolean pForceOpen ) throws CacheException
	{ 
		return mCacheObject.getProperty( pName, pForceOpen ) ;
	}

	/** Saves object.
	*@param pFailIfModifiedInCache if set, save fails when object is modified in caché and not saved in Java
	* @return state of object after save operation
	*/  	
	public int save( boolean pFailIfModifiedInCache ) throws CacheException 
	{
		return mCacheObject.save( pFailIfModifiedInCache ) ;
	}
	
	/** Saves required fields.
	*@return state of object after save operation
	*/  	   
    public int saveRequiredFields() throws CacheException
	{
		return mCacheObject.saveRequiredFields();
	}	

	/** Get serial state of the wrapped object.
	*/
	public Object getSerialState(Object pojo) throws CacheException
	{
		return mCacheObject.getSerialState( null ) ;
	}
		
    /** Get object class name.
	* @return class name
	*/  	    
    public String getTypeName()
    {
		return mCacheObject.getTypeName() ;
    }

	/** Delete the instance.  Delete the instance,
	* not only the reference to the object.
	**/  
    public void delete() throws CacheException
    {
		mCacheObject.delete() ;
    }

	/** Check if object is closed.
	 * @return true if object is not open
	 */
    public boolean isClosed()
    {
		return mCacheObject.isClosed() ;
    }

	/** Get id of object. Typed instance is represented by int.
	* @see #getZRef()
	* @see #getOref()
	*/  
	public int getOref() throws ObjectClosedException
	{
		return mCacheObject.getOref() ;
	}

	/** Get Oref of object.
	* @see #getOref()
	*/  
	public Object getZRef() throws CacheException
	{
		return mCacheObject.getZRef() ;
	}
	
	/** Get database.
	*/
	public SysDatabase getDatabase()
	{
		return mCacheObject.getDatabase() ;
	}

	/** Set class.
	* @param pClass new class
	**/  
	public void setCacheClass( CacheClass pClass ) throws CacheException
	{
		mCacheObject.setCacheClass( pClass ) ;
	}
	
	/** Create and return new Java instance of a CacheClass.
	*/  
	public Object newJavaInstance() throws CacheException
	{
		Object obj =  mCacheObject.newJavaInstance() ;
		if(!mInstantiated){ 
			increaseReferenceCount();
			mCacheObject.decreaseCount();
		}
		mInstantiated = true;
		return obj;
	}

	/** Create and return new Java instance of a CacheClass.
	*@param pInitializeProperties - initialize properties in pojo object
	*/  
	public Object newJavaInstance(boolean pInitializeProperties) throws CacheException
	{
		Object obj = mCacheObject.newJavaInstance(pInitializeProperties);
		if(!mInstantiated){ 
			increaseReferenceCount();
			mCacheObject.decreaseCount();
		}
		mInstantiated = true;
		return obj;
	}
	
	/** Get CacheClass for this object.
	@see CacheClass
	*/  
	public CacheClass getCacheClass() throws CacheException
	{
		return mCacheObject.getCacheClass() ;
	}
	
	/** Get Id for this object.
	*/   
    public Id getId() throws CacheException
    {
		return mCacheObject.getId() ;
    }

	/** Get Oid for this object.
	*/   
    public Oid getOid() throws CacheException
    {
		return mCacheObject.getOid() ;
	}
	
	/** Close open object.
	*/ 
	public void forceClose() throws CacheException
	{
		mCacheObject.forceClose() ;		
	}
	
	/** Increase reference count of CacheObject
	*/ 
	public void increaseReferenceCount() throws CacheException
	{
		this.mCacheObject.increaseReferenceCount() ;
	}
	
	/** Decrease reference count of CacheObject.
	*/ 
	public void decreaseReferenceCount() throws CacheException
	{
		this.mCacheObject.decreaseReferenceCount() ;
	}   
	  
	/** Run instance method.
	 *@param pMethodName method name	 
	 */
    public Dataholder runInstanceMethod( String pMethodName, Dataholder[] pArgList, int pRtntype )  throws CacheException
	{
		return mCacheObject.runInstanceMethod( pMethodName, pArgList, pRtntype ) ;
	}
	
 
	/** Run instance method with fast conversion of input and return parameters.
	 *@param pRetype defines return value data type
	 */
	public Dataholder[] runInstanceMethod( String pMethodName, int[] pPrimArgs, Dataholder[] pArgList, int pRetype ) throws CacheException 
	{
		return mCacheObject.runInstanceMethod( pMethodName, pPrimArgs, pArgList, pRetype ) ;
	}
	
	/** Set user data.
	*/ 
	public void setUserData( Object pData ) 
	{
		mCacheObject.setUserData( pData ) ;
	}
	
	/** Get user data.
	@see #setUserData
	*/ 
	public Object getUserData() 
	{
		return mCacheObject.getUserData() ;
	}
	
	/** Increase counter.
	*/ 
	public void increaseCount() throws CacheException
	{
	 	mCacheObject.increaseCount() ;
	}
	
	/** Decrease counter
	*/ 
	public void decreaseCount() throws CacheException
	{
		mCacheObject.decreaseCount() ;
    }

	/** If object is closed, throws ObjectClosedException.
	*/ 
	public void assertNotClosed( boolean pDontThrowException ) throws CacheException
	{
		mCacheObject.assertNotClosed( pDontThrowException ) ;		
	}
	
	/** Conversion oRef to String representation
	*/
	public String toOrefString() throws CacheException
	{
		return mCacheObject.toOrefString() ;
	}
	
	/** Return integer value representing object current state.
	*/
	public int getState()
	{
		return mCacheObject.getState() ;
	}
	
	public void clearReadState()
	{
		mCacheObject.clearReadState() ;
	}
	
	public void setStateReadDirty()
	{
		mCacheObject.setStateReadDirty() ;
	}
	
	public Object getPojo(){
		return mCacheObject.getPojo() ;
	}
	
	public void setPojo(Object pojo){
		mCacheObject.setPojo( pojo ) ;
	}
	
	protected void finalize() throws Throwable
	{
		if(!mInstantiated && mCacheObject!=null){ 
			increaseReferenceCount();
			mCacheObject.decreaseCount();
		}
		mInstantiated = true;
		
		super.finalize();
	}
}
