package com.selberix.objects;

import com.selberix.cache.Dataholder;
import com.selberix.classes.ObjectHandle;
import com.selberix.classes.Persistent;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * Base class for implementation of Candidate Key. A CandidateKey holds an assignable
 * key that uniquely identifies an object by one or more of a class's properties.
 */
public class CandidateKey implements Serializable {
	private String[] mKeys;
	/**
	 * Not serialized. A deserialized key keeps its values but has null metadata, so methods that
	 * read mMetadata throw NullPointerException.
	 */
	private transient CandidateKeyInfo mMetadata;

	/**
	  Creates a new instance of the Key.
	  <p>Constructs a new CandidateKey with the given metadata in an unitialized state.
	  @param meta     metadata for this key 
	*/
	public CandidateKey(CandidateKeyInfo meta) {
       		init(meta);
    	}
   
    	/**
      	 * Creates a new instance of the Key, assigning the value of the key.
      	 * <p>Constructs a new Key with the given metadata <b>and</b> initializes
      	 * its key to the given string (separate multiple keys with commas).
      	 *
      	 * @param meta metadata for this key
	 * @param key value of key
      	 * @throws CacheException if there are any errors.
      	 */
    	public CandidateKey(CandidateKeyInfo meta, String key )
      		throws CacheException 
	{
        	init(meta);
        	set(key); 
    	} 
  
	private void init(CandidateKeyInfo meta) {
		mMetadata = meta;
		// One slot per key column. Slots stay null until set.
		mKeys = new String[mMetadata.getLength()];
	}
    	//------------------------------- Meta data-----------------------------------------------------
    
    	/**
     	 * Returns meta data structure for this Key
     	 */
    	public CandidateKeyInfo getMetadata() {
		return mMetadata;
    	}	
 
    	//--------------------------------Set values-------------------------------------
    	/**
     	 * Assign values to the key fields.
     	 *
     	 * @param key values to assign. Multiple keys are comma-separated.
     	 * @throws CacheException if the number of values does not match the key length
     	 */
    	public void set(String key) throws CacheException  {
		int length = mMetadata.getLength();
		// StringTokenizer skips empty tokens, so "a,,b" counts as two values, and a single value
		// cannot contain a comma.
		StringTokenizer holder = new StringTokenizer(key,",");
		if (holder.countTokens() != length)  {
			throw new CacheException("Inconsistent data for primary key " + mMetadata.getSQLName()
				+ ". Required: " +  length + " values,"
				+" supplied: "+ holder.countTokens() +" values") ; 
		}
	
		// Values are assigned in column order, starting at slot 0.
		int i=0;
		while(holder.hasMoreTokens()) 
			mKeys[i++] = holder.nextToken() ;
     	}//set

    	/**
      	 * Assign value to a specific key field.
      	 *
      	 * @param n key column (field) number to assign its value.
      	 * @param value value to assign 
       	 */
    	public void set(int n, String value) {
		// n is 0-based. An out-of-range n throws ArrayIndexOutOfBoundsException.
		mKeys[n] = value;
	}

    	/**
     	 * Assign values to the key field.
     	 *
     	 * @param name the key field name
     	 * @param value values to assign 
     	 * @throws CacheException if there are any errors.
     	 */
    	public void set(String name, String value) throws CacheException  
	{
		// The column number from the metadata is used directly as the slot index.
		int n = mMetadata.getColumnNumber(name);
		mKeys[n] = value;
	} //set

	/**
	 * Converts this CandidateKey object to SysList object.
      	 * @return value as a SysList object.
      	 * @throws SQLException if there are any errors.
	 */
	public Object toSysList()
		throws SQLException
	{
		// The list gets one string per key column, in column order. Null slots are passed through
		// as they are.
		Object list = SysListProxy.createSysList(new ConnectionInfo());
		for (int i=0; i< mKeys.length; i++) 
			SysListProxy.setString(list,mKeys[i]);
		return list;
	}
	
	/**
	 * Appends the values of this CandidateKey to the supplied SysList object.
	 */
	public void stuffToSysList(Object list) throws SQLException 
    	{
		for (int i=0; i<mKeys.length; i++) 
			SysListProxy.setString(list,mKeys[i]);
	}

	/**
	 * Fills the supplied PreparedStatement object with this Key's value,
	 * starting at the given parameter index.
      	 *
      	 * @throws SQLException if there are any errors.
	 */
	public void toStatement(PreparedStatement ps, int start)
		throws SQLException 
	{
		// Sets parameters start through start+length-1. For example, start 3 with two columns sets
		// parameters 3 and 4.
		for (int i=0; i< mKeys.length; i++)  
			ps.setString(start+i, mKeys[i]);
	}

	/**
	 * Extracts values for key from the ObjectHandle instance.
      	 * @param obj Object to extract key from.
      	 * @throws CacheException if there are any errors.
	 */

	public void setFromObject(ObjectHandle obj) throws CacheException {
		SQLColumn cols[] = mMetadata.getColumns();
		// With no columns the key keeps its current values.
		if (cols == null || cols.length == 0)
			return;
		for (int i=0; i<cols.length; i++) {
			Object oVal = cols[i].getField().get(obj);
			// A reference to a persistent object is stored by its id.
			if (oVal instanceof Persistent)
				oVal = ((Persistent)oVal).getId();
			mKeys[i] = (oVal == null) ? null : oVal.toString();
    		}
	}

	/**
      	 * Returns an open method of the key.
      	 */
    	public String getOpenMethodName() { 
       		return mMetadata.getOpenMethodName();
    	}  
    
    	public int getLength() {
	      	return mMetadata.getLength();
    	}    

    	public String getSQLName() { 
		return mMetadata.getSQLName();
    	}
    
    	public String getObjectName() { 
      		return mMetadata.getObjectName();
    	}
    
    	public boolean isPrimaryKey() { 
      		return mMetadata.isPrimaryKey();
    	}
    
    	public boolean isIdKey() { 
     		return mMetadata.isIdKey();
    	}
    
    	//------------------------------- Extract values-------------------------------------------------
    
    /**
     * Returns an array of the column values for this object.
     *
     * @return An array of the column values for this object.
     */
    public String [] toArray() {

      try 
      { 
        // Returns a copy, so changing the array leaves this key unchanged.
        return mKeys.clone();
      } catch(Throwable ex)
      { 
        throw rethrow(ex);
      }
    }
    
    public void fillArguments(Dataholder holders[]) throws  CacheException {
    	// holders must have at least getLength() slots. They are filled from index 0.
    	for (int j=0; j<mKeys.length; j++)
        	holders[j] = new Dataholder(mKeys[j]);
   	}//fillArguments

    //------------------------------ Print----------------------------------------------
    /**
     * Returns printable string with the contents of the Key object.
     *
     * @return Returns printable string with the contents of the key. 
     */
    public String toString() {
	StringBuffer buff = new StringBuffer();
	buff.append(mMetadata.toString());
	buff.append(" [");
	toStringBuffer(buff, ",");
	buff.append("]");
	return buff.toString();
    }
    
    public String toStringValue() {
    	StringBuffer buff = new StringBuffer();
    	toStringBuffer(buff, ",");
    	return buff.toString();
    }

    public String toIdValue() {
    	StringBuffer buff = new StringBuffer();
    	// The ID form joins values with "||". For example, keys A and B give "A||B", and a null
    	// slot appears as "null".
    	toStringBuffer(buff, "||");
    	return buff.toString();
    }
    
    private void toStringBuffer(StringBuffer buff, String separator) {
    	for (int j=0; j<mKeys.length; j++) {
	    	buff.append(mKeys[j]);
		if (j<mKeys.length-1)
			buff.append(separator);
	}
    }

    public int hashCode() {
    	int code = 0;
    	// Sum of the value hashes, skipping null slots. It ignores metadata and order but still
    	// agrees with equals, since equal keys hold equal values.
    	for (int i = 0; i < mKeys.length; i++) {
    		if(mKeys[i] != null)
    			code +=  mKeys[i].hashCode();
    	}
    	return code;
    }
    
    public boolean equals(Object o) 
    {
	if(this == o) return true;
    	if(!(o instanceof CandidateKey)) return false;
		
	CandidateKey meta = (CandidateKey)o;
    	// Keys with different metadata are never equal, even when their values match.
    	if (!mMetadata.equals(meta.mMetadata))
    		return false;

    	int i;
    	// Compares slot by slot using this key's length, and null matches only null.
    	for (i = 0; i < mKeys.length; i++) {
		if(mKeys[i] == null) {
			if(meta.mKeys[i] != null) return false;
		} else {
			if(!mKeys[i].equals(meta.mKeys[i])) return false;
		}
    	}
    	return true;
    }

    /**
     * T is inferred as RuntimeException at the call site, so any Throwable, checked or not, is
     * rethrown unchanged without a throws clause. The method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow( Throwable ex) 
        throws T
    {
      throw (T)ex;
    }

}
