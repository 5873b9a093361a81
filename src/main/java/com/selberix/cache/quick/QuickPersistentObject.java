package com.selberix.cache.quick;

import com.privitec.runtime.EmbeddedObjectAccessor;
import com.privitec.runtime.JalapenoHelperInterface;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.jdbc.SysList;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Id;
import com.selberix.objects.Logger;
import com.selberix.objects.Oid;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TypeModifiers;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A row of a persistent class of the light binding. Its values come from the loaded row (the
 * table's columns in column order), from values set since, or for a POJO-backed object from the
 * POJO itself. Values are kept by the fields' set index: index 0 is the id column, then the other
 * columns, then the child-table fields.
 */
public class QuickPersistentObject extends QuickCacheObject {

	private Object[] mRow;          // loaded column values by get index - 1, or null
	private Dataholder[] mValues;   // by set index: values read or set
	private boolean[] mChanged;     // by set index: set since the last save
	private Object mPojo;
	private Id mId;
	private boolean mIdCleared = false;
	private boolean mDeleted = false;
	private boolean mStale = false;  // values dropped: the row is loaded again on next read
	boolean inSave = false;

	private QuickPersistentObject(TableBasedClass cls, Object row, int state) throws CacheException {
		super(cls);
		int n = cls.getNumberOfCachedElements();
		mValues = new Dataholder[n];
		mChanged = new boolean[n];
		mState = state;
		if (row != null)
			setRow(row);
	}

	/** A new object, not stored yet. */
	public static QuickPersistentObject createArrayBackedObject(TableBasedClass cls) throws CacheException {
		return new QuickPersistentObject(cls, null, 0xFF02);
	}

	/** An object loaded from a row, in the state given. */
	public static QuickPersistentObject createArrayBackedObject(TableBasedClass cls, Object row, int state)
		throws CacheException {
		return new QuickPersistentObject(cls, row, state);
	}

	/**
	 * An object whose values are read from the POJO (null: none yet) until they are set; it is
	 * saved as new unless the POJO carries an id.
	 */
	public static QuickPersistentObject createPojoBackedObject(TableBasedClass cls, Object pojo)
		throws CacheException {
		return createPojoBackedObject(cls, pojo, null);
	}

	/**
	 * With a state, pojoOrRow is the loaded row and the POJO is given later by setPojo.
	 */
	public static QuickPersistentObject createPojoBackedObject(TableBasedClass cls, Object pojoOrRow,
		Integer state) throws CacheException {
		if (state != null)
			return new QuickPersistentObject(cls, pojoOrRow, state.intValue());
		QuickPersistentObject o = new QuickPersistentObject(cls, null, 0xFF02);
		o.mPojo = pojoOrRow;
		if (pojoOrRow != null) {
			Serializable id;
			try {
				id = o.helper().getPojoId(pojoOrRow);
			} catch (Exception e) {
				throw new CacheException(e, "Failed to read id of " + pojoOrRow);
			}
			if (id != null)
				o.mId = new Id(id.toString());
		}
		return o;
	}

	private void setRow(Object row) throws CacheException {
		List l = new ArrayList();
		try {
			SysList r = (SysList) row;
			r.rewind();
			while (!r.isEnd())
				l.add(r.getObject());
		} catch (SQLException e) {
			throw new SystemError(e, "Bad row of class " + mClass.getName());
		}
		mRow = l.toArray();
		for (int i = 0; i < mValues.length; i++) {
			if (!mChanged[i])
				mValues[i] = null;
		}
		ColumnBasedField idField = mClass.getIdField();
		int g = idField.getColumnIndexForGet() - 1;
		if (!mIdCleared && g >= 0 && g < mRow.length && mRow[g] != null)
			mId = new Id(mRow[g].toString());
	}

	private LightDatabase db() {
		return (LightDatabase) mClass.getDatabase();
	}

	private JalapenoHelperInterface helper() throws Exception {
		SysDatabase db = mClass.getDatabase();
		return db.getDetachedObjectsManager().getObjectFactory().getHelper(mClass, db.getClassLoader());
	}

	//------------------------------ id ------------------------------

	public Id getId() throws CacheException {
		return mIdCleared ? null : mId;
	}

	public Oid getOid() throws CacheException {
		Id id = getId();
		return id == null ? null : new Oid(id, mClass.getName());
	}

	/** The next save inserts, even when an id was known. */
	public void setCachedIdToNull() {
		mId = null;
		mIdCleared = true;
	}

	public boolean isInSave() {
		return inSave;
	}

	public Object getPojo() {
		return mPojo;
	}

	/** From now on the POJO's values are the ones read and saved (a loaded row is dropped). */
	public void setPojo(Object pojo) throws CacheException {
		mPojo = pojo;
		if (pojo != null) {
			mRow = null;
			mStale = false;
			java.util.Arrays.fill(mValues, null);
		}
	}

	//------------------------------ values ------------------------------

	public Dataholder getProperty(String name, boolean resolve) throws CacheException {
		CacheField f = mClass.getField(name);
		if (f == null)
			return null;
		return getProperty((ColumnBasedField) f);
	}

	public void setProperty(String name, Dataholder dh) throws CacheException {
		CacheField f = mClass.getField(name);
		if (f == null)
			throw new CacheException("Class " + mClass.getName() + " has no property " + name);
		setProperty((ColumnBasedField) f, dh, true, true);
	}

	/**
	 * The value as the object holds it: data types as values, references, embedded objects,
	 * collections and streams as objects of this database.
	 */
	public Dataholder getProperty(ColumnBasedField f) throws CacheException {
		int i = f.getColumnIndexForSet();
		if (i >= 0 && i < mValues.length && mValues[i] != null)
			return mValues[i];
		Dataholder dh = read(f);
		if (i >= 0 && i < mValues.length)
			mValues[i] = dh;
		return dh;
	}

	/**
	 * dirty: counts as a change to save. overwrite false keeps a value already set.
	 */
	public void setProperty(ColumnBasedField f, Dataholder dh, boolean dirty, boolean overwrite)
		throws CacheException {
		int i = f.getColumnIndexForSet();
		if (i < 0 || i >= mValues.length)
			throw new CacheException("Property " + f.getName() + " of class " + mClass.getName()
				+ " is not stored");
		if (!overwrite && mValues[i] != null && mValues[i].getObject() != null)
			return;
		mValues[i] = dh;
		if (dirty) {
			mChanged[i] = true;
			mState |= 0xff10;
		}
		if (f == mClass.getIdField() && dh != null && dh.getObject() != null) {
			mId = new Id(dh.getObject().toString());
			mIdCleared = false;
			// the POJO carries the id as soon as its object has one, so a later level finds it
			if (mPojo != null) {
				try {
					helper().setPojoId(mPojo, mId);
				} catch (Exception e) {
					throw new CacheException(e, "Failed to set id of " + mPojo);
				}
			}
		}
	}

	private Dataholder read(ColumnBasedField f) throws CacheException {
		LightDatabase db = db();
		if (f.isEmbedded())
			return new Dataholder(new QuickEmbeddedObject(typeClass(f), this, f));
		if (f.isRelationship() && f.isCollection())
			return new Dataholder(new QuickRelationshipObject(mClass, related(f)));
		if (f.isCollection() && f.getChildTableName() != null)
			return new Dataholder(new QuickCollectionObject(mClass, childTable(f)));
		Object raw = null;
		if (mStale && getId() != null) {
			setRow(db.loadObject(getId().toString(), mClass));
			mStale = false;
		}
		if (mRow != null) {
			int g = f.getColumnIndexForGet() - 1;
			if (g >= 0 && g < mRow.length)
				raw = mRow[g];
		} else if (mPojo != null) {
			return fromPojo(f);
		}
		if (f.isStream()) {
			try {
				if (f.isBinaryStream())
					return new Dataholder(new QuickStreamObject(mClass,
						raw == null ? null : db.getJDBCBinaryStream(raw), new java.io.ByteArrayOutputStream()));
				return new Dataholder(new QuickReaderObject(mClass,
					raw == null ? null : db.getJDBCCharacterStream(raw), new java.io.CharArrayWriter()));
			} catch (SQLException e) {
				throw new CacheException(e, "Failed to open stream " + f.getName());
			}
		}
		if (f.isCollection())
			return new Dataholder(new QuickCollectionObject(mClass, raw == null ? null : inColumn(f, raw)));
		if (raw == null || f.isLiteral())
			return new Dataholder(Dataholder.SERVER, raw);
		if (f.isSerial())
			return new Dataholder(new QuickEmbeddedObject(new SerialStorage(db, f.getTypeName(), raw)));
		return new Dataholder(db.openCacheObject(f.getTypeName(), raw.toString()));
	}

	private TableBasedClass typeClass(ColumnBasedField f) throws CacheException {
		return (TableBasedClass) db().getCacheClass(f.getTypeName());
	}

	/**
	 * A POJO-backed value: a property of an embedded object through its accessor, a referenced
	 * POJO by its id; a column with no property has none.
	 */
	private Dataholder fromPojo(ColumnBasedField f) throws CacheException {
		if (f instanceof ColumnOnlyField)
			return Dataholder.create(null);
		try {
			SQLColumn col = f.getSQLColumn();
			Object v = col != null && col.isFromEmbeddedObject() ? new EmbeddedObjectAccessor(f).get(mPojo)
				: helper().get(mPojo, f.getII());
			return pojoValue(f, v);
		} catch (CacheException e) {
			throw e;
		} catch (Exception e) {
			throw new CacheException(e, "Failed to read " + f.getName() + " of " + mPojo);
		}
	}

	/**
	 * A POJO's value of f: a collection (null too) as a collection object, an embedded POJO as an
	 * embedded object of its values, a referenced one by its id.
	 */
	private Dataholder pojoValue(CacheField f, Object v) throws Exception {
		if (f.isCollection())
			return new Dataholder(new QuickCollectionObject(mClass, v));
		if (v == null || f.isLiteral())
			return Dataholder.create(v);
		SysDatabase db = mClass.getDatabase();
		TableBasedClass type = (TableBasedClass) db().getCacheClass(f.getTypeName());
		JalapenoHelperInterface h = db.getDetachedObjectsManager().getObjectFactory().getHelper(type, db.getClassLoader());
		if (f.isSerial()) {
			QuickEmbeddedObject e = new QuickEmbeddedObject(new SerialStorage(type, null));
			CacheField[] fs = type.getFields();
			for (int k = 0; k < fs.length; k++)
				e.setProperty(fs[k].getName(), pojoValue(fs[k], h.get(v, fs[k].getII())));
			return new Dataholder(e);
		}
		// the manager knows the id of a POJO without an id placeholder too
		Serializable id = db.getDetachedObjectsManager().getId(v);
		return new Dataholder(Dataholder.OBJECT_ID, id == null ? null : id.toString());
	}

	/**
	 * The elements of a collection kept in the column: a nested list (array: key, value pairs),
	 * or text with comma-separated elements on old servers.
	 */
	private Object inColumn(ColumnBasedField f, Object raw) throws CacheException {
		boolean array = !f.isList();
		List items = new ArrayList();
		try {
			if (raw instanceof SysList) {
				SysList l = (SysList) raw;
				while (!l.isEnd())
					items.add(l.getObject());
			} else if (raw instanceof byte[]) {
				SysList l = new SysList((byte[]) raw);
				while (!l.isEnd())
					items.add(l.getObject());
			} else {
				StringTokenizer st = new StringTokenizer(raw.toString(), ",");
				while (st.hasMoreTokens())
					items.add(st.nextToken());
			}
		} catch (SQLException e) {
			throw new SystemError(e, "Bad collection in " + f.getName());
		}
		if (!array) {
			List res = new ArrayList(items.size());
			for (int i = 0; i < items.size(); i++)
				res.add(element(f, items.get(i)));
			return res;
		}
		Map res = new LinkedHashMap();
		for (int i = 0; i + 1 < items.size(); i += 2)
			res.put(items.get(i), element(f, items.get(i + 1)));
		return res;
	}

	/**
	 * A stored element as the Java value of the collection: a reference by its id and a serial
	 * element by its serialized form become Java objects.
	 */
	private Object element(ColumnBasedField f, Object v) throws CacheException {
		if (v == null || f.isElementDatatype())
			return v;
		LightDatabase db = db();
		if (f.isElementSerial()) {
			Object data = v instanceof SysList ? v : SysListProxy.createSysList(v, db.getConnectionInfo());
			return new QuickEmbeddedObject(new SerialStorage(db, null, data)).newJavaInstance(true);
		}
		return db.openCacheObject(f.getElementTypeName(), v.toString()).newJavaInstance(true);
	}

	/**
	 * The rows of the field's child table whose parent is this object.
	 */
	private Object childTable(ColumnBasedField f) throws CacheException {
		Id id = getId();
		boolean array = !f.isList();
		if (id == null)
			return array ? (Object) new HashMap() : (Object) new ArrayList();
		LightDatabase db = db();
		String table = f.getChildTableName();
		if (!db.isClassRegistered(table))
			db.createQuickCacheClass(f);
		int kind = f.isElementPersistent() ? TypeModifiers.PERSISTENT : f.isElementSerial() ? TypeModifiers.SERIAL : TypeModifiers.DATATYPE;
		if (!array) {
			List l = db.getListOfReferencesAsChildTable(table, id.toString(), 1, Types.VARCHAR, kind);
			for (int i = 0; i < l.size(); i++)
				l.set(i, element(f, l.get(i)));
			return l;
		}
		Map m = db.getArrayOfReferencesAsChildTable(table, id.toString(), 1, Types.VARCHAR, kind);
		for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			e.setValue(element(f, e.getValue()));
		}
		return m;
	}

	/**
	 * The objects of the other side of a relationship whose inverse property refers to this one.
	 */
	private List related(ColumnBasedField f) throws CacheException {
		List l = new ArrayList();
		Id id = getId();
		if (id == null)
			return l;
		CacheField inverse = db().getCacheClass(f.getElementTypeName()).getField(f.getInverseFieldName());
		SQLColumn col = inverse.getSQLColumn();
		Iterator it = db().openByQuery(f.getElementTypeName(), col.getName() + " = ?",
			new Object[] {id.toString()});
		while (it.hasNext())
			l.add(it.next());
		return l;
	}

	/**
	 * The values for getAllProperties and key values: every settable field by name.
	 */
	protected Iterator getAllProperties() throws CacheException {
		Map m = new LinkedHashMap();
		CacheField[] fields = mClass.getAllSettableFieldsArray();
		for (int i = 0; fields != null && i < fields.length; i++) {
			if (fields[i] == null || !(fields[i] instanceof ColumnBasedField))
				continue;
			m.put(fields[i].getName(), getProperty((ColumnBasedField) fields[i]));
		}
		return m.entrySet().iterator();
	}

	/**
	 * Fills the key with this object's values of its columns.
	 */
	public void setKeyValues(CandidateKey key) throws CacheException {
		SQLColumn[] cols = key.getMetadata().getColumns();
		for (int i = 0; i < cols.length; i++) {
			Dataholder dh = getProperty((ColumnBasedField) cols[i].getField());
			key.set(i, dh == null ? null : dh.getString());
		}
	}

	//------------------------------ save ------------------------------

	public int save(boolean deep) throws CacheException {
		return save(deep, false);
	}

	/**
	 * propsOnly writes only the required properties. A new object is created, a stored one
	 * updated; references with no id yet and child tables of a new object are written by a second
	 * update once the id is known.
	 */
	public synchronized int save(boolean deep, boolean propsOnly) throws CacheException {
		if (mDeleted)
			throw new CacheException("Object of class " + mClass.getName() + " was deleted");
		if (inSave)
			return 0;
		inSave = true;
		try {
			LightDatabase db = db();
			Object row = SysListProxy.createSysList(db.getConnectionInfo());
			int status = save(row, deep, propsOnly, false);
			if (getId() == null) {
				Object id = db.create(mClass, row, this);
				if (id instanceof Dataholder)
					id = ((Dataholder) id).getObject();
				if (id == null)
					throw new CacheException("No id returned for new object of class " + mClass.getName());
				setProperty(mClass.getIdField(), Dataholder.create(id), false, true);
				db.addToMap(this, null, mClass.getName(), id.toString());
				if (status == 2) {
					row = SysListProxy.createSysList(db.getConnectionInfo());
					save(row, deep, propsOnly, false);
					db.save(getOid(), row);
				}
			} else if (status != 0) {
				db.save(getOid(), row);
			}
			afterSave(null, deep);
			return 1;
		} finally {
			inSave = false;
		}
	}

	/**
	 * Writes the column count, then the value of each column after the id (undefined when
	 * unchanged); writes the child tables when the object has an id. Returns 0 when nothing
	 * changed, 2 when something can only be written once the id is known, else 1.
	 */
	public int save(Object row, boolean deep, boolean propsOnly, boolean force) throws CacheException {
		boolean isNew = getId() == null;
		int ncols = mClass.getNumberOfColumnsForSet();
		Object[] values = new Object[ncols];
		int status = 0;
		CacheField[] fields = mClass.getAllSettableFieldsArray();
		for (int k = 0; fields != null && k < fields.length; k++) {
			if (!(fields[k] instanceof ColumnBasedField))
				continue;
			ColumnBasedField f = (ColumnBasedField) fields[k];
			int i = f.getColumnIndexForSet();
			if (i <= 0 || f == mClass.getIdField())
				continue;
			boolean held = i < mValues.length && mValues[i] != null;
			// a collection read from this object may have been changed in place
			boolean changed = i < mChanged.length && mChanged[i] || held && f.isCollection();
			boolean fromPojo = mPojo != null && mRow == null;
			if (!(changed || force || fromPojo || (isNew && held)))
				continue;
			if (propsOnly && !f.isRequired())
				continue;
			Object v = valueToSave(f, getProperty(f), deep);
			if (v != null && v.equals(UNCHANGED)) {
				status = 2;
				continue;
			}
			if (status == 0)
				status = 1;
			if (i < ncols && !(v instanceof Dataholder))
				values[i] = v;
		}
		try {
			SysListProxy.setInteger(row, ncols - 1);
			for (int i = 1; i < ncols; i++) {
				if (values[i] == null)
					SysListProxy.setUndefined(row);
				else
					SysListProxy.setObject(row, values[i]);
			}
		} catch (SQLException e) {
			throw new SystemError(e, "Failed to write values of class " + mClass.getName());
		}
		return isNew && status == 0 ? 1 : status;
	}

	/**
	 * After the object was stored: nothing counts as changed; a POJO-backed object reads what was
	 * stored from now on (a reference as its object, not the POJO's id).
	 */
	public void afterSave(Object unused, boolean deep) throws CacheException {
		for (int i = 0; i < mChanged.length; i++)
			mChanged[i] = false;
		mState &= ~0xff10;
		mState |= 0xff01;
		mIdCleared = false;
		if (mPojo != null) {
			java.util.Arrays.fill(mValues, null);
			mStale = true;
		}
	}

	/**
	 * Values read so far are dropped and the row is loaded again, at once with reload, else on next
	 * use. keepChanges keeps the values set and not saved.
	 */
	public void invalidate(Object unused, boolean reload, boolean keepChanges) throws CacheException {
		for (int i = 0; i < mValues.length; i++) {
			if (!(keepChanges && mChanged[i]))
				mValues[i] = null;
			if (!keepChanges)
				mChanged[i] = false;
		}
		mRow = null;
		mStale = true;
		Id id = getId();
		if (reload && id != null) {
			setRow(db().loadObject(id.toString(), mClass));
			mStale = false;
		}
		setStateReadDirty();
	}

	public void invalidate(boolean reload) throws CacheException {
		invalidate(null, reload, false);
	}

	public void objectDeleted() {
		mDeleted = true;
		cleanup();
	}

	protected void cleanup() {
		super.cleanup();
		try {
			db().myAdapter().clearStreamHandler(this);
		} catch (Exception e) {
			if (Logger.debugOn())
				e.printStackTrace(Logger.out);
		}
	}
}
