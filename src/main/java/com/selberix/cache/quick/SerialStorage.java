package com.selberix.cache.quick;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.jdbc.SysList;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.Id;
import com.selberix.objects.SystemError;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

/**
 * The values of a serial (embedded) object of the light binding, by serial storage index. Its
 * serialized form is a list: the class name, then one item per element in storage order (a value;
 * an embedded object as a nested list of its own serialized form; a referenced object as its id;
 * undefined for none).
 */
public class SerialStorage {

	private TableBasedClass mClass;
	private Dataholder[] mValues;

	public SerialStorage(TableBasedClass cls, Object data) throws CacheException {
		mClass = cls;
		mValues = new Dataholder[cls.getNumberOfSerialElements()];
		if (data != null)
			read(asList(data, cls.getDatabase()), true);
	}

	/**
	 * Stored data may come as a list or as its bytes.
	 */
	private static Object asList(Object data, SysDatabase db) {
		return data instanceof SysList ? data : SysListProxy.createSysList(data, db.getConnectionInfo());
	}

	/**
	 * className null: the class named in the data.
	 */
	public SerialStorage(SysDatabase db, String className, Object data) throws CacheException {
		String stored = null;
		if (data != null) {
			data = asList(data, db);
			try {
				SysListProxy.rewind(data);
				stored = SysListProxy.getString(data);
			} catch (SQLException e) {
				throw new SystemError(e, "Bad serial data");
			}
		}
		mClass = (TableBasedClass) db.getCacheClass(className != null ? className : stored);
		mValues = new Dataholder[mClass.getNumberOfSerialElements()];
		if (data != null)
			read(data, false);
	}

	private void read(Object data, boolean rewind) throws CacheException {
		try {
			if (rewind) {
				SysListProxy.rewind(data);
				SysListProxy.getString(data);
			}
			for (int i = 0; i < mValues.length && !SysListProxy.atEnd(data); i++)
				mValues[i] = new Dataholder(Dataholder.SERVER, ((SysList) data).getObject());
		} catch (SQLException e) {
			throw new SystemError(e, "Bad serial data of class " + mClass.getName());
		}
	}

	public TableBasedClass getCacheClass() {
		return mClass;
	}

	/**
	 * Embedded and referenced objects come back as objects; an unset element as an empty holder.
	 */
	public Dataholder getProperty(ColumnBasedField field) throws CacheException {
		if (field == null)
			return null;
		int i = field.getSerialStorageIndex();
		if (i < 0 || i >= mValues.length)
			return null;
		Dataholder dh = mValues[i];
		if (dh == null)
			return Dataholder.create(null);
		if (dh.getType() != Dataholder.SERVER || dh.getObject() == null || field.isLiteral()
			|| field.isCollection())
			return dh;
		SysDatabase db = mClass.getDatabase();
		String type = field.getTypeName();
		if (field.isSerial()) {
			dh = new Dataholder(new QuickEmbeddedObject(new SerialStorage(db, type, dh.getObject())));
		} else {
			dh = new Dataholder(db.openCacheObject(type, dh.getString()));
		}
		mValues[i] = dh;
		return dh;
	}

	public void setProperty(ColumnBasedField field, Dataholder dh) throws CacheException {
		int i = field.getSerialStorageIndex();
		if (i < 0 || i >= mValues.length)
			throw new CacheException("Property " + field.getName() + " is not stored in class "
				+ mClass.getName());
		mValues[i] = dh;
	}

	/**
	 * Writes the serialized form into ptr when it is a list, else into a new list, and returns it.
	 */
	public Object serialize(Object ptr) throws CacheException {
		Object list = ptr instanceof SysList ? ptr : SysListProxy.createSysList(mClass.getDatabase().getConnectionInfo());
		try {
			SysListProxy.setString(list, mClass.getName());
			for (int i = 0; i < mValues.length; i++)
				write(list, mValues[i]);
		} catch (SQLException e) {
			throw new SystemError(e, "Failed to serialize object of class " + mClass.getName());
		}
		return list;
	}

	private void write(Object list, Dataholder dh) throws CacheException, SQLException {
		Object v = dh == null ? null : dh.getObject();
		if (v == null) {
			SysListProxy.setUndefined(list);
		} else if (v instanceof CacheObject) {
			CacheObject co = (CacheObject) v;
			if (co instanceof QuickEmbeddedObject) {
				SysListProxy.setSysList(list, co.getSerialState(null));
			} else {
				Id id = co.getId();
				if (id == null) {
					co.save(false);
					id = co.getId();
				}
				SysListProxy.setString(list, id.toString());
			}
		} else if (v instanceof Collection) {
			SysListProxy.setSysList(list, SysListProxy.wrapCollectionOfDatatypes((Collection) v,
				mClass.getDatabase().getConnectionInfo()));
		} else if (v instanceof Map) {
			SysListProxy.setSysList(list, SysListProxy.wrapMapOfDatatypes((Map) v,
				mClass.getDatabase().getConnectionInfo()));
		} else {
			SysListProxy.setObject(list, v);
		}
	}
}
