/*
 * Ties a Cache class's metadata to the Java class that represents it and creates Java objects for
 * server objects. The Java class and its CacheObject constructor are resolved on first use and
 * cached, and the class is checked against the server's fields before the first instance is built.
 * Open and create calls lock the database while asking it for the server object, then wrap that
 * object through newInstance. Externally mapped classes skip construction and return the object
 * the database already holds for the handle.
 */
package com.selberix.cache.metadata;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.CacheGeneric;
import com.selberix.classes.ObjectHandle;
import com.selberix.classes.Persistent;
import com.selberix.classes.RegisteredObject;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Id;
import com.selberix.objects.Logger;
import com.selberix.objects.Oid;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/**
 * This class associates a CacheClass object and a java class representation of the Cache class.
 * 
 * Java class is loaded on demand (when {@link JavaClassController#getJavaClass()} is called).
 */
public class JavaClassController implements CacheJavaClassMapping, SysClasses {
	private Class mJavaClass = null;
	/**
	 * Sys counterpart of an ObjectHandle class, used in preference to mJavaClass only for
	 * verification.
	 */
	private Class mSysJavaClass = null;
	private Constructor mJavaConstructor = null;
	/**
	 * False means verifyClass still has to run before the first instance is constructed.
	 */
	private boolean mVerified = false;
	
	private CacheClass mMetadata;
	private SysDatabase mDB;
	
	/**
	 * This constructor is used for deferred java class loading.
	 * 
	 * @param db database we are connected to
	 * @param metadata the cache class for the returned object (used for deferred 
	 * loading of java class)
	 */
	public JavaClassController( SysDatabase db, CacheClass metadata ) {
		mJavaClass = null;
		mMetadata = metadata;
		mDB = db;
	}


	/**
	 * This constructor additionally sets whether the java class still has to be verified.
	 *
	 * @param db database we are connected to
	 * @param metadata the cache class for the returned object (used for deferred
	 * loading of java class)
	 * @param deferredLoading if true the java class is verified before its first instantiation
	 */
	public JavaClassController( SysDatabase db, CacheClass metadata, boolean deferredLoading ) {
		this( db, metadata );
        mVerified = !deferredLoading;
	}

	
	public synchronized Class getJavaClass() throws CacheException {
        return getJavaClass( false );    
	}
    
	public synchronized Class getJavaClass( boolean allowDefault ) 
	throws CacheException {
		if (mJavaClass == null) {
			setJavaClass( mMetadata.getJavaClassName(), allowDefault );
		}
		return mJavaClass;	
	}

	/**
	 * The class can be set only once. The name is registered with the database before loading, so
	 * registration happens even if loading fails. With a database class loader the class is loaded
	 * without running its static initialisers. A class that loads but is not an ObjectHandle
	 * subtype, or whose Sys counterpart cannot be loaded, reaches the same branch as a missing
	 * one: an exception when allowDefault is false, otherwise a generic base class chosen by the
	 * metadata kind.
	 */
	public void setJavaClass( String javaClass, boolean allowDefault ) 
	throws CacheException {
		if (mJavaClass != null) {
			throw new SystemError("Attempt to change java class name.");
		}

		mDB.addClass( mMetadata, javaClass );
        ClassLoader cl = mDB.getClassLoader();
        ClassNotFoundException classNotFound = null;
		 
		try {
            if( cl == null ) {
                mJavaClass = Class.forName(javaClass);
            }
            else {
                mJavaClass = Class.forName( javaClass, false, cl );
			}
			if( ObjectHandle.class.isAssignableFrom( mJavaClass ) ) {
				setSysJavaClass( javaClass );
				return;
			}
		} catch( ClassNotFoundException e ) {
			classNotFound = e;
		}

        // classNotFound is null here when the class loaded but was not an ObjectHandle subtype;
        // mJavaClass is cleared so a later call can try again.
        if( !allowDefault ) { 
            mJavaClass = null;
            throw new CacheException( classNotFound,
                "Unable to find Java class for Cache class " + mMetadata.getName() );
        }
        else {
            if( mMetadata.isPersistent() ) {
                mJavaClass = Persistent.class;
            } else
            if( mMetadata.isSerial() ) {
                mJavaClass = SerialObject.class;
            }
            else  {
                mJavaClass = RegisteredObject.class;
            }
        }
       
	}
	
	public boolean isJavaClassSet() {
		return mJavaClass != null;
	}	


    // returned objects MUST be casted to appropriate class
	public Object openObject(Id id) throws CacheException {
		synchronized( mDB ) {
			return newInstance( mDB.openCacheObject( mMetadata.getName(), id.toString() ), true ); 
		}
    }

    // returned objects MUST be casted to appropriate class
	public Object openObject(Oid oid) throws CacheException {
		synchronized( mDB ) {
			return newInstance( mDB.openCacheObject( mMetadata.getName(), oid.getData() ), true ); 
		}
	}
    
    // returned objects MUST be casted to appropriate class
	public Object openByKey( CandidateKey key) throws CacheException {
		synchronized( mDB ) {
			return newInstance( mDB.openByKey( mMetadata.getName(), key, -1 ), true ); 
		}
    }

    /**
     * Resolves the Java class first, falling back to a default, before the server object is
     * created.
     */
    public Object newInstance( String cArgs ) throws CacheException {
		getJavaClass( true );
		synchronized( mDB ) {
			return newInstance( mDB.newCacheObject( mMetadata.getName(), cArgs ), true ); 
		}
    }
	
	// returned objects MUST be casted to appropriate class
	public Object newInstance(CacheObject oref) throws CacheException {
		return newInstance( oref, true );
	}
	
	/**
	 * useROD is passed on as allowDefault when the constructor is first looked up; the constructor
	 * is then cached, so the flag on later calls has no effect. Verification runs under this
	 * object's lock, so concurrent first calls do not verify twice.
	 */
	public Object newInstance( CacheObject oref, boolean useROD ) 
	throws CacheException {
		if( mMetadata.isExternallyMapped() ) {
			Object eHandle = oref.getZRef();
			Object o = mDB.getExternalObject(eHandle);
			if( o == null) {
				throw new CacheException( "Externally mapped object of class " + mMetadata.getName() + " and handle " + eHandle + " not found." );
			}
			return o;
		}
		Object ret;
		Constructor constructor = getJavaConstructor(useROD);
		try {
			synchronized( this ) {
				if( !mVerified ) {
					verifyClass();
				}
			}
			constructor.setAccessible(true);
			ret = constructor.newInstance(new Object [] {oref});
		} catch( InvocationTargetException e ) {
			// Wraps the exception thrown by the Java constructor itself, not the reflection
			// wrapper.
			Throwable top = e.getTargetException();
			throw new CacheException( top, "Exception during call to invoke of " + this );                                        
		} catch( IllegalAccessException e ) {
			throw new SystemError( e, "Exception during call to invoke of " + this );                                        
		} catch( InstantiationException e ) {
			throw new SystemError( e, "Exception during call to invoke of " + this );                                        	
		}
		return ret;
	}

    public final boolean isVerified() {
        return mVerified;
    }

	/**
	 * Checks the server class's fields against the Sys counterpart if there is one, otherwise
	 * against the Java class. Access and security failures are only logged in debug mode and still
	 * mark the class verified, so the check is not repeated; a CacheException propagates and
	 * leaves the class unverified.
	 */
	public void verifyClass() 
	throws CacheException {
		if( Logger.debugOn() ) {
			Logger.out.println( "Loading class " + mMetadata.getName() + "[" + mMetadata.getJavaClassName()+ "]" );
		}

		try {
			CacheGeneric.checkFieldsLimited( mDB, mMetadata.getName(), getSysJavaClass() );
		} catch( IllegalAccessException ex ) {
			if( Logger.debugOn() ) {
				Logger.out.println( "Exception occured while verifying class " + 
						mMetadata.getName() + ". Class unverified." );
				ex.printStackTrace( Logger.out );
			}                 
		} catch( SecurityException ex ) {
			if( Logger.debugOn() ) {
				Logger.out.println( "Exception occured while verifying class " + 
				mMetadata.getName() + ". Class unverified." );
				ex.printStackTrace( Logger.out );
			}
		}
		mVerified = true;
	}

	/**
	 * Loads the Java class strictly, with no default fallback, if none is loaded yet.
	 */
	private synchronized Class getSysJavaClass() 
	throws CacheException {
		if( mJavaClass == null ) {
			setJavaClass( mMetadata.getJavaClassName(), false );
		}
		if( mSysJavaClass == null ) {
			return mJavaClass;
		}
		return mSysJavaClass;	
	}

	/**
	 * SYS_CLASSES must be sorted for the binary search. A listed name maps to
	 * com.selberix.classes.Sys plus its suffix from SYS_CLASSES_NAME_POS onward, and an unlisted
	 * name leaves mSysJavaClass null. A ClassNotFoundException here reaches the catch in
	 * setJavaClass.
	 */
	private void setSysJavaClass( String className ) 
	throws ClassNotFoundException {
		int idx = Arrays.binarySearch( SYS_CLASSES, className );
		if( idx < 0 ) {
			return;
		}
		mSysJavaClass = Class.forName( "com.selberix.classes.Sys" + className.substring( SYS_CLASSES_NAME_POS ) );
	}
	
	/**
	 * The Java class must offer a public constructor taking a CacheObject, since getConstructor
	 * finds public ones only; a missing one is a SystemError.
	 */
	private Constructor getJavaConstructor(boolean allowDefault) throws CacheException {
		if (mJavaConstructor == null) {
			try {
				mJavaConstructor = getJavaClass(allowDefault).getConstructor(new Class[] {CacheObject.class});
			}
			catch (NoSuchMethodException e){
				throw new SystemError( e, "Exception during call to invoke of " + this );                                        	
			}			
		}
		return mJavaConstructor;
	}	
}
