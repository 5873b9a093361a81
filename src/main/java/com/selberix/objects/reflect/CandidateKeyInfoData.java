package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

public class CandidateKeyInfoData extends CacheIndexData implements CandidateKeyInfo {
	private String mTableName;
	private String mOpenMethodName;
	private String mColumnNames;
	private int mLength;
	
	/* Candidate keys are always UNIQUE */
	public boolean isUnique() {
		return true;
	}

	/**
	 * Determines whether a candidate key is runnable: returns 1 if it has an open method name, otherwise 0.
	 */
	public int isRunnable() {
		// Returns an int flag rather than a boolean: 1 when an open method name is present, 0 when
		// it is null.
		return mOpenMethodName != null ? 1 : 0;
	}

	/**
	 * Copies every value from the given key once; later changes to the source are not seen.
	 */
	public CandidateKeyInfoData(CandidateKeyInfo info) throws CacheException {
		super(info);
		mTableName=info.getTableName();
		mOpenMethodName=info.getOpenMethodName();
		mColumnNames=info.getColumnNames();
		mLength=info.getLength();
	}
	
	public CandidateKeyInfoData(boolean isPrimary, boolean isNullable, boolean isSystem, String objectName, String SQLName,
			String ownerName, String parentName, String openMethodName, String tableName, String includedCols, int length) {
		super(isPrimary, isNullable, isSystem,objectName, SQLName, ownerName, parentName);
		mTableName = tableName;
		mOpenMethodName = openMethodName;
		mColumnNames = includedCols;
		mLength=length;
	}
	

	/**
	 * Returns the name of the table the candidate key is defined in 
	 * @return string containing the name of table which this candidate key belongs to
	 */
	public String getTableName() {
		return mTableName;
	}

	/**
	 * Returns the application method name that returns the ID of the row identified by specified candidate key, or null if the candidate key is not runnable.
	 */
	public String getOpenMethodName() {
		return mOpenMethodName;
	}

	/**
	 * getColumns() and getColumnNumber() always throw UnsupportedOperationException; use
	 * getColumnNames() for the column list.
	 */
	public SQLColumn[] getColumns() throws CacheException {
		throw new UnsupportedOperationException( "Method getColumns() is not implemented in class com.selberix.objects.reflect.CandidateKeyInfoData" );
	}

	/**
	 * Returns a comma separated list of all columns included in the candidate key definition
	 */		
	public String getColumnNames() throws CacheException {
		return mColumnNames;
	}

	public int getLength() {
		return mLength;
	}

	public int getColumnNumber(String columnName) throws CacheException {
		throw new UnsupportedOperationException( "Method getColumnNumber() is not implemented in class com.selberix.objects.reflect.CandidateKeyInfoData" );
	}

	public String toString() {
		// For example, table T, key K with columns A,B gives "T:K {A,B}". A failure while reading
		// columns is embedded in the text instead of being thrown.
		String result = getTableName()+":"+getSQLName()+" {";
		
		try {
			result += getColumnNames();
		} catch (CacheException e) {
			result += "<ERROR: "+e.getMessage()+">";
		}
		
		result += "}";
		return result;
	}
	
	/**
	 * Any CandidateKeyInfo implementation can be equal to this one when object name, SQL name and
	 * table name all match, with null matching only null.
	 */
	public boolean equals(Object thatObj) {
		if (this == thatObj) return true;
		if(!(thatObj instanceof CandidateKeyInfo)) return false;
		
		CandidateKeyInfo that = (CandidateKeyInfo)thatObj;
		
		if( !(getObjectName()==null ? that.getObjectName() == null : getObjectName().equals(that.getObjectName()))) return false;
		if( !(getSQLName()==null ? that.getSQLName() == null : getSQLName().equals(that.getSQLName()))) return false;
		if( !(mTableName==null ? that.getTableName() == null : mTableName.equals(that.getTableName()))) return false;
		
		return true;
	}

	public int hashCode() {
		// Hashes only table name and SQL name, a subset of the fields equals() compares, so equal
		// keys get equal hashes. Null counts as 0; the result is 29*hash(table)+hash(sqlName).
		int result = (mTableName != null) ? mTableName.hashCode() : 0;
		result = 29 * result + (getSQLName()!=null ? getSQLName().hashCode() : 0);
		return result;
	}

}
