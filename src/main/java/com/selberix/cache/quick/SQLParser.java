package com.selberix.cache.quick;

import com.selberix.cache.jdbcutil.ParseUtils;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.reflect.CacheClass;

import java.util.StringTokenizer;

/**
 * This is a pure static parser which prepares bulk load queries for the Light connection.
 *
 * @see com.selberix.cache.quick
 */
public class SQLParser {

	/**
	 * Rewrites the sql statement for a bulk load and returns the class of the queried table.
	 * If the statement starts with SELECT, its column list is replaced with the columns of the table;
	 * otherwise the statement is treated as a where clause of a select from the given class.
	 */
	public static  CacheClass forBulkLoad( StringBuffer sql, LightDatabase lDB, String tableName ) throws CacheException {
		String sampleQuery = sql.toString();
		// Delimiters are returned as tokens so spaces, commas and dots can be appended back
		// unchanged.
		StringTokenizer tokens = new StringTokenizer( sampleQuery, " ,.\t\n", true );
		// An empty statement has no first token and throws NoSuchElementException.
		String token = tokens.nextToken();
		while( token.trim().length() == 0 && tokens.hasMoreTokens() )
			token = tokens.nextToken();
		// The caller's buffer is cleared and receives the rewritten statement.
		sql.replace( 0, sql.length(), "" );
		if( token.trim().equalsIgnoreCase( "SELECT" ) ) {
			// The keyword is copied in its original case.
			sql.append( token ).append( ' ' );
			return replaceColumns( sql, tokens, lDB );
		} else
			return addSelect( sql, sampleQuery, lDB, tableName );
	}

	/**
	 * Replaces List of columns after SELECT with the corresponding
	 * SQL string of column names of the table
	 */
	private static CacheClass replaceColumns( StringBuffer sql, StringTokenizer tokens, LightDatabase lDB ) throws CacheException {
		int pos = sql.length();
		String tableName = ParseUtils.retrieveTableNameFromQuery( tokens, sql );
		TableBasedClass ci = (TableBasedClass)lDB.getCacheClassByTableName( tableName );
		sql.insert( pos, lDB.getColumnSQL( ci ) + ' ' );

		// Everything after the table name is appended exactly as written.
		while( tokens.hasMoreTokens() ) {
				sql.append( tokens.nextToken() );
		}
		return ci;
	}

	/**
	 * Adds select to a query
	 */
	private static CacheClass addSelect( StringBuffer sql, String query, Database cDB, String tableName ) throws CacheException {
		TableBasedClass ci = (TableBasedClass)cDB.getCacheClass(tableName);
		String sqlTable = ci.getFullSQLTableName();
		String sqlCol = ci.getColumnsSQL();

		// The text is used unchanged as the condition. For example, "ID > 5" becomes "select
		// <columns> from <table> where ID > 5".
		String query1 = "select " + sqlCol + " from " +  sqlTable + " where " + query;
		sql.append( query1 );
		return ci;
	 }
}
