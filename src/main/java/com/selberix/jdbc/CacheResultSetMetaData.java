/*
 * Answers ResultSetMetaData queries from a copy of the statement's column descriptions, taken when
 * the object is built, plus the statement's concurrency and the connection's catalog. Each
 * per-column method first checks the 1-based index through column(i), so a bad index raises
 * SQLException S1002 even where the answer does not depend on the column. The list is copied, so a
 * later execution that gives the statement a new column list leaves metadata already handed out
 * unchanged.
 */
package com.selberix.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

// The columns of a result set as the server described them in the reply to EXECUTE.

public class CacheResultSetMetaData implements ResultSetMetaData {

  /**
   * Shallow copy of the statement's Column list; element 0 describes column 1.
   */
  private ArrayList columns;
  /**
   * Fixed at construction from the statement's concurrency; isReadOnly and isWritable give the
   * same answer for every column.
   */
  private boolean updatable;
  /**
   * Read once from the connection and reported for every column alike.
   */
  private String catalog;

  CacheResultSetMetaData(CacheStatement statement) throws SQLException {
    columns = new ArrayList(statement.columns);
    updatable = statement.resultSetConcurrency == ResultSet.CONCUR_UPDATABLE;
    catalog = statement.connection.getCatalog();
  }

  private CacheStatement.Column column(int i) throws SQLException {
    // Valid range is 1 to getColumnCount(); with zero columns every index fails. Example: with 3
    // columns, i=4 throws and i=3 reads element 2.
    if (i < 1 || i > columns.size()) throw new SQLException("Invalid column number", "S1002", 463);
    return (CacheStatement.Column) columns.get(i - 1);
  }

  public int getColumnCount() throws SQLException {
    return columns.size();
  }

  public boolean isAutoIncrement(int i) throws SQLException {
    // Called only for its index check; the column itself is not used.
    column(i);
    return false;
  }

  public boolean isCaseSensitive(int i) throws SQLException {
    int t = column(i).type;
    // Only the four character types count as case sensitive; numbers, dates and binary give false.
    return t == Types.VARCHAR || t == Types.CHAR || t == Types.LONGVARCHAR || t == Types.CLOB;
  }

  public boolean isSearchable(int i) throws SQLException {
    // Only CLOB columns are reported as not searchable.
    return column(i).type != Types.CLOB;
  }

  public boolean isCurrency(int i) throws SQLException {
    column(i);
    return false;
  }

  public int isNullable(int i) throws SQLException {
    return column(i).nullable;
  }

  public boolean isSigned(int i) throws SQLException {
    switch (column(i).type) {
    // Only these numeric types are signed; BIT, BOOLEAN, dates, strings and binary fall to false.
    case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: case Types.BIGINT: case Types.DOUBLE:
    case Types.FLOAT: case Types.REAL: case Types.DECIMAL: case Types.NUMERIC:
      return true;
    default:
      return false;
    }
  }

  public int getColumnDisplaySize(int i) throws SQLException {
    // Display size reuses the server's precision value, the same number getPrecision returns.
    return column(i).precision;
  }

  public String getColumnLabel(int i) throws SQLException {
    return column(i).label;
  }

  public String getColumnName(int i) throws SQLException {
    return column(i).name;
  }

  public String getSchemaName(int i) throws SQLException {
    return column(i).schema;
  }

  public int getPrecision(int i) throws SQLException {
    return column(i).precision;
  }

  public int getScale(int i) throws SQLException {
    return column(i).scale;
  }

  public String getTableName(int i) throws SQLException {
    return column(i).table;
  }

  public String getCatalogName(int i) throws SQLException {
    column(i);
    return catalog;
  }

  public int getColumnType(int i) throws SQLException {
    return column(i).type;
  }

  public String getColumnTypeName(int i) throws SQLException {
    return column(i).typeName;
  }

  public boolean isReadOnly(int i) throws SQLException {
    column(i);
    return !updatable;
  }

  public boolean isWritable(int i) throws SQLException {
    column(i);
    return updatable;
  }

  public boolean isDefinitelyWritable(int i) throws SQLException {
    // Same answer as isWritable: true only for a CONCUR_UPDATABLE statement.
    return isWritable(i);
  }

  public String getColumnClassName(int i) throws SQLException {
    switch (column(i).type) {
    case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return "java.lang.Integer";
    case Types.BIGINT: return "java.lang.Long";
    case Types.DOUBLE: case Types.FLOAT: return "java.lang.Double";
    case Types.REAL: return "java.lang.Float";
    case Types.BOOLEAN: case Types.BIT: return "java.lang.Boolean";
    case Types.DECIMAL: case Types.NUMERIC: return "java.math.BigDecimal";
    case Types.DATE: return "java.sql.Date";
    case Types.TIME: return "java.sql.Time";
    case Types.TIMESTAMP: return "java.sql.Timestamp";
    // Binary types give the JVM name of byte[]; any type not listed, including VARCHAR and unknown
    // codes, falls to String.
    case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return "[B";
    case Types.CLOB: return "java.sql.Clob";
    case Types.BLOB: return "java.sql.Blob";
    default: return "java.lang.String";
    }
  }

  public boolean isWrapperFor(Class iface) throws SQLException {
    // Only this object itself matches; it wraps no delegate.
    return iface.isInstance(this);
  }

  public Object unwrap(Class iface) throws SQLException {
    if (iface.isInstance(this)) return this;
    throw new SQLException("Receiver not a wrapper");
  }
}
