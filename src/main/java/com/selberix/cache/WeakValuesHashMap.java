package com.selberix.cache;

import java.io.PrintStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>This class supports weak references to values of a map.
 * Keys are referenced by usual (hard) references. But as soon as object
 * associated to key value becomes weakly reachable, corresponding key-value
 * pair removal is scheduled. This schedule is processed by cleanup thread.
 * </p><p>
 * The map returned by create() is wrapped with Collections.synchronizedMap.
 * </p><p>
 * There are some service methods in addition to the standard stuff:
 * <ul><li>
 * close() - purge map and release corresponding resources including the clean thread
 * </li><li>
 * dumpReport(PrintStream) - dump profiling data
 * </li><li>
 * turn profile mode on and collect profile data
 * </li></ul>
 * These methods as well as some other are available through sending
 * corresponding messages. Message can be passed as key-value pair:
 * key will be recognized as message and value is its argument.
 * Currently available profile messages are TERMINATE and REPORT 
 * (WeakValuesHashMap.TERMINATE, WeakValuesHashMap.REPORT).
 * Use WeakValuesHashMap.TERMINATE to just close the map and
 * WeakValuesHashMap.REPORT to dump report. PrintStream interface is used
 * for dumping report data. You can pass System.out as value though.
 * Just like that:
 * <pre>
 * Map map = WeakValuesHashMap.create(true) ;
 * ...
 * map.put( WeakValuesHashMap.REPORT, System.out ) ;
 * </pre>
 * </p>
 */
public class WeakValuesHashMap extends HashMap {

	public static final Object TERMINATE = new Object() ;
	public static final Object REPORT = new Object() ;
	
	private boolean mProfileOn = false ;
	private int mCollisions = 0 ;
	private int mWeakRemoves = 0 ;
	private ReferenceQueue mQueue = new ReferenceQueue() ;
	private volatile Object mLock = this ;

	/**
	 * Map is returned as the Collections.synchronizedMap subject
	 * @param profile if true, collect profile data
	 * @return weak values hash map
	 */
	public static Map create(boolean profile){
		WeakValuesHashMap weakMap = new WeakValuesHashMap() ;
		if( profile )
			weakMap.setProfileOn() ;
		Map map = Collections.synchronizedMap( weakMap ) ;
		weakMap.mLock = map ;
		return map ;	
	}

	/**
	 * Private constructor allow only WeakValuesHashMap.create() to be used
	 */	
	private WeakValuesHashMap() {
		super() ;
		new Janitor( this ).start() ;		
	}
		
	public Object get( Object pKey ){
		WeakReference ref = (WeakReference) super.get( pKey ) ;
		
		if( ref == null )
			return null ;
		
		return ref.get() ;
	}
	
	public Object put( Object pKey, Object pValue ){
		if( pKey == TERMINATE ){
			close() ;
			return null ;
		} else {
			if( pKey == REPORT ){
				dumpReport( (PrintStream) pValue ) ;
			}
		}
		
		WeakReference old = (WeakReference) super.put(pKey, new Ref( pValue, pKey ) );
		return old == null ? null : old.get() ;
	}
	
	public Object remove( Object pKey ){
		WeakReference ref = (WeakReference) super.remove( pKey ) ;
		
		if( ref == null )
			return null ;
		
		Object value = ref.get() ;
		ref.clear() ;
		return value ;		
	}
	
	public void dumpReport( PrintStream pReportStream ){
		pReportStream.println( "Weak removes/collisions:  "
					+ mWeakRemoves + "/" + mCollisions ) ;			
	}
	
	/**
	 * Start collecting profile data.
	 * Default is off. It is recommended to turn profiling off in real use
	 */	
	public void setProfileOn( ) {
		mProfileOn = true ;
	}
		
	// Access to the super methods for the cleanup thread, which holds the map's lock.
	private Object superRemove( Object pKey ){
		return super.remove( pKey ) ;
	}

	// Another such access. The stored Ref is compared directly
	// instead of its referent.
	private boolean check( Object pKey, Object pRef ){
		return pRef == super.get( pKey ) ;
	}	
	
	private class Ref extends WeakReference {
		
		public Object key  ;

		public Ref(Object referent, Object pKey) {
			super(referent, mQueue );
			key = pKey ;
		}
	}		
	
	public void close() {
		clear() ;
		mQueue = null ;
	}
	
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
	
	/**
	 * Holds the map weakly, so that a map dropped without close() is still collected; the
	 * thread ends when the map is closed or collected.
	 */
	private static class Janitor extends Thread {
		
		private final WeakReference mMap ;
		private final ReferenceQueue mQueue ;

		public Janitor( WeakValuesHashMap pMap ){
			super();
			setDaemon( true );
			mMap = new WeakReference( pMap ) ;
			mQueue = pMap.mQueue ;
		}
		
		public void run(){			
			while( true ) {
				try {
					Ref ref = ( Ref ) mQueue.remove( 10 ) ;
					WeakValuesHashMap map = ( WeakValuesHashMap ) mMap.get() ;
					if( map == null || map.mQueue == null ) break ;
					if(ref==null) continue ;

					// Classic race condition! At the moment of removal the
					// object (pair) can be changed. So we should be sure
					// that it really the thing to be removed.
					synchronized( map.mLock ) {
					if( map.check( ref.key, ref ) ){
						map.superRemove( ref.key );
						if( map.mProfileOn )
							map.mWeakRemoves++;
					} else {
						// The key was already mapped to another value
						if( map.mProfileOn )
							map.mCollisions++ ;
					}
					}
				} catch( InterruptedException ie){
					break ;
				}				
			}					
					
		}
	}	

}
