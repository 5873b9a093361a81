package com.selberix.cache.serial;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.metadata.PlainField;
import com.selberix.classes.ObjectHandle;
import com.selberix.jdbc.SysList;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.SList;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheModifier;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TypeModifiers;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Field of a SerialCacheClass: one storage element of the class's serial layout. It also decodes
 * its own value from a serialized object, where the values follow the layout's order.
 */
public class SerialField extends PlainField {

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

	/**
	 * The layout names the field only, so the Java name is the same.
	 */
	public String getJavaName() {
		return getName();
	}

	public int getII() {
		return mElement.getIndex() + 1;
	}

	public int getJJ() {
		return 0;
	}

	public int getKK() {
		return 0;
	}

	/**
	 * For a collection this is the type of its elements.
	 */
	public String getTypeName() {
		return mElement.getTypeName();
	}

	public String getDeclaredType() {
		return getTypeName();
	}

	public String getElementTypeName() {
		return isCollection() ? getTypeName() : null;
	}

	/**
	 * The class of a serial or persistent type; this database knows no datatype classes, so asking
	 * for one fails.
	 */
	public CacheClass getType() throws CacheException {
		return mDB.getCacheClass(getTypeName());
	}

	public CacheClass getDeclaringCacheClass() {
		return mClass;
	}

	/**
	 * The datatype's short name: "%Library.Integer" gives "Integer".
	 */
	private String datatype() {
		String type = getTypeName();
		if(type.startsWith("%Library.")){
			return type.substring("%Library.".length());
		}
		return type.startsWith("%") ? type.substring(1) : type;
	}

	/**
	 * Datatypes map to the Java types their values are read as; other types to their Java class.
	 */
	public String getJavaTypeName() {
		if(!isElementLiteral()){
			try {
				return getType().getJavaClassName();
			} catch(CacheException e){
				throw new IllegalStateException("Failed to resolve type " + getTypeName() + " of " + getName() + ". Caused by: " + e.getMessage());
			}
		}
		String type = datatype();
		if("Boolean".equals(type)){
			return "java.lang.Boolean";
		}
		if("Integer".equals(type) || "SmallInt".equals(type) || "TinyInt".equals(type)){
			return "java.lang.Integer";
		}
		if("List".equals(type)){
			return "com.selberix.objects.SList";
		}
		if("Binary".equals(type)){
			return "byte[]";
		}
		return "java.lang.String";
	}

	public String getGetAccessorName() {
		String type = getJavaTypeName();
		if(!isElementLiteral()){
			return "getCacheObject";
		}
		if("byte[]".equals(type)){
			return "getBinary";
		}
		return "get" + type.substring(type.lastIndexOf('.') + 1).replaceAll("SList", "List");
	}

	public int getJDBCType() {
		if(!isElementLiteral()){
			return Types.JAVA_OBJECT;
		}
		String type = getJavaTypeName();
		if("java.lang.Boolean".equals(type)){
			return Types.BIT;
		}
		if("java.lang.Integer".equals(type)){
			return Types.INTEGER;
		}
		if("byte[]".equals(type)){
			return Types.BINARY;
		}
		return "java.lang.String".equals(type) ? Types.VARCHAR : Types.JAVA_OBJECT;
	}

	/**
	 * The layout carries no client type: objects give 4, datatypes 0.
	 */
	public int getClientTypeId() {
		return isElementLiteral() ? 0 : 4;
	}

	public int getModifiers() {
		return isLiteral() ? CacheModifier.LITERAL : 0;
	}

	private boolean isElementLiteral() {
		return mElement.getElementType() == TypeModifiers.DATATYPE;
	}

	public boolean isLiteral(boolean ignoreCollection) {
		return isElementLiteral() && (ignoreCollection || !isCollection());
	}

	public boolean isLiteral() {
		return isLiteral(false);
	}

	public boolean isSerial() {
		return mElement.getElementType() == TypeModifiers.SERIAL;
	}

	public boolean isPersistent() {
		return mElement.getElementType() == TypeModifiers.PERSISTENT;
	}

	public boolean isCollection() {
		return mElement.getCollectionModifier() != 0;
	}

	public boolean isElementDatatype() {
		return isCollection() && isElementLiteral();
	}

	public boolean isList() {
		return mElement.getCollectionModifier() == TypeModifiers.LIST;
	}

	public boolean isTrulyArray() {
		return mElement.getCollectionModifier() == TypeModifiers.ARRAY;
	}

	public boolean isListOfDatatypes() {
		return isList() && isElementLiteral();
	}

	public boolean isArrayOfDatatypes() {
		return isTrulyArray() && isElementLiteral();
	}

	public boolean isListOfObjects() {
		return isList() && !isElementLiteral();
	}

	public boolean isArrayOfObjects() {
		return isTrulyArray() && !isElementLiteral();
	}

	public boolean isCharacterStream() {
		return getTypeName().endsWith("CharacterStream");
	}

	public boolean isBinaryStream() {
		return getTypeName().endsWith("BinaryStream");
	}

	public boolean isStream() {
		return isCharacterStream() || isBinaryStream();
	}

	/**
	 * The value of this field in a Java object of the class: a Java value for a literal, else the
	 * CacheObject.
	 */
	public Object get(Object object) throws CacheException {
		Dataholder value = ((ObjectHandle)object).getProxy().getProperty(getName(), !isLiteral());
		return isLiteral() ? value.getObject() : value.getCacheObject();
	}

	public void set(Object object, Object value) throws CacheException {
		((ObjectHandle)object).getProxy().setProperty(getName(), Dataholder.create(value));
	}

	public boolean isRequiredInProjection() {
		return !getName().startsWith("%");
	}

	public boolean isVersionField() {
		return false;
	}

	public SQLColumn getSQLColumn() {
		return null;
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
		if(!isElementLiteral()){
			return SysListProxy.getString(list);
		}
		String type = datatype();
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
