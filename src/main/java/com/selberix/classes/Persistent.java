package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.quick.QuickPersistentObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;
import com.selberix.objects.SList;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;
import com.privitec.runtime.ObjectCopierFromPojo;

import java.util.Iterator;
import java.util.Map;

/**
 * Java handle for %Library.Persistent. The static helpers act on CACHE_CLASS_NAME rather than on a
 * subclass name.
 */
public class Persistent extends RegisteredObject {


    private static String CACHE_CLASS_NAME = "%Library.Persistent";
    
    public Persistent(CacheObject o) throws CacheException {
        super(o);
    }
    
    
    /*
     *  Methods
     */
    public static RegisteredObject _open(Database dbc, Oid _id) throws CacheException {
        // Opens by the oid's data under the base class name, using newJavaInstance's default form.
        return (RegisteredObject) (((SysDatabase)dbc).openCacheObject(CACHE_CLASS_NAME, _id.getData())).newJavaInstance();
    }
    
    /**
     * autoClean is passed straight to newJavaInstance.
     */
    public static RegisteredObject _open(Database dbc, Oid _id, boolean autoClean)  throws CacheException {
    	return (RegisteredObject)(((SysDatabase)dbc).openCacheObject(CACHE_CLASS_NAME, _id.getData())).newJavaInstance(autoClean);
    }

    public static RegisteredObject _open(Database dbc, Oid _id, int concurrency) throws CacheException {
        return (RegisteredObject) (((SysDatabase)dbc).openCacheObject(CACHE_CLASS_NAME, _id.getData(), concurrency)).newJavaInstance();
    }
    
    
    public Oid getOid() throws CacheException {
    	return mInternal.getOid();
    }
    
    public Oid _oid() throws CacheException {
    	return mInternal.getOid();
    }
    
    public Id getId() throws CacheException {
    	return mInternal.getId();
    }
    
    public Id _id() throws CacheException {
    	return mInternal.getId();
    }
    
    /**
     * Throws when the class defines no key with this name. The key's values are taken from this
     * object.
     */
    public com.selberix.objects.CandidateKey getKey(String name)
        throws CacheException
    {
		
		CacheClass cls = getCacheClass();
		
		CandidateKey ck = cls.createKey(name);
		if (ck == null) {
	        throw new CacheException("No key with name "+name+" is defined in class "+
	        		cls.getName()); 	
		}
		ck.setFromObject(this);
		return ck;   	
    }
    
    /**
     * Unlike getKey, a missing candidate key gives null instead of an exception.
     */
    public com.selberix.objects.CandidateKey getBestCandidateKey()
    throws CacheException
	{
    	CandidateKey ck = getCacheClass().createBestCandidateKey();
		if (ck == null) {
			return null;
		}
		ck.setFromObject(this);
		return ck;
	}

    public int save()
        throws CacheException
    {
        // Unloads after saving except on a light connection.
        return save(!getDatabase().isLightConnection());
    }
    
    public int save(boolean unload)
        throws CacheException
    {
        // The oref is captured before saving. If a positive oref changed during the save, the save
        // has already run, but its result is replaced by a SystemError. An oref of zero or below
        // skips the check.
        int oref = getOref();
        int res = mInternal.save(unload);
        if ((oref > 0) && (oref != getOref()))
            throw new SystemError("Object closed before save completed: "+oref+
                                    "/"+getOref());
        return res;
    }
    
    public int _save()
        throws CacheException
    {
        return save();
    }
    
    /**
     * Gives null when the class has no version property. A non-Long number is converted through
     * intValue, so Integer 5 becomes Long 5.
     */
    public Long get__Version() throws CacheException
	{
		CacheClass cls = getCacheClass();
		String vn = cls.getVersionPropertyName();
		if (vn == null)
			return null;

		Object res = cls.getField(vn).get(this);
		
		if ((res instanceof Long) || (res == null)) {
			return (Long) res;
		}
		return new Long(((Number)res).intValue());
	}
    
	/**
	 * Bounds and default passed to checkZobjValid for %Concurrency.
	 */
	private static int concurrencyMin = -2;
	private static int concurrencyDefault = 0;
	private static int concurrencyMax = 2;
	
	/**
	 * Checks that the %Concurrency property is valid.
	 * 
     * @param conn	Open connection to database
     * @throws CacheException	An error was encountered
	 */
	public static void check_ConcurrencyValid(com.selberix.objects.Database conn)
		throws CacheException 
	{
		checkZobjValid(conn, CACHE_CLASS_NAME, "%Concurrency", 
				concurrencyMin, concurrencyDefault, concurrencyMax);
	}
	
    public String get_Concurrency() throws CacheException {
        // Uses the same minimum and default as check_ConcurrencyValid.
        return mInternal.getProperty(concurrencyMin, concurrencyDefault, 0, 
                "%Concurrency").getString();
    }
    
	public static Boolean _exists(Database dbc, Oid _id)
		throws CacheException
	{
		return new Boolean(exists(dbc, _id));
	}
    
	public static boolean exists(Database dbc, Oid _id)
		throws CacheException
	{
		return ((SysDatabase)dbc).existsObject(_id);
	}

	/*
	 * If the oid carries no class name, the given class name is used instead.
	 */
	protected static boolean exists(Database dbc, Oid _id, String className)
		throws CacheException
	{
		String oidClassName = _id.getClassName();
		// A null or empty class name on the oid both count as missing.
		if (oidClassName != null && !oidClassName.equals("")) {
			return ((SysDatabase)dbc).existsObject(_id);
		}
		Oid withClass = new Oid(_id.getId(), className);
		return ((SysDatabase)dbc).existsObject(withClass);
	}
	
	/**
     * Attaches the given object to this persistent object.
     * 
     * @param obj the object to attach to the cache; 
     * @param recurse true to make attachment deep, false for shallow
     * @return Map if recurse; used to perform optimized saves
     * @see save
     */
    public java.util.Map attach(java.lang.Object obj, boolean recurse) throws java.lang.Exception 
    { 
        return  attach(obj, recurse, false); 
    } 
     
    /**
     * Attaches the given object, either fully or with only its required properties.
     * 
     * @param obj the object to attach to the cache; 
     * @param recurse true to make attachment deep, false for shallow
     * @param required true to attach only required properties, false to ignore required
     * @return Map if recurse; used to perform optimized saves
     * @see save
     */
	public Map attach(Object obj, boolean recurse, boolean required) 
		throws Exception
	{
		// The map is filled by either attach path below, and the fixup loop requires it to be
		// non-null.
		Map objMap = null;
		boolean objPromoted = false; 
		Oid oid = getOid();
		
		// if this Id is valid then preregister this pojoWithID before the copy. This will
		// avoid recursive infinite loops on bi-directional relationships.
		if ((oid != null) && ! oid.undefined()) {
			objPromoted = true;
			registerPojo(obj);
		}
		
		// With required set, recurse is ignored.
		if (required) {
			objMap = super.attachRequiredProperties(obj);
		}
		else {
			objMap = super.attach(obj, recurse); 
		}

		// Either way the pojo is registered exactly once: before the copy when the oid was already
		// defined, otherwise after it.
		if (! objPromoted) {
			// we got the oid from super.attach(), just handle the prereg here.
			registerPojo(obj);
		}
		
        // fixup the detachedPersistentObjectsMap
        SysDatabase db = getDatabase();
        Iterator itr = objMap.entrySet().iterator();
        while (itr.hasNext()) {
        	Map.Entry me = (Map.Entry)itr.next();
        	// Only Persistent values are registered, each against the pojo that is its key; other
        	// entries are skipped.
        	if (!(me.getValue() instanceof Persistent)) continue;
        	Object pojo = me.getKey();
        	Persistent persObj = (Persistent) me.getValue();
        	db.getDetachedObjectsManager().register(persObj, pojo);
        }
				
		return objMap;
	}
	
	/** callback-supported attach method for the ObjectCopier 
	 * 
	 * @param obj the object to attach to the Cache
	 * @param objMap call back to take any special attach processing step
	 * 
	 */
	public void attach(Object obj, ObjectCopierFromPojo objMap) 
			throws Exception
	{
		boolean objPromoted = false; 
		Oid oid = getOid();
		
		// if this Id is valid then preregister this pojoWithID before the copy. This will
		// avoid recursive infinite loops on bi-directional relationships.
		if ((oid != null) && ! oid.undefined()) {
			objPromoted = true;
			registerPojo(obj);
		}
		
		super.attach(obj, objMap); 

		if (! objPromoted) {
			// we got the oid from super.attach(), just handle the prereg here.
			registerPojo(obj);
		}
		
        // fixup the detachedPersistentObjectsMap
        SysDatabase db = getDatabase();
        Iterator itr = objMap.getTraversedEntries();
        while (itr.hasNext()) {
        	Map.Entry me = (Map.Entry)itr.next();
        	if (!(me.getValue() instanceof Persistent)) continue;
        	Object pojo = me.getKey();
        	Persistent persObj = (Persistent) me.getValue();
        	db.getDetachedObjectsManager().register(persObj, pojo);
        }
	}
	
	/**
	 * "detach" the Cache persistent object into a new Java object and register it.
	 * 
	 * @param recurse false for shallow copy, true for deep copy
	 * @return the detached object
	 * @throws Exception an exception occurred
	 */
	public Object detach(boolean recurse) throws Exception {
		Object out = super.detach(recurse);
		// Registered after the copy, so the new object is tied to this handle.
		this.registerPojo(out);
		return out;
	}
	
	/*
	 * register this pojo with the detached objects manager of the database
	 */
	private final void registerPojo(Object obj)
			throws CacheException
	{
		
		SysDatabase db = getDatabase();
        db.getDetachedObjectsManager().register(this, obj);
	}
	

	public static String getCacheClassName() {
		return CACHE_CLASS_NAME;
	}
	
	public static void _delete(Database conn, Oid _id) 
		throws CacheException
	{
		delete(conn, _id);
	}
    
	public static void delete(Database conn, Oid _id) 
		throws CacheException
	{
		((SysDatabase)conn).deleteObject(_id);
	}
    
	public void delete()
			throws CacheException
	{
		mInternal.delete();
	}

	/**
	 * Runs %Delete with a concurrency argument as a class method, then hands the returned status
	 * to parseStatus.
	 */
	public static void _delete(Database conn,
            Oid oid, Integer concurrency) 
	    throws CacheException
	{
	    Dataholder args[] = new Dataholder[2];
	    args[0] = new Dataholder(oid);
	    args[1] = new Dataholder(concurrency);
	    
	    Dataholder res = ((SysDatabase)conn).runClassMethod(
	            CACHE_CLASS_NAME, "%Delete", args, 0);
	    conn.parseStatus(res);	    
	}

	public void _downgradeConcurrency(Integer level) 
		throws CacheException
	{
	    Dataholder args[] = new Dataholder[1];
	    args[0] = new Dataholder(level);
	    
	    com.selberix.cache.Dataholder res = 
			mInternal.runInstanceMethod("%DowngradeConcurrency", args, 0);
			getDatabase().parseStatus(res);
	}
	
    /**
     * The same as the Integer overload apart from the argument type.
     */
    public void _downgradeConcurrency(int level) 
	    throws CacheException
	{
	    Dataholder args[] = new Dataholder[1];
	    args[0] = new Dataholder(level);
	    
	    com.selberix.cache.Dataholder res = 
			mInternal.runInstanceMethod("%DowngradeConcurrency", args, 0);
			getDatabase().parseStatus(res);
	}

	public void _upgradeConcurrency(Integer level) 
		throws CacheException 
	{
	    Dataholder args[] = new Dataholder[1];
	    args[0] = new Dataholder(level);
	    
	    com.selberix.cache.Dataholder res = 
			mInternal.runInstanceMethod("%UpgradeConcurrency", args, 0);
			getDatabase().parseStatus(res);
	}
	
    /**
     * The same as the Integer overload apart from the argument type.
     */
    public void _upgradeConcurrency(int level) 
    	throws CacheException 
	{
	    Dataholder args[] = new Dataholder[1];
	    args[0] = new Dataholder(level);
	    
	    com.selberix.cache.Dataholder res = 
			mInternal.runInstanceMethod("%UpgradeConcurrency", args, 0);
			getDatabase().parseStatus(res);
	}

	public void _reload() throws CacheException 
	{
		// A light connection invalidates the local object instead of calling %Reload, and
		// mInternal must then be a QuickPersistentObject for the cast.
		if(getDatabase().isLightConnection())
            ((QuickPersistentObject)mInternal).invalidate(false);
        else {
			Dataholder args[] = new Dataholder[0];
		    com.selberix.cache.Dataholder res = mInternal.runInstanceMethod("%Reload", args, 0);
			getDatabase().parseStatus(res);
        }
	}
	

    public static void _buildIndices(Database conn) 
        throws CacheException 
    {
	    Dataholder args[] = new Dataholder[0];
	    Dataholder res =((SysDatabase)conn).runClassMethod(
	            CACHE_CLASS_NAME, "%BuildIndices", args, 0);
	    conn.parseStatus(res);
	    
	}

    /**
     * The id list goes to %BuildIndices as its single argument, while the other overload passes
     * none.
     */
    public static void _buildIndices(Database conn, SList idList) 
        throws CacheException {
	    Dataholder args[] = new Dataholder[1];
	    args[0] = new Dataholder(idList);
	    Dataholder res = ((SysDatabase)conn).runClassMethod(
	            CACHE_CLASS_NAME, "%BuildIndices", args, 0);
	    conn.parseStatus(res);
	}
	
	public Integer JournalObject(Integer flag) throws CacheException {
		Dataholder args[] = new Dataholder[1];
		args[0] = new Dataholder(flag);
		Dataholder res = mInternal.runInstanceMethod("JournalObject", args, 0);
		return res.getInteger();
	}
	
	/**
	 * Passes two flags instead of the one in the single-flag overload, and returns the server's
	 * integer result as it is.
	 */
	public Integer JournalObject(Integer isLock, Integer isMain) throws CacheException {
		Dataholder args[] = new Dataholder[2];
		args[0] = new Dataholder(isLock);
		args[1] = new Dataholder(isMain);
		Dataholder res = mInternal.runInstanceMethod("JournalObject", args, 0);
		return res.getInteger();
	}

}
