/*
 * Fetches serialized class descriptions from the server through one prepared stored-procedure call
 * that is reused for every class. Both constructors prepare the call and fix its binary return
 * slot and third argument once. After that, each getSerialInfo only binds the class name, executes
 * the call and reads the bytes, and close releases the statement.
 */
package com.selberix.cache.serial;

import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class CacheMetadataFactory extends SerialMetadataFactory{

	CallableStatement mStatement;

	private static final String STATEMENT = "{? = call %Library.CPPStoredProc_getSerialStateFull ( ?, ? )}";

	public CacheMetadataFactory(SysDatabase db, Connection conn) throws SQLException{
		super(db);
		mStatement = conn.prepareCall(STATEMENT);
		init();
	}

	public CacheMetadataFactory(SysDatabase db, Database conn) throws CacheException, SQLException{
		super(db);
		mStatement = conn.prepareCall(STATEMENT);
		init();
	}


	/**
	 * Parameter 1 is the binary result and parameter 3 is fixed to true; only parameter 2 changes
	 * per call.
	 */
	private void init() throws SQLException {
		mStatement.registerOutParameter( 1, Types.BINARY);
		mStatement.setBoolean( 3, true );
	}

	/**
	 * Calls must not overlap, since they share one statement and its parameters.
	 */
	public byte[] getSerialInfo(String classFullName) throws SQLException {
		mStatement.setString( 2,  classFullName);
		mStatement.execute();
		return mStatement.getBytes( 1 );
	}

	public byte[] getStaticDictionary() throws SQLException{
		throw new UnsupportedOperationException("Method getStaticDictionary() must never tbe called here.");
	}

	/**
	 * A failure while closing is ignored.
	 */
	public void close(){
		try{
			mStatement.close();
		}catch(SQLException e){
		}
	}

	/**
	 * The query takes a class name twice. It matches a class whose client name equals the first
	 * parameter, or a class with no client name whose own name equals the second.
	 */
	public static String getCacheClassForJavaClassSQL(){
		return
			"select name from %Dictionary.ClassDefinition " +
				"where (clientname = ?) OR (clientname IS NULL and name = ?)";


	}

}
