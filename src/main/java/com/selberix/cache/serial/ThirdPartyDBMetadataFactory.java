/*
 * Loads serialized class metadata, sequence names and view-to-base-table mappings from the
 * CACHE_SYS tables over one JDBC connection. Five prepared statements are created once in the
 * constructor and reused on every call, so call close only after the last lookup. The
 * getSerialInfo overloads bind a single name, read the first column of the first row as bytes, and
 * return null when no row matches. getJavaClassDef builds on them to turn those bytes into a
 * JavaClassDef through JavaClassDef.open, and reports SQL failures or missing rows as
 * CacheException.
 */
package com.selberix.cache.serial;

import com.selberix.cache.SysDatabase;
import com.selberix.cache.metadata.ProtoMetadataFactory;
import com.selberix.cache.util.ConnectionAnalyzer;
import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.objects.CacheException;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ThirdPartyDBMetadataFactory extends SerialMetadataFactory implements ProtoMetadataFactory {
	private PreparedStatement mSysStatement = null;
	private PreparedStatement mGenStatement = null;
	private PreparedStatement mTblStatement = null;
	private PreparedStatement mSeqStatement = null;
	private PreparedStatement mViewMapStatement = null;
	/**
	 * Product code from ConnectionAnalyzer.getProductType; getSerialInfo reads it to choose
	 * between a BLOB read and a plain byte read.
	 */
	int mProducType = 0;

	private static final String SYS_STATEMENT = "SELECT CLASS_METADATA FROM CACHE_SYS.LG_CLASSES "
			+ "WHERE CLASS_NAME = ?";
	private static final String GEN_STATEMENT = "SELECT CLASS_METADATA FROM CACHE_SYS.METADATA "
			+ "WHERE CLASS_NAME = ?";

	private static final String MD_BY_TABLE_STATEMENT = "SELECT CLASS_METADATA FROM CACHE_SYS.METADATA "
			+ "WHERE TABLE_NAME = ?";

	private static final String SEQ_STATEMENT = "SELECT CLASS_SEQUENCE FROM CACHE_SYS.METADATA "
			+ "WHERE CLASS_NAME = ?";

	/**
	 * Never prepared here; its two parameters match on the Java class name or, for rows with no
	 * Java name, on the class name, and getCacheClassForJavaClassSQL hands it out.
	 */
	private static final String CLASS_STATEMENT = "SELECT CLASS_NAME FROM CACHE_SYS.METADATA "
			+ "WHERE CLASS_JAVA_NAME = ? "
			+ " OR (CLASS_JAVA_NAME IS NULL AND CLASS_NAME = ?" + " )";

	private static final String VIEW_STATEMENT = "SELECT CLASS_BASE_TABLE FROM CACHE_SYS.HIERARCHY "
			+ "WHERE CLASS_VIEW = ?";

	public ThirdPartyDBMetadataFactory(SysDatabase db, Connection con)
			throws SQLException {
		super(db);

		mSysStatement = con.prepareStatement(SYS_STATEMENT);
		mGenStatement = con.prepareStatement(GEN_STATEMENT);
		mTblStatement = con.prepareStatement(MD_BY_TABLE_STATEMENT);
		mSeqStatement = con.prepareStatement(SEQ_STATEMENT);
		mViewMapStatement = con.prepareStatement(VIEW_STATEMENT);

		// Detected once, so the read strategy stays fixed for the life of the instance.
		mProducType = ConnectionAnalyzer.getProductType(con);
	}

	public byte[] getSerialInfo(String cName) throws SQLException {
		return getSerialInfo(cName, true);
	}

	public byte[] getStaticDictionary() throws SQLException {
		return getSerialInfo("%Compiler.LG.StaticDictionary", true);

	}

	public void close() {
		try {
			mSysStatement.close();
			mGenStatement.close();
			mTblStatement.close();
			mSeqStatement.close();
			mViewMapStatement.close();
		} catch (SQLException ignore) {
		}
	}

	public int getMDVersion() throws SQLException {
		byte[] ver = getSerialInfo("%Compiler.LG.___VERSION", true);
		// The stored bytes are decoded with the platform default charset and parsed as a decimal
		// int; a non-numeric value throws NumberFormatException.
		return Integer.parseInt(new String(ver));
	}

	public byte[] getSerialInfo(String cName, boolean isSystem)
			throws SQLException {
		// true queries LG_CLASSES, false queries METADATA, both keyed by CLASS_NAME.
		return getSerialInfo(cName, isSystem ? mSysStatement : mGenStatement);
	}

	public byte[] getSerialInfo(String name, PreparedStatement st)
			throws SQLException {
		// Rebinding the shared statement replaces the previous call's parameter; only the first
		// row is read and further matches are ignored.
		st.setString(1, name);
		ResultSet rs = st.executeQuery();
		byte[] result = null;

		try {
			if (rs.next()) {

				// product type 3 is Oracle, which hands the metadata back as a BLOB
				if (mProducType == 3) {
					// BLOB positions start at 1, and the length is cast to int; a null BLOB leaves
					// result null, the same as no row.
					Blob blbResult = rs.getBlob(1);
					if (blbResult != null)
						result = blbResult.getBytes(1, (int) blbResult.length());
				} else
					result = rs.getBytes(1);
			}

		} finally {
			// Only the result set is closed; the statement stays open for the next lookup.
			rs.close();
		}

		return result;
	}

	public JavaClassDef getJavaClassDefByTable(String tblName)
			throws CacheException {
		return getJavaClassDef(tblName, mTblStatement);
	}

	public JavaClassDef getJavaClassDef(String clsName) throws CacheException {
		return getJavaClassDef(clsName, mGenStatement);
	}

	public JavaClassDef getJavaClassDef(String clsName, PreparedStatement st)
			throws CacheException {
		byte[] raw = null;

		try {
			raw = getSerialInfo(clsName, st);
		} catch (SQLException e) {
			throw new CacheException(e, "Failed to get metadata for cache class: "
					+ clsName);
		}

		// Null covers both a missing row and a null metadata column.
		if (raw == null)
			throw new CacheException("Metadata for cache class: " + clsName + " not found");

		// mDB comes from the superclass.
		return (JavaClassDef) JavaClassDef.open(mDB, raw);
	}

	/**
	 * Returns null when the view has no row in HIERARCHY.
	 */
	public String getBaseTable(String viewName) throws SQLException {
		mViewMapStatement.setString(1, viewName);
		ResultSet rs = mViewMapStatement.executeQuery();
		String base = null;
		try {
			if (rs.next())
				base = rs.getString(1);
		} finally {
			rs.close();
		}
		return base;
	}

	/**
	 * Returns null when the class has no METADATA row or a null sequence column.
	 */
	public String getSequenceName(String cName) throws SQLException {
		mSeqStatement.setString(1, cName);
		ResultSet rs = mSeqStatement.executeQuery();
		String base = null;
		try {
			if (rs.next())
				base = rs.getString(1);
		} finally {
			rs.close();
		}
		return base;
	}

	public static String getCacheClassForJavaClassSQL() {
		return CLASS_STATEMENT;
	}
}
