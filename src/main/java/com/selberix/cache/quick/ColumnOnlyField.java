package com.selberix.cache.quick;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.metadata.PlainField;
import com.selberix.classes.ObjectHandle;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheModifier;
import com.selberix.objects.reflect.SQLColumn;

import java.sql.Types;

/**
 * A column of a light class's table with no property behind it: the row id, the class name
 * column, or a column of a property the class does not have. Its value is a literal read and
 * written by column position.
 */
public class ColumnOnlyField extends PlainField implements ColumnBasedField {

	private LightDatabase mDB;
	private SQLColumn mColumn;
	private CacheClass mClass;
	private int mShift;

	/**
	 * shift: 1 for a plain table (column 1 is the id), 0 for a child table.
	 */
	public ColumnOnlyField(LightDatabase db, SQLColumn column, int shift) throws CacheException {
		mDB = db;
		mColumn = column;
		mShift = shift;
		mClass = column.getContainingClass();
	}

	public String getName() {
		return mColumn.getName();
	}

	public String getJavaName() {
		return mColumn.getName();
	}

	public SQLColumn getSQLColumn() {
		return mColumn;
	}

	public int getColumnIndexForGet() {
		return mColumn.getNumber() + 1 - mShift;
	}

	public int getColumnIndexForSet() {
		return mColumn.getNumber() - mShift;
	}

	/** A column is not an element of serial storage. */
	public int getSerialStorageIndex() {
		return -1;
	}

	/**
	 * The value in the object's row; obj is an ObjectHandle or a CacheObject of the light binding.
	 */
	public Object get(Object obj) throws CacheException {
		CacheObject co = obj instanceof ObjectHandle ? ((ObjectHandle) obj).getProxy() : (CacheObject) obj;
		Dataholder dh = ((QuickPersistentObject) co).getProperty(this);
		return dh == null ? null : dh.getObject();
	}

	public void set(Object obj, Object value) throws CacheException {
		CacheObject co = obj instanceof ObjectHandle ? ((ObjectHandle) obj).getProxy() : (CacheObject) obj;
		((QuickPersistentObject) co).setProperty(this, Dataholder.create(value), true, true);
	}

	public CacheClass getDeclaringCacheClass() {
		return mClass;
	}

	public CacheClass getType() throws CacheException {
		return mDB.getCacheClass(mColumn.getTypeName());
	}

	public String getTypeName() {
		return mColumn.getTypeName();
	}

	public String getJavaTypeName() {
		return mColumn.getNativeClass();
	}

	public String getDeclaredType() {
		return mColumn.getTypeName();
	}

	public int getJDBCType() {
		return mColumn.getJDBCType();
	}

	/** No property, so no client type of one. */
	public int getClientTypeId() {
		return 0;
	}

	public int getModifiers() {
		return CacheModifier.LITERAL;
	}

	public int getII() {
		return -1;
	}

	public int getJJ() {
		return -1;
	}

	public int getKK() {
		return -1;
	}

	public boolean isLiteral() {
		return true;
	}

	public boolean isLiteral(boolean ignoreCollection) {
		return true;
	}

	public boolean isStream() {
		return mColumn.isStream();
	}

	public boolean isBinaryStream() {
		int t = mColumn.getJDBCType();
		return mColumn.isStream() && (t == Types.LONGVARBINARY || t == Types.BLOB || t == Types.VARBINARY);
	}

	public boolean isCharacterStream() {
		return mColumn.isStream() && !isBinaryStream();
	}

	public int getCollectionType() {
		return 0;
	}

	public boolean isRelationship() {
		return false;
	}

	public boolean isOneToManyRelationship() {
		return false;
	}

	public boolean isElementPersistent() {
		return false;
	}

	public boolean isElementSerial() {
		return false;
	}

	public boolean isObject() {
		return false;
	}

	public boolean isEmbedded() {
		return false;
	}

	public String getChildTableName() {
		return null;
	}

	public ColumnBasedField getChildField(CacheField embeddedProperty) {
		return null;
	}

	public String columnNameForEmbProp(String property) {
		return getName() + "_" + property;
	}

	public boolean isRequiredInProjection() {
		return false;
	}

	public boolean isVersionField() throws CacheException {
		return mColumn.isVersionColumn();
	}

	public String toString() {
		return getName();
	}
}
