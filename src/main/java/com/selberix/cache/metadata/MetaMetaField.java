package com.selberix.cache.metadata;

import com.selberix.cache.Dataholder;
import com.selberix.classes.ObjectHandle;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheModifier;
import com.selberix.objects.reflect.SQLColumn;

/**
 * A field of a metadata class as the server lists it: its name and its client type code, nothing
 * more. Type classes, slots, accessors, tables and keys are not part of that list, so they are
 * absent here (null, 0 or false), and asking for the type class fails.
 */
public class MetaMetaField extends PlainField {

	private String mName;
	private short mType;

	public MetaMetaField(String name, short type) {
		mName = name;
		mType = type;
	}

	public String getName() {
		return mName;
	}

	public String getJavaName() {
		return mName;
	}

	public int getClientTypeId() {
		return mType;
	}

	public boolean isLiteral() {
		return CacheElementMetadataImpl.isLiteral(new Integer(mType));
	}

	public boolean isLiteral(boolean ignoreCollection) {
		return isLiteral();
	}

	public int getModifiers() {
		return isLiteral() ? CacheModifier.LITERAL : 0;
	}

	/**
	 * A literal as a Java value, anything else as its CacheObject.
	 */
	public Object get(Object object) throws CacheException {
		Dataholder value = ((ObjectHandle) object).getProxy().getProperty(mName, !isLiteral());
		return isLiteral() ? value.getObject() : value.getCacheObject();
	}

	public void set(Object object, Object value) throws CacheException {
		((ObjectHandle) object).getProxy().setProperty(mName, Dataholder.create(value));
	}

	public CacheClass getType() throws CacheException {
		throw new CacheException("The server's metadata list names no type class for field " + mName);
	}

	public String getTypeName() {
		return null;
	}

	public String getJavaTypeName() {
		return null;
	}

	public String getDeclaredType() {
		return null;
	}

	public int getJDBCType() {
		return 0;
	}

	public CacheClass getDeclaringCacheClass() {
		return null;
	}

	public int getII() {
		return 0;
	}

	public int getJJ() {
		return 0;
	}

	public int getKK() {
		return 0;
	}

	public boolean isStream() {
		return false;
	}

	public boolean isBinaryStream() {
		return false;
	}

	public boolean isCharacterStream() {
		return false;
	}

	public SQLColumn getSQLColumn() {
		return null;
	}

	public boolean isRequiredInProjection() {
		return !mName.startsWith("%");
	}

	public boolean isVersionField() {
		return false;
	}
}
