package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaIndexDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.TableMetadata;

import java.util.List;

/**
 * An index of a class as read from the class metadata. Its columns are given by number in the
 * class's table; their names are looked up there on first use.
 */
public class CacheIndexMetadataImpl implements CacheIndexInfo {

	private CacheClassMetadataImpl mClass;
	private String mName;
	private String mSQLName;
	private String mProperties;
	private String mType;
	private boolean mIdKey;
	private boolean mPrimaryKey;
	private boolean mUnique;
	private int mRunnable;
	private int[] mColumnNumbers;
	private String[] mColumnNames;

	public CacheIndexMetadataImpl(CacheClassMetadataImpl cls, JavaIndexDef def) throws CacheException {
		mClass = cls;
		mName = def.getname();
		mSQLName = def.getsqlName();
		mProperties = def.getproperties();
		mType = def.gettype();
		mIdKey = def.getidKey();
		mPrimaryKey = def.getprimaryKey();
		mUnique = def.getunique();
		mRunnable = def.getrunnable();
		List numbers = def.getcolNumbers();
		mColumnNumbers = new int[numbers == null ? 0 : numbers.size()];
		for (int i = 0; i < mColumnNumbers.length; i++) {
			mColumnNumbers[i] = ((Integer) numbers.get(i)).intValue();
		}
	}

	public String getName() {
		return mName;
	}

	public String getObjectName() {
		return mName;
	}

	public String getSQLName() {
		return mSQLName;
	}

	/**
	 * The indexed properties, comma separated.
	 */
	public String getProperties() {
		return mProperties;
	}

	public String getType() {
		return mType;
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

	/**
	 * 1 when the class has an open method for this index, 0 otherwise.
	 */
	public int isRunnable() {
		return mRunnable;
	}

	public int[] getColumnNumbers() {
		return mColumnNumbers;
	}

	public synchronized String[] getColumnArray() throws CacheException {
		if (mColumnNames == null) {
			TableMetadata table = mClass.getSQLTableMetadata();
			String[] names = new String[mColumnNumbers.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = table.getColumn(mColumnNumbers[i]).getName();
			}
			mColumnNames = names;
		}
		return mColumnNames;
	}
}
