/*
 * Reads Caché class definitions through a JDBC connection, exports their SQL DDL, and replays that
 * DDL plus serialized class metadata into another JDBC database whose dialect is picked by an
 * integer product type. exportDDL must run first: it fills the parallel mClasses and mMetadata
 * arrays and the DDL held by mExport. importDDL then creates the CACHE_SYS bookkeeping tables,
 * rewrites each statement for the target dialect, drops objects that already exist and executes
 * it, recording view-to-base-table and object-to-sequence mappings on the way. importMetaData
 * afterwards writes serialized class metadata, following superclasses and field types, then the
 * system classes, static dictionary and reflection version. The nested Triplet holds the prepared
 * existence, update and insert statements behind each upsert.
 */
package com.privitec.tools.sql;

import com.selberix.cache.SysDatabase;
import com.selberix.cache.jbind.ExportDDL;
import com.selberix.cache.jbind.ReadOnlyDatabase;
import com.selberix.cache.metadata.CacheClassIntrospector;
import com.selberix.cache.serial.CacheMetadataFactory;
import com.selberix.cache.serial.SerialMetadataFactory;
import com.selberix.cache.util.ConnectionAnalyzer;
import com.selberix.cache.util.ThirdPartyConnections;
import com.selberix.classes.CPPStoredProc;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.SysListHolder;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CandidateKeyInfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The utility for importing Caché metadata information and data definitions
 * into third-party databases.
 * <p>
 * <code><b>importAll</b></code> is the complete import: definitions of 
 * all exported tables, the required metadata and the view and sequence
 * mappings are imported to the target database.
 */
public class Importer extends ConnectionAnalyzer implements ThirdPartyConnections {
	/**
	 * Class names passed to exportDDL; index i matches mMetadata[i], and
	 * importMetaData(Connection,int) walks both together.
	 */
	protected String[] mClasses;

	/**
	 * Introspectors built by exportDDL, one per entry of mClasses.
	 */
	protected CacheClassIntrospector[] mMetadata;
	/**
	 * Class names already written during the current metadata import; it lets the recursive
	 * importMetaData stop on repeated or cyclic references. Created by initMetadataImport and
	 * emptied by closeMetadataImport.
	 */
	private Set mUpdatedClasses;

	/**
	 * Upsert statements for CACHE_SYS.METADATA keyed by CLASS_NAME, writing CLASS_METADATA and
	 * TABLE_NAME.
	 */
	protected Triplet mMDStatements = new Triplet();
	/**
	 * Upsert statements for CACHE_SYS.HIERARCHY mapping a view name to its base table; open only
	 * while importDDL runs.
	 */
	protected Triplet mViewMapStatements = new Triplet();
	/**
	 * Upsert statements writing CLASS_SEQUENCE into CACHE_SYS.METADATA; open only while importDDL
	 * runs.
	 */
	protected Triplet mSeqMapStatements = new Triplet();

	protected Database mDB;
	private ExportDDL mExport;

	/**
	 * Last name seen in a CREATE SEQUENCE statement; each later created object is mapped to it by
	 * mapSequence, and the value persists across importDDL calls.
	 */
	private String mSequenceName;

	/**
	 * Connects to the source database with DriverManager; the connection is handed to mExport, and
	 * mDB reads classes through that exporter's adapter.
	 */
	public Importer (String url, String user, String pwd) throws CacheException, SQLException {
		Connection con = DriverManager.getConnection(url, user, pwd);
		mExport = new ExportDDL(con);

		mDB = new ReadOnlyDatabase(mExport.getAdapter(), null, true);
		mSequenceName = null;
	}

	/**
	 * Tables come first because importDDL also creates the CACHE_SYS tables that importMetaData
	 * writes into; exportDDL must have been called earlier so the DDL and class arrays exist.
	 */
	public void importAll(Connection con) throws SQLException, CacheException {
		int ptype = getProductType(con);

		importDDL(con, ptype);
		importMetaData(con, ptype);
	}

	private void closeMetadataImport() throws SQLException {
		// Clearing before closing the statements lets a later import write the same classes again.
		mUpdatedClasses.clear();
		mMDStatements.close();
	}

	private void initMetadataImport(Connection con) throws SQLException {
		// init returns false while the statements are still open; the existing set is then kept
		// rather than replaced.
		if (!mMDStatements.init(con, "CACHE_SYS", "METADATA", "CLASS_NAME", "CLASS_METADATA", "TABLE_NAME"))
			return;

		mUpdatedClasses = new HashSet();
	}

	public void importMetaData(String cn, CacheClassIntrospector cci) throws SQLException, CacheException {
		// Marking the class before recursing stops the walk over superclasses and field types from
		// revisiting it, so a class that refers back to itself ends here.
		if (mUpdatedClasses.contains(cn)) return;

		mUpdatedClasses.add(cn);

		byte[] mdData = cci.serialize();
		String tn = cci.getFullSQLTableName();
		// Classes without a SQL table store an empty TABLE_NAME.
		if (tn == null) tn = "";

		mMDStatements.insertUpdateRecord(cn, mdData, tn);

		// Superclasses are imported next, then the type of every field, each cast to
		// CacheClassIntrospector and handled by this same method.
		CacheClass[] ps = cci.getCacheSuperclasses();
		CacheClassIntrospector p;

		for (int i = 0; i < ps.length; i++) {
			p = (CacheClassIntrospector)ps[i];
			importMetaData(p.getName(), p);
		}

		CacheField[] flds = cci.getFields(); 

		for (int i = 0; i < flds.length; i++) {
			CacheClassIntrospector c = (CacheClassIntrospector)(flds[i].getType());
			importMetaData(c.getName(), c);
		}
	}

	/**
	 * Writes metadata for each exported class and everything it reaches, then closes the
	 * statements before the system classes are loaded into their own table.
	 */
	public void importMetaData(Connection con, int ptype) throws SQLException, CacheException {
		initMetadataImport(con);

		for (int i = 0; i < mClasses.length; i++) {
			importMetaData(mClasses[i], mMetadata[i]);
		}

		closeMetadataImport();

		importSystemMetadata(con);
	}

	public void importSystemMetadata(Connection con) throws SQLException, CacheException {
		// LG_CLASSES is dropped and recreated empty by createMetadataTables, so plain inserts are
		// used here instead of the Triplet upsert; the unique CLASS_NAME constraint rejects a
		// repeated name.
		PreparedStatement ins = con.prepareStatement("insert into CACHE_SYS.LG_CLASSES(CLASS_NAME, CLASS_METADATA) values ( ? , ? )");
		try {
		SerialMetadataFactory smdf = new CacheMetadataFactory((SysDatabase)mDB, mDB);
		String name;
		byte[] data; 

		for (int i =0; i < SYS_MD_CLASSES.length; i++) {
			// Each entry of SYS_MD_CLASSES is prefixed with "%Compiler.LG." to form the class name
			// whose serialized info is fetched.
			name = new StringBuffer("%Compiler.LG.").append(SYS_MD_CLASSES[i]).toString();
			data = smdf.getSerialInfo(name);
			System.out.println(new StringBuffer("Inserting metadata for class: ").append(name).toString());
			ins.setString(1, name);
			ins.setBytes(2, data);
			ins.executeUpdate();
		}

		// The static dictionary is fetched into the holder and stored under a fixed class name.
		SysListHolder lh = new SysListHolder(null);
		CPPStoredProc.getStaticDictionary(mDB,lh);

		name = "%Compiler.LG.StaticDictionary";
		data = lh.value.getData();

		System.out.println("Inserting static dictionary: ");
		ins.setString(1, name);
		ins.setBytes(2, data);
		ins.executeUpdate();

		// The reflection version is stored as the bytes of its decimal text, e.g. version 12
		// becomes the characters "12", under the name "%Compiler.LG.___VERSION".
		int version = 
			((SysDatabase)mDB).getReflectionVersion();

		ins.setString(1, "%Compiler.LG.___VERSION");
		ins.setBytes(2, String.valueOf(version).getBytes());
		ins.executeUpdate();
		} finally {
			ins.close();
		}
	}

	/**
	 * Drops and recreates each exported object in the target after converting its DDL for product
	 * type ptype; the mapping statements opened here are closed in the finally block even when a
	 * statement fails.
	 */
	public void importDDL(Connection con, int ptype) throws SQLException {
		String[] ddls = mExport.getDDLForExecute();

		String vl;		// DDL
		// The metadata tables must exist before the mapping statements are prepared against
		// CACHE_SYS.HIERARCHY and CACHE_SYS.METADATA.
		createMetadataTables(con, ptype);

		Statement st = con.createStatement();

		mViewMapStatements.init(con, "CACHE_SYS", "HIERARCHY", "CLASS_VIEW", "CLASS_BASE_TABLE", null);
		mSeqMapStatements.init(con, "CACHE_SYS", "METADATA", "CLASS_NAME", "CLASS_SEQUENCE", null);
		try {

		for (int i = 0; i < ddls.length; i++) {
			vl = ddls[i];
			if (vl == null) continue;

			// Runs for every product type before the dialect rewrite, so the rewrites below work
			// on "_Version".
			vl = replace(vl, "%Version", "_Version");

			// product types: 1 - MySQL, 2 - Cache, 3 - Oracle, 4 - MS SQL Server
			switch (ptype) {
				case 3:
					// Type 3 first splits LONGVARCHAR into LONG VARCHAR, then turns LONGVARBINARY
					// into BLOB.
					vl = lvb2Oracle(lvc2l_vc(vl));
					break;
				case 1:
					vl = toMySQL(vl);
					break;
				case 2:
					vl = toCache(vl);
					break;
				case 4:
					vl = toMS_SQL(vl);
					break;
			}

			// Null means the statement was already executed there and is skipped; otherwise this
			// is the statement, possibly extended, after any DROP it needed.
			vl = createOrALter(con, vl, ptype);
			if (vl == null) continue;

			System.out.println(new StringBuffer("Executing: '").append(vl).append("'").toString());
			st.executeUpdate(vl);
		}
		} finally {
			mViewMapStatements.close();
			mSeqMapStatements.close();
			st.close();
		}
	}

	/**
	 * Decides from the first three whitespace tokens whether a CREATE statement needs a DROP
	 * first. For "CREATE TABLE S.T (...)" objectType is TABLE and tableName S.T; if S.T exists,
	 * "DROP TABLE S.T" is executed and the original statement is returned for the caller to run.
	 * Statements not starting with CREATE come back unchanged.
	 */
	private String createOrALter(Connection con, String sqlStr, int ptype) throws SQLException {
		StringTokenizer st = new StringTokenizer(sqlStr);
		if (!st.hasMoreTokens()) return sqlStr;

		String ss;
		ss = st.nextToken();
		if (!"CREATE".equalsIgnoreCase(ss)) return sqlStr;

		ss = st.nextToken();

		String objectType = ss;

		String tableName = st.nextToken();

		// Must run before the later tokens are used, since for a view it consumes the tokenizer up
		// to the base table name.
		setIsView(tableName, objectType, st);

		// "CREATE OR REPLACE ..." yields objectType OR and tableName REPLACE; for type 3 these are
		// kept out of the sequence mapping.
		if (!(ptype == 3 && objectType.equalsIgnoreCase("OR") && tableName.equalsIgnoreCase("REPLACE")))
			mapSequence(tableName, objectType);

		// Special processing for Oracle sequences
		boolean seq = false;
		String sopt, schemaName;
		StringTokenizer tt = new StringTokenizer(tableName, ".");
		int numt = tt.countTokens();
		if (ptype == 3) {
			// For type 3 such a statement is executed here with a trailing semicolon, and null
			// tells importDDL not to run it again.
			if (objectType.equalsIgnoreCase("OR") && tableName.equalsIgnoreCase("REPLACE")) {
				Statement ps = con.createStatement();

				System.out.println(new StringBuffer("Executing: ").append(sqlStr).toString());
				ps.execute(new StringBuffer(sqlStr).append(";").toString());
				ps.close();

				return null;
			} else if (objectType.equalsIgnoreCase("SEQUENCE")) {
				seq = true;
			}
		}

		// From here seq means the object already exists; for type 3 sequences it stays true
		// without a lookup. A name like S.T is split into schema S and name T, while a bare name
		// is looked up with an empty schema.
		if (!seq) {
			if (numt > 1) {
				schemaName = tt.nextToken();
				seq = tableExists(con, schemaName, tt.nextToken(), true);
			} else {
				seq = tableExists(con, "", tt.nextToken(), true);
			}
		}

		// Type 1 views get a local check option appended before being returned.
		if (ptype == 1 && objectType.equalsIgnoreCase("VIEW")) {
			sqlStr += " WITH LOCAL CHECK OPTION";
		}

		// Type 3 sequences are always dropped first, and type 2 views are dropped when the lookup
		// did not find them; in both cases a failing DROP is ignored.
		boolean drop = false;
		if (ptype == 3 && objectType.equalsIgnoreCase("SEQUENCE")) 
			drop = true;
		else if (!seq && ptype == 2 && objectType.equalsIgnoreCase("VIEW")) 
			drop = true;

		Statement ps;
		if (drop) {
			ps = con.createStatement();

			sopt = new StringBuffer("DROP ").append(objectType).append(" ").append(tableName).toString();
			System.out.println(new StringBuffer("Executing: ").append(sopt).toString());
			try {
				ps.executeUpdate(sopt);
			} catch (SQLException x) {}

			ps.close();
		} else {
			// A missing object needs no DROP; an existing one is dropped, and a failure of that
			// DROP propagates to importDDL.
			if (!seq) return sqlStr;

			ps = con.createStatement();
			sopt = new StringBuffer("DROP ").append(objectType).append(" ").append(tableName).toString();
			System.out.println(new StringBuffer("Executing: ").append(sopt).toString());
			ps.executeUpdate(sopt);
			ps.close();

			return sqlStr;
		}

		return sqlStr;
	}

	/**
	 * Records the view's base table as the first token after FROM; a view without FROM raises
	 * SQLException and aborts importDDL. Example: "CREATE VIEW S.V AS SELECT * FROM S.T" maps S.V
	 * to S.T.
	 */
	private void setIsView(String tableName, String objectType, StringTokenizer tt) throws SQLException {
		if (!"VIEW".equalsIgnoreCase(objectType)) return;

		String baseTable = null;
		while (tt.hasMoreTokens()) {
			if (tt.nextToken().equalsIgnoreCase("FROM")) {
				baseTable = tt.nextToken();
				break;
			}
		}

		if (baseTable == null) throw new SQLException(new StringBuffer("Base table for view ").append(tableName).append(" is not found").toString());
		System.out.println(new StringBuffer("Adding view-table mapping: ").append(tableName).append(" -> ").append(baseTable).toString());
		mViewMapStatements.insertUpdateRecord(tableName, baseTable, null);
	}

	/**
	 * A CREATE SEQUENCE only remembers its name; each later object is stored with that sequence in
	 * CLASS_SEQUENCE, and objects seen before any sequence get no mapping.
	 */
	private void mapSequence(String tableName, String objectType) throws SQLException {
		if ("SEQUENCE".equalsIgnoreCase(objectType)) {
			mSequenceName = tableName;
			return;
		}

		if (mSequenceName == null) return;

		System.out.println(new StringBuffer("Adding view-sequence mapping: ").append(tableName).append(" -> ").append(mSequenceName).toString());
		mSeqMapStatements.insertUpdateRecord(tableName, mSequenceName, null);
	}

	private static String lvc2l_vc(String is) {
		return replace(is, "LONGVARCHAR", "LONG VARCHAR");
	}

	private static String lvb2l_vb(String is) {
		return replace(is, "LONGVARBINARY", "LONG VARBINARY");
	}

	private static String lvb2Oracle(String is) {
		return replace(is, "LONGVARBINARY", "BLOB");
	}

	/**
	 * Widens INTEGER to BIGINT and splits the long types; the patterns carry a leading space and a
	 * trailing comma, so only column definitions followed by a comma match.
	 */
	private static String toMySQL(String is) {
		String os = lvb2l_vb(lvc2l_vc(is));

		os = replace(os, " INTEGER,", " BIGINT,");
		os = replace(os, " INTEGER NOT NULL,", " BIGINT NOT NULL,");

		return os;
	}

	/**
	 * Adds one underscore to the class name column, e.g. x__classname becomes x___classname.
	 */
	private static String toCache(String is) {
		return replace(is, "x__classname", "x___classname");
	}

	/**
	 * Maps type names to their type 4 equivalents with the same space-and-comma matching as
	 * toMySQL; DATE, TIME and TIMESTAMP all become DATETIME.
	 */
	private static String toMS_SQL(String is) {
		String os = is;	

		os = replace(os, " %Version", " _Version");
		os = replace(os, " LONGVARCHAR,", " TEXT,");
		os = replace(os, " LONGVARBINARY,", " IMAGE,");
		os = replace(os, " DATE,", " DATETIME,");
		os = replace(os, " TIME,", " DATETIME,");
		os = replace(os, " TIMESTAMP,", " DATETIME,");
		os = replace(os, " DOUBLE,", " FLOAT,");	
		os = replace(os, " INTEGER,", " BIGINT,");
		os = replace(os, " INTEGER NOT NULL,", " BIGINT NOT NULL,");

		return os;
	}

	/**
	 * Replaces occurrences of patt from left to right; the search resumes after the inserted text,
	 * so a replacement containing the pattern is not rescanned. Example: "A %Version, B %Version"
	 * with "%Version" to "_Version" changes both.
	 */
	private static String replace(String is, String patt, String rep) {
		StringBuffer th = new StringBuffer(is);
		int start = th.indexOf(patt);
		int index, end;

		while (start > 0) {
			end = start + patt.length();
			index = start + rep.length();

			th.replace(start, end, rep);
			start = th.indexOf(patt, index);
		}

		return th.toString();
	}

	/**
	 * Prepares CACHE_SYS.METADATA and CACHE_SYS.HIERARCHY, keeping them only when checkVersion
	 * reports the stored layout version is current, and rebuilds CACHE_SYS.LG_CLASSES every time.
	 * The binary column type follows ptype, defaulting to BLOB.
	 */
	public static void createMetadataTables(Connection con, int ptype) throws SQLException {
		boolean table = false;
		Statement ps = con.createStatement();
		String bs;
		switch (ptype) {
			case 3:
			case 1:
				bs = " BLOB ";
				break;
			case 4:
				bs = " IMAGE ";
				break;
			case 2:
				bs = " LONGVARBINARY ";
				break;
			default:
				bs = " BLOB ";
		}

		// When false, tableExists drops an existing METADATA or HIERARCHY table and reports it
		// missing, so both are recreated empty.
		table = checkVersion(con);
		if (!tableExists(con, "CACHE_SYS", "METADATA", table)) {
			String cs = new StringBuffer("CREATE TABLE ").append("CACHE_SYS")
			    .append(".").append("METADATA").append(" (").append("CLASS_NAME").
			    append(" VARCHAR(128) NOT NULL,").append("CLASS_METADATA").
			    append(bs).append(", ").append("CLASS_SEQUENCE").append(" VARCHAR(128), ").append("TABLE_NAME").
			    append(" VARCHAR(128), ").append("CLASS_JAVA_NAME").append(" VARCHAR(128), CONSTRAINT MD_D_IDKEY UNIQUE (").
			    append("CLASS_NAME").append("))").toString();
			System.out.println(new StringBuffer("Executing: ").append(cs).toString());
			ps.executeUpdate(cs);
		}

		if (!tableExists(con, "CACHE_SYS", "HIERARCHY", table)) {
			String cs = new StringBuffer("CREATE TABLE ").append("CACHE_SYS")
			    .append(".").append("HIERARCHY").append(" (").append("CLASS_VIEW").
			    append(" VARCHAR(128) NOT NULL,").append("CLASS_BASE_TABLE").
			    append(" VARCHAR(128) NOT NULL, CONSTRAINT MD_V_IDKEY UNIQUE (").
			    append("CLASS_VIEW").append("))").toString();
			System.out.println(new StringBuffer("Executing: ").append(cs).toString());
			ps.executeUpdate(cs);
		}

		// Passing true only checks existence; the table is then dropped here explicitly.
		if (tableExists(con, "CACHE_SYS", "LG_CLASSES", true)) {
			String cs = "drop table CACHE_SYS.LG_CLASSES";
			System.out.println(new StringBuffer("Executing: ").append(cs).toString());
			ps.executeUpdate(cs);
		}

		String cs = new StringBuffer("CREATE TABLE ").append("CACHE_SYS")
		    .append(".").append("LG_CLASSES").append(" (").append("CLASS_NAME").
		    append(" VARCHAR(128) NOT NULL,").append("CLASS_METADATA").append(bs).
		    append(", CONSTRAINT MD_S_IDKEY UNIQUE (").append("CLASS_NAME").append("))").toString();
		System.out.println(new StringBuffer("Executing: ").append(cs).toString());
		ps.executeUpdate(cs);

		ps.close();
	}

	public static void printTableExists(Connection con, String sch, String tn) throws SQLException {
		DatabaseMetaData md = con.getMetaData();
		System.out.println(new StringBuffer("Table ").append(sch).append(".").append(tn).append(" exists in ").
		    append(md.getDatabaseProductName()).append("? ").append(tableExists(con, sch, tn, true)).toString());
	}

	/**
	 * Looks the table up through JDBC metadata, by catalog when the driver does not support
	 * schemas in table definitions, otherwise by schema. Returns true only when the table exists
	 * and makeSureUpToDate is true; with false an existing table is dropped and false returned, so
	 * the caller recreates it.
	 */
	public static boolean tableExists(Connection con, String sch, String tn, boolean makeSureUpToDate) throws SQLException {
		DatabaseMetaData md = con.getMetaData();
		ResultSet rs = null;
		boolean schemaTableDef = md.supportsSchemasInTableDefinitions();
		String sterm = md.getSchemaTerm();
		if (schemaTableDef && sterm.length() == 0) throw new SQLException("Can not determine whether shemas are supported.");

		boolean shouldCheckCatalogs = false;
		if (!schemaTableDef) {
			String cterm = md.getCatalogTerm();
			if (cterm.length() > 0) 
				shouldCheckCatalogs = true;
			else {
				throw new SQLException(new StringBuffer("Looks like neither shemas nor catalogs are supported by ").append(md.getDatabaseProductName()).toString());
			}
		}

		// A catalog named sch, compared ignoring case, must be listed; otherwise the table is
		// reported missing without querying tables.
		if (shouldCheckCatalogs) {
			ResultSet cat = md.getCatalogs();
			while (cat.next()) {
				if (cat.getString(1).equalsIgnoreCase(sch)) {
					rs = md.getTables(sch, null, tn, null);
					cat.close();
					break;
				}
			}
			if (rs == null) {
				cat.close();
				return false;
			}
		} else {
			boolean oracle = (getProductType(con) == 3);
			// Type 3 names are uppercased before the lookup, and the uppercased names are also
			// used in the DROP below.
			if (oracle) {
				sch = sch.toUpperCase();
				tn = tn.toUpperCase();
			}

			rs = md.getTables(null, sch, tn, null);
		}

		boolean ret = rs.next();
		if (ret && !makeSureUpToDate) {
			// drop table

			Statement ps = con.createStatement();
			String dropCmd = new StringBuffer("drop table ").
			    append(sch).append(".").append(tn).toString();
			System.out.println(new StringBuffer("Executing: ").append(dropCmd).toString());
			ps.executeUpdate(dropCmd);
			ps.close();
		}

		rs.close();
		System.out.println(new StringBuffer("Table: ").append(sch).append(".").append(tn).append(" exists? - ").append(ret).append("; up to date? - ").append(makeSureUpToDate).toString());
		return ret && makeSureUpToDate;
	}

	/**
	 * Keeps the layout version in CACHE_SYS.METADATA_TABLE_VERSION. A missing table or row gets
	 * version 2 written and returns false; a stored value other than 2 is overwritten with 2 and
	 * returns false; only a stored 2 returns true. E.g. stored 1 is updated to 2 and the caller
	 * rebuilds its tables.
	 */
	private static boolean checkVersion(Connection con) throws SQLException {
		Statement ps = con.createStatement();

		boolean exists = tableExists(con, "CACHE_SYS", "METADATA_TABLE_VERSION", true);

		String cmd = new StringBuffer("CACHE_SYS.").append("METADATA_TABLE_VERSION").toString();
		ResultSet ts = null;
		if (!exists) {
			ps.executeUpdate(new StringBuffer("CREATE TABLE ").append(cmd)
			    .append(" (").append("VERSION").append(" INTEGER )").toString());
			ts = null;
		} else {
			ts = ps.executeQuery(new StringBuffer("SELECT VERSION FROM ").append(cmd).toString());
			if (!ts.next()) exists = false;
		}

		if (!exists) {
			ps.executeUpdate(new StringBuffer("INSERT into ").append(cmd)
			    .append(" values (").append(2).append(")").toString());

			ps.close();
			return false;
		}

		int ver = ts.getInt(1);
		ts.close();

		boolean upToDate = (ver == 2);

		if (!upToDate)
			ps.executeUpdate(new StringBuffer("UPDATE ").append(cmd).append(" set ").append("VERSION")
			    .append(" = ").append(2).toString());

		ps.close();
		return upToDate;
	}

	/**
	 * Introspects each class, exports DDL for all their tables in one call, then exports each
	 * class's child tables separately; it also sets mClasses and mMetadata for the later metadata
	 * import.
	 */
	public void exportDDL(String[] classes, String tablePrefix, String fileName, String header) throws CacheException {
		mClasses = classes;

		int size = classes.length;
		String[] schemaNames = new String[size];
		String[] tableNames = new String[size];
		mMetadata = new CacheClassIntrospector[size];
		CacheClassIntrospector cmd;

		CandidateKeyInfo candKey = null;

		for (int i = 0; i < size; i++) {
			cmd = new CacheClassIntrospector(mDB, classes[i], true);

			schemaNames[i] = cmd.getSchemaName();
			tableNames[i] = cmd.getSQLTableName();
			mMetadata[i] = cmd;

			// Only the first class whose best candidate key is an ID key supplies candKey; once it
			// is set, the remaining classes skip the check.
			if (candKey != null) continue;
			candKey = cmd.getBestCandidateKey();
			if (candKey == null || !candKey.isIdKey()) candKey = null;
		}

		try {
			mExport.exportDDL(schemaNames, tableNames, tablePrefix, fileName, header, candKey);
		} catch (SQLException sx) {
			throw new CacheException(sx, "Failed to export DDL");
		}

		for (int i = 0; i < size; i++) exportChildTables(mMetadata[i], header);
	}

	/**
	 * Each field marked as a child table gets its own export call, with the parent's schema as
	 * table prefix and the child table name as file name; a failure is rethrown as CacheException
	 * naming the child.
	 */
	private void exportChildTables(CacheClassMetadata md, String header) throws CacheException {
		CacheField[] flds = md.getFields();
		String schema = md.getSchemaName();
		String[] schemas = {
			schema
		};

		for (int i = 0; i < flds.length; i++) {
			if (flds[i].isChildTable()) {
				String tableName = flds[i].getChildTableMetadata().getName();
				String[] tables = {
					tableName
				};

				try {
					mExport.exportDDL(schemas, tables, schema, tableName, header, null);
				} catch (SQLException sx) {
					throw new CacheException(sx, new StringBuffer("Failed to export DDL for child table: ")
					    .append(schema).append(".").append(tableName).toString());
				}
			}
		}
	}

	public String[] getDDLForPrint() {
		return mExport.getDDLForPrint();
	}

	/**
	 * Three prepared statements against one table, an existence query, an UPDATE and an INSERT,
	 * used together as an upsert keyed by one column. init must succeed before insertUpdateRecord,
	 * and close must follow before init works again.
	 */
	protected static class Triplet {
		public PreparedStatement insert;
		public PreparedStatement update;
		public PreparedStatement exists;

		protected boolean open;

		/**
		 * For key k, value v and optional extra e on table T builds "INSERT INTO T(k, v, e) VALUES
		 * (?, ?, ?)", "UPDATE T set v = ? , e = ? WHERE k = ?" and "SELECT k FROM T WHERE k = ?";
		 * without e those parts are omitted. Returns false and changes nothing when already open.
		 */
		public boolean init(Connection con, String sch, String tableName, String keyField, String valueField, String extraValueField) throws SQLException {
			if (open) return false;

			String objectName = new StringBuffer(sch).append(".").append(tableName).toString();

			String ss = new StringBuffer("INSERT INTO ").append(objectName).
			    append("(").append(keyField).append(", ").append(valueField).toString();

			if (extraValueField != null)
				ss = new StringBuffer(ss).append(", ").append(extraValueField).toString();

			ss = new StringBuffer(ss).append(") VALUES (?, ?").toString();
			if (extraValueField != null)
				ss = new StringBuffer(ss).append(", ?").toString();

			insert = con.prepareStatement(new StringBuffer(ss).append(")").toString());

			ss = new StringBuffer("UPDATE ").append(objectName).
			    append(" set ").append(valueField).append(" = ? ").toString();
			if (extraValueField != null)
				ss = new StringBuffer(ss).append(", ").append(extraValueField).append(" = ? ").toString();

			update = con.prepareStatement(new StringBuffer(ss).append("WHERE ").append(keyField).append(" = ?").toString());

			exists = con.prepareStatement(new StringBuffer("SELECT ").append(keyField).
			    append(" FROM ").append(objectName).append(" WHERE ").append(keyField).append(" = ?").toString());

			open = true;
			return true;
		}

		/** update or insert the record for the given key */
		private void insertUpdateRecord(String classlName, Object blob, Object sequenceName) throws SQLException {
			// Parameter order follows init: for the update the value, then the extra value when
			// non-null, then the key in WHERE; for the insert the key, value and extra value.
			exists.setString(1, classlName);

			ResultSet ts = exists.executeQuery();
			boolean ret = ts.next();
			ts.close();

			if (ret) {
				int i = 1;
				update.setObject(i++, blob);
				if (sequenceName != null) update.setObject(i++, sequenceName);
				update.setString(i++, classlName);

				System.out.println("Updating metadata for class: " + classlName);
				// Anything other than exactly one affected row is treated as failure.
				if (update.executeUpdate() != 1) {
					throw new SQLException("Error updating metadata for class " + classlName);
				}
			} else {
				insert.setString(1, classlName);
				insert.setObject(2, blob);
				if (sequenceName != null) insert.setObject(3, sequenceName);

				System.out.println("Inserting metadata for class: " + classlName);
				if (insert.executeUpdate() != 1) {
					throw new SQLException("Error inserting metadata for class " + classlName);
				}
			}
		}

		/**
		 * Resetting open lets init prepare fresh statements on the next import.
		 */
		public void close() throws SQLException {
			insert.close();
			update.close();
			exists.close();

			open = false;
		}
	}
}
