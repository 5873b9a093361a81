/*
 * Turns a list of field descriptions into an array of storage elements, one per field, numbered by
 * position. Each Element reads four strings in order from the shared list: name, collection kind,
 * type name and element kind. Both kinds are matched case-insensitively and mapped to integer
 * codes, with 0 for anything unrecognized. The outer constructor loops until the list reports its
 * end, relying on each Element to advance the list.
 */
package com.selberix.cache.serial;

import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.reflect.CacheSerialStorageMetadata;
import com.selberix.objects.reflect.TypeModifiers;

import java.sql.SQLException;
import java.util.ArrayList;

public class FullSerialStorageInfo implements CacheSerialStorageMetadata, TypeModifiers{

	Element[] mElements;

	public FullSerialStorageInfo(byte[] info, ConnectionInfo ci) throws SQLException{
		this(SysListProxy.createSysList(info, ci));
	}

	/**
	 * Example: a list holding eight strings yields two elements with indexes 0 and 1, and an empty
	 * list yields an empty array.
	 */
	public FullSerialStorageInfo(Object list) throws SQLException{
		ArrayList l = new ArrayList();
		int pos = 0;
		while(!SysListProxy.atEnd(list)){
			l.add(new Element(pos, list));
			pos ++;
		}
		mElements = new Element[l.size()];
		mElements = (Element[])l.toArray(mElements);
	}


	/**
	 * Returns the internal Element array; SerialCacheClass casts it back to Element[].
	 */
	public StorageElemt [] getStorageElements(){
		return mElements;
	}

	public static class Element implements StorageElemt{

		private int mIndex;
		private String mName;
		private int mCollectionType;
		private int mElementType;
		private String mTypeName;

		/**
		 * Reading order must match the list layout. A collection kind of "LIST" gives 8 and
		 * "array" gives 1, and an unknown element kind gives 0.
		 */
		protected Element(int index, Object list) throws SQLException{
			mIndex = index;
			mName = SysListProxy.getString(list);
			String temp = SysListProxy.getString(list);
			if("array".equalsIgnoreCase(temp)){
				mCollectionType = 1;
			}else if("list".equalsIgnoreCase(temp)){
				mCollectionType = 8;
			}else{
				mCollectionType = 0;
			}
			mTypeName = SysListProxy.getString(list);
			temp = SysListProxy.getString(list);
			if("serial".equalsIgnoreCase(temp)){
				mElementType = 8704;
			}else if("datatype".equalsIgnoreCase(temp)){
				mElementType = 256;
			}else if("persistent".equalsIgnoreCase(temp)){
				mElementType = 4608;
			}else{
				mElementType = 0;
			}
		}

		public int getIndex(){
			return mIndex;
		}

		public String getFieldName(){
			return mName;
		}

		public int getCollectionModifier(){
			return mCollectionType;
		}

		public int getElementType(){
			return mElementType;
		}

		public String getTypeName(){
			return mTypeName;
		}


	}
}
