package com.selberix.cache.serial;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.jdbc.SysList;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.SList;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Field of a SerialCacheClass: one storage element of the class's serial layout. It also decodes
 * its own value from a serialized object, where the values follow the layout's order.
 */
public class SerialField implements CacheField {

	private SerialObjectFactory mDB;
	private SerialCacheClass mClass;
	private FullSerialStorageInfo.Element mElement;

	SerialField(SysDatabase db, SerialCacheClass cls, FullSerialStorageInfo.Element element) {
		mDB = (SerialObjectFactory)db;
		mClass = cls;
		mElement = element;
	}

	/**
	 * Position of the value in the serialized object, 0-based.
	 */
	int getIndex() {
		return mElement.getIndex();
	}

	public String getName() {
		return mElement.getFieldName();
	}

	public int getII() {
		return mElement.getIndex() + 1;
	}

	public String getTypeName() {
		return mElement.getTypeName();
	}

	public CacheClass getDeclaringCacheClass() {
		return mClass;
	}

	public boolean isCollection() {
		return mElement.getCollectionModifier() != 0;
	}

	public int getCollectionType() {
		return mElement.getCollectionModifier();
	}

	public boolean isLiteral() {
		return mElement.getElementType() == 256;
	}

	public boolean isSerial() {
		return mElement.getElementType() == 8704;
	}

	/**
	 * Reads this field's value, the next item of list. A collection comes as a nested list (an
	 * array one as key, value pairs) and gives a CacheObject whose Java instance is a List or a Map
	 * of the elements' Java values. An unset value gives null.
	 */
	Object readValue(Object list) throws CacheException {
		try {
			if(SysListProxy.atEnd(list)){
				return null;
			}
			if(!isCollection()){
				return readItem(list);
			}
			Object items = SysListProxy.getSysList(list);
			if(items == null){
				return null;
			}
			Object collection;
			if(mElement.getCollectionModifier() == 1){
				Map map = new HashMap();
				while(!SysListProxy.atEnd(items)){
					String key = SysListProxy.getString(items);
					map.put(key, toJava(readItem(items)));
				}
				collection = map;
			}else{
				List elements = new ArrayList();
				while(!SysListProxy.atEnd(items)){
					elements.add(toJava(readItem(items)));
				}
				collection = elements;
			}
			return mDB.newCollection(getTypeName(), collection);
		} catch(SQLException e){
			throw new CacheException(e, "Failed to read property " + getName() + " of class " + mClass.getName());
		}
	}

	/**
	 * A serial element is its object's own serialized form, an empty one meaning no object. A
	 * datatype is read by its type; a persistent reference is its id.
	 */
	private Object readItem(Object list) throws SQLException, CacheException {
		if(isSerial()){
			Object value = SysListProxy.getSysList(list);
			if(value == null || SysListProxy.atEnd(value)){
				return null;
			}
			return mDB.deserializeObject(getTypeName(), value);
		}
		if(!isLiteral()){
			return SysListProxy.getString(list);
		}
		String type = getTypeName();
		if(type.startsWith("%Library.")){
			type = type.substring("%Library.".length());
		}else if(type.startsWith("%")){
			type = type.substring(1);
		}
		if("Boolean".equals(type)){
			return SysListProxy.getBooleanWrapper(list);
		}
		if("Integer".equals(type) || "SmallInt".equals(type) || "TinyInt".equals(type)){
			return SysListProxy.getIntegerWrapper(list);
		}
		if("Binary".equals(type)){
			return ((SysList)list).getBytes();
		}
		if("List".equals(type)){
			byte[] value = ((SysList)list).getBytes();
			return value == null ? null : new SList(value);
		}
		return SysListProxy.getString(list);
	}

	private static Object toJava(Object value) throws CacheException {
		if(value instanceof CacheObject){
			return ((CacheObject)value).newJavaInstance();
		}
		return value;
	}
}
