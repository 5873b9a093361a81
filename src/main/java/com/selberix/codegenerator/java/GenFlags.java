/*
 * Parses a code-generation flag string into typed settings and writes those settings back in a
 * single fixed text form. The constructor reads key/value pairs from FlagParser, applies defaults
 * for absent keys and accepts only generation type 1. toString and canonizeFlags produce the same
 * "/key=value" sequence, one from the fields and the other from its arguments. The interface
 * marker is not parsed and is set separately through setIsInterface.
 */
package com.selberix.codegenerator.java;

import com.selberix.objects.CacheException;

import java.util.HashMap;

/**
 * Holds the flags used for code generation
 */
public class GenFlags {

	boolean mNewCollections;
	boolean mPrimitiveDataTypes;
	String mDocumaticHost;
	String mDocumaticPort;
	/**
	 * This is the only value the constructor accepts, and nothing in the class changes it
	 * afterwards.
	 */
	int mGenerationType = 1;
	boolean mIsInterface;

	/**
	 * use passed defaults if missing in the flags string
	 */

	public GenFlags(String in_f, String defaultDocumaticHost, String defaultDocumaticPort) throws CacheException {
		FlagParser fp = new FlagParser(in_f);
		// Values taken from this map are cast to String before they are compared or parsed.
		HashMap h = fp.getKeyValuePairs();

		// newcollections
		if (!h.containsKey("newcollections")) {
			// An absent key gives true, and below only the exact value "0" gives false; "yes", for
			// example, gives true.
			mNewCollections = true;
		} else if (((String) h.get("newcollections")).equals("0")) {
			mNewCollections = false;
		} else {
			mNewCollections = true;
		}

		// primitive data types
		if (!h.containsKey("primitivedatatypes")) {
			// An absent key gives false here, unlike newcollections; any value other than "0"
			// gives true.
			mPrimitiveDataTypes = false;
		} else if (((String) h.get("primitivedatatypes")).equals("0")) {
			mPrimitiveDataTypes = false;
		} else {
			mPrimitiveDataTypes = true;
		}

		// documatic host
		if (!h.containsKey("documatichost")) {
			// The host falls back to the caller's default, then to "localhost" when that default
			// is null; the port below does the same with "1972".
			if (defaultDocumaticHost == null)
				defaultDocumaticHost = "localhost";
			mDocumaticHost = defaultDocumaticHost;

		} else {
			mDocumaticHost = (String) h.get("documatichost");
		}

		// documatic port
		if (!h.containsKey("documaticport")) {
			if (defaultDocumaticPort == null)
				defaultDocumaticPort = "1972";
			mDocumaticPort = defaultDocumaticPort;

		} else {
			mDocumaticPort = (String) h.get("documaticport");
		}

		// generation type
		if (!h.containsKey("generationtype")) {
			mGenerationType = 1;
		} else {
			// A non-numeric value makes parseInt throw NumberFormatException, and any number other
			// than 1 throws CacheException. The field is never assigned from the flag, so it stays
			// 1.
			if (Integer.parseInt((String) h.get("generationtype")) != 1) {
				throw new CacheException("Only valid generation type is 1 in this version of client-side generator");
			}
		}

		// mIsInterface is not part of the flags string
		mIsInterface = false;
	}

	public String toString() {

		String newCollections;
		if (mNewCollections) {
			newCollections = "1";
		} else {
			newCollections = "0";
		}
		String primDataTypes;
		if (mPrimitiveDataTypes) {
			primDataTypes = "1";
		} else {
			primDataTypes = "0";
		}
		// Example: host "h", port "1972", new collections on and primitive types off give
		// "/documatichost=h/documaticport=1972/newcollections=1/primitivedatatypes=0/generationtype=1".
		StringBuffer sb = new StringBuffer();
		sb.append("/documatichost=");
		sb.append(mDocumaticHost);
		sb.append("/documaticport=");
		sb.append(mDocumaticPort);
		sb.append("/newcollections=");
		sb.append(newCollections);
		sb.append("/primitivedatatypes=");
		sb.append(primDataTypes);
		sb.append("/generationtype=");
		sb.append(mGenerationType);
		return sb.toString();
	}

	/**
	 * Reads no fields, so it builds the same string on any instance, using the same key order as
	 * toString.
	 */
	public String canonizeFlags(String theDocumaticHost, String theDocumaticPort, boolean theNewCollections, boolean theDataTypes, int theGenerationType) {

		String newCollections;
		if (theNewCollections) {
			newCollections = "1";
		} else {
			newCollections = "0";
		}
		String primDataTypes;
		if (theDataTypes) {
			primDataTypes = "1";
		} else {
			primDataTypes = "0";
		}

		StringBuffer sb = new StringBuffer();
		sb.append("/documatichost=");
		sb.append(theDocumaticHost);
		sb.append("/documaticport=");
		sb.append(theDocumaticPort);
		sb.append("/newcollections=");
		sb.append(newCollections);
		sb.append("/primitivedatatypes=");
		sb.append(primDataTypes);
		sb.append("/generationtype=");
		sb.append(theGenerationType);
		return sb.toString();
	}

	/**
	 * Package-level duplicate of getNewCollections, returning the same field.
	 */
	boolean newCollections() {
		return mNewCollections;
	}

	public boolean getIsInterface() {
		return mIsInterface;
	}

	public void setIsInterface(boolean val) {
		mIsInterface = val;
	}

	public boolean getPrimitiveDataTypes() {
		return (mPrimitiveDataTypes);
	}

	public boolean getNewCollections() {
		return (mNewCollections);
	}

}
