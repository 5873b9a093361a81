/*
 * Holds an index's values in fields and answers CacheIndexInfo from them. It does not implement
 * isRunnable, so the class must be abstract and subclasses supply it. One constructor copies every
 * value from another CacheIndexInfo, including its column numbers. The other constructor takes the
 * values directly and leaves the column numbers null.
 */
package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

import java.util.StringTokenizer;

/**
 * The values of an index held as data, detached from any class metadata: copied from another index
 * or given as the constants that generated helpers carry.
 */
public abstract class CacheIndexData implements CacheIndexInfo {
	private boolean mIdKey;
	private boolean mPrimaryKey;
	private boolean mUnique;
	private String mObjectName;
	private String mProperties;
	private String mSQLName;
	private String mType;
	/** Known only when copied from another index. */
	private int[] mColumnNumbers;

	public CacheIndexData(CacheIndexInfo info) throws CacheException {
		this(info.isIdKey(), info.isPrimaryKey(), info.isUnique(), info.getObjectName(), info.getProperties(),
				info.getSQLName(), info.getType());
		mColumnNumbers = info.getColumnNumbers();
	}

	public CacheIndexData(boolean isIdKey, boolean isPrimaryKey, boolean isUnique, String objectName,
			String properties, String SQLName, String type) {
		mIdKey = isIdKey;
		mPrimaryKey = isPrimaryKey;
		mUnique = isUnique;
		mObjectName = objectName;
		mProperties = properties;
		mSQLName = SQLName;
		mType = type;
	}

	/**
	 * getName and getObjectName return the same stored value.
	 */
	public String getName() {
		return mObjectName;
	}

	public String getObjectName() {
		return mObjectName;
	}

	public String getSQLName() {
		return mSQLName;
	}

	public String getType() {
		return mType;
	}

	public String getProperties() {
		return mProperties;
	}

	/**
	 * Splits the comma-separated properties and trims each piece, so " Name, Age" gives {"Name",
	 * "Age"}. StringTokenizer skips empty pieces, so "A,,B" gives two entries. Null properties
	 * give an empty array rather than null.
	 */
	public String[] getColumnArray() {
		if (mProperties == null) return new String[0];
		StringTokenizer st = new StringTokenizer(mProperties, ",");
		String[] res = new String[st.countTokens()];
		for (int i = 0; i < res.length; i++) {
			res[i] = st.nextToken().trim();
		}
		return res;
	}

	public int[] getColumnNumbers() {
		return mColumnNumbers;
	}

	public boolean isIdKey() {
		return mIdKey;
	}

	public boolean isPrimaryKey() {
		return mPrimaryKey;
	}

	public boolean isUnique() {
		return mUnique;
	}
}
