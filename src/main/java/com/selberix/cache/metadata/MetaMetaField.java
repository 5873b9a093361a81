package com.selberix.cache.metadata;

import com.selberix.cache.Dataholder;
import com.selberix.classes.ObjectHandle;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;

/**
 * A field of a metadata class as the server lists it: its name and its client type code, nothing
 * more. Type classes, slots, accessors, tables and keys are not part of that list, so they are
 * absent here (null, 0 or false), and asking for the type class fails.
 */
public class MetaMetaField implements CacheField {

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
		return isLiteral() ? 16 : 0;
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

	public String getElementTypeName() {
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

	public String getGetAccessorName() {
		return null;
	}

	public String getGetter() {
		return null;
	}

	public boolean hasGet() {
		return false;
	}

	public boolean hasSet() {
		return false;
	}

	public boolean hasGetAsMethod() {
		return false;
	}

	public boolean hasSetAsMethod() {
		return false;
	}

	public boolean definedGet() {
		return false;
	}

	public boolean isCalculated() {
		return false;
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

	public boolean isCollection() {
		return false;
	}

	public boolean isList() {
		return false;
	}

	public boolean isTrulyArray() {
		return false;
	}

	public boolean isListOfDatatypes() {
		return false;
	}

	public boolean isArrayOfDatatypes() {
		return false;
	}

	public boolean isListOfObjects() {
		return false;
	}

	public boolean isArrayOfObjects() {
		return false;
	}

	public boolean isElementDatatype() {
		return false;
	}

	public boolean isPersistent() {
		return false;
	}

	public boolean isSerial() {
		return false;
	}

	public SQLColumn getSQLColumn() {
		return null;
	}

	public boolean isChildTable() {
		return false;
	}

	public TableMetadata getChildTableMetadata() {
		return null;
	}

	public String getInverseFieldName() {
		return null;
	}

	public boolean isRequired() {
		return false;
	}

	public boolean isRequiredInProjection() {
		return !mName.startsWith("%");
	}

	public boolean isIncludedInBestKey() {
		return false;
	}

	public boolean isTransient() {
		return false;
	}

	public boolean isVersionField() {
		return false;
	}
}
