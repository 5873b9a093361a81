/*
 * Maps a cache class's fields, each identified by an integer index (ii), onto a Java POJO class
 * through reflection, resolving each index once to a getter method, setter method or field and
 * caching that choice. Reads go through the private get, which turns enums into a name or ordinal
 * and then applies the first accepting adaptor. Writes go through the private set, which copies
 * streams, applies adaptors and converts types before invoking the member. Sentinel members built
 * in the static initializer stand for "no member" or "use the primary key", so later calls compare
 * them by identity. Id, version, primary-key and quick-save data are all computed lazily on first
 * use, and stuff writes a POJO's column values into an array for a set operation.
 */
package com.privitec.runtime;

import com.selberix.cache.ClassAnalizer;
import com.selberix.cache.Dataholder;
import com.selberix.cache.StreamAccessHelper;
import com.selberix.cache.quick.ColumnOnlyField;
import com.selberix.cache.quick.TableBasedClass;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Id;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;
import com.privitec.Adaptor;
import com.privitec.ObjectManager;
import com.privitec.runtime.dynamic.Shadow;

import java.io.Serializable;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class JalapenoReflectionHelper extends JalapenoBasicHelper {

    /**
     * Shared zero-length result meaning "no usable primary-key getters"; getPrimaryKey returns
     * null when it sees it.
     */
    private final static Member[] EMPTY_MEMBER_ARRAY = new Member[0];

	public static final long UNDEFINED_VERSION = -1;
    public static final Object NULL = null;
    /**
     * Sentinel for a missing "_Version" property: it points at the public static UNDEFINED_VERSION
     * field, so reading it through get yields -1 boxed as a Long whatever POJO is passed.
     */
    private static final Field UNDEFINED_VERSION_FIELD;
    /**
     * Sentinel for "no accessor": it is the Field for the static NULL constant, and get,
     * getJavaType and getSetter all test for it by identity.
     */
    private static final Field NULL_FIELD;
    /**
     * Setter sentinel pointing at doNothingMethod; set returns early on it, and setPojoId reports
     * false.
     */
    private static final Method NULL_SETTER;
    /**
     * Marks a class whose id comes from its primary key; getPojoId checks for it by identity and
     * builds the id from the CandidateKey instead of invoking it.
     */
    private static final Method ID_PK_GETTER;

    /**
     * The three states of mEligibilityCheck, chosen once by setUpEligibilityCheck; values above
     * zero mean the check has already been computed.
     */
    private static final int ALWAYS_ELIGIBLE = 101;
    private static final int NEVER_ELIGIBLE = 102;
    private static final int CHECK_ELIGIBILITY = 103;

    /**
     * -1 means not yet computed; setUpEligibilityCheck only recomputes while this is not positive.
     */
    private int mEligibilityCheck = -1;
    private CacheField[] mFieldsToCheckForEligibility;
    /**
     * Volatile so that a thread seeing the finished array also sees the matching mPKInfo written
     * before it in initPKFields.
     */
    private volatile Member[] mPKFieldGetters;
    private CandidateKeyInfo mPKInfo = null;
    private Class mJavaClass;

    /**
     * Integer ii to resolved getter Member; filled by getGetter under the object lock.
     */
    private Map mGetterMap;
    /**
     * Integer ii to SetData, filled by getSetter.
     */
    private Map mSetterMap;
    private Member mIdGetter;
    private Member mIdSetter;
    private Member mVersionGetter;
    private Member mVersionSetter;
    private Set mAdaptors;

    public static final String DEFAULT_ROW_ID_FIELD = "rowId";
    /**
     * Integer ii to 2 (store enum name) or 4 (store enum ordinal); written by getGetter and read
     * by get only for enum values.
     */
    private Map mDTMap;

    private CacheField[] mFieldsAsColumns;
    /**
     * Keyed by SQL column name; holds EmbeddedObjectAccessor entries from getFromEmbeddedObject
     * and JalapenoHelperInterface entries from getPersistentId.
     */
    private Map mEmbeddedAccessorMap;

    public JalapenoReflectionHelper(CacheClass cacheClass,
                             ClassLoader loader,
                             Set adaptors) throws Exception {
        super(cacheClass);
        // Loads the POJO class without initializing it (second argument false), so its static
        // initializers run only when the class is first used.
        mJavaClass = Class.forName(mCacheClass.getJavaPojoName(), false, loader);

        // The maps are presized to the number of cache fields, since each map holds at most one
        // entry per field index.
        int length = mCacheClass.getFields().length;
        mGetterMap = new HashMap(length);
        mSetterMap = new HashMap(length);
        mDTMap = new HashMap();
        mAdaptors = adaptors;
    }

    /**
     * Adaptors can be supplied later only when the constructor received null; a second assignment
     * throws IllegalStateException.
     */
    protected void setAdaptors(Set adaptors) {
        if (mAdaptors != null) {
            throw new IllegalStateException();
        }
        mAdaptors = adaptors;
    }

    /**
     * Resolves (and caches) the member for index ii, then reads through it with enum mapping and
     * adaptor conversion applied.
     */
    public Object get(Object pojo, int ii) throws Exception {
        Member getter = getGetter(ii);
        return get(pojo, getter, ii);
    }

    /**
     * The cached SetData carries the member plus the stream flag and target type that set needs
     * for copying and conversion.
     */
    public void set(Object pojo, int ii, Object value) throws Exception {
        SetData setData = getSetter(ii);
        set(pojo, setData.mutator, value, setData.isStream, setData.type);
    }

    /**
     * Resolves the id member on first call, then returns the primary key's id value, the member's
     * value, or null when there is no placeholder.
     */
    public Serializable getPojoId(Object pojo) throws Exception {
        checkIdGetter();

        // Only direct field reads need the proxy fetch; getter methods go through the proxy's own
        // code.
        if (mIdGetter instanceof Field) {
            if (ObjectFactory.isProxy(pojo)) {
                // make sure the proxy's data is fetched before reading the field
                Shadow ps = (Shadow) pojo;
                ps.shadowObject_fetchData();
            }
        }

        // Identity test against the sentinel, which must come before the generic get because
        // invoking getPrimaryKey reflectively on the POJO would be wrong.
        if (mIdGetter == ID_PK_GETTER) {
            CandidateKey pk = (CandidateKey) getPrimaryKey(pojo);
            return pk.toIdValue();
        }
        Serializable id = (Serializable) get(pojo, mIdGetter, 0);
        return id;
    }

    /**
     * Returns false without touching the POJO when no id setter exists; otherwise writes the id
     * through a field or a setter method.
     */
    public boolean setPojoId(Object pojo, Serializable id) throws Exception {
        checkIdSetter();
        if (mIdSetter == NULL_SETTER)
            return false;
        if (mIdSetter instanceof Field) {
            PojoOperations.setValueToField(pojo, id, ((Field) mIdSetter));
        } else {
            PojoOperations.setPojoIdAsMethod(pojo, id, ((Method)mIdSetter));
        }
        return true;
    }

    /**
     * Resolves the version getter on first use: with no version property it becomes NULL_FIELD, so
     * this returns null; otherwise it is the getter of the named field.
     */
    public Object getVersionProperty(Object pojo) throws Exception {
        if (mVersionGetter == null) {
            String propName = mCacheClass.getVersionPropertyName();
            if (propName == null) {
                mVersionGetter = NULL_FIELD;
            } else {
                CacheField f = mCacheClass.getField(propName);
                mVersionGetter = this.getGetter( f.getII() );
            }
        }
        return get(pojo, mVersionGetter, 0);
    }

    /**
     * With no version property the setter becomes NULL_SETTER and set does nothing; versions are
     * never treated as streams or collections.
     */
    public void setVersionProperty(Object pojo, Object value) throws Exception {
        if (mVersionSetter == null) {
            String propName = mCacheClass.getVersionPropertyName();
            if (propName == null) {
                mVersionSetter = NULL_SETTER;
            } else {
                CacheField f = mCacheClass.getField(propName);
                mVersionSetter = this.getSetter( f.getII() ).mutator;
            }
        }
        set(pojo, mVersionSetter, value, false, null);
    }

    /**
     * True only when the id is read from a real member, not when it is absent (NULL_FIELD) or
     * derived from the primary key (ID_PK_GETTER).
     */
    public boolean hasIdPlaceholder() throws CacheException {
        checkIdGetter();
        return  (mIdGetter != NULL_FIELD) &&
                (mIdGetter != ID_PK_GETTER);
    }

    /**
     * Decides whether an object can be saved in the quick path. Streams or non-literal serial
     * fields rule it out for the whole class; otherwise each collection, child-table or persistent
     * field in the object is checked.
     */
    public boolean eligibleForQuickSave(Object object,
                                        ObjectManager manager,
                                        boolean objectsToBeSaved,
                                        boolean requiredPropertiesOnly)
            throws Exception {
        setUpEligibilityCheck();

        switch (mEligibilityCheck) {
            case NEVER_ELIGIBLE:
                return false;
            case ALWAYS_ELIGIBLE:
                return true;
            case CHECK_ELIGIBILITY:
                for (int i = 0; i < mFieldsToCheckForEligibility.length; i++) {
                    CacheField field = mFieldsToCheckForEligibility[i];
                    // With requiredPropertiesOnly, optional fields are not examined at all, even
                    // when they hold values.
                    if (requiredPropertiesOnly && !field.isRequired()) {
                        continue;
                    }
                    Object value = get(object, field.getII());
                    if (value == null) {
                        continue;
                    }
                    // A non-empty Collection or Map blocks the quick save; empty ones, and
                    // collection values of other types, pass.
                    if (field.isCollection()) {
                        if (value instanceof Collection) {
                            if (!((Collection)value).isEmpty())
                                return false;
                        } else if (value instanceof Map) {
                            if (!((Map)value).isEmpty())
                                return false;
                        }
                    } else {
                        // A referenced object blocks the quick save when objects are still to be
                        // saved; otherwise it passes only if the manager already has an id for it,
                        // e.g. a new unsaved reference with a null id returns false.
                        if (objectsToBeSaved) {
                            return false;
                        } else {
                            Serializable id = manager.getId(value);
                            if (id == null) {
                                return false;
                            }
                        }
                    }
                }
                return true;
        }
        // Reached only if mEligibilityCheck holds none of the three states, which
        // setUpEligibilityCheck does not produce.
        return true;
    }

    /**
     * Returns the declared field type or getter return type, or null when the property has no
     * accessor; for UNDEFINED_VERSION_FIELD this is long.
     */
    public Class getJavaType(int ii) throws CacheException {
        Member getter = getGetter(ii);
        if ((getter == null) || (getter == NULL_FIELD)) {
            return null;
        }
        if (getter instanceof Field)
            return ((Field)getter).getType();
        else
            return ((Method)getter).getReturnType();
    }

    /**
     * Class.newInstance needs an accessible no-argument constructor and rethrows whatever that
     * constructor throws.
     */
    public Object newInstance()
                    throws IllegalAccessException, InstantiationException {
        return mJavaClass.newInstance();
    }

    /**
     * Builds a CandidateKey from the best candidate key's columns, converting each value with
     * toString; for example, values 42 and null give entries "42" and null. Returns null when the
     * key cannot be read by plain getters.
     */
    public Object getPrimaryKey(Object obj) throws Exception {
        if (mPKFieldGetters == null) {
            initPKFields();
        }

        if (mPKFieldGetters.length == 0) {
            return null;
        }

        CandidateKey key = new CandidateKey(mPKInfo);
        for (int i = 0; i < mPKFieldGetters.length; i++) {
            Object fieldValue = get(obj, mPKFieldGetters[i], 0);
            key.set(i, (fieldValue == null) ? null : fieldValue.toString());
        }
        return key;
    }

    /**
     * Writes the object's column values into array for a set operation: first a count, then one
     * entry per settable field from index 1 on. It does nothing for classes that are not table
     * based or not persistent, or that are never eligible for quick save.
     */
    public void stuff(Object array, Object object, ObjectManager manager)
                throws Exception {
        if (!(mCacheClass instanceof TableBasedClass) ||
            !(mCacheClass.isPersistent())) {
            return;
        }

        // Needed here only to learn whether the class is NEVER_ELIGIBLE; the per-object checks are
        // not applied.
        setUpEligibilityCheck();

        if (mEligibilityCheck == NEVER_ELIGIBLE) {
            return;
        }

        if (mFieldsAsColumns == null) {
            mFieldsAsColumns = ((TableBasedClass) mCacheClass).
                                            getAllSettableFieldsArray();
        }
        // The count written is one less than getNumberOfColumnsForSet, e.g. 5 columns give 4; the
        // loop below likewise starts at field index 1.
        SysListProxy.setInteger(array,
            ((TableBasedClass)mCacheClass).getNumberOfColumnsForSet() - 1);
        for (int i = 1; i < mFieldsAsColumns.length; i ++) {
            CacheField field = mFieldsAsColumns[i];
            SQLColumn column = field.getSQLColumn();
            if (column == null) {
                continue;
            }
            Object value;
            // Columns for an embedded object itself and column-only fields carry no POJO value
            // here, so null is written; columns taken from inside an embedded object are read
            // through a cached accessor.
            if (column.isForEmbeddedObject()) {
                value = null;
            } else if (column.isFromEmbeddedObject()) {
                value = getFromEmbeddedObject(field, object);
            } else if (field instanceof ColumnOnlyField) {
                value = null;
            } else {
                value = this.get(object, field.getII());
            }
            // Collection values are written by a Dataholder; persistent references are replaced by
            // their id; everything else is written as read.
            if (field.isCollection()) {
                Dataholder holder = Dataholder.create(value);
                holder.stuff(array);
            } else if (field.isPersistent()) {
                if (value != null)
                    value = getPersistentId(field, value, manager);
                SysListProxy.setObject(array, value);
            } else {
                SysListProxy.setObject(array, value);
            }
        }
    }

    /**
     * Synchronized because it creates and fills mEmbeddedAccessorMap lazily; one accessor is
     * cached per SQL column name.
     */
    private synchronized Object getFromEmbeddedObject(CacheField field,
                                                      Object pojo)
                    throws Exception {
        String key = field.getSQLColumn().getName();
        EmbeddedObjectAccessor eoa = null;

        if (mEmbeddedAccessorMap == null) {
            mEmbeddedAccessorMap = new HashMap();
        } else {
            eoa = (EmbeddedObjectAccessor) mEmbeddedAccessorMap.get(key);
        }

        if (eoa == null) {
            eoa = new EmbeddedObjectAccessor(field);
            mEmbeddedAccessorMap.put(key, eoa);
        }
        return eoa.get(pojo);
    }

    /**
     * Turns a referenced object into its stored id. If the referenced class's helper has an id
     * placeholder, that helper reads the id; otherwise the manager supplies it, and Id objects are
     * turned into their string form.
     */
    private synchronized Object getPersistentId(CacheField field,
                                                Object pojo,
                                                ObjectManager manager)
                    throws Exception {
        String key = field.getSQLColumn().getName();
        JalapenoHelperInterface helper = null;
        if (mEmbeddedAccessorMap == null) {
            mEmbeddedAccessorMap = new HashMap();
        } else {
            // The map is shared with getFromEmbeddedObject; if this column already holds an
            // EmbeddedObjectAccessor, the manager's id is used instead of casting it.
            Object existing = mEmbeddedAccessorMap.get(key);
            if ((existing != null) && !(existing instanceof JalapenoHelperInterface)) {
                Serializable id = manager.getId(pojo);
                if ((id != null) && (id instanceof Id)) {
                    id = id.toString();
                }
                return id;
            }
            helper = (JalapenoHelperInterface) existing;
        }

        if (helper == null) {
            helper = EmbeddedObjectAccessor.getHelper(field);
            mEmbeddedAccessorMap.put(key, helper);
        }

        if (helper.hasIdPlaceholder()) {
            return helper.getPojoId(pojo);
        }
        Serializable id = manager.getId(pojo);
        if ((id != null) && (id instanceof Id)) {
            id = id.toString();
        }
        return id;
    }

    /**
     * Fills mPKInfo and mPKFieldGetters. Any column without a field, taken from an embedded object
     * or holding a reference leaves the getter array empty, so getPrimaryKey returns null for that
     * class.
     */
    private void initPKFields() throws Exception {
        mPKInfo = mCacheClass.getBestCandidateKey();
        if (mPKInfo == null) {
            mPKFieldGetters = EMPTY_MEMBER_ARRAY;
            return;
        }
        SQLColumn[] columns = mPKInfo.getColumns();
        if (columns == null) {
            mPKFieldGetters = EMPTY_MEMBER_ARRAY;
            return;
        }
        Member[] getters = new Member[columns.length];
        for (int i = 0; i < columns.length; i++) {
            CacheField field = columns[i].getField();
            if (	(field == null) ||
			(columns[i].isFromEmbeddedObject()) ||
			(columns[i].isReference()) ) {
                // cannot support it here
                mPKFieldGetters = EMPTY_MEMBER_ARRAY;
                return;
            }
            getters[i] = getGetter(field.getII());
        }
        // Published last, after every getter resolves, so readers never see a partly filled array.
        mPKFieldGetters = getters;
    }

    /**
     * Reads a value through a Method or Field; NULL_FIELD and null give null. Exceptions thrown by
     * a getter are rethrown as CacheException wrapping the original cause.
     */
    private Object get(Object pojo, Member getter, int ii)
                    throws Exception {
        if ((getter == null) || (getter == NULL_FIELD))
            return null;

        Object value;
        Class javatype;
        if (getter instanceof Method) {
            javatype = ((Method)getter).getReturnType();
            try {
                value = ((Method)getter).invoke(pojo);
            } catch (InvocationTargetException ex) {
                throw new CacheException(ex.getTargetException());
            }
        } else {
            javatype = ((Field)getter).getType();
            value = ((Field)getter).get(pojo);
        }
        // Enum values are replaced by their name (type 2) or ordinal (type 4) as recorded in
        // mDTMap for index ii; with no entry the enum passes through unchanged.
        if ((value != null) && (PojoOperations.isJDK5) &&
                 (PojoOperations.isEnum(value.getClass()))) {
            Integer data_type = (Integer) mDTMap.get(new Integer(ii));
            if (data_type != null) {
                int dt = data_type.intValue();
                switch (dt) {
                    case 2:
                        value = PojoOperations.enumGetName(value);
                        break;
                    case 4:
                        value = PojoOperations.enumGetOrdinal(value);
                        break;
                }
            }
        }
        // Adaptors see the declared type and the value after enum mapping.
        value = customConvertOnGet(getter, javatype, value);
        return value;
    }

    /**
     * Writes value through a setter method or field after stream copying, adaptor conversion and
     * type conversion. NULL_SETTER and null are no-ops.
     */
    private void set(Object pojo,
                     Member setter,
                     Object value,
                     boolean isStream,
                     Class collectionType)
                    throws Exception {
        if ((setter == null) || (setter == NULL_SETTER))
            return;

        if (isStream) {
            if (setter instanceof Method) {
                // A stream property resolved to a "get...Out" method returns the destination
                // object, so the incoming stream is copied into it and no setter is invoked.
                if (setter.getName().startsWith("get")) {
                    Object idest = get(pojo, setter, 0);
                    StreamAccessHelper.copyStream(value, idest);
                    return;
                }
            }
            // Otherwise the stream is copied into a new value of collectionType. That type is null
            // for com.selberix.classes types.
            value = StreamAccessHelper.copyStream(value, collectionType);
        }

        // The target type is the first parameter of a setter method or the field's type.
        Class conversionType;
        if (setter instanceof Method) {
            conversionType = ((Method)setter).getParameterTypes()[0];
        } else {
            conversionType = ((Field)setter).getType();
        }

        value = customConvertOnSet(setter, conversionType, value);

        // A null that survives adaptor conversion cannot be stored in a primitive, so the error
        // names the class and member, e.g. "com.x.Person#setAge".
        if ((value == null) && (conversionType.isPrimitive())) {
            throw new NullPointerException("Attempt to set null value for " +
                                                    "property " +
                                                    mJavaClass.getName() +
                                                    "#" +
                                                setter.getName());
        }

        // Class.isInstance is always false for primitive types, so primitive targets always go
        // through tryConvertValue.
        if (!conversionType.isInstance(value)) {
            value = PojoOperations.tryConvertValue(conversionType, value,
                                 collectionType);
        }

        if (setter instanceof Method) {
            try {
                ((Method)setter).invoke(pojo, value);
            } catch (InvocationTargetException ex) {
                throw new CacheException(ex.getTargetException());
            }
        } else {
            ((Field)setter).set(pojo, value);
        }
    }

    /**
     * Resolves the reader for index ii in order: for streams the "<name>In" getter, then the
     * getter for the name, then a public or private field (NULL_FIELD when it may be missing). The
     * result is cached along with the enum storage type.
     */
    private synchronized Member getGetter(int ii) throws CacheException {
        Member getter = (Member) mGetterMap.get(new Integer(ii));
        if (getter == null) {
            CacheField field = getField(ii);
            String propertyName = field.getJavaName();
            if (field.isStream()) {
                getter = getGetterMethod(propertyName + "In");
            }
            if (getter == null) {
                getter = getGetterMethod(propertyName);
            }
            if (getter == null) {
                getter = getField(propertyName, canBeIgnored(field));
            }
            ((AccessibleObject) getter).setAccessible(true);
            Integer key = new Integer(ii);
            mGetterMap.put(key, getter);
            Class typeClass;
            if (getter instanceof Field) {
                typeClass = ((Field) getter).getType();
            } else {
                typeClass = ((Method) getter).getReturnType();
            }
            boolean isEnum = PojoOperations.isEnum(typeClass);
            // Enums of cache classes whose base class name starts with "%" and ends with "Integer"
            // (e.g. "%Integer") are stored by ordinal (4); all others by name (2).
            if (isEnum) {
                CacheClass cc = field.getType();
                CacheClass baseClass = cc.getSuperclass();
                String name = (baseClass == null) ? null : baseClass.getName();
                int dt = 2;
                if ((name != null) && name.startsWith("%") &&
                    name.endsWith("Integer")) {
                    // integer-based type: store the enum ordinal
                    dt = 4;
                }
                mDTMap.put(key, new Integer(dt));
            }
        }
        return getter;
    }

    /**
     * A missing accessor is tolerated for fields not required in a projection and for streams;
     * getField then returns NULL_FIELD instead of throwing.
     */
    private static boolean canBeIgnored(CacheField field) {
        return (!field.isRequiredInProjection()) || field.isStream();
    }

    /**
     * Resolves the writer for index ii: for streams the "<name>Out" getter, then a setter taking
     * the getter's Java type, then a field. It also finds the class that stream or
     * abstract-collection values must be copied or converted into.
     */
    private synchronized SetData getSetter(int ii) throws Exception {
        SetData setterData = (SetData) mSetterMap.get(new Integer(ii));

        if (setterData == null) {
            Member setter = null;
            CacheField field = getField(ii);
            String propertyName = field.getJavaName();
            if (field.isStream()) {
                setter = getGetterMethod(propertyName + "Out");
            }
            if (setter == null) {
                // Calls getJavaType, so the getter for ii is resolved first; the setter's
                // parameter must match its type exactly.
                setter = getSetterMethod(propertyName, getJavaType(ii));
            }
            if (setter == null) {
                setter = getField(propertyName, canBeIgnored(field));
            }
            // Turning NULL_FIELD into NULL_SETTER makes set skip the write instead of writing to
            // the static NULL constant.
            if (setter == NULL_FIELD) {
                setter = NULL_SETTER;
            }
            ((AccessibleObject) setter).setAccessible(true);
            Class stype;
            if (field.isStream()) {
                String javatype = field.getJavaTypeName();
                if ((javatype != null) &&
                    javatype.startsWith("com.selberix.classes")) {
                    stype = null;
                } else {
                    stype = getJavaType(ii);
                }
            } else if (isAbstractCollection(ii)) {
                Class objclass;
                String javatype = field.getJavaTypeName();
                // com.selberix.classes types are loaded through this helper's class loader; all
                // others go through the POJO's loader.
                if (javatype.startsWith("com.selberix.classes")) {
                    objclass = getClass();
                } else {
                    objclass = mJavaClass;
                }
                stype = PojoOperations.classForName(javatype,
                                        objclass.getClassLoader());
            } else {
                stype = null;
            }

            setterData = new SetData(setter, field.isStream(), stype);
            mSetterMap.put(new Integer(ii), setterData);
        }

        return setterData;
    }

    /**
     * True when the property's declared type is abstract (interfaces count) and assignable to
     * Collection or Map; for example, List gives true and ArrayList gives false.
     */
    private boolean isAbstractCollection(int ii)
                        throws CacheException {
        Class type = getJavaType(ii);
        if ((type == null) || !Modifier.isAbstract(type.getModifiers())) {
            return false;
        }
        if ((classCollection == null ?
                  (classCollection = classForName("java.util.Collection")) :
                  classCollection).
                    isAssignableFrom(type)) {
            return true;
        }
        if ((classMap == null ?
                  (classMap = classForName("java.util.Map")) :
                  classMap).
                    isAssignableFrom(type)) {
            return true;
        }
        return false;
    }

    /**
     * Linear scan for the field whose ii matches; an unknown index is a SystemError, not a
     * CacheException.
     */
    private CacheField getField(int ii) throws CacheException {
        CacheField[] fields = mCacheClass.getFields();
        CacheField field = null;
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getII() == ii) {
                field = fields[i];
                break;
            }
        }
        if (field == null)
            throw new SystemError("Wrong ii for class " + mCacheClass.getName());
        return field;
    }

    /**
     * Synchronized lazy init; calculateIdGetter never returns null, so setAccessible always has a
     * member.
     */
    private synchronized void checkIdGetter() throws CacheException {
        if (mIdGetter == null) {
            mIdGetter = calculateIdGetter();
            ((AccessibleObject) mIdGetter).setAccessible(true);
        }
    }

    /**
     * A missing setter is stored as NULL_SETTER so that the lookup is not repeated.
     */
    private synchronized void checkIdSetter() throws CacheException {
        if (mIdSetter == null) {
            mIdSetter = PojoOperations.lookupPojoIdSetter(mJavaClass,
                                                    mCacheClass);
            if (mIdSetter == null) {
                mIdSetter = NULL_SETTER;
            }
        }
    }

    /**
     * Chooses the id reader. An explicit placeholder is used as a "get" method or a required
     * field. Otherwise: with no "id" field, getId() or else the "rowId" field; with both "id" and
     * "rowId", nothing; with only "id", the "rowId" field. When no field is found, an id-type best
     * candidate key gives ID_PK_GETTER.
     */
    private synchronized Member calculateIdGetter() throws CacheException {
        String idPlaceholder = mCacheClass.getIdPlaceholder();
        if (idPlaceholder != null) {
            if (idPlaceholder.startsWith("get")) {
                try {
                    return mJavaClass.getMethod(idPlaceholder);
                } catch (NoSuchMethodException ex) {}
            }
            // Looked up with ignoreMissing false, so a missing placeholder throws unless its name
            // is "Id" or "_Version".
            return getField(idPlaceholder, false);
        }

        Field placeholderField;
        if (mCacheClass.getField("id") == null) {
            try {
                return mJavaClass.getMethod("getId");
            } catch (NoSuchMethodException ex) {}
            placeholderField = getField(DEFAULT_ROW_ID_FIELD, true);
        } else if (mCacheClass.getField("rowId") != null) {
            return NULL_FIELD; // has no id place holder
        } else {
            placeholderField = getField(DEFAULT_ROW_ID_FIELD, true);
        }

        if (placeholderField != NULL_FIELD)
            return placeholderField;

        CandidateKeyInfo idKey = mCacheClass.getBestCandidateKey();
        if ((idKey != null) && idKey.isIdKey()) {
            return ID_PK_GETTER;
        } else {
            return placeholderField;
        }
    }

    /**
     * Tries the two getter-name forms from ClassAnalizer, then a no-argument method named exactly
     * like the property; only public methods are found, and null means none matched.
     */
    private Method getGetterMethod(String propertyName){
        Class[] pmtypes = new Class[0];
        String getterName =
                ClassAnalizer.propertyName2GetterName(propertyName, false);
        Method getter;
        try {
            getter = mJavaClass.getMethod(getterName, pmtypes);
        } catch (NoSuchMethodException ex) {
            getterName =
                ClassAnalizer.propertyName2GetterName(propertyName, true);
            try {
                getter = mJavaClass.getMethod(getterName, pmtypes);
            } catch (NoSuchMethodException ex1) {
                try {
                    getter = mJavaClass.getMethod(propertyName, pmtypes);
                } catch (NoSuchMethodException ex2) {
                    getter = null;
                }
            }
        }
        return getter;
    }

    /**
     * Tries the conventional setter name, then a method named like the property, each taking
     * exactly argumentType; returns null if neither exists.
     */
    private Method getSetterMethod(String propertyName,
                                   Class argumentType) {
        Class[] pmtypes = new Class[] {argumentType};
        String setterName = ClassAnalizer.propertyName2SetterName(propertyName);
        Method setter;
        try {
            setter = mJavaClass.getMethod(setterName, pmtypes);
        } catch (NoSuchMethodException ex) {
            try {
                setter = mJavaClass.getMethod(propertyName, pmtypes);
            } catch (NoSuchMethodException ex1) {
                setter = null;
            }
        }
        return setter;
    }

    /**
     * Looks for a public field, then a private one. If neither exists it returns a sentinel or
     * throws, checking in this order: "Id" always gives NULL_FIELD, then ignoreMissing gives
     * NULL_FIELD, then "_Version" gives UNDEFINED_VERSION_FIELD; anything else throws.
     */
    private Field getField(String propertyName,
                           boolean ignoreMissing)
                        throws CacheException {
        Field field;
        try {
            field = mJavaClass.getField(propertyName);
        } catch (NoSuchFieldException ex) {
            try {
                field = PojoOperations.getPrivateField(mJavaClass,
                                                            propertyName);
            } catch (NoSuchFieldException ex1) {
                if (propertyName.equals("Id")) {
                    return NULL_FIELD;
                }
                if (ignoreMissing) {
                    return NULL_FIELD;
                }
                if (propertyName.equals("_Version")) {
                    return UNDEFINED_VERSION_FIELD;
                }
                throw new CacheException("Neither accessor method nor field is " +
                                    "found for " +
                                    "property " +
                                    propertyName +
                                    " in class " +
                                    mJavaClass.getName());
            }
        }
        return field;
    }

    /**
     * Classifies the class once. Streams and non-literal serial fields make it NEVER_ELIGIBLE;
     * child tables, non-datatype collections and persistent references are kept for per-object
     * checks; with none kept it is ALWAYS_ELIGIBLE.
     */
    private void setUpEligibilityCheck() throws CacheException {
        if (mEligibilityCheck > 0) {
            return;
        }
        ArrayList fieldsToCheck = new ArrayList();
        CacheField[] fields = mCacheClass.getFields();

        for (int i = 0; i < fields.length; i++) {
            CacheField field = fields[i];

            if (field.isLiteral()) {
                // skip over LITERAL members
                continue;
            }

            if (field.isChildTable()) {
                fieldsToCheck.add(field);
                continue;
            }

            if (field.isStream()) {
                mEligibilityCheck = NEVER_ELIGIBLE;
                return;
            }

            // Collections of plain datatype elements never block a quick save, so they are skipped
            // before the general collection case.
            if (field.isCollection() && field.isElementDatatype()) {
                continue;
            }

            if (field.isCollection()) {
                fieldsToCheck.add(field);
                continue;
            }

            if (field.isPersistent()) {
                fieldsToCheck.add(field);
                continue;
            }

            if (field.isSerial() && !checkIfSerialObjectLiteral(field.getType())) {
                mEligibilityCheck = NEVER_ELIGIBLE;
                return;
            }
        }
        if (fieldsToCheck.isEmpty()) {
            mEligibilityCheck = ALWAYS_ELIGIBLE;
            return;
        }

        // The array is filled before the state is set to CHECK_ELIGIBILITY, because
        // eligibleForQuickSave reads it only in that state.
        mFieldsToCheckForEligibility = new CacheField[fieldsToCheck.size()];
        mFieldsToCheckForEligibility =
            (CacheField[])fieldsToCheck.toArray(mFieldsToCheckForEligibility);
        mEligibilityCheck = CHECK_ELIGIBILITY;
    }

    /**
     * Target of NULL_SETTER; the static initializer finds it by name with a single Object
     * parameter, so its name, signature and public modifier must stay as they are.
     */
    public static void doNothingMethod(Object arg) {
    }

    /**
     * Cached result of getSetter: the member to write through, whether the property is a stream,
     * and the class used for stream copies or collection conversion (null when none applies).
     */
    private static class SetData {
        public Member mutator;
        public boolean isStream;
        public Class type;

        public SetData(Member mutator, boolean isStream, Class type) {
            this.isStream = isStream;
            this.mutator = mutator;
            this.type = type;
        }

    }

    /**
     * Applies the first adaptor in the set's iteration order whose acceptToRetrieve accepts the
     * value and target type; the value is returned unchanged if none accepts.
     */
    private Object customConvertOnSet(Member getter,
                                      Class javatype,
                                      Object value) {
        if ((mAdaptors != null) && !mAdaptors.isEmpty()) {
            Iterator iter = mAdaptors.iterator();
            while (iter.hasNext()) {
                Adaptor adaptor = (Adaptor)iter.next();
                if (adaptor.acceptToRetrieve(getter,
                                                javatype,
                                                value)) {
                    value = adaptor.fromStoredValue(getter, value);
                    return value;
                }
            }
        }
        return value;
    }

    /**
     * Applies the first adaptor in iteration order whose acceptToStore accepts the value read;
     * later adaptors are not consulted.
     */
    private Object customConvertOnGet(Member setter,
                                      Class javatype,
                                      Object value) {
        if ((mAdaptors != null) && !mAdaptors.isEmpty()) {
            Iterator iter = mAdaptors.iterator();
            while (iter.hasNext()) {
                Adaptor adaptor = (Adaptor)iter.next();
                if (adaptor.acceptToStore(setter,
                                                javatype,
                                                value)) {
                    value = adaptor.toStoredValue(setter, value);
                    return value;
                }
            }
        }
        return value;
    }

    /**
     * Class objects cached lazily by the static initializer and isAbstractCollection.
     */
    static Class classJalapenoReflectionHelper, classObject, classCollection, classMap;

    /**
     * Resolves the sentinel members by reflection on this class; a missing field or method becomes
     * a NoSuchFieldError or NoSuchMethodError and fails class initialization.
     */
    static
    {
        try
        {
            UNDEFINED_VERSION_FIELD = (classJalapenoReflectionHelper == null ? classJalapenoReflectionHelper = classForName("com.privitec.runtime.JalapenoReflectionHelper") : classJalapenoReflectionHelper).getField("UNDEFINED_VERSION");
            NULL_FIELD = (classJalapenoReflectionHelper == null ? classJalapenoReflectionHelper = classForName("com.privitec.runtime.JalapenoReflectionHelper") : classJalapenoReflectionHelper).getField("NULL");
            Class aclass[] = new Class[1];
            aclass[0] = classObject != null ? classObject : (classObject = classForName("java.lang.Object"));
            
            NULL_SETTER = (classJalapenoReflectionHelper == null ? classJalapenoReflectionHelper = classForName("com.privitec.runtime.JalapenoReflectionHelper") : classJalapenoReflectionHelper).getMethod("doNothingMethod", aclass);
            // Requires the public getPrimaryKey(Object) signature; changing it breaks loading of
            // this class.
            ID_PK_GETTER = (classJalapenoReflectionHelper == null ? classJalapenoReflectionHelper = classForName("com.privitec.runtime.JalapenoReflectionHelper") : classJalapenoReflectionHelper).getMethod("getPrimaryKey", aclass);
        }catch(NoSuchFieldException nosuchfieldexception)
        {
            throw new NoSuchFieldError(nosuchfieldexception.getMessage());
        }catch(NoSuchMethodException nosuchmethodexception)
        {
            throw new NoSuchMethodError(nosuchmethodexception.getMessage());
        }
    }

    /**
     * Loads with the caller's class loader and turns ClassNotFoundException into
     * NoClassDefFoundError, keeping the original as its cause.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
        }
    }
}
