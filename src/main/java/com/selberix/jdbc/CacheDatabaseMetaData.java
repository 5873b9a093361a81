/*
 * Answers JDBC metadata questions for one CacheConnection, partly from local state and partly by
 * round trips to the server. Fixed facts need no traffic: the URL and user given at construction,
 * the driver name and version, the JDBC level and the row-id lifetime. Single-value questions go
 * through ask, which builds one message on the connection, encodes the arguments with
 * writeArguments and reads the reply. Questions whose answer is a table go through query, which
 * runs the request on a new statement. Nothing is cached, so each call of a server-backed method
 * costs one round trip.
 */
package com.selberix.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * The metadata of a connection. What the driver knows itself it answers; every other question goes
 * to the server as a METADATA message naming the method, with its arguments (each a kind: 0 null,
 * 1 string, 2 int, 3 boolean, 4 string array, 5 int array; then the value). The server answers a
 * value (booleans as 1 or 0), or a result set as it answers EXECUTE.
 */
public class CacheDatabaseMetaData implements DatabaseMetaData {

  /**
   * Shared empty argument list for the questions that take no parameters. writeArguments then
   * writes only a count of 0, and since the array has no elements, every call can reuse it.
   */
  private static final Object[] NONE = new Object[0];

  /**
   * The connection whose server answers the questions. ask locks on its messageCount,
   * getConnection returns it, and isReadOnly delegates to it.
   */
  private CacheConnection connection;
  /**
   * Kept as given at construction and returned by getURL without any server call.
   */
  private String url;
  /**
   * Kept as given at construction and returned by getUserName without any server call.
   */
  private String user;

  /**
   * Stores the three values only; no message is sent until the first server-backed question.
   */
  CacheDatabaseMetaData(CacheConnection connection, String url, String user) {
    this.connection = connection;
    this.url = url;
    this.user = user;
  }

  /**
   * Writes the argument count, then for each argument a kind tag followed by its value, in array
   * order. For example {"T", null, Integer 3} writes 3, then 1 and "T", then 0, then 2 and 3. It
   * is static and uses no instance state.
   */
  static void writeArguments(SysList w, Object[] args) {
    w.set(args.length);
    for (int i = 0; i < args.length; i++) {
      Object a = args[i];
      // Checked first, so a null of any declared type, such as a null String[] filter, is sent as
      // kind 0 with no value. Without this test, a null would fall through to the int[] branch and
      // fail when its length is read.
      if (a == null) {
        w.set(0);
      } else if (a instanceof String) {
        w.set(1);
        w.set((String) a);
      } else if (a instanceof Integer) {
        w.set(2);
        w.set(((Integer) a).intValue());
      } else if (a instanceof Boolean) {
        // Booleans travel as the int 1 or 0, the same encoding the server uses for its boolean
        // answers.
        w.set(3);
        w.set(((Boolean) a).booleanValue() ? 1 : 0);
      } else if (a instanceof String[]) {
        String[] s = (String[]) a;
        w.set(4);
        w.set(s.length);
        for (int k = 0; k < s.length; k++) w.set(s[k]);
      } else {
        int[] n = (int[]) a;
        w.set(5);
        w.set(n.length);
        for (int k = 0; k < n.length; k++) w.set(n[k]);
      }
    }
  }

  /**
   * Sends one METADATA request and returns the reply list, from which the caller reads a single
   * value with getInt or getString. Beginning the message, writing the name and arguments, sending
   * and reading all happen while holding the lock on connection.messageCount. So another thread
   * that synchronizes on that object cannot start its own message between these steps or take this
   * reply.
   */
  private SysList ask(String method, Object[] args) throws SQLException {
    synchronized (connection.messageCount) {
      SysList w = connection.beginMessage(0, CacheConnection.METADATA);
      // The method name goes before the argument count. Overloads such as supportsConvert and
      // getSchemas share a name, so the server can tell them apart only by that count.
      w.set(method);
      writeArguments(w, args);
      return connection.sendAndRead(0);
    }
  }

  // The rows come on a statement of their own, closed with the result set.
  private ResultSet query(String method, Object[] args) throws SQLException {
    // Forward-only and read-only, so the returned rows can be read once, from first to last, and
    // not changed.
    CacheStatement statement = new CacheStatement(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    // Set before the request runs, so it already applies to the result set that metadata returns.
    statement.closeOnCompletion();
    // Hands the method name and argument array to the statement, which returns the server's rows
    // as a result set.
    return statement.metadata(method, args);
  }

  /**
   * Local answer, fixed at construction.
   */
  public String getURL() throws SQLException {
    return url;
  }

  /**
   * Local answer, fixed at construction; the server is not asked who the user is.
   */
  public String getUserName() throws SQLException {
    return user;
  }

  /**
   * Delegates to the connection, so the answer follows the connection's current setting rather
   * than a value held here.
   */
  public boolean isReadOnly() throws SQLException {
    return connection.isReadOnly();
  }

  /**
   * The driver's class name, com.selberix.jdbc.CacheDriver, answered locally.
   */
  public String getDriverName() throws SQLException {
    return CacheDriver.class.getName();
  }

  /**
   * Joins the two numbers with a dot and no padding: a major of 2 and a minor of 10 give "2.10".
   */
  public String getDriverVersion() throws SQLException {
    return getDriverMajorVersion() + "." + getDriverMinorVersion();
  }

  /**
   * Asks a new CacheDriver instance on each call instead of keeping a copy of the number.
   */
  public int getDriverMajorVersion() {
    return new CacheDriver().getMajorVersion();
  }

  public int getDriverMinorVersion() {
    return new CacheDriver().getMinorVersion();
  }

  // The JDBC version of the interfaces the driver implements.
  public int getJDBCMajorVersion() throws SQLException {
    // Together with getJDBCMinorVersion this reports 4.2, a constant that is never asked of the
    // server.
    return 4;
  }

  public int getJDBCMinorVersion() throws SQLException {
    return 2;
  }

  /**
   * The connection object passed to the constructor, not a new one.
   */
  public Connection getConnection() throws SQLException {
    return connection;
  }

  /**
   * Fixed answer; the driver does not ask the server about row ids.
   */
  public RowIdLifetime getRowIdLifetime() throws SQLException {
    return RowIdLifetime.ROWID_UNSUPPORTED;
  }

  /**
   * True only when this object itself is an instance of iface, since it wraps no other object.
   */
  public boolean isWrapperFor(Class iface) throws SQLException {
    return iface.isInstance(this);
  }

  /**
   * Returns this object when it is an instance of iface and otherwise throws; there is no inner
   * object to unwrap to.
   */
  public Object unwrap(Class iface) throws SQLException {
    if (iface.isInstance(this)) return this;
    throw new SQLException("Receiver not a wrapper");
  }

  // Asked of the server.
  public boolean allProceduresAreCallable() throws SQLException { return ask("allProceduresAreCallable", NONE).getInt() == 1; }
  /**
   * Each boolean question reads one int from the reply and treats exactly 1 as true, so 0 and any
   * other value give false. Every call sends a new message.
   */
  public boolean allTablesAreSelectable() throws SQLException { return ask("allTablesAreSelectable", NONE).getInt() == 1; }
  public boolean nullsAreSortedHigh() throws SQLException { return ask("nullsAreSortedHigh", NONE).getInt() == 1; }
  public boolean nullsAreSortedLow() throws SQLException { return ask("nullsAreSortedLow", NONE).getInt() == 1; }
  public boolean nullsAreSortedAtStart() throws SQLException { return ask("nullsAreSortedAtStart", NONE).getInt() == 1; }
  public boolean nullsAreSortedAtEnd() throws SQLException { return ask("nullsAreSortedAtEnd", NONE).getInt() == 1; }
  /**
   * String answers are read with getString and returned exactly as the server sent them.
   */
  public String getDatabaseProductName() throws SQLException { return ask("getDatabaseProductName", NONE).getString(); }
  public String getDatabaseProductVersion() throws SQLException { return ask("getDatabaseProductVersion", NONE).getString(); }
  public boolean usesLocalFiles() throws SQLException { return ask("usesLocalFiles", NONE).getInt() == 1; }
  public boolean usesLocalFilePerTable() throws SQLException { return ask("usesLocalFilePerTable", NONE).getInt() == 1; }
  public boolean supportsMixedCaseIdentifiers() throws SQLException { return ask("supportsMixedCaseIdentifiers", NONE).getInt() == 1; }
  public boolean storesUpperCaseIdentifiers() throws SQLException { return ask("storesUpperCaseIdentifiers", NONE).getInt() == 1; }
  public boolean storesLowerCaseIdentifiers() throws SQLException { return ask("storesLowerCaseIdentifiers", NONE).getInt() == 1; }
  public boolean storesMixedCaseIdentifiers() throws SQLException { return ask("storesMixedCaseIdentifiers", NONE).getInt() == 1; }
  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return ask("supportsMixedCaseQuotedIdentifiers", NONE).getInt() == 1; }
  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return ask("storesUpperCaseQuotedIdentifiers", NONE).getInt() == 1; }
  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return ask("storesLowerCaseQuotedIdentifiers", NONE).getInt() == 1; }
  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return ask("storesMixedCaseQuotedIdentifiers", NONE).getInt() == 1; }
  public String getIdentifierQuoteString() throws SQLException { return ask("getIdentifierQuoteString", NONE).getString(); }
  /**
   * Returned as one string; no splitting or parsing happens here.
   */
  public String getSQLKeywords() throws SQLException { return ask("getSQLKeywords", NONE).getString(); }
  public String getNumericFunctions() throws SQLException { return ask("getNumericFunctions", NONE).getString(); }
  public String getStringFunctions() throws SQLException { return ask("getStringFunctions", NONE).getString(); }
  public String getSystemFunctions() throws SQLException { return ask("getSystemFunctions", NONE).getString(); }
  public String getTimeDateFunctions() throws SQLException { return ask("getTimeDateFunctions", NONE).getString(); }
  public String getSearchStringEscape() throws SQLException { return ask("getSearchStringEscape", NONE).getString(); }
  public String getExtraNameCharacters() throws SQLException { return ask("getExtraNameCharacters", NONE).getString(); }
  public boolean supportsAlterTableWithAddColumn() throws SQLException { return ask("supportsAlterTableWithAddColumn", NONE).getInt() == 1; }
  public boolean supportsAlterTableWithDropColumn() throws SQLException { return ask("supportsAlterTableWithDropColumn", NONE).getInt() == 1; }
  public boolean supportsColumnAliasing() throws SQLException { return ask("supportsColumnAliasing", NONE).getInt() == 1; }
  public boolean nullPlusNonNullIsNull() throws SQLException { return ask("nullPlusNonNullIsNull", NONE).getInt() == 1; }
  public boolean supportsConvert() throws SQLException { return ask("supportsConvert", NONE).getInt() == 1; }
  /**
   * Shares its method name with the no-argument supportsConvert, so the server can tell them apart
   * only by the argument count of 0 or 2. The two type codes go as kind 2 ints in the order given.
   */
  public boolean supportsConvert(int a0, int a1) throws SQLException { return ask("supportsConvert", new Object[] {new Integer(a0), new Integer(a1)}).getInt() == 1; }
  public boolean supportsTableCorrelationNames() throws SQLException { return ask("supportsTableCorrelationNames", NONE).getInt() == 1; }
  public boolean supportsDifferentTableCorrelationNames() throws SQLException { return ask("supportsDifferentTableCorrelationNames", NONE).getInt() == 1; }
  public boolean supportsExpressionsInOrderBy() throws SQLException { return ask("supportsExpressionsInOrderBy", NONE).getInt() == 1; }
  public boolean supportsOrderByUnrelated() throws SQLException { return ask("supportsOrderByUnrelated", NONE).getInt() == 1; }
  public boolean supportsGroupBy() throws SQLException { return ask("supportsGroupBy", NONE).getInt() == 1; }
  public boolean supportsGroupByUnrelated() throws SQLException { return ask("supportsGroupByUnrelated", NONE).getInt() == 1; }
  public boolean supportsGroupByBeyondSelect() throws SQLException { return ask("supportsGroupByBeyondSelect", NONE).getInt() == 1; }
  public boolean supportsLikeEscapeClause() throws SQLException { return ask("supportsLikeEscapeClause", NONE).getInt() == 1; }
  public boolean supportsMultipleResultSets() throws SQLException { return ask("supportsMultipleResultSets", NONE).getInt() == 1; }
  public boolean supportsMultipleTransactions() throws SQLException { return ask("supportsMultipleTransactions", NONE).getInt() == 1; }
  public boolean supportsNonNullableColumns() throws SQLException { return ask("supportsNonNullableColumns", NONE).getInt() == 1; }
  public boolean supportsMinimumSQLGrammar() throws SQLException { return ask("supportsMinimumSQLGrammar", NONE).getInt() == 1; }
  public boolean supportsCoreSQLGrammar() throws SQLException { return ask("supportsCoreSQLGrammar", NONE).getInt() == 1; }
  public boolean supportsExtendedSQLGrammar() throws SQLException { return ask("supportsExtendedSQLGrammar", NONE).getInt() == 1; }
  public boolean supportsANSI92EntryLevelSQL() throws SQLException { return ask("supportsANSI92EntryLevelSQL", NONE).getInt() == 1; }
  public boolean supportsANSI92IntermediateSQL() throws SQLException { return ask("supportsANSI92IntermediateSQL", NONE).getInt() == 1; }
  public boolean supportsANSI92FullSQL() throws SQLException { return ask("supportsANSI92FullSQL", NONE).getInt() == 1; }
  public boolean supportsIntegrityEnhancementFacility() throws SQLException { return ask("supportsIntegrityEnhancementFacility", NONE).getInt() == 1; }
  public boolean supportsOuterJoins() throws SQLException { return ask("supportsOuterJoins", NONE).getInt() == 1; }
  public boolean supportsFullOuterJoins() throws SQLException { return ask("supportsFullOuterJoins", NONE).getInt() == 1; }
  public boolean supportsLimitedOuterJoins() throws SQLException { return ask("supportsLimitedOuterJoins", NONE).getInt() == 1; }
  public String getSchemaTerm() throws SQLException { return ask("getSchemaTerm", NONE).getString(); }
  public String getProcedureTerm() throws SQLException { return ask("getProcedureTerm", NONE).getString(); }
  public String getCatalogTerm() throws SQLException { return ask("getCatalogTerm", NONE).getString(); }
  public boolean isCatalogAtStart() throws SQLException { return ask("isCatalogAtStart", NONE).getInt() == 1; }
  public String getCatalogSeparator() throws SQLException { return ask("getCatalogSeparator", NONE).getString(); }
  public boolean supportsSchemasInDataManipulation() throws SQLException { return ask("supportsSchemasInDataManipulation", NONE).getInt() == 1; }
  public boolean supportsSchemasInProcedureCalls() throws SQLException { return ask("supportsSchemasInProcedureCalls", NONE).getInt() == 1; }
  public boolean supportsSchemasInTableDefinitions() throws SQLException { return ask("supportsSchemasInTableDefinitions", NONE).getInt() == 1; }
  public boolean supportsSchemasInIndexDefinitions() throws SQLException { return ask("supportsSchemasInIndexDefinitions", NONE).getInt() == 1; }
  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return ask("supportsSchemasInPrivilegeDefinitions", NONE).getInt() == 1; }
  public boolean supportsCatalogsInDataManipulation() throws SQLException { return ask("supportsCatalogsInDataManipulation", NONE).getInt() == 1; }
  public boolean supportsCatalogsInProcedureCalls() throws SQLException { return ask("supportsCatalogsInProcedureCalls", NONE).getInt() == 1; }
  public boolean supportsCatalogsInTableDefinitions() throws SQLException { return ask("supportsCatalogsInTableDefinitions", NONE).getInt() == 1; }
  public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return ask("supportsCatalogsInIndexDefinitions", NONE).getInt() == 1; }
  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return ask("supportsCatalogsInPrivilegeDefinitions", NONE).getInt() == 1; }
  public boolean supportsPositionedDelete() throws SQLException { return ask("supportsPositionedDelete", NONE).getInt() == 1; }
  public boolean supportsPositionedUpdate() throws SQLException { return ask("supportsPositionedUpdate", NONE).getInt() == 1; }
  public boolean supportsSelectForUpdate() throws SQLException { return ask("supportsSelectForUpdate", NONE).getInt() == 1; }
  public boolean supportsStoredProcedures() throws SQLException { return ask("supportsStoredProcedures", NONE).getInt() == 1; }
  public boolean supportsSubqueriesInComparisons() throws SQLException { return ask("supportsSubqueriesInComparisons", NONE).getInt() == 1; }
  public boolean supportsSubqueriesInExists() throws SQLException { return ask("supportsSubqueriesInExists", NONE).getInt() == 1; }
  public boolean supportsSubqueriesInIns() throws SQLException { return ask("supportsSubqueriesInIns", NONE).getInt() == 1; }
  public boolean supportsSubqueriesInQuantifieds() throws SQLException { return ask("supportsSubqueriesInQuantifieds", NONE).getInt() == 1; }
  public boolean supportsCorrelatedSubqueries() throws SQLException { return ask("supportsCorrelatedSubqueries", NONE).getInt() == 1; }
  public boolean supportsUnion() throws SQLException { return ask("supportsUnion", NONE).getInt() == 1; }
  public boolean supportsUnionAll() throws SQLException { return ask("supportsUnionAll", NONE).getInt() == 1; }
  public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return ask("supportsOpenCursorsAcrossCommit", NONE).getInt() == 1; }
  public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return ask("supportsOpenCursorsAcrossRollback", NONE).getInt() == 1; }
  public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return ask("supportsOpenStatementsAcrossCommit", NONE).getInt() == 1; }
  public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return ask("supportsOpenStatementsAcrossRollback", NONE).getInt() == 1; }
  /**
   * Numeric answers are read as one int and returned unchanged, with no range check.
   */
  public int getMaxBinaryLiteralLength() throws SQLException { return ask("getMaxBinaryLiteralLength", NONE).getInt(); }
  public int getMaxCharLiteralLength() throws SQLException { return ask("getMaxCharLiteralLength", NONE).getInt(); }
  public int getMaxColumnNameLength() throws SQLException { return ask("getMaxColumnNameLength", NONE).getInt(); }
  public int getMaxColumnsInGroupBy() throws SQLException { return ask("getMaxColumnsInGroupBy", NONE).getInt(); }
  public int getMaxColumnsInIndex() throws SQLException { return ask("getMaxColumnsInIndex", NONE).getInt(); }
  public int getMaxColumnsInOrderBy() throws SQLException { return ask("getMaxColumnsInOrderBy", NONE).getInt(); }
  public int getMaxColumnsInSelect() throws SQLException { return ask("getMaxColumnsInSelect", NONE).getInt(); }
  public int getMaxColumnsInTable() throws SQLException { return ask("getMaxColumnsInTable", NONE).getInt(); }
  public int getMaxConnections() throws SQLException { return ask("getMaxConnections", NONE).getInt(); }
  public int getMaxCursorNameLength() throws SQLException { return ask("getMaxCursorNameLength", NONE).getInt(); }
  public int getMaxIndexLength() throws SQLException { return ask("getMaxIndexLength", NONE).getInt(); }
  public int getMaxSchemaNameLength() throws SQLException { return ask("getMaxSchemaNameLength", NONE).getInt(); }
  public int getMaxProcedureNameLength() throws SQLException { return ask("getMaxProcedureNameLength", NONE).getInt(); }
  public int getMaxCatalogNameLength() throws SQLException { return ask("getMaxCatalogNameLength", NONE).getInt(); }
  public int getMaxRowSize() throws SQLException { return ask("getMaxRowSize", NONE).getInt(); }
  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return ask("doesMaxRowSizeIncludeBlobs", NONE).getInt() == 1; }
  public int getMaxStatementLength() throws SQLException { return ask("getMaxStatementLength", NONE).getInt(); }
  public int getMaxStatements() throws SQLException { return ask("getMaxStatements", NONE).getInt(); }
  public int getMaxTableNameLength() throws SQLException { return ask("getMaxTableNameLength", NONE).getInt(); }
  public int getMaxTablesInSelect() throws SQLException { return ask("getMaxTablesInSelect", NONE).getInt(); }
  public int getMaxUserNameLength() throws SQLException { return ask("getMaxUserNameLength", NONE).getInt(); }
  /**
   * The isolation level comes back as the server's int; it is not checked against the Connection
   * constants.
   */
  public int getDefaultTransactionIsolation() throws SQLException { return ask("getDefaultTransactionIsolation", NONE).getInt(); }
  public boolean supportsTransactions() throws SQLException { return ask("supportsTransactions", NONE).getInt() == 1; }
  /**
   * The level is sent as a kind 2 argument, and the reply follows the same rule that only 1 means
   * true.
   */
  public boolean supportsTransactionIsolationLevel(int a0) throws SQLException { return ask("supportsTransactionIsolationLevel", new Object[] {new Integer(a0)}).getInt() == 1; }
  public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return ask("supportsDataDefinitionAndDataManipulationTransactions", NONE).getInt() == 1; }
  public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return ask("supportsDataManipulationTransactionsOnly", NONE).getInt() == 1; }
  public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return ask("dataDefinitionCausesTransactionCommit", NONE).getInt() == 1; }
  public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return ask("dataDefinitionIgnoredInTransactions", NONE).getInt() == 1; }
  /**
   * Table-valued questions go through query. Their String parameters, including null patterns, are
   * passed as given, and each null is sent as kind 0.
   */
  public ResultSet getProcedures(String a0, String a1, String a2) throws SQLException { return query("getProcedures", new Object[] {a0, a1, a2}); }
  public ResultSet getProcedureColumns(String a0, String a1, String a2, String a3) throws SQLException { return query("getProcedureColumns", new Object[] {a0, a1, a2, a3}); }
  /**
   * The table-type filter is sent as a kind 4 string array, or as kind 0 when the caller passes
   * null.
   */
  public ResultSet getTables(String a0, String a1, String a2, String[] a3) throws SQLException { return query("getTables", new Object[] {a0, a1, a2, a3}); }
  /**
   * Same method name as the two-argument getSchemas; the server can tell them apart only by the
   * argument count of 0 or 2.
   */
  public ResultSet getSchemas() throws SQLException { return query("getSchemas", NONE); }
  public ResultSet getCatalogs() throws SQLException { return query("getCatalogs", NONE); }
  public ResultSet getTableTypes() throws SQLException { return query("getTableTypes", NONE); }
  public ResultSet getColumns(String a0, String a1, String a2, String a3) throws SQLException { return query("getColumns", new Object[] {a0, a1, a2, a3}); }
  public ResultSet getColumnPrivileges(String a0, String a1, String a2, String a3) throws SQLException { return query("getColumnPrivileges", new Object[] {a0, a1, a2, a3}); }
  public ResultSet getTablePrivileges(String a0, String a1, String a2) throws SQLException { return query("getTablePrivileges", new Object[] {a0, a1, a2}); }
  /**
   * The scope becomes a kind 2 int and nullable becomes a kind 3 value of 1 or 0. For example,
   * scope 1 with nullable true ends the argument list with 2, 1, 3, 1.
   */
  public ResultSet getBestRowIdentifier(String a0, String a1, String a2, int a3, boolean a4) throws SQLException { return query("getBestRowIdentifier", new Object[] {a0, a1, a2, new Integer(a3), Boolean.valueOf(a4)}); }
  public ResultSet getVersionColumns(String a0, String a1, String a2) throws SQLException { return query("getVersionColumns", new Object[] {a0, a1, a2}); }
  public ResultSet getPrimaryKeys(String a0, String a1, String a2) throws SQLException { return query("getPrimaryKeys", new Object[] {a0, a1, a2}); }
  public ResultSet getImportedKeys(String a0, String a1, String a2) throws SQLException { return query("getImportedKeys", new Object[] {a0, a1, a2}); }
  public ResultSet getExportedKeys(String a0, String a1, String a2) throws SQLException { return query("getExportedKeys", new Object[] {a0, a1, a2}); }
  public ResultSet getCrossReference(String a0, String a1, String a2, String a3, String a4, String a5) throws SQLException { return query("getCrossReference", new Object[] {a0, a1, a2, a3, a4, a5}); }
  public ResultSet getTypeInfo() throws SQLException { return query("getTypeInfo", NONE); }
  /**
   * The two flags, unique then approximate, are sent in that order as kind 3 values of 1 or 0.
   */
  public ResultSet getIndexInfo(String a0, String a1, String a2, boolean a3, boolean a4) throws SQLException { return query("getIndexInfo", new Object[] {a0, a1, a2, Boolean.valueOf(a3), Boolean.valueOf(a4)}); }
  /**
   * Result-set type and concurrency questions send their int parameters as kind 2, and every
   * answer is still a single int read as true only when it is 1.
   */
  public boolean supportsResultSetType(int a0) throws SQLException { return ask("supportsResultSetType", new Object[] {new Integer(a0)}).getInt() == 1; }
  public boolean supportsResultSetConcurrency(int a0, int a1) throws SQLException { return ask("supportsResultSetConcurrency", new Object[] {new Integer(a0), new Integer(a1)}).getInt() == 1; }
  public boolean ownUpdatesAreVisible(int a0) throws SQLException { return ask("ownUpdatesAreVisible", new Object[] {new Integer(a0)}).getInt() == 1; }
  public boolean ownDeletesAreVisible(int a0) throws SQLException { return ask("ownDeletesAreVisible", new Object[] {new Integer(a0)}).getInt() == 1; }
  public boolean ownInsertsAreVisible(int a0) throws SQLException { return ask("ownInsertsAreVisible", new Object[] {new Integer(a0)}).getInt() == 1; }
  public boolean othersUpdatesAreVisible(int a0) throws SQLException { return ask("othersUpdatesAreVisible", new Object[] {new Integer(a0)}).getInt() == 1; }
  public boolean othersDeletesAreVisible(int a0) throws SQLException { return ask("othersDeletesAreVisible", new Object[] {new Integer(a0)}).getInt() == 1; }
  public boolean othersInsertsAreVisible(int a0) throws SQLException { return ask("othersInsertsAreVisible", new Object[] {new Integer(a0)}).getInt() == 1; }
  public boolean updatesAreDetected(int a0) throws SQLException { return ask("updatesAreDetected", new Object[] {new Integer(a0)}).getInt() == 1; }
  public boolean deletesAreDetected(int a0) throws SQLException { return ask("deletesAreDetected", new Object[] {new Integer(a0)}).getInt() == 1; }
  public boolean insertsAreDetected(int a0) throws SQLException { return ask("insertsAreDetected", new Object[] {new Integer(a0)}).getInt() == 1; }
  public boolean supportsBatchUpdates() throws SQLException { return ask("supportsBatchUpdates", NONE).getInt() == 1; }
  /**
   * The type codes go as a kind 5 int array, length first; a null array is sent as kind 0 instead.
   */
  public ResultSet getUDTs(String a0, String a1, String a2, int[] a3) throws SQLException { return query("getUDTs", new Object[] {a0, a1, a2, a3}); }
  public boolean supportsSavepoints() throws SQLException { return ask("supportsSavepoints", NONE).getInt() == 1; }
  public boolean supportsNamedParameters() throws SQLException { return ask("supportsNamedParameters", NONE).getInt() == 1; }
  public boolean supportsMultipleOpenResults() throws SQLException { return ask("supportsMultipleOpenResults", NONE).getInt() == 1; }
  public boolean supportsGetGeneratedKeys() throws SQLException { return ask("supportsGetGeneratedKeys", NONE).getInt() == 1; }
  public ResultSet getSuperTypes(String a0, String a1, String a2) throws SQLException { return query("getSuperTypes", new Object[] {a0, a1, a2}); }
  public ResultSet getSuperTables(String a0, String a1, String a2) throws SQLException { return query("getSuperTables", new Object[] {a0, a1, a2}); }
  public ResultSet getAttributes(String a0, String a1, String a2, String a3) throws SQLException { return query("getAttributes", new Object[] {a0, a1, a2, a3}); }
  public boolean supportsResultSetHoldability(int a0) throws SQLException { return ask("supportsResultSetHoldability", new Object[] {new Integer(a0)}).getInt() == 1; }
  /**
   * Holdability is the server's int, returned without checking it against the ResultSet constants.
   */
  public int getResultSetHoldability() throws SQLException { return ask("getResultSetHoldability", NONE).getInt(); }
  /**
   * The database version comes from the server, unlike the driver version, which is answered
   * locally.
   */
  public int getDatabaseMajorVersion() throws SQLException { return ask("getDatabaseMajorVersion", NONE).getInt(); }
  public int getDatabaseMinorVersion() throws SQLException { return ask("getDatabaseMinorVersion", NONE).getInt(); }
  public int getSQLStateType() throws SQLException { return ask("getSQLStateType", NONE).getInt(); }
  public boolean locatorsUpdateCopy() throws SQLException { return ask("locatorsUpdateCopy", NONE).getInt() == 1; }
  public boolean supportsStatementPooling() throws SQLException { return ask("supportsStatementPooling", NONE).getInt() == 1; }
  /**
   * The catalog and the schema pattern are sent as two arguments, which is all that separates this
   * request from the no-argument getSchemas.
   */
  public ResultSet getSchemas(String a0, String a1) throws SQLException { return query("getSchemas", new Object[] {a0, a1}); }
  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return ask("supportsStoredFunctionsUsingCallSyntax", NONE).getInt() == 1; }
  public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return ask("autoCommitFailureClosesAllResultSets", NONE).getInt() == 1; }
  /**
   * Even with no arguments, this opens its own statement through query, like every other
   * table-valued question.
   */
  public ResultSet getClientInfoProperties() throws SQLException { return query("getClientInfoProperties", NONE); }
  public ResultSet getFunctions(String a0, String a1, String a2) throws SQLException { return query("getFunctions", new Object[] {a0, a1, a2}); }
  public ResultSet getFunctionColumns(String a0, String a1, String a2, String a3) throws SQLException { return query("getFunctionColumns", new Object[] {a0, a1, a2, a3}); }
  public ResultSet getPseudoColumns(String a0, String a1, String a2, String a3) throws SQLException { return query("getPseudoColumns", new Object[] {a0, a1, a2, a3}); }
  /**
   * Like every boolean question here, it costs one round trip per call, and only a reply of
   * exactly 1 gives true.
   */
  public boolean generatedKeyAlwaysReturned() throws SQLException { return ask("generatedKeyAlwaysReturned", NONE).getInt() == 1; }
}
