/*
 * Asks the server, through CustomMsgDBAdapter, for the DDL of one table and collects it across
 * calls. exportDDL packs the paired exclude and type lists, the schema and table, and the database
 * type into lists, then reads the reply as a count followed by that many lines. When a duplicate
 * key is given, it also adds a trigger that copies the key column into the row-id column. Each
 * call's lines are appended to mDDL after a null separator. getDDLForExecute joins each run of
 * lines between nulls into one statement, while getDDLForPrint returns the raw array.
 */
package com.selberix.cache.jbind;

import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CandidateKeyInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ExportDDL {

	/**
	 * Null until the first exportDDL call; later batches are separated from earlier ones by a null
	 * entry.
	 */
	private String[]			mDDL;
	
	private CustomMsgDBAdapter	mAdapter;
	
	public ExportDDL(Connection aConnection) throws CacheException {
		mAdapter = new CustomMsgDBAdapter(aConnection);
		mDDL     = null;
	}
	
	public void exportDDL(String aExcludeList[], String aTypeMap[], String aSchema, 
						  String aTable, String aDBType, CandidateKeyInfo aDupKey) 
		throws CacheException, SQLException
	{
		ConnectionInfo connInfo = new ConnectionInfo();
		
		Object typeMap = SysListProxy.createSysList(connInfo);
		
		// Entries are paired by index, so aTypeMap must be at least as long as aExcludeList.
		for (int i = 0; i < aExcludeList.length; i++) {
			Object typeInfo = SysListProxy.createSysList(connInfo);
			
			SysListProxy.setString(typeInfo, aExcludeList[i]);
			SysListProxy.setString(typeInfo, aTypeMap[i]);
		
			SysListProxy.setSysList(typeMap, typeInfo);	 
		}
		
		Object tableInfo = SysListProxy.createSysList(connInfo);
		
		SysListProxy.setString(tableInfo, aSchema);
		SysListProxy.setString(tableInfo, aTable);
		
		Object dbType = SysListProxy.createSysList(connInfo);
		
		SysListProxy.setString(dbType, aDBType);
		
		Object result = mAdapter.exportDDL(typeMap, tableInfo, dbType);
		
		Object ddl = SysListProxy.createSysList(result, connInfo);
		
		int n_stmt = SysListProxy.getInteger(ddl);
		
		String[] sl;
		
		if (aDupKey == null) {
			sl = new String[n_stmt];
		}
		else {
			// Two extra slots are added but only the last is filled. Slot n_stmt stays null, so
			// getDDLForExecute joins the server's lines into one statement and runs the trigger as
			// a separate one.
			sl = new String[n_stmt + 2];
		}
		
		for (int i = 0; i < n_stmt; i++) {
			sl[i] = SysListProxy.getString(ddl);
		}
		
		if (aDupKey != null)
		{
			// Only the key's first column is used, both as the source value and to find its
			// table's row-id column.
			String primcol = aDupKey.getColumns()[0].getName();
			
			String rowidcol = null;
			
			rowidcol = aDupKey.getColumns()[0].getContainingTable().getRowIdColumn().getName();		
			
			String trig = "CREATE TRIGGER " + aSchema + "." + aSchema + "_" + aDupKey.getName();
	
			// For example, with mysql the result is "CREATE TRIGGER S.S_K BEFORE INSERT ON S.T FOR
			// EACH ROW SET NEW.<rowidcol> = NEW.<primcol>".
			if ("mysql".equals(aDBType)) {
				trig += " BEFORE INSERT ON " + aSchema +"." + aTable
				+ " FOR EACH ROW SET NEW." + rowidcol + " = NEW." + primcol;
			} else if ("mssql".equals(aDBType)) {
				trig += " ON " + aSchema +"." + aTable
				+ " FOR INSERT AS SET " + rowidcol + " = " + primcol;
			} else {
				trig += " BEFORE INSERT ON " + aSchema +"." + aTable
				+ " FOR EACH ROW SET NEW." + rowidcol + " = NEW." + primcol;
			}
			
			sl[n_stmt+1] = trig;
			
			// For mysql, the first "NOT NULL" is removed from each line that mentions the row-id
			// column; a mention at position 0 does not count.
			if (aDBType.equals("mysql")) {
				for (int i = 0; i < n_stmt; i++) {
					if (sl[i].indexOf(rowidcol) > 0 && sl[i].indexOf("NOT NULL") > 0) {
						sl[i] = sl[i].replaceFirst("NOT NULL", "");
					}
				}
			}
		}
		// A later call copies the old lines, then a null, then the new lines into a new array.
		if (mDDL == null) {
			mDDL = sl;
		}
		else {
			String[] oldDDL = mDDL;
			mDDL = new String[oldDDL.length + sl.length + 1];
			
			System.arraycopy(oldDDL, 0, mDDL, 0, oldDDL.length);
			
			mDDL[oldDDL.length] = null;
			
			System.arraycopy(sl, 0, mDDL, oldDDL.length + 1, sl.length);
		}
	}
	
	/**
	 * Joins consecutive non-null lines, each followed by a space, and starts a new statement at
	 * each null; empty runs are dropped. For example, {a, b, null, c} gives {"a b ", "c "}. It
	 * needs exportDDL to have run first, because mDDL is null before then.
	 */
	public String[] getDDLForExecute() {
		List sl = new ArrayList();

		String statement = "";
		
		for (int i = 0; i < mDDL.length; i++) {
			if (mDDL[i] == null) {
				if (statement.length() > 0) {
					sl.add(statement);
					
					statement = "";
				}
			}
			else {
				statement += mDDL[i] + " ";
			}
		}
		
		if (statement.length() > 0) {
			sl.add(statement);
		}
		
		return (String[])sl.toArray(new String[sl.size()]);
	}
	
	public String[] getDDLForPrint() {
		return mDDL;
	}
	
	public CustomMsgDBAdapter getAdapter() {
		return mAdapter;
	}

}
