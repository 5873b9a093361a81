/*
 * Turns 1-based dictionary codes into strings, reading first a static dictionary that is loaded
 * once per database connection string and shared by every instance, then this instance's own list.
 * Codes past the end of the static part index the instance list.
 */
package com.selberix.cache.metadata;

import com.selberix.cache.SysDatabase;
import com.selberix.cache.serial.SerialObjectFactory;
import com.selberix.classes.CPPStoredProc;
import com.selberix.objects.CacheException;
import com.selberix.objects.SysListHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Dictionary {
	/**
	 * Maps a connection string to its loaded static string array.
	 */
	private static Map STATIC_DICTIONARIES = Collections.synchronizedMap( new HashMap() );
	private String[] mDictionary;
	private String[] mStaticDictionary;
	
	protected Dictionary( List dictionary, SysDatabase db) 
	throws CacheException {
		mStaticDictionary = getStaticDictionary( db );
		mDictionary = new String[dictionary.size()];
		mDictionary = (String[])dictionary.toArray( mDictionary );
	}
	
	private static String[] getStaticDictionary( SysDatabase db ) 
	throws CacheException {
		String key = db.getConnectionString();
		String[] dictionary = (String[])STATIC_DICTIONARIES.get( key );
		if( dictionary == null ) {
			List staticDictionary;
			// Serial factories supply the list directly; other databases fill a holder through a
			// stored procedure.
			if( db instanceof SerialObjectFactory ) {
				staticDictionary = ((SerialObjectFactory)db).getStaticDictionary();
			}
			else {
				SysListHolder holder = new SysListHolder( null );
				CPPStoredProc.getStaticDictionary( db, holder );
				staticDictionary = (List)holder.value;
			}
			dictionary = new String[ staticDictionary.size() ];
			dictionary = (String[])staticDictionary.toArray( dictionary );
			STATIC_DICTIONARIES.put( key, dictionary );
		}
		return dictionary;
	}
	
	private String staticLookup( int val ) {
		return mStaticDictionary[ val ];
	}
	
	/**
	 * Null gives null. Codes start at 1: with a static part of 10 entries, code 10 gives static
	 * entry 9 and code 12 gives instance entry 1.
	 */
	public String lookup( Integer dValxx ) {
		if( dValxx == null ) {
			return null;
		}
		int dValue = dValxx.intValue() - 1; 
		
		if( dValue < mStaticDictionary.length  ) {
			return staticLookup( dValue );
		}
		else return mDictionary[ dValue - mStaticDictionary.length];
	}
	
}
