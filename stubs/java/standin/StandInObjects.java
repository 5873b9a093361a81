/*
 * STAND-IN FOR THE SERVER (see StandInServer): the object side of a session. It answers the light
 * binding's messages (QS_*: objects of compiled persistent classes as rows of their H2 tables),
 * the full binding's messages (JB_*: the method calls here, the objects in StandInOrefs) and the
 * custom message CM_EXPORT_DDL. Of server methods it runs the system methods that the client calls
 * by name (%Library.CPPStoredProc metadata, %SYSTEM.OBJ import/compile/delete, the object methods
 * of StandInOrefs); any other method is answered with an error status. Message layouts: as the
 * client sends them (com.selberix.jdbc.QuickStatement, cache.jbind.ReadOnlyDatabase).
 */
package standin;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.SysList;

/**
 * Answers the object-side messages of one client session against its H2 connection. Light-binding
 * requests load, create, store, remove and query rows of a compiled class's table. Full-binding
 * requests go to the object table kept by StandInOrefs, and the DDL message returns CREATE TABLE
 * lines. Each session's state (open queries by statement id, streams sent to it, its open objects)
 * sits in a weak map keyed by the session. A class method is tried here, then in StandInGenerator,
 * StandInExportJava and StandInOrefs in that order. Any class or instance method that none of them
 * answers, unlike on the real server, comes back as an error status rather than being run.
 */
final class StandInObjects {

  /** The object side's state of one session: open queries by statement id, streams it was sent. */
  private static final class State {
    HashMap queries = new HashMap();
    HashMap streams = new HashMap();
    StandInOrefs.Objects objects = new StandInOrefs.Objects();
  }

  /** A light binding query: its class and the ids still to send. */
  private static final class Query {
    String className;
    StandInDictionary.Compiled cc;
    Iterator ids;
  }

  private static final Map STATES = Collections.synchronizedMap(new WeakHashMap());

  private StandInObjects() {
  }

  private static State state(StandInSession s) {
    State st = (State) STATES.get(s);
    if (st == null) {
      st = new State();
      STATES.put(s, st);
    }
    return st;
  }

  /** Answers one message of the object side; returns the reply status (0). */
  static int handle(StandInSession s, int code, int id, SysList r, SysList reply) throws Exception {
    Connection c = s.connection;
    switch (code) {
    case CacheConnection.QS_LOAD: {
      StandInDictionary.Compiled cc = table(c, r);
      Object rowId = r.getObject();
      writeRow(s, cc, load(c, cc, rowId), reply);
      return 0;
    }
    case CacheConnection.QS_LOAD_BY_PK: {
      StandInDictionary.Compiled cc = table(c, r);
      Object rowId = findByKey(c, cc, primaryKey(cc), r.getList());
      writeRow(s, cc, rowId == null ? null : load(c, cc, rowId), reply);
      return 0;
    }
    case CacheConnection.QS_FIND_BY_PK: {
      StandInDictionary.Compiled cc = table(c, r);
      writeId(findByKey(c, cc, primaryKey(cc), r.getList()), reply);
      return 0;
    }
    case CacheConnection.QS_FIND_BY_CONSTRAINT: {
      StandInDictionary.Compiled cc = table(c, r);
      String name = r.getString();
      writeId(findByKey(c, cc, index(cc, name), r.getList()), reply);
      return 0;
    }
    case CacheConnection.QS_BULK_LOAD: {
      StandInDictionary.Compiled cc = table(c, r);
      SysList ids = r.getList();
      int n = ids.getInt();
      for (int i = 0; i < n; i++) {
        Object[] row = load(c, cc, ids.getObject());
        if (row == null) row = new Object[cc.stored.size() + cc.contained.size() + 2];
        writeRow(s, cc, row, reply);
      }
      return 0;
    }
    case CacheConnection.QS_CREATE: {
      StandInDictionary.Compiled cc = table(c, r);
      r.getInt();
      writeId(insert(s, cc, r.getList()), reply);
      return 0;
    }
    case CacheConnection.QS_STORE: {
      StandInDictionary.Compiled cc = table(c, r);
      Object rowId = r.getObject();
      store(s, cc, rowId, r.getList());
      return 0;
    }
    case CacheConnection.QS_REMOVE: {
      StandInDictionary.Compiled cc = table(c, r);
      remove(c, cc, r.getObject());
      return 0;
    }
    case CacheConnection.QS_REMOVE_BY_PK: {
      StandInDictionary.Compiled cc = table(c, r);
      Object rowId = findByKey(c, cc, primaryKey(cc), r.getList());
      if (rowId == null) throw new SQLException("No row with this primary key in " + cc.def.name, "S1000", 100);
      remove(c, cc, rowId);
      return 0;
    }
    case CacheConnection.QS_BULK_CREATE: {
      StandInDictionary.Compiled cc = table(c, r);
      r.getInt();
      SysList objects = r.getList();
      int n = objects.getInt();
      for (int i = 0; i < n; i++) writeId(insert(s, cc, values(objects)), reply);
      return 0;
    }
    case CacheConnection.QS_BULK_STORE: {
      StandInDictionary.Compiled cc = table(c, r);
      SysList objects = r.getList();
      int n = objects.getInt();
      for (int i = 0; i < n; i++) {
        Object rowId = objects.getObject();
        SysList values = values(objects);
        try {
          reply.set(store(s, cc, rowId, values) ? 1 : -1);
        } catch (SQLException e) {
          reply.set(-1);
        }
      }
      return 0;
    }
    case CacheConnection.QS_BULK_SAVE_BY_PK: {
      StandInDictionary.Compiled cc = table(c, r);
      SysList objects = r.getList();
      int n = objects.getInt();
      StandInDictionary.IndexDef pk = primaryKey(cc);
      for (int i = 0; i < n; i++) {
        Object rowId = findByKey(c, cc, pk, objects.getList());
        SysList values = values(objects);
        if (rowId == null) rowId = insert(s, cc, values);
        else store(s, cc, rowId, values);
        writeId(rowId, reply);
      }
      return 0;
    }
    case CacheConnection.QS_CHILD_LOAD:
    case CacheConnection.QS_CHILD_REMOVE:
    case CacheConnection.QS_CHILD_INSERT:
      throw new SQLException("Table " + r.getString() + "." + r.getString() + " is no child table: the stand-in keeps "
        + "collections in their owner's column", "42S02", 30);
    case CacheConnection.QS_QUERY:
      query(s, id, r, reply);
      return 0;
    case CacheConnection.QS_SET_STREAM:
    case CacheConnection.QS_SET_READER: {
      Object data = r.getObject();
      byte[] b = data instanceof byte[] ? (byte[]) data : data == null ? new byte[0] : data.toString().getBytes("UTF-8");
      String ref = s.newStream(b);
      state(s).streams.put(ref, b);
      reply.set(ref);
      return 0;
    }
    case CacheConnection.QS_CLOSE:
      state(s).queries.remove(new Integer(id));
      return 0;
    case CacheConnection.JB_RUN_METHOD:
      runMethod(s, r, reply);
      return 0;
    case CacheConnection.CM_EXPORT_DDL:
      exportDDL(c, r.getList(), r.getList(), r.getList(), reply);
      return 0;
    case CacheConnection.JB_GET_PROPERTY:
    case CacheConnection.JB_SET_PROPERTY:
    case CacheConnection.JB_RELEASE:
    case CacheConnection.JB_ZOBJVAL:
    case CacheConnection.JB_READ_OBJECT:
    case CacheConnection.JB_STREAM_WRITE:
    case CacheConnection.JB_LIST_BUFFER:
    case CacheConnection.JB_ARRAY_BUFFER:
    case CacheConnection.JB_LEGALIZE:
      StandInOrefs.handle(s, state(s).objects, code, r, reply);
      return 0;
    default:
      throw new SQLException("Unknown message code " + code, "S1000", 0);
    }
  }

  //------------------------------ rows ------------------------------

  private static StandInDictionary.Compiled table(Connection c, SysList r) throws SQLException {
    String schema = r.getString();
    return StandInDictionary.byTable(c, schema, r.getString());
  }

  private static String tableName(StandInDictionary.Compiled cc) {
    return StandInDictionary.q(cc.schema) + "." + StandInDictionary.q(cc.table);
  }

  /** The props of a table's columns after the id and before x__classname: the stored, then the contained ones. */
  private static ArrayList columnProps(StandInDictionary.Compiled cc) {
    ArrayList l = new ArrayList(cc.stored);
    l.addAll(cc.contained);
    return l;
  }

  private static String columns(StandInDictionary.Compiled cc) {
    StringBuffer sb = new StringBuffer("\"ID\"");
    for (Iterator i = columnProps(cc).iterator(); i.hasNext(); ) sb.append(", ").append(StandInDictionary.q(((StandInDictionary.Prop) i.next()).column));
    return sb.append(", ").append(StandInDictionary.q(StandInDictionary.CLASS_COLUMN)).toString();
  }

  /** The row of an id: the id, then each property's column value; null when there is none. */
  static Object[] load(Connection c, StandInDictionary.Compiled cc, Object rowId) throws SQLException {
    if (rowId == null) return null;
    PreparedStatement ps = c.prepareStatement("SELECT " + columns(cc) + " FROM " + tableName(cc) + " WHERE \"ID\" = ?");
    try {
      ps.setInt(1, Integer.parseInt(rowId.toString().trim()));
      ResultSet rs = ps.executeQuery();
      if (!rs.next()) return null;
      Object[] row = new Object[cc.stored.size() + cc.contained.size() + 2];
      for (int i = 0; i < row.length; i++) {
        Object v = rs.getObject(i + 1);
        if (v instanceof Clob) v = ((Clob) v).getSubString(1, (int) ((Clob) v).length());
        else if (v instanceof Blob) v = ((Blob) v).getBytes(1, (int) ((Blob) v).length());
        row[i] = v;
      }
      return row;
    } catch (NumberFormatException e) {
      return null;
    } finally {
      ps.close();
    }
  }

  /** A row as the light binding reads it; nothing for no row. */
  private static void writeRow(StandInSession s, StandInDictionary.Compiled cc, Object[] row, SysList reply)
    throws UnsupportedEncodingException {
    if (row == null) return;
    writeValue(s, null, row[0], reply);
    ArrayList props = columnProps(cc);
    for (int i = 1; i < row.length - 1; i++) writeValue(s, (StandInDictionary.Prop) props.get(i - 1), row[i], reply);
    writeValue(s, null, row[row.length - 1], reply);
  }

  private static void writeValue(StandInSession s, StandInDictionary.Prop p, Object v, SysList reply)
    throws UnsupportedEncodingException {
    if (v == null) {
      reply.setUndefined();
    } else if (p != null && (p.collection != null || "serial".equals(p.kind))) {
      byte[] b = (byte[]) v;
      reply.set(new SysList(b, 0, b.length, false, reply.getConnectionInfo()));
    } else if (p != null && "cstream".equals(p.kind)) {
      reply.set(s.newStream(v.toString().getBytes("UTF-8")));
    } else if (p != null && "bstream".equals(p.kind)) {
      reply.set(s.newStream((byte[]) v));
    } else if (v instanceof BigDecimal) {
      reply.set(((BigDecimal) v).stripTrailingZeros().toPlainString());
    } else if (v instanceof java.util.Date) {
      reply.set(v.toString());
    } else {
      reply.setObject(v);
    }
  }

  private static void writeId(Object rowId, SysList reply) {
    if (rowId == null) reply.setUndefined();
    else reply.set(Integer.parseInt(rowId.toString()));
  }

  /** The next values of a list of objects: a count, then that many values, as one list. */
  private static SysList values(SysList objects) throws SQLException {
    int n = objects.getInt();
    SysList v = new SysList(objects.getConnectionInfo());
    v.set(n);
    for (int i = 0; i < n; i++) v.setObject(objects.getObject());
    return v;
  }

  /** A value of the client as the column of p takes it. */
  private static void bind(StandInSession s, PreparedStatement ps, int i, StandInDictionary.Prop p, Object v)
    throws Exception {
    int type = StandInDictionary.jdbcType(p);
    if (v == null || v == CLEAR) {
      ps.setNull(i, type);
      return;
    }
    if (v instanceof SysList) {
      ps.setBytes(i, ((SysList) v).getData());
      return;
    }
    if ("cstream".equals(p.kind) || "bstream".equals(p.kind)) {
      byte[] b = (byte[]) state(s).streams.get(v.toString());
      if (b == null) b = v instanceof byte[] ? (byte[]) v : v.toString().getBytes("UTF-8");
      if ("cstream".equals(p.kind)) ps.setString(i, new String(b, "UTF-8"));
      else ps.setBytes(i, b);
      return;
    }
    String t = v instanceof byte[] ? null : v.toString();
    switch (type) {
    case Types.BIT:
      ps.setBoolean(i, t.equals("1") || t.equalsIgnoreCase("true"));
      break;
    case Types.INTEGER:
      ps.setInt(i, Integer.parseInt(t.trim()));
      break;
    case Types.BIGINT:
      ps.setLong(i, Long.parseLong(t.trim()));
      break;
    case Types.DOUBLE:
      ps.setDouble(i, Double.parseDouble(t));
      break;
    case Types.NUMERIC:
      ps.setBigDecimal(i, new BigDecimal(t.trim()));
      break;
    case Types.DATE:
      ps.setDate(i, Date.valueOf(t.trim()));
      break;
    case Types.TIME:
      ps.setTime(i, Time.valueOf(t.trim()));
      break;
    case Types.TIMESTAMP:
      ps.setTimestamp(i, Timestamp.valueOf(t.trim()));
      break;
    case Types.VARBINARY:
      ps.setBytes(i, bytes(v));
      break;
    default:
      ps.setString(i, t);
    }
  }

  /** The bytes of a list value: as sent, or a list's string form "lst(" + its bytes + ")". */
  private static byte[] bytes(Object v) throws UnsupportedEncodingException {
    if (v instanceof SysList) return ((SysList) v).getData();
    if (v instanceof byte[]) return (byte[]) v;
    String t = v.toString();
    if (t.startsWith("lst(") && t.endsWith(")")) t = t.substring(4, t.length() - 1);
    return t.getBytes("ISO-8859-1");
  }

  /** A value given as NULL, where null is a value not given. */
  private static final Object CLEAR = new Object();

  /**
   * The values of a row by column (count, then the columns after the id; null = not given), with
   * each contained column in step with its serial column: a serial value given sets its columns;
   * else the columns given of it are put into the serial value (over the row's, when it exists).
   */
  private static Object[] given(StandInSession s, StandInDictionary.Compiled cc, Object rowId, SysList values) throws Exception {
    int n = values.getInt();
    int k = cc.stored.size();
    Object[] v = new Object[k + cc.contained.size()];
    for (int i = 0; i < n; i++) {
      Object x = values.getObject();
      if (i < v.length) v[i] = x;
    }
    boolean[] built = new boolean[k];
    Object[] row = null;
    for (int i = 0; i < cc.contained.size(); i++) {
      StandInDictionary.Prop cp = (StandInDictionary.Prop) cc.contained.get(i);
      int j = cc.stored.indexOf(cp.container);
      if (v[j] != null && !built[j]) {
        SysList l = new SysList(bytes(v[j]));
        Object x = null;
        if (!l.isEnd()) l.getString();
        for (int t = 0; t <= cp.item; t++) x = l.isEnd() ? null : l.getObject();
        v[k + i] = x == null ? CLEAR : x;
        continue;
      }
      if (v[k + i] == null) continue;
      if (!built[j]) {
        if (row == null && rowId != null) row = load(s.connection, cc, rowId);
        SysList old = row == null || row[j + 1] == null ? null : new SysList(bytes(row[j + 1]));
        ArrayList items = new ArrayList();
        items.add(old == null || old.isEnd() ? cp.container.type : old.getString());
        int count = StandInDictionary.compiled(s.connection, cp.container.type).stored.size();
        for (int t = 0; t < count; t++) items.add(old == null || old.isEnd() ? null : old.getObject());
        v[j] = items;
        built[j] = true;
      }
      ((ArrayList) v[j]).set(cp.item + 1, v[k + i] == CLEAR ? null : v[k + i]);
    }
    for (int j = 0; j < k; j++) {
      if (!built[j]) continue;
      SysList l = new SysList();
      for (Iterator i = ((ArrayList) v[j]).iterator(); i.hasNext(); ) l.setObject(i.next());
      v[j] = l;
    }
    return v;
  }

  /** Inserts the values (count, then the columns after the id; undefined = not set); the new id. */
  static Object insert(StandInSession s, StandInDictionary.Compiled cc, SysList values) throws Exception {
    Object[] v = given(s, cc, null, values);
    ArrayList columns = columnProps(cc);
    StringBuffer cols = new StringBuffer("\"ID\", ").append(StandInDictionary.q(StandInDictionary.CLASS_COLUMN));
    StringBuffer marks = new StringBuffer("DEFAULT, ?");
    ArrayList props = new ArrayList();
    ArrayList given = new ArrayList();
    for (int i = 0; i < v.length; i++) {
      if (v[i] == null) continue;
      StandInDictionary.Prop p = (StandInDictionary.Prop) columns.get(i);
      cols.append(", ").append(StandInDictionary.q(p.column));
      marks.append(", ?");
      props.add(p);
      given.add(v[i]);
    }
    PreparedStatement ps = s.connection.prepareStatement("INSERT INTO " + tableName(cc) + " (" + cols + ") VALUES (" + marks + ")",
      Statement.RETURN_GENERATED_KEYS);
    try {
      ps.setString(1, "~" + cc.def.name + "~");
      for (int i = 0; i < props.size(); i++) bind(s, ps, i + 2, (StandInDictionary.Prop) props.get(i), given.get(i));
      ps.executeUpdate();
      ResultSet keys = ps.getGeneratedKeys();
      keys.next();
      return new Integer(keys.getInt(1));
    } finally {
      ps.close();
    }
  }

  /** Updates the columns given (undefined = unchanged); false when there is no such row. */
  static boolean store(StandInSession s, StandInDictionary.Compiled cc, Object rowId, SysList values) throws Exception {
    Object[] v = given(s, cc, rowId, values);
    ArrayList columns = columnProps(cc);
    StringBuffer sets = new StringBuffer();
    ArrayList props = new ArrayList();
    ArrayList given = new ArrayList();
    for (int i = 0; i < v.length; i++) {
      if (v[i] == null) continue;
      StandInDictionary.Prop p = (StandInDictionary.Prop) columns.get(i);
      sets.append(sets.length() == 0 ? "" : ", ").append(StandInDictionary.q(p.column)).append(" = ?");
      props.add(p);
      given.add(v[i]);
    }
    if (props.isEmpty()) return load(s.connection, cc, rowId) != null;
    PreparedStatement ps = s.connection.prepareStatement("UPDATE " + tableName(cc) + " SET " + sets + " WHERE \"ID\" = ?");
    try {
      for (int i = 0; i < props.size(); i++) bind(s, ps, i + 1, (StandInDictionary.Prop) props.get(i), given.get(i));
      ps.setInt(props.size() + 1, Integer.parseInt(rowId.toString().trim()));
      return ps.executeUpdate() > 0;
    } finally {
      ps.close();
    }
  }

  private static void remove(Connection c, StandInDictionary.Compiled cc, Object rowId) throws SQLException {
    if (StandInDictionary.update(c, "DELETE FROM " + tableName(cc) + " WHERE \"ID\" = ?",
      new Object[] {new Integer(Integer.parseInt(rowId.toString().trim()))}) == 0) {
      throw new SQLException("Object " + cc.def.name + " " + rowId + " does not exist", "S1000", 5809);
    }
  }

  private static StandInDictionary.IndexDef primaryKey(StandInDictionary.Compiled cc) throws SQLException {
    for (Iterator i = cc.def.indices.iterator(); i.hasNext(); ) {
      StandInDictionary.IndexDef x = (StandInDictionary.IndexDef) i.next();
      if (x.primaryKey) return x;
    }
    throw new SQLException("Class " + cc.def.name + " has no primary key", "S1000", 5808);
  }

  private static StandInDictionary.IndexDef index(StandInDictionary.Compiled cc, String name) throws SQLException {
    for (Iterator i = cc.def.indices.iterator(); i.hasNext(); ) {
      StandInDictionary.IndexDef x = (StandInDictionary.IndexDef) i.next();
      if (x.name.equals(name) && (x.unique || x.primaryKey || x.idKey)) return x;
    }
    throw new SQLException("Class " + cc.def.name + " has no unique key " + name, "S1000", 5808);
  }

  /** The id of the row whose key columns hold the values; null when there is none. */
  static Object findByKey(Connection c, StandInDictionary.Compiled cc, StandInDictionary.IndexDef key, SysList values)
    throws Exception {
    String[] ps = key.properties.split(",");
    StringBuffer where = new StringBuffer();
    for (int i = 0; i < ps.length; i++) {
      where.append(i == 0 ? "" : " AND ").append(StandInDictionary.q(StandInDictionary.find(cc, ps[i].trim()).column)).append(" = ?");
    }
    PreparedStatement st = c.prepareStatement("SELECT \"ID\" FROM " + tableName(cc) + " WHERE " + where);
    try {
      for (int i = 0; i < ps.length; i++) bind(null, st, i + 1, StandInDictionary.find(cc, ps[i].trim()), values.getObject());
      ResultSet rs = st.executeQuery();
      return rs.next() ? new Integer(rs.getInt(1)) : null;
    } finally {
      st.close();
    }
  }

  //------------------------------ queries ------------------------------

  private static final Pattern FROM = Pattern.compile("\\bFROM\\s+([\\w%.\"]+)", Pattern.CASE_INSENSITIVE);

  /**
   * QS_QUERY [kind, a, b, batch size, args]: the first request opens the query (kind 2: a is a
   * SELECT whose first table is a class's table, the id taken from its ID column or else its first;
   * kind 3: a is the conditions on class b, as QuickDatabase.openByQuery sends them;
   * the stand-in's classes have no named queries), later ones fetch the next batch. Each object:
   * class name, value count, the row; an undefined item ends the result.
   */
  private static void query(StandInSession s, int id, SysList r, SysList reply) throws Exception {
    int kind = r.getInt();
    String a = r.getString();
    String b = r.getString();
    int batch = r.getInt();
    SysList args = r.getList();
    Integer key = new Integer(id);
    Query q = (Query) state(s).queries.get(key);
    if (a != null || q == null) {
      q = new Query();
      String sql;
      if (kind == 3) {
        q.className = b;
        q.cc = StandInDictionary.compiled(s.connection, b);
        if (q.cc.schema == null) throw new SQLException("Class " + b + " is not persistent", "S1000", 5002);
        sql = "SELECT \"ID\" FROM " + tableName(q.cc) + (a == null || a.trim().length() == 0 ? "" : " WHERE " + a);
      } else if (kind == 2) {
        Matcher m = FROM.matcher(a);
        if (!m.find()) throw new SQLException("No table in query: " + a, "42000", 0);
        String t = m.group(1).replace("\"", "");
        int dot = t.lastIndexOf('.');
        q.cc = StandInDictionary.byTable(s.connection, dot < 0 ? "SQLUser" : t.substring(0, dot), t.substring(dot + 1));
        q.className = q.cc.def.name;
        sql = a;
      } else {
        throw new SQLException("Query " + a + " does not exist", "S0002", 359);
      }
      PreparedStatement ps = s.connection.prepareStatement(StandInDictionary.translate(s, sql));
      ArrayList ids = new ArrayList();
      try {
        int n = args == null ? 0 : args.getInt();
        for (int i = 0; i < n; i++) ps.setObject(i + 1, args.getObject());
        ResultSet rs = ps.executeQuery();
        int col = 1;
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          if ("ID".equalsIgnoreCase(rs.getMetaData().getColumnLabel(i))) col = i;
        }
        while (rs.next()) ids.add(rs.getObject(col));
      } finally {
        ps.close();
      }
      q.ids = ids.iterator();
      state(s).queries.put(key, q);
    }
    for (int n = 0; n < (batch <= 0 ? 10 : batch) && q.ids.hasNext(); ) {
      Object[] row = load(s.connection, q.cc, q.ids.next());
      if (row == null) continue;
      reply.set(q.className);
      reply.set(row.length);
      writeRow(s, q.cc, row, reply);
      n++;
    }
    if (!q.ids.hasNext()) reply.setUndefined();
  }

  //------------------------------ DDL ------------------------------

  /**
   * CM_EXPORT_DDL [tables (list of [schema, table] lists), [target schema, name], [database type]]
   * -> [n, n lines]: a CREATE TABLE per table, from H2's description of its columns and the class's
   * unique keys, in the target schema when one is given (else the table's own); an undefined line
   * ends each statement.
   */
  private static void exportDDL(Connection c, SysList tables, SysList target, SysList dbType, SysList reply) throws SQLException {
    String schema = target == null ? null : target.getString();
    String type = dbType == null ? null : dbType.getString();
    // the row id is the target's generated key: its own column kind, or (oracle) a sequence before the table
    String generated = "mysql".equalsIgnoreCase(type) ? " AUTO_INCREMENT" : "mssql".equalsIgnoreCase(type) ? " IDENTITY" : "";
    ArrayList lines = new ArrayList();
    while (tables != null && !tables.isEnd()) {
      SysList t = tables.getList();
      String fromSchema = t.getString();
      String table = t.getString();
      ResultSet rs = c.getMetaData().getColumns(null, fromSchema.toUpperCase(), table.toUpperCase(), null);
      ArrayList cols = new ArrayList();
      while (rs.next()) {
        String name = rs.getString("COLUMN_NAME");
        cols.add("  " + name + " " + ddlType(rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), type)
          + ("ID".equals(name) ? " NOT NULL" + generated : ""));
      }
      rs.close();
      if (cols.isEmpty()) throw new SQLException("Table " + fromSchema + "." + table + " not found", "42S02", 30);
      StandInDictionary.Compiled cc = StandInDictionary.byTable(c, fromSchema, table);
      for (Iterator i = cc.def.indices.iterator(); i.hasNext(); ) {
        StandInDictionary.IndexDef x = (StandInDictionary.IndexDef) i.next();
        if (!x.unique && !x.primaryKey && !x.idKey) continue;
        String[] ps = x.properties.split(",");
        StringBuffer key = new StringBuffer("  CONSTRAINT " + table + "_" + x.name + " UNIQUE (");
        for (int k = 0; k < ps.length; k++) {
          key.append(k == 0 ? "" : ", ").append(StandInDictionary.sqlName(StandInDictionary.find(cc, ps[k].trim()).column).toUpperCase());
        }
        cols.add(key.append(')').toString());
      }
      String into = (schema == null || schema.length() == 0 ? fromSchema : schema) + "." + table;
      if ("oracle".equalsIgnoreCase(type)) {
        lines.add("CREATE SEQUENCE " + into + "_SEQ");
        lines.add(null);
      }
      lines.add("CREATE TABLE " + into + " (");
      for (int i = 0; i < cols.size(); i++) lines.add(cols.get(i) + ",");
      lines.add("  PRIMARY KEY (ID))");
      lines.add(null);
    }
    reply.set(lines.size());
    for (Iterator i = lines.iterator(); i.hasNext(); ) reply.set((String) i.next());
  }

  /** A column type as the other database writes it ("mysql", "mssql", else standard SQL). */
  private static String ddlType(int jdbc, int size, String db) {
    boolean my = "mysql".equalsIgnoreCase(db);
    boolean ms = "mssql".equalsIgnoreCase(db);
    switch (jdbc) {
    case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return "INTEGER";
    case Types.BIGINT: return "BIGINT";
    case Types.BOOLEAN: case Types.BIT: return ms ? "BIT" : my ? "TINYINT(1)" : "SMALLINT";
    case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return ms ? "FLOAT" : "DOUBLE PRECISION";
    case Types.DECIMAL: case Types.NUMERIC: return "DECIMAL(28,10)";
    case Types.DATE: return "DATE";
    case Types.TIME: return "TIME";
    case Types.TIMESTAMP: return ms ? "DATETIME" : "TIMESTAMP";
    case Types.CLOB: return my ? "LONGTEXT" : ms ? "TEXT" : "CLOB";
    case Types.BLOB: return my ? "LONGBLOB" : ms ? "IMAGE" : "BLOB";
    case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return my ? "BLOB" : "VARBINARY(" + Math.min(size, 8000) + ")";
    // MySQL counts a VARCHAR's largest size against its row limit: four bytes a character in utf8mb4
    default: return my && size > 1000 ? "TEXT" : "VARCHAR(" + Math.max(1, Math.min(size, ms ? 4000 : 32000)) + ")";
    }
  }

  //------------------------------ methods ------------------------------

  /** A %Status: "1" for OK, else "0 " and the list [[code, text]]. */
  static byte[] status(int code, String text) {
    if (code == 0) return new byte[] {'1'};
    SysList inner = new SysList();
    inner.set(code);
    inner.set(text);
    SysList outer = new SysList();
    outer.set(inner);
    byte[] data = outer.getData();
    byte[] b = new byte[data.length + 2];
    b[0] = '0';
    b[1] = ' ';
    System.arraycopy(data, 0, b, 2, data.length);
    return b;
  }

  private static byte[] error(SQLException e) {
    return status(e.getErrorCode() == 0 ? 5001 : e.getErrorCode(), e.getMessage());
  }

  /**
   * JB_RUN_METHOD [set properties, oref, class, method, return type, by-ref indices, n, args] ->
   * [pushed values (none), return value, by-ref values in order]. Values that are lists go as
   * binary strings (a nested list would be read as an object reference).
   */
  private static void runMethod(StandInSession s, SysList r, SysList reply) throws Exception {
    r.getList();
    int oref = r.getInt();
    String className = r.getString();
    String method = r.getString();
    r.getInt();
    SysList refs = r.getList();
    Object[] args = new Object[r.getInt()];
    for (int i = 0; i < args.length; i++) args[i] = r.getObject();
    ArrayList byRef = new ArrayList();
    while (refs != null && !refs.isEnd()) byRef.add(new Integer(refs.getInt()));
    Object[] out = new Object[args.length + 1];
    Object result;
    StandInOrefs.Objects os = state(s).objects;
    try {
      if (oref != 0) {
        StandInOrefs.SObj o = StandInOrefs.get(os, oref);
        className = o.className;
        result = StandInOrefs.instanceMethod(s, os, o, method, args, out);
      } else {
        result = classMethod(s, className, method, args, out);
        if (result == NONE) result = StandInGenerator.classMethod(s, os, className, method, args, out, NONE);
        if (result == NONE) result = StandInExportJava.classMethod(s, os, className, method, args, out, NONE);
        if (result == NONE) result = StandInOrefs.classMethod(s, os, className, method, args, out);
      }
      // A null result counts as an answer only for the methods that returnsValue lists. For any
      // other method, a null result is reported as a missing method, the same as NONE.
      if (result == NONE || result == null && !returnsValue(method)) {
        throw new SQLException("Method '" + method + "' of class '" + className + "' does not exist", "S1000", 5002);
      }
    } catch (SQLException e) {
      result = error(e);
    } catch (Exception e) {
      result = status(5001, e.toString());
    }
    reply.set(0);
    reply.setObject(result);
    for (int i = 0; i < byRef.size(); i++) {
      int k = ((Integer) byRef.get(i)).intValue();
      reply.setObject(k < out.length ? out[k] : null);
    }
    StandInOrefs.output(os, reply);
  }

  private static String arg(Object[] args, int i) {
    return i < args.length && args[i] != null ? args[i].toString() : null;
  }

  /**
   * The system class methods of the dictionary and class import: out[k] receives the value of
   * argument k (1-based) passed by reference. Returns the method's return value (a %Status for
   * these), NONE for another method.
   */
  private static Object classMethod(StandInSession s, String cls, String method, Object[] args, Object[] out) throws Exception {
    Connection c = s.connection;
    byte[] ok = status(0, null);
    if ("%Library.CPPStoredProc".equals(cls)) {
      if ("getJavaClassDef".equals(method) || "getJavaClassDefByTable".equals(method)) {
        out[7] = StandInDictionary.javaClassDef(c, arg(args, 0), "getJavaClassDefByTable".equals(method));
        return ok;
      }
      if ("getStaticDictionary".equals(method)) {
        out[1] = StandInDictionary.staticDictionary();
        return ok;
      }
      if ("getClassDependencies".equals(method) || "getClassReferences".equals(method)) {
        boolean recursive = "1".equals(arg(args, 3)) || "true".equalsIgnoreCase(arg(args, 3));
        ArrayList found = new ArrayList();
        String[] names = arg(args, 0).split(",");
        for (int i = 0; i < names.length; i++) {
          if ("getClassDependencies".equals(method)) found.add(names[i].trim());
          references(c, names[i].trim(), found, recursive);
        }
        if ("getClassReferences".equals(method)) found.remove(arg(args, 0));
        out[2] = list(found);
        return ok;
      }
      if ("getPackageTree".equals(method)) {
        String root = arg(args, 0) == null ? "" : arg(args, 0);
        boolean system = "1".equals(arg(args, 2)) || "true".equalsIgnoreCase(arg(args, 2));
        TreeMap tree = new TreeMap();
        for (Iterator i = StandInDictionary.classNames(c).iterator(); i.hasNext(); ) {
          String n = (String) i.next();
          if ((system || !n.startsWith("%")) && (root.length() == 0 || n.startsWith(root + "."))) {
            String[] parts = (root.length() == 0 ? n : n.substring(root.length() + 1)).split("\\.");
            TreeMap node = tree;
            for (int k = 0; k < parts.length - 1; k++) {
              if (!(node.get("+" + parts[k]) instanceof TreeMap)) node.put("+" + parts[k], new TreeMap());
              node = (TreeMap) node.get("+" + parts[k]);
            }
            node.put("-" + n, null);
          }
        }
        StandInOrefs.SObj stream = StandInOrefs.open(c, state(s).objects, "%Library.GlobalCharacterStream");
        stream.data.write(("+" + root + "(" + packageTree(tree) + ")").getBytes("UTF-8"));
        out[2] = StandInOrefs.reference(stream);
        return ok;
      }
      if ("getClassesForPackage".equals(method)) {
        String pkg = arg(args, 0) == null ? "" : arg(args, 0);
        boolean recursive = "1".equals(arg(args, 3)) || "true".equalsIgnoreCase(arg(args, 3));
        ArrayList found = new ArrayList();
        for (Iterator i = StandInDictionary.classNames(c).iterator(); i.hasNext(); ) {
          String n = (String) i.next();
          String p = StandInDictionary.packageOf(n);
          if (pkg.length() == 0 ? recursive || n.indexOf('.') < 0 : p.equals(pkg) || recursive && p.startsWith(pkg + ".")) found.add(n);
        }
        out[2] = list(found);
        return ok;
      }
    } else if ("%SYSTEM.OBJ".equals(cls)) {
      StringBuffer log = new StringBuffer();
      if ("Load".equals(method)) {
        out[4] = StandInClassImport.load(c, arg(args, 0), arg(args, 1), log);
        out[3] = log.toString();
        return ok;
      }
      if ("Compile".equals(method) || "CompileList".equals(method)) {
        StandInClassImport.compile(c, arg(args, 0), log);
        out[3] = log.toString();
        return ok;
      }
      if ("LoadDir".equals(method)) {
        StandInClassImport.loadDir(c, arg(args, 0), arg(args, 1), log);
        out[3] = log.toString();
        return ok;
      }
      if ("Export".equals(method)) {
        StandInClassImport.export(c, arg(args, 0), arg(args, 1));
        out[4] = "";
        return ok;
      }
      if ("CompileAll".equals(method)) {
        for (Iterator i = StandInDictionary.classNames(c).iterator(); i.hasNext(); ) StandInDictionary.compile(c, (String) i.next(), log);
        return ok;
      }
      if ("Delete".equals(method)) {
        String name = arg(args, 0);
        if (!StandInDictionary.delete(c, name, true)) throw new SQLException("Class '" + name + "' does not exist", "S1000", 5351);
        out[3] = "Deleting class " + name + "\n";
        return ok;
      }
      if ("DeleteAll".equals(method)) {
        for (Iterator i = StandInDictionary.classNames(c).iterator(); i.hasNext(); ) StandInDictionary.delete(c, (String) i.next(), true);
        return ok;
      }
    }
    return NONE;
  }

  /** What classMethod answers for a method it does not know. */
  private static final Object NONE = new Object();

  /** Methods whose answer may be no value (no object, no id, no element). */
  private static boolean returnsValue(String method) {
    return method.equals("%Id") || method.equals("%Oid") || method.equals("GetAt") || method.equals("RemoveAt")
      || method.endsWith("Open");
  }

  /** A package tree as "+A(-B+C(-D))": '+' a package with its members in brackets, '-' a class. */
  private static String packageTree(TreeMap node) {
    StringBuffer sb = new StringBuffer();
    for (Iterator i = node.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry e = (Map.Entry) i.next();
      sb.append(e.getKey());
      if (e.getValue() != null) sb.append('(').append(packageTree((TreeMap) e.getValue())).append(')');
    }
    return sb.toString();
  }

  /** The defined classes that a class names as superclasses or property types, into found. */
  private static void references(Connection c, String name, ArrayList found, boolean recursive) throws SQLException {
    StandInDictionary.ClassDef d = StandInDictionary.load(c, name);
    if (d == null) return;
    ArrayList named = new ArrayList();
    String[] supers = StandInDictionary.supers(d);
    for (int i = 0; i < supers.length; i++) named.add(supers[i]);
    for (Iterator i = d.properties.iterator(); i.hasNext(); ) {
      named.add(StandInDictionary.normalize(((StandInDictionary.PropertyDef) i.next()).type, StandInDictionary.packageOf(name)));
    }
    for (Iterator i = named.iterator(); i.hasNext(); ) {
      String n = (String) i.next();
      if (found.contains(n) || StandInDictionary.load(c, n) == null || StandInDictionary.isSystemClass(n) || StandInDictionary.datatype(n) != null) continue;
      found.add(n);
      if (recursive) references(c, n, found, true);
    }
  }

  private static byte[] list(ArrayList strings) {
    SysList l = new SysList();
    for (Iterator i = strings.iterator(); i.hasNext(); ) l.set((String) i.next());
    return l.getData();
  }
}
