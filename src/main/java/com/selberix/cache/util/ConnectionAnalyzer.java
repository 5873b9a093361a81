/*
 * Inspects a JDBC connection's DatabaseMetaData, classifying the database by product-name prefix
 * and printing its catalogs, schemas and tables to standard output.
 */
package com.selberix.cache.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ConnectionAnalyzer {

	// 0 = unknown, 1 = MySQL, 2 = Cache, 3 = Oracle, 4 = Microsoft SQL Server
	public static int getProductType(Connection con) throws SQLException {
		int prodType = 0;

		// Case-insensitive match of the first n chars against each literal in turn, the first hit
		// winning; for example, a name starting with "MYSQL" yields 1. Names shorter than the
		// literal fail that test, and no match leaves 0.
		if (getProductName(con).regionMatches(true, 0, "mysql", 0, 5)) {
			prodType = 1;
		} else if (getProductName(con)
				.regionMatches(true, 0, "Cache", 0, 5)) {
			prodType = 2;
		} else if (getProductName(con).regionMatches(true, 0, "Oracle", 0,
				6)) {
			prodType = 3;
		} else if (getProductName(con)
				.regionMatches(true, 0, "Microsoft SQL Server", 0, 20)) {
			prodType = 4;

		}
		return prodType;
	}

	public static String getProductName(Connection con) throws SQLException {

		// Each call asks the driver for metadata again.
		return con.getMetaData().getDatabaseProductName();
	}

	public static void printMetadata(Connection con) throws SQLException {
		DatabaseMetaData md = con.getMetaData();

		System.out.println(md.getDatabaseProductName());
		boolean implSchemas = md.supportsSchemasInTableDefinitions();
		String guessSchemas = md.getSchemaTerm();
		System.out.println("Schemas supported: reproted - " + implSchemas
				+ "; guessed - " + (guessSchemas.length() > 0));

		boolean implCats = md.supportsCatalogsInTableDefinitions();
		String guessCats = md.getCatalogTerm();
		System.out.println("Catalogs supported: reported - " + implCats
				+ "; guessed - " + (guessCats.length() > 0));
		System.out.println("\tAt strat: " + md.isCatalogAtStart());
		System.out.println("\t Catalog separator: " + md.getCatalogSeparator());
		
		ResultSet catRS = md.getCatalogs();
		try {
			System.out.println("Catalogs (" + guessCats + "): ");
			while (catRS.next()) {
				String cat = catRS.getString(1);
				System.out.println("\t" + cat);
			// Lists tables per catalog; the null arguments put no filter on schema, table name or
			// type.
			printTables(md.getTables(cat, null, null, null));			
			}
		} finally {
			catRS.close();
		}

		ResultSet scRS = md.getSchemas();
		try {
			System.out.println("Schemas (" + guessSchemas + "): ");
			while (scRS.next()) {
				String sc = scRS.getString(1);
				System.out.println("\t" + sc);
			// Same table listing, filtered by schema instead of catalog.
			printTables(md.getTables(null, sc, null, null));					
			}
		} finally {
			scRS.close();
		}
	}

	private static void printTables(ResultSet tabsRS) throws SQLException {
		try {
			System.out.println("\tTables: ");
			while (tabsRS.next()) {
				// Per JDBC getTables, columns 1 to 4 are catalog, schema, table name and table
				// type.
				String dnam = tabsRS.getString(1);
				String snam = tabsRS.getString(2);
				String tnam = tabsRS.getString(3);
				String type = tabsRS.getString(4);
				System.out.println("\t\t" + dnam + "." + snam + "." + tnam + ": "
						+ type);
			}
		} finally {
			tabsRS.close();
		}
	}

}
