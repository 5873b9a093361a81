/*
 * Builds light-mode metadata for a table-backed class. It maps each SQL column of the class's
 * table to a field object, tracks the row id field, the single-column id key field, the serial
 * storage fields and the child-table fields, and builds the comma-separated column list used in
 * SQL. Initialization registers the class with the LightDatabase; when the superclass is of this
 * type and still initializing, the work is queued on the superclass and run after it finishes, and
 * any failure unregisters the class. Fields inherited from the superclass are replaced by ones
 * bound to this class's columns, serial elements or child-table slots.
 */
package com.selberix.cache.quick;

import com.selberix.cache.SysDatabase;
import com.selberix.cache.jdbcutil.SQLReservedWords;
import com.selberix.cache.metadata.AbstractCacheClass;
import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.classes.Compiler.LG.JavaMethodDef;
import com.selberix.classes.Compiler.LG.JavaMtdArgDef;
import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.Logger;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheArgument;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheMethod;
import com.selberix.objects.reflect.CacheModifier;
import com.selberix.objects.reflect.CacheSerialStorageMetadata;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class QuickCacheClassNew extends AbstractCacheClass implements TableBasedClass
{
	private LightDatabase mDB;
	private TableMetadata mTable;
	private ColumnBasedField[] mColumns;
	private String mColumnsSQL = null;
	private int mNumberOfCachedElements;
	private ColumnBasedField mIdField = null;
	private ColumnBasedField mIdKeyField = null;
	private ColumnBasedField[] mSerialFields;
	private Map mFieldsByName;
	private Map mSerialElementsByName;
	private List mSQLRepresentedFields;
	private boolean mFixChildTablesFromSuper = false;
	
	public QuickCacheClassNew(LightDatabase db, JavaClassDef def) throws CacheException
	{
		super(def);
		init(db);
	}
	
	/**
	 * This constructor does not call init, so the copy is neither registered with a database nor
	 * given column metadata here.
	 */
	public QuickCacheClassNew(QuickCacheClassNew supercl)
			throws CacheException
	{
		super(supercl);
	}

	public QuickCacheClassNew(LightDatabase db, String classname,
			boolean quiet, boolean full) throws CacheException
	{
		super(db.getReadOnlyDatabase(), classname, quiet, full);
		init(db);
	}
	
	/**
	 * Holds derived classes that were created while this class was still initializing;
	 * completeInit runs them in order and then drops the list.
	 */
	private ArrayList mInitializationJobs = null;
	//-1 - initialization not started,
	// 0 - initialization in progress,
	// 1 - initialization completed
	private int mInitializationCompleted = -1;
	
	/**
	 * mSerialElementsByName is filled before the columns are set up so that validateFieldFromSuper
	 * can find serial elements during field lookup; setupSerialFields clears it again at the end.
	 */
	protected void initChild(LightDatabase db) throws CacheException
	{
        mDB = db;

        if (isSerial())
            preSetupSerialFields();

    	initTableMetaData();
		makeFieldsByIndex();

        setupSerialFields();
    }	
	
	protected void initTableMetaData() throws CacheException
	{
		initBaseTableMetaData();
		CandidateKeyInfo idKey = this.getBestCandidateKey();
		
		// An id field is recorded only for an id key made of exactly one column; composite keys
		// leave mIdKeyField null.
		if(idKey != null && idKey.isIdKey())
		{
			if(idKey.getLength() == 1)
			{
				SQLColumn[] columns = idKey.getColumns();
				mIdKeyField = (ColumnBasedField)(columns[0].getField());
			}
		}
	}

	protected void initBaseTableMetaData() throws CacheException
	{
		// setupColumns must run first, because setupChildTables copies mColumns and fieldByColumn
		// reuses its entries.
		setupColumns();
		setupChildTables();
		mTable = getSQLTableMetadata();
		mIdField = fieldByColumn(mTable.getRowIdColumn());

		if(mIdField == null)
		{
			Logger.out.println("Id filed is null: " + getName());
		}
	}

	private void init(LightDatabase db) throws CacheException
	{
        mDB = db;
		mDB.registerClass(this);
		if(getSQLTableName() != null)
		{
	        mDB.mTableToClassMap.put(getFullSQLTableName(), this);
		}
		
		
		CacheClass c = getSuperclass();
		if(!(c instanceof QuickCacheClassNew))
		{
			completeInit();
			return;
		}
		
		// defer until the superclass has finished its own initialization
		QuickCacheClassNew scl = (QuickCacheClassNew)c;		
		boolean queued;
		// The check and the enqueue happen under the superclass's lock, which its synchronized
		// completeInit holds for its whole run. A class created while the superclass is in
		// progress is therefore either queued before the superclass runs its queue or sees it
		// finished.
		synchronized(scl)
		{
			queued = scl.isInInitializationProcess();
			if(queued)
				scl.scheduleInitializationJob(this);
		}
		if(!queued)
			completeInit();
	}
	
	private synchronized void completeInit() throws CacheException
	{
		// This marks the class as in progress so that derived classes created during the steps
		// below are queued here instead of initializing early.
		mInitializationCompleted = 0;
		
		try
		{
			// Every persistent class except %Library.Persistent rebuilds its table metadata, so it
			// does not share the superclass's.
			if( isPersistent() && !"%Library.Persistent".equals(getName()) )
			{//make sure that derived class has its own mTable
				initTableMetaData();
			}
			
			if (isSerial())
			{
				preSetupSerialFields();
				setupSerialFields();
			}
			
			if(!isDatatype() && !isCollection())
				makeFieldsByIndex();
		}
		catch (Error e)
		{
			mDB.removeClass(this);
			throw e;
		}
		catch (RuntimeException e)
		{
			mDB.removeClass(this);
			throw e;
		}
		catch (CacheException e)
		{
			mDB.removeClass(this);
			throw e;
		}

        // The class is marked completed before the queued classes run, so anything initialized
        // from here no longer queues on it.
        mInitializationCompleted = 1;
        
		if(mInitializationJobs == null || mInitializationJobs.isEmpty()) return;
		
		Iterator iti = mInitializationJobs.iterator();
		// Each queued class completes in the order it was queued and is removed after its
		// completeInit returns; an exception ends the loop at that class.
		while(iti.hasNext())
		{
			QuickCacheClassNew dcl = (QuickCacheClassNew)iti.next();
			dcl.completeInit();
			iti.remove();
		}
		
		mInitializationJobs = null;
	}
	
	protected synchronized void scheduleInitializationJob(QuickCacheClassNew dc)
	{
		if(mInitializationJobs == null) mInitializationJobs = new ArrayList();
		mInitializationJobs.add(dc);
	}
		
	protected boolean isInInitializationProcess()
	{
		return mInitializationCompleted == 0;
	}
	
	private void makeFieldsByIndex() throws CacheException
	{
		List allfields = getAllFieldsAsList();
		int maxIndex = 0;
		for(Iterator jt = allfields.iterator(); jt.hasNext();)
		{//find maximum index
			CacheField f = (CacheField)jt.next();
			int i = f.getII();
			if(i > maxIndex) maxIndex = i;
		}
	}

	/**
	 * For an ordinary table, column numbers start at 1 and are shifted down, so number 3 maps to
	 * mColumns[2]. Child tables use the number unchanged. During setupColumns, slots already
	 * filled are returned as they are.
	 */
	private ColumnBasedField fieldByColumn(SQLColumn column) throws CacheException 
	{
		int shift = 1;
		int ii = column.getNumber();

		if(isChild())
		{
			shift = 0;
		}
		
		ii -= shift;
		
		if(mColumns[ii] != null) return mColumns[ii];
		
		String fname = column.getFieldName();
		
		if(column.isFromEmbeddedObject())
		{
			// For an embedded column, the field of the containing class is cloned for this column,
			// and the containing column's field is resolved recursively so that the clone can be
			// attached to it as a child.
			CacheField f = column.getContainingClass().getField(fname);
			if(f == null) return new ColumnOnlyField(mDB, column, shift);
			
			f = ((QuickCacheField)f).cloneForColumn(column, this);
			FieldForEmeddedObj field = 
				(FieldForEmeddedObj)fieldByColumn(column.getContainingColumn());
			QuickCacheField qf = (QuickCacheField)f;
			field.addChild(qf);
			return (ColumnBasedField)f;
		}
		if(column.isXClassName())
		{
			return new ColumnOnlyField(mDB, column, shift);
		}

        if (column.isRowIdColumn())
        {
            return new ColumnOnlyField(mDB, column, shift);
        }

        CacheField f = getField(fname);
		
		if(f == null)
		{
            return new ColumnOnlyField(mDB, column, shift);
		}
        else if(!column.equals(f.getSQLColumn()))
		{
			f = ((QuickCacheField)f).cloneForColumn(column, this);
		}
		return (ColumnBasedField)f;
	}
	
	private void preSetupSerialFields()
	{
		CacheSerialStorageMetadata.StorageElemt[] eles
			= getSerialStateInfo().getStorageElements();
		if(eles == null) return;

		// Maps field name to storage element; it exists only between preSetupSerialFields and
		// setupSerialFields.
		mSerialElementsByName = new HashMap();

		for(int i=0; i<eles.length; i++)
		{
			mSerialElementsByName.put(eles[i].getFieldName(), eles[i]);
		}
	}

	private void setupSerialFields() throws CacheException
	{
		CacheSerialStorageMetadata.StorageElemt[] eles
			= getSerialStateInfo().getStorageElements();
		if(eles == null) return;
		
		// Serial fields keep the order of the storage elements. The map built by
		// preSetupSerialFields is then cleared, which ends serial cloning in
		// validateFieldFromSuper.
		mSerialFields = new ColumnBasedField[eles.length];

		for(int i=0; i<mSerialFields.length; i++)
		{
			mSerialFields[i] = (ColumnBasedField)getField(eles[i].getFieldName());
		}
		
		mSerialElementsByName.clear();
		mSerialElementsByName = null;
	}

	protected CacheSerialStorageMetadata.StorageElemt getSerialElementByName(String fieldName)
	{
		if(mSerialElementsByName == null) return null;
		return (CacheSerialStorageMetadata.StorageElemt)mSerialElementsByName.get(fieldName);
	}

	private void setupChildTables() throws CacheException
	{
		// The list starts as a copy of the column fields. Each child-table field is placed at its
		// set index, and the list is padded with nulls when that index is past the end. Every
		// field returned by getAllFieldsAsList is cast to ColumnBasedField.
		List eles = new ArrayList(Arrays.asList(mColumns));

		List fields = getAllFieldsAsList();

		for(Iterator it = fields.iterator(); it.hasNext();)
		{
			ColumnBasedField f = (ColumnBasedField)it.next();

			if(!f.isChildTable()) continue;

			int i = f.getColumnIndexForSet();

			while(eles.size() < i+1) eles.add(null);

			eles.set(i, f);
		}
		
		// Every slot must end up filled. For example, with 5 columns and one child table at index
		// 6, slot 5 stays null and a SystemError is thrown.
		for(int i=0; i<eles.size(); i++)
		{
			if(eles.get(i) == null)
				throw new SystemError("Null Element as Field");
		}
		
		mSQLRepresentedFields = eles;
	}

	private void setupColumns() throws CacheException
	{
		mColumnsSQL = null;

		String tbl = getFullSQLTableNameQuoted();
		SQLColumn[] columns = getSQLTableMetadata().getColumns();

		mColumns = new ColumnBasedField[columns.length];
		// The element count starts at the column count; child-table fields created later take the
		// indexes after it.
		mNumberOfCachedElements = mColumns.length;
		mFieldsByName = new HashMap(mColumns.length);

		for(int i=0; i<columns.length; ++i)
		{
			String cname = columns[i].getName();
			
			String c;
			// Reserved column names are double-quoted. A table S.T with an ordinary column A and a
			// reserved column R gives "S.T.A,S.T.\"R\"".
			if (SQLReservedWords.isReserved(cname))
			{
				c = tbl + '.' + "\"" + cname + "\"";
			}
			else
			{
				c = tbl + '.' + cname;
			}
			
			if(mColumnsSQL == null)
				mColumnsSQL = c;
			else
				mColumnsSQL += "," + c;

			mColumns[i] = fieldByColumn(columns[i]);
			// Maps each column field's name to its column index, which validateFieldFromSuper uses
			// to return this class's column field.
			mFieldsByName.put(mColumns[i].getName(), new Integer(i));
		}
		// From here on, validateFieldFromSuper may clone inherited child-table fields for this
		// class.
		mFixChildTablesFromSuper = true;
		
		recheckFields();
	}

	public String getFullSQLTableNameQuoted()
	{
		// Schema and table are quoted separately and only when reserved, so a reserved schema S
		// with an ordinary table T gives "\"S\".T".
		String schemaName = getSchemaName();
        if (SQLReservedWords.isReserved(schemaName))
        {
            schemaName = "\"" + schemaName + "\"";
        }
        String tableName = getSQLTableName();
        if (SQLReservedWords.isReserved(tableName))
        {
            tableName = "\"" + tableName + "\"";
        }
		return schemaName + "." + tableName;
	}
	
	public int getNumberOfCachedElements()
	{
		return mNumberOfCachedElements;
	}

	public  int getNumberOfSerialElements()
	{
		return (mSerialFields != null) ? mSerialFields.length : 0;
	}

	public  int getKeyColumn() throws CacheException
	{
		throw new SystemError("Method getKeyColumn() should never be called in class com.selberix.cache.quick.QuickCacheClassNew");
	}

	public int getNumberOfColumnsForGet()
	{
		return mColumns.length;
	}

	public int getNumberOfColumnsForSet()
	{
		return mColumns.length;
	}

	public  String getColumnsSQL()
	{
		return mColumnsSQL;
	}

	public void close()
	{
		mDeclaredFields = null;
		mFields = null;
        mDB.removeClassFromMap(getName());
    }
    
    public ColumnBasedField getColumnBasedField(String name) throws CacheException
    {
        // The column is looked up by name; a class without table metadata yields null.
        TableMetadata tm = getSQLTableMetadata();
        if (tm != null) return fieldByColumn(tm.getColumn(name));
        return null;
    }
    
	public ColumnBasedField getColumnBasedField(SQLColumn col) throws CacheException
	{
		return fieldByColumn(col);
	}

    public ColumnBasedField getIdField()
    {
    	return mIdField;
    }

    public ColumnBasedField getIdKeyField()
    {
    	return mIdKeyField;
    }

    public boolean hasSerialStorage()
    {
        return isSerial();
    }

    public int getXClassNameColumn() throws CacheException
    {
        int i = mTable.getXClassNameColumnNumber();
        // For child tables the number is one higher than the table metadata gives.
        if( isChild() ) ++i;
        return i;
    }
    
    public void setupEmbeddedField(ColumnBasedField qf) throws CacheException
    {
    	throw new SystemError("Method setupEmbeddedField() should never be called in class com.selberix.cache.quick.QuickCacheClassNew");
    }

	protected boolean isCalculatedPropertyGetter(String mname) throws CacheException
	{
		// A name such as "TotalGet" counts only when its stem "Total" names a read-only field.
		if(!mname.endsWith("Get")) return false;
		CacheField f = getField(mname.substring(0, mname.length()-3));
		if(f == null) return false;
		return CacheModifier.isReadOnly(f.getModifiers());
	}

	public Iterator getAllSettableFieldsIterator()
	{
		// Persistent classes iterate their columns plus child tables; otherwise the serial fields
		// are used, or null when there are none.
		if(isPersistent()) return mSQLRepresentedFields.iterator();
		if(mSerialFields != null) return Arrays.asList(mSerialFields).iterator();
		return null;
	}

	public CacheField[] getAllSettableFieldsArray()
	{
		if(!isPersistent()) return null;
		
		CacheField[] arr = new CacheField[mSQLRepresentedFields.size()];
		return (CacheField[])mSQLRepresentedFields.toArray(arr);
	}
	
	protected List getAllFieldsAsList() throws CacheException
	{
		return Arrays.asList(getFields());
	}

	protected CacheField validateFieldFromSuper(CacheField sf, CacheField f) throws CacheException
	{
		if(mFieldsByName != null)
		{
			String fieldName = sf.getName();
			Integer ii = (Integer)mFieldsByName.get(fieldName);
			// An inherited field whose name matches a column becomes this class's field for that
			// column.
			if(ii != null) return mColumns[ii.intValue()];
		}
		
		// Serial cloning applies only while the element map exists. The child-table branch is
		// reached only when that map is null and the columns are already set up.
		if(mSerialElementsByName != null)
		{
			String fieldName = sf.getName();
			CacheSerialStorageMetadata.StorageElemt ele = 
				(CacheSerialStorageMetadata.StorageElemt)mSerialElementsByName.get(fieldName);
			if(ele != null)
			//now the field with reference to this class should be created
			sf = ((QuickCacheField)sf).cloneForSerialElement(ele, this);
		}
		else
		if(mFixChildTablesFromSuper && sf.isChildTable())
		{
			int i = ((ColumnBasedField)f).getColumnIndexForSet();
			// A child-table field without a slot is given the next free one: with 4 cached
			// elements it takes index 4 and the count becomes 5.
			if(i < 0) i = mNumberOfCachedElements++;
			//now the field with reference to this class should be created
			sf = ((QuickCacheField)sf).cloneForChildTable(this, i);
		}
		return sf;
	}

	public static String tableName2className(String tname)
	{
		// Text after the last dot is the table, and underscores before it become dots, so "a_b.T"
		// gives "a.b.T". A name without a dot is returned unchanged.
		int i = tname.lastIndexOf('.');
		if(i< 0) return tname;
		String tbl = tname.substring(i+1);
		String cls = tname.substring(0, i).replace('_', '.');
		return cls + '.' + tbl;
	}

	public SysDatabase getDatabase()
	{
		return mDB;
	}
	
	public CacheField isGetterForCalculatedProperty(String methodName)
	{
		return null;
	}
	
	public CacheClass createClass(JavaClassDef def) throws CacheException
	{
		return new QuickCacheClassNew(mDB, def);
	}

	public CacheClass createClass(String name) throws CacheException
	{
		return mDB.createQuickCacheClass(name, false);
	}

	public CacheField createField(JavaPropDef def) throws CacheException
	{
		boolean isPersist = (getSQLTableName() != null);
		// The SimpleField is built first only to inspect the property. Child tables and
		// one-to-many relationships become child-table fields, embedded properties of persistent
		// classes and serial properties of non-persistent classes become embedded-object fields,
		// and anything else stays a SimpleField.
		ColumnBasedField qf = new SimpleField(this, def, !isPersist);
		if(qf.isChildTable())
		{//relationships are considered as childTables
			qf = createChildTableField(def);
		}
		else if(qf.isOneToManyRelationship())
		{
			qf = createChildTableField(def);
		}
		else if(isPersist && qf.isEmbedded())
		{
			qf = new FieldForEmeddedObj(this, def, false);
		}
		else if((!isPersist) && qf.isSerial())
		{
			qf = new FieldForEmeddedObj(this, def, true);
		}
		return qf;
	}
	
	private ColumnBasedField createChildTableField(JavaPropDef def) throws CacheException
	{
        // Each child-table field takes the next cached-element index and advances the count.
        return new ChildTableField(this, def, mNumberOfCachedElements++);
	}

	protected CacheMethod createMethod(CacheClassMetadata cmc,
			JavaMethodDef def) throws CacheException
	{
		throw new UnsupportedOperationException("Methods are not supported in Light mode");
	}

	protected CacheArgument createArgument(JavaMtdArgDef def) throws CacheException
	{
		throw new UnsupportedOperationException("Methods are not supported in Light mode");
	}

}
