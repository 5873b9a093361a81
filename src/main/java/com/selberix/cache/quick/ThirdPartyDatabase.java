/*
 * Adapts the light database layer to a generic JDBC connection. On initialization it wraps the
 * connection in a ThirdPartyDBAdapter, fills the info record from DatabaseMetaData, and builds a
 * metadata factory that later supplies class definitions, base tables, sequence names and the
 * metadata version. Class descriptors are built from JavaClassDef objects looked up by class name
 * or table name, and child-table classes are registered in the shared class map under their table
 * name. Bulk creation saves each object into a value list and queues it on the adapter's batch,
 * which runs once at the end. SQL from the superclass is rewritten so that placeholders use this
 * database's column names.
 */
package com.selberix.cache.quick;

import com.selberix.cache.jbind.ReadOnlyDatabase;
import com.selberix.cache.serial.SerialObjectFactory;
import com.selberix.cache.serial.ThirdPartyDBMetadataFactory;
import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.classes.Persistent;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.Logger;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.SQLColumn;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ThirdPartyDatabase extends LightDatabase {
	/**
	 * Set in onInitDatabase; every lookup of class definitions, base tables, sequences and
	 * metadata version goes through it, so those calls need initialization to have run first.
	 */
	ThirdPartyDBMetadataFactory mMDF;
	
  /**
   * Created on the first call to getConnectionInfo and kept after that; createObjects reads this
   * field directly, not through the getter.
   */
  private ConnectionInfo mConnectionInfo = null;

	public ThirdPartyDatabase(Connection con) throws CacheException {
		super(con, con);
	}

  /**
   * Order matters: the adapter is created first, the info fields are then read from driver
   * metadata, and the serial factory is built from the URL before the metadata factory, which is
   * then attached back to it. Any SQLException is rethrown wrapped in a CacheException.
   */
  protected void onInitDatabase(Connection con) throws CacheException {
		try{
			mAdapter = new ThirdPartyDBAdapter(this, con);

      DatabaseMetaData metaData = con.getMetaData();
      mInfo.cacheSystemVersion = metaData.getDatabaseProductName();
      mInfo.cacheObjectVersion = metaData.getDatabaseProductVersion();
      mInfo.protocolServerVersion = metaData.getDriverVersion();
      // The client protocol version is set equal to the driver version read just above.
      mInfo.protocolClientVersion = mInfo.protocolServerVersion ;
      mInfo.connectionInfo = metaData.getURL();
      mInfo.namespace = con.getCatalog();

      SerialObjectFactory sof = new SerialObjectFactory(mInfo.connectionInfo);
      mMDF = new ThirdPartyDBMetadataFactory(sof, myConnection());
      sof.setMetadataFactory(mMDF);
		}catch(SQLException e){
			throw new CacheException(e);
		}
	}


	/**
	 * The verify flag is ignored; the result is always a QuickCacheClassNew built from the
	 * factory's definition for the full class name.
	 */
	protected TableBasedClass createQuickCacheClass(String fullName, boolean verify)
	throws CacheException{
		JavaClassDef jcd = mMDF.getJavaClassDef(fullName);
		return new QuickCacheClassNew(this, jcd);
	}

	/**
	 * Falls back to the given name when the factory returns null, so an unmapped table maps to
	 * itself, e.g. "ORDERS" with no mapping returns "ORDERS".
	 */
	public String getBaseTable(String tableName) throws SQLException{
		String s = mMDF.getBaseTable(tableName);
		if(s == null){
			return tableName;
		}else{
			return s;
		}
	}

	public String getSequence(String primaryKeySource) throws SQLException{
		return mMDF.getSequenceName(primaryKeySource);
	}

  public ConnectionInfo getConnectionInfo(){
    if(mConnectionInfo == null){
      mConnectionInfo = new ConnectionInfo();
    }
    return mConnectionInfo;
  }

	public String getCacheClassForJavaClassSQL() {
		return ThirdPartyDBMetadataFactory.getCacheClassForJavaClassSQL();
	}

	protected Iterator getResultSetIterator(ResultSet resultSet, TableBasedClass tc, int objectMode) throws CacheException{
		return new AnyResultSetIterator(resultSet, tc, objectMode);
	}

	/**
	 * Saves every object into a fresh value list and queues that list on the adapter's create
	 * batch for the class's schema and table. The batch is executed once, after the loop, so all
	 * objects are queued before anything is written. The objects must carry QuickPersistentObject
	 * proxies, or the cast fails.
	 */
	public void createObjects(final String fullClass, final Collection objects) throws CacheException {
		TableBasedClass ct = (TableBasedClass)getCacheClass(fullClass);
		String schema = ct.getSchemaName();
		String table = ct.getSQLTableName();
		List updated = new ArrayList();
		int position = 0;
    // The position counter only numbers the debug output, starting at 0.
    for(Iterator it = objects.iterator(); it.hasNext(); position++){
      Persistent p = (Persistent)it.next();
			QuickPersistentObject cqo = (QuickPersistentObject)p.getProxy();
			Object values = SysListProxy.createSysList(mConnectionInfo);
			int action = cqo.save(values, true, false, false);
			// 2 means the object was updated rather than newly created
			if(action == 2){
				updated.add(p);
			}
			((ThirdPartyDBAdapter)myAdapter()).addToCreateBatch(schema, table, values, ct);

			if(Logger.getDebugCache()){
				Logger.out.println(position + ": values: " + values.toString());
			}

    }

    ((ThirdPartyDBAdapter)myAdapter()).executeBatchCreate(schema, table);


	}

	/**
	 * The ignoreContext flag does not affect the result, and nesting depth is not tracked: the
	 * level is 0 in auto-commit mode and 1 otherwise. A driver failure is wrapped in a
	 * CacheException.
	 */
	public int transactionLevel(boolean ignoreContext) throws CacheException {
		try {
			// without auto-commit a transaction is considered to be in progress
			return myConnection().getAutoCommit() ? 0 : 1;
		}
		catch (SQLException e) {
			throw new CacheException(e,"Failed to determine transaction level.");
		}
	}

  protected void onClose(){
  }

	/**
	 * Reads each row through the adapter, using the column list that is taken once from the
	 * class's table metadata at construction.
	 */
	private class AnyResultSetIterator extends LightDatabase.ResultSetIterator{

		private SQLColumn[] mColumns;
		 public AnyResultSetIterator(ResultSet resultSet, TableBasedClass tc, int objectMode)
		 throws CacheException{
			 super(resultSet, tc, objectMode);
			 mColumns = tc.getSQLTableMetadata().getColumns();
		 }

		 protected Object getWire() throws SQLException{
			 return ((ThirdPartyDBAdapter)myAdapter()).getRow(mRS, mColumns);
		 }
	}

	/**
	 * Builds a child-table class from the element type's descriptor and the field's child table
	 * metadata and collection type. It is registered in mClassMap under the child table name, so
	 * later lookups of that table reuse it. The element class must be a QuickCacheClassNew, or the
	 * cast fails.
	 */
	protected TableBasedClass createQuickCacheClass(ColumnBasedField cbf) throws CacheException {
		QuickCacheClassNew e = (QuickCacheClassNew)getCacheClass(cbf.getElementTypeName());

		ChidTableClass ctc = new ChidTableClass(this, e, cbf.getChildTableMetadata(), cbf.getCollectionType());

		mClassMap.put(cbf.getChildTableName(), ctc);
		return ctc;
	}

	/**
	 * Renames every %Version in the superclass's column list to _Version, e.g. "T.%Version"
	 * becomes "T._Version".
	 */
	protected String getColumnSQL(TableBasedClass tc) throws CacheException {
		return super.getColumnSQL(tc).replaceAll("%Version", "_Version");
	}

	/**
	 * Replaces the %ID pseudo-column, qualified by the full table name, with the real row id
	 * column. With table S.T and id column ID, "S.T.%ID" becomes "S.T.ID". The search text is used
	 * as a regular expression, so the dots in the table name match any character.
	 */
	protected String adjustSQL(TableBasedClass cacheTableClass, String sql) throws CacheException {
		String idColumn = cacheTableClass.getSQLTableMetadata().getRowIdColumn().getName();
		String replaceWith = cacheTableClass.getFullSQLTableName() + "." + idColumn;
		return sql.replaceAll(cacheTableClass.getFullSQLTableName() + ".%ID" , replaceWith);
	}

	protected boolean commaSeparatedCollectionsInRS() {
		return false;
	}

	public CacheField createCacheField(String name, String type, String columnName, String collTable, int collType, int f, int collKey) {
		throw new UnsupportedOperationException("Method createCacheField() is not implemented in class com.selberix.cache.quick.ThirdPartyDatabase");
	}

	public ReadOnlyDatabase getReadOnlyDatabase() throws CacheException {
		throw new UnsupportedOperationException("Method getReadOnlyDatabase() is not implemented in class com.selberix.cache.quick.ThirdPartyDatabase");
	}

	/**
	 * The version comes from the metadata factory; an SQL failure is wrapped in a CacheException.
	 */
	public int getReflectionVersion() throws CacheException {
		try{
			return mMDF.getMDVersion();
		}catch(SQLException e){
			throw new CacheException(e, "Failed to determine metadata version");
		}
	}

	/**
	 * Works like createQuickCacheClass, but looks the definition up by table name; the boolean is
	 * ignored.
	 */
	public TableBasedClass createQuickCacheClassByTable(String tableName, boolean bool) throws CacheException {
		JavaClassDef jcd = mMDF.getJavaClassDefByTable(tableName);
		return new QuickCacheClassNew(this, jcd);
	}

}
