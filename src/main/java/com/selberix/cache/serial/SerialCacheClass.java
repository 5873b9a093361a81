/*
 * Describes a serial class using only field information read from serial storage. Each storage
 * element becomes a SerialField, held both in position order and in a map by name. Work that
 * involves the Java class, such as opening objects, creating instances or verification, is passed
 * to a JavaClassController. Table, key, method and query features do not apply: some return empty
 * arrays, false or null, and most of the rest throw UnsupportedOperationException, so callers must
 * check the class kind before using them. The fields are fixed at construction and never rebuilt.
 */
package com.selberix.cache.serial;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.metadata.ArrayIterator;
import com.selberix.cache.metadata.JavaClassController;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassInfo;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheForeignKeyInfo;
import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.CacheMethod;
import com.selberix.objects.reflect.CacheQueryDefinition;
import com.selberix.objects.reflect.CacheSerialStorageMetadata;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.TableMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SerialCacheClass implements CacheClass{

	private SysDatabase mDB;

	/**
	 * Source of the field list; it is read once, in createFieldArray.
	 */
	private FullSerialStorageInfo mStorage;

	private String mName;

	/**
	 * Fields in storage order; their index matches the element's position in the serial list.
	 */
	private CacheField[] mFields;
	/**
	 * Maps field name to field for getField.
	 */
	private Map mFieldsByName;
	
	/**
	 * Created in the constructor with the three-argument form; getController creates one with the
	 * two-argument form only if this is null.
	 */
	private JavaClassController mController = null;

	/**
	 * The field array is built before the controller is created, so the fields are in place when
	 * the controller receives this object.
	 */
	protected SerialCacheClass(String name, SysDatabase db, FullSerialStorageInfo storage){
		this.mName = name;
		mDB = db;
		mStorage = storage;
		createFieldArray();
		mController = new JavaClassController(mDB, this, false);
	}

	/**
	 * The cast holds because FullSerialStorageInfo stores an Element array. With duplicate names,
	 * the later field replaces the earlier one in the map, while both stay in the array.
	 */
	private void createFieldArray() {
		FullSerialStorageInfo.Element[] elems =
			(FullSerialStorageInfo.Element[])mStorage.getStorageElements();

		mFields = new CacheField[elems.length];
		mFieldsByName = new HashMap();
		for(int i = 0; i < elems.length; ++i){
			mFields[i] = new SerialField(mDB, this, elems[i]);
			mFieldsByName.put(mFields[i].getName(), mFields[i]);
		}

	}

	/**
	 * Returns the controller created in the constructor, creating one first if the field is null.
	 */
	private JavaClassController getController() {
		if(mController == null) {
			mController = new JavaClassController(mDB, this);
		}
		return mController;
	}
	
	public String getName(){
		return mName;
	}

	/**
	 * No table backs a serial class, so there is no table name to return.
	 */
	public String getFullSQLTableName(){
		return null;
	}

	public String getPackageName() {
		throw new UnsupportedOperationException("Method getPackageName() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	/**
	 * Resolved by the controller, as are the other Java class, open, new-instance and verify calls
	 * below.
	 */
	public Class getJavaClass() throws CacheException {
		return getController().getJavaClass();
	}

	public String getJavaClassName() {
		// Maps the compiler package to its Java package: "%Compiler.LG.JavaClassDef" becomes
		// "com.selberix.classes.Compiler.LG.JavaClassDef". Any other name is returned as it
		// stands.
		if( mName.startsWith( "%Compiler.LG." ) ) {
			return "com.selberix.classes.Compiler.LG." + mName.substring( "%Compiler.LG.".length() );
		}
		else {
			return getName();
		}
	}

	/**
	 * Returns the internal array, so changing its entries changes this class's field list.
	 */
	public CacheField[] getFields(){
		return mFields;
	}

	/**
	 * Returns null for an unknown name, not an exception.
	 */
	public CacheField getField(String name){
		return (CacheField)mFieldsByName.get(name);
	}

	/**
	 * Equal to the number of storage elements read at construction.
	 */
	int getNumberOfSerialElements(){
		return mFields.length;
	}

	public String getJavaPackage() throws CacheException {
		throw new UnsupportedOperationException("Method getJavaPackage() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	/**
	 * Serial classes expose no methods or queries here; these return empty results instead of
	 * throwing.
	 */
	public CacheMethod[] getMethods() throws CacheException {
		return new CacheMethod[0];
	}

	public CacheQueryDefinition[] getQueries() throws CacheException {
		return  new CacheQueryDefinition[0];
	}

	/**
	 * Iterates the field names in storage order, not map order.
	 */
	public Iterator getFieldNames() throws CacheException {
		return new ArrayIterator.FieldNameIterator(mFields);
	}

	public Iterator getMethodSignatures() throws CacheException {
		return (new ArrayList()).iterator();
	}

	public CacheMethod getMethod(String name) throws CacheException {
		throw new UnsupportedOperationException("Method getMethod() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public CacheMethod getMethod(String name, CacheClassInfo[] argTypes) throws CacheException {
		throw new UnsupportedOperationException("Method getMethod() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public CacheQueryDefinition getQuery(String name) throws CacheException {
		throw new UnsupportedOperationException("Method getQuery() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public CacheClass getSuperclass() throws CacheException {
		throw new UnsupportedOperationException("Method getSuperclass() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public CacheClass[] getCacheSuperclasses() throws CacheException {
		throw new UnsupportedOperationException("Method getCacheSuperclasses() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public boolean isAssignableFrom(CacheClassInfo classInfo) throws CacheException {
		throw new UnsupportedOperationException("Method isAssignableFrom() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public int getModifiers() {
		throw new UnsupportedOperationException("Method getModifiers() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public boolean isPersistent() throws CacheException {
		throw new UnsupportedOperationException("Method isPersistent() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public boolean isSerial() throws CacheException {
		throw new UnsupportedOperationException("Method isSerial() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public boolean isDatatype() {
		throw new UnsupportedOperationException("Method isDatatype() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public boolean isAbstract() {
		throw new UnsupportedOperationException("Method isAbstract() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public TableMetadata getSQLTableMetadata() {
		throw new UnsupportedOperationException("Method getSQLTableMetadata() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public CacheField[] getDeclaredFields() throws CacheException {
		throw new UnsupportedOperationException("Method getDeclaredFields() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	/**
	 * No candidate keys: the list is empty, the best key is null, and a named key lookup always
	 * throws a CacheException naming the key and the class.
	 */
	public CandidateKeyInfo[] getAvailableCandidateKeys() throws CacheException {
		return new CandidateKeyInfo[0];
	}

	public CandidateKeyInfo getBestCandidateKey() throws CacheException {
		return null;
	}

	public CandidateKeyInfo getKeyInfo(String name) throws CacheException {
		throw new CacheException("No key with name " + name + " available in class " + getName());
	}

	/**
	 * The flag is passed to the controller unchanged.
	 */
	public Class getJavaClass(boolean flag) throws CacheException {
		return getController().getJavaClass(flag);
	}

	/**
	 * Binds the Java class through the controller.
	 */
	public void setJavaClass(String className, boolean flag) throws CacheException {
		getController().setJavaClass(className, flag);
	}

	public boolean isJavaClassSet(){
		return getController().isJavaClassSet();
	}

	/**
	 * Both open variants go through the controller; this class only forwards the Id or Oid.
	 */
	public Object openObject(Id id) throws CacheException{
		return getController().openObject(id);
	}

	public Object openObject(Oid oid) throws CacheException {
		return getController().openObject(oid);
	}

	public void deleteObject(Id id) throws CacheException{
		throw new UnsupportedOperationException("Method deleteObject() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	/**
	 * Returns null instead of throwing, matching getBestCandidateKey.
	 */
	public CandidateKey createBestCandidateKey() throws CacheException{
		return null;
	}

	public Object newInstance(String value) throws CacheException {
		return getController().newInstance(value);
	}

	public Object newInstance(CacheObject object) throws CacheException {
		return getController().newInstance(object);
	}

	public Object newInstance(CacheObject object, boolean flag) throws CacheException {
		return getController().newInstance(object, flag);
	}

	/**
	 * Delegates to newInstance(String) with an empty value.
	 */
	public Object createClientObject() throws CacheException {
		return newInstance("");
	}

	public boolean isVerified(){
		return  getController().isVerified();
	}

	public void verifyClass() throws CacheException {
		getController().verifyClass();
	}

	public void close(){
		throw new UnsupportedOperationException("Method close() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	/**
	 * Keys cannot be created for a serial class, so each key and primary-key factory throws.
	 */
	public CandidateKey createKey(String keyName) throws CacheException {
		throw new UnsupportedOperationException("Method createKey() can not be used for serial class");
	}

	public CandidateKey createKey(String keyName, String value) throws CacheException {
		throw new UnsupportedOperationException("Method createKey() can not be used for serial class");
	}

	public CandidateKey createPrimaryKey() throws CacheException {
		throw new UnsupportedOperationException("Method createPrimaryKey() can not be used for serial class");
	}

	public CandidateKey createPrimaryKey(String value) throws CacheException {
		throw new UnsupportedOperationException("Method createPrimaryKey() can not be used for serial class");
	}

	/**
	 * Both key-based opens throw, so serial objects are reached only through openObject.
	 */
	public Object openByKey(CandidateKey key) throws CacheException{
		throw new UnsupportedOperationException("Method openByKey() can not be used for serial class");
	}

	public Object openByPrimaryKey(String primaryKeyVal) throws CacheException {
		throw new UnsupportedOperationException("Method openByKey() can not be used for serial class");
	}

	public boolean deleteObjectByKey(CandidateKey key) throws CacheException {
		throw new UnsupportedOperationException("Method deleteObjectByKey() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public boolean deleteObjectByPrimaryKey(String primaryKeyVal) throws CacheException {
		throw new UnsupportedOperationException("Method deleteObjectByPrimaryKey() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public int getClassTypeId() {
		throw new UnsupportedOperationException("Method getClassTypeId() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public boolean hasDeleteIdMethod() {
		throw new UnsupportedOperationException("Method hasDeleteIdMethod() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public boolean hasExistsIdMethod() {
		throw new UnsupportedOperationException("Method hasExistsIdMethod() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public boolean hasOpenIdMethod() {
		throw new UnsupportedOperationException("Method hasOpenIdMethod() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public boolean hasOpenMethod() {
		throw new UnsupportedOperationException("Method hasOpenMethod() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public boolean isChild() {
		throw new UnsupportedOperationException("Method isChild() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public String getParentClassName() {
		throw new UnsupportedOperationException("Method getParentClassName() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public CacheSerialStorageMetadata getSerialStateInfo() {
		throw new UnsupportedOperationException("Method getSerialStateInfo() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public String getSchemaName() {
		throw new UnsupportedOperationException("Method getSchemaName() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public int getRowIdJDBCCode() {
		throw new UnsupportedOperationException("Method getRowIdJDBCCode() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	/**
	 * A serial class is never marked as externally mapped.
	 */
	public boolean isExternallyMapped() throws CacheException {
		return false;
	}

	public CacheField getParentField() throws CacheException {
		throw new UnsupportedOperationException("Method getParentField() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public String getSQLTableName() {
		throw new UnsupportedOperationException("Method getSQLTableName() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public String getIdPlaceholder(){
		throw new UnsupportedOperationException("Method getIdPlaceholder() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	public boolean eagerFetchRequiredForPOJO() throws CacheException {
		throw new UnsupportedOperationException("Method eagerFetchRequiredForPOJO() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}

	/**
	 * There is no version property, so callers get null.
	 */
	public String getVersionPropertyName() throws CacheException {
		return null; // by default
	}
	
	public CacheField[][] getFieldsByOrder() throws CacheException {
		throw new UnsupportedOperationException("Method getFieldsByOrder() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}
	
	public String getJavaImplements() {
		throw new UnsupportedOperationException("Method getJavaImplements() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}
	
	public String getJavaInterfaceName() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Method getJavaInterfaceName() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
	}
	
	public String getJavaPojoName() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Method getJavaPojoName() is not implemented in com.selberix.cache.serial.SerialCacheClass");
	}
	
  	public CacheIndexInfo[] getIndexInfo() throws CacheException{
  		throw new UnsupportedOperationException("Method getIndexInfo() is not implemented in com.selberix.cache.serial.SerialCacheClass");
  	}
  	
  	public CacheForeignKeyInfo[] getForeignKeyInfo() throws CacheException{
  		throw new UnsupportedOperationException("Method getForeginKeyInfo() is not implemented in com.selberix.cache.serial.SerialCacheClass");
  	}
}
