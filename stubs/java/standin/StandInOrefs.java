/*
 * STAND-IN FOR THE SERVER (see StandInServer): the full binding's objects of a session, by oref.
 * An object of a compiled class holds its property values (objects as references to other open
 * objects); a persistent one is read from and saved to its row. Files (%Library.File), streams,
 * the collection classes, the XML writer and reader (%XML.Writer, %XML.Reader) and the
 * dictionary's definitions (%Dictionary.ClassDefinition and its members, kept in the stand-in's
 * dictionary on %Save) are objects of the stand-in's system classes. Messages: JB_*, as
 * cache.jbind.ReadOnlyDatabase and JBindDatabase send them; every reply starts with an empty
 * section of pushed values.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.SysList;

final class StandInOrefs {

  /** An open object. */
  static final class SObj {
    int oref;
    String className;
    StandInDictionary.Compiled cc;
    HashMap values = new HashMap();   // property name -> value; objects as Ref
    Integer id;
    int refs = 1;
    ArrayList list;                   // a list collection
    TreeMap array;                    // an array collection
    boolean ofObjects;
    ByteArrayOutputStream data;       // a stream or file
    int readPos;
    boolean saving;
    String slot;                      // a storage slot derived from the definition: its property
    String elementType;               // of a collection read from a column: its elements' class
    boolean opened;                   // a file opened (or a stream linked to it): Flush/Close write it
    StringBuffer xml;                 // an XML writer's output
    java.util.LinkedList nodes;       // an XML writer's open elements; an XML reader's elements still to visit
    HashMap correlated;               // an XML reader's element names -> class names
  }

  /** An object value of a property: the open object's oref, or a stored id not opened yet. */
  static final class Ref {
    int oref;
    SObj obj;                         // the open object, once there is one
    String className;
    Object storedId;
    byte[] serial;
    String elementType;
    byte[] data;                      // a stream's content, from its column
  }

  /** The open objects of one session. */
  static final class Objects {
    HashMap byOref = new HashMap();
    int last = 0;
    StringBuffer output = new StringBuffer(); // what the method being run writes
  }

  /** After a JB_RUN_METHOD reply's values: what the method wrote, as one string (nothing when it wrote nothing). */
  static void output(Objects os, SysList reply) {
    if (os.output.length() > 0) reply.set(os.output.toString());
    os.output.setLength(0);
  }

  private StandInOrefs() {
  }

  static SObj get(Objects os, int oref) throws SQLException {
    SObj o = (SObj) os.byOref.get(new Integer(oref));
    if (o == null) throw new SQLException("Object " + oref + " is not open", "S1000", 5002);
    return o;
  }

  /** A new open object of a class (values unset). */
  static SObj open(Connection c, Objects os, String className) throws SQLException {
    SObj o = new SObj();
    o.oref = ++os.last;
    o.className = className;
    String kind = StandInDictionary.kind(c, className);
    if (kind == null) throw new SQLException("Class '" + className + "' does not exist", "S1000", 5351);
    if ("cstream".equals(kind) || "bstream".equals(kind) || className.equals("%Library.File")) {
      o.data = new ByteArrayOutputStream();
    } else if (className.startsWith("%Library.ListOf")) {
      o.list = new ArrayList();
    } else if (className.startsWith("%Library.ArrayOf") || className.equals("%Library.RelationshipObject")) {
      o.array = new TreeMap(KEYS);
    }
    if (!StandInDictionary.compiledClass(c, className)) throw new SQLException("Class '" + className + "' is not compiled", "S1000", 5351);
    o.cc = StandInDictionary.compiled(c, className);
    o.ofObjects = className.endsWith("OfObjects") || className.equals("%Library.RelationshipObject");
    os.byOref.put(new Integer(o.oref), o);
    if (className.startsWith("%Dictionary.") || StandInJavaBlock.is(className)) newMembers(o);
    return o;
  }

  /** A definition's relationships, parameters and code (a projection setting's names, list, code) are objects from the start. */
  private static void newMembers(SObj o) {
    for (Iterator i = o.cc.props.iterator(); i.hasNext(); ) {
      StandInDictionary.Prop p = (StandInDictionary.Prop) i.next();
      if ((p.collection != null || !"datatype".equals(p.kind)) && !p.name.equals("parent")) o.values.put(p.name, newRef(p.collection != null ? collectionClass(p) : p.type));
      else if ("%Library.Boolean".equals(p.type)) o.values.put(p.name, new Integer(0)); // their flags start false
    }
  }

  /** Array keys in order, numbers by their value ("2" before "10"). */
  private static final java.util.Comparator KEYS = new java.util.Comparator() {
    public int compare(Object a, Object b) {
      String x = String.valueOf(a);
      String y = String.valueOf(b);
      if (x.matches("-?\\d{1,9}") && y.matches("-?\\d{1,9}")) return Integer.parseInt(x) - Integer.parseInt(y);
      return x.compareTo(y);
    }
  };

  /** The object a property value names, opened on first use (one reference counted for the caller). */
  static SObj deref(Connection c, Objects os, Ref r) throws Exception {
    SObj o = r.obj;
    if (o != null) {
      // an object the client released is still the value: it is handed out under its oref again
      os.byOref.put(new Integer(o.oref), o);
      o.refs++;
      return o;
    }
    if (r.storedId != null) {
      o = openId(c, os, r.className, r.storedId.toString());
      if (o == null) return null;
    } else {
      o = open(c, os, r.className);
      o.elementType = r.elementType;
      if (r.serial != null) readSerial(c, os, o, new SysList(r.serial));
      if (r.data != null) o.data.write(r.data);
    }
    r.oref = o.oref;
    r.obj = o;
    r.storedId = null;
    r.serial = null;
    r.data = null;
    return o;
  }

  /** A value that is a new object of a class, made when it is first read. */
  static Ref newRef(String className) {
    Ref r = new Ref();
    r.className = className;
    return r;
  }

  /** A value that is an open object. */
  static Ref refTo(SObj o) {
    Ref r = newRef(o.className);
    r.oref = o.oref;
    r.obj = o;
    return r;
  }

  /** %OpenId: the object of a row; null when there is none. */
  static SObj openId(Connection c, Objects os, String className, String id) throws Exception {
    SObj o = open(c, os, className);
    Object[] row = o.cc.schema == null ? null : StandInObjects.load(c, o.cc, id);
    if (row == null) {
      os.byOref.remove(new Integer(o.oref));
      return null;
    }
    o.id = new Integer(((Number) row[0]).intValue());
    fill(o, row);
    return o;
  }

  private static void fill(SObj o, Object[] row) throws java.io.UnsupportedEncodingException {
    for (int i = 0; i < o.cc.stored.size(); i++) {
      StandInDictionary.Prop p = (StandInDictionary.Prop) o.cc.stored.get(i);
      o.values.put(p.name, fromColumn(p, row[i + 1]));
    }
  }

  private static Object fromColumn(StandInDictionary.Prop p, Object v) throws java.io.UnsupportedEncodingException {
    if (v == null) return null;
    if (("cstream".equals(p.kind) || "bstream".equals(p.kind)) && p.collection == null) {
      Ref r = newRef(p.type);
      r.data = v instanceof byte[] ? (byte[]) v : v.toString().getBytes("UTF-8");
      return r;
    }
    if (p.collection != null || "serial".equals(p.kind) || "persistent".equals(p.kind)) {
      Ref r = new Ref();
      r.className = p.collection != null ? collectionClass(p) : p.type;
      if (p.collection != null) r.elementType = p.type;
      if ("persistent".equals(p.kind) && p.collection == null) r.storedId = v;
      else r.serial = (byte[]) v;
      return r;
    }
    return v;
  }

  static String collectionClass(StandInDictionary.Prop p) {
    boolean objects = !"datatype".equals(p.kind);
    return "%Library." + ("list".equals(p.collection) ? "ListOf" : "ArrayOf") + (objects ? "Objects" : "DataTypes");
  }

  /** The values of a serial object (light serial format: class name, then its items) or a collection. */
  private static void readSerial(Connection c, Objects os, SObj o, SysList l) throws Exception {
    if (o.list != null || o.array != null) {
      while (!l.isEnd()) {
        Object key = o.array != null ? l.getString() : null;
        Object v = l.getObject();
        if (o.ofObjects && v != null) {
          Ref r = new Ref();
          r.className = o.elementType == null ? "" : o.elementType;
          if (v instanceof SysList) {
            r.className = ((SysList) v).getString();
            ((SysList) v).rewind();
            r.serial = ((SysList) v).getData();
          } else {
            r.storedId = v;
          }
          v = r;
        }
        if (o.array != null) o.array.put(key, v);
        else o.list.add(v);
      }
      return;
    }
    l.getString();
    for (int i = 0; i < o.cc.stored.size() && !l.isEnd(); i++) {
      StandInDictionary.Prop p = (StandInDictionary.Prop) o.cc.stored.get(i);
      Object v = l.getObject();
      o.values.put(p.name, fromColumn(p, v instanceof SysList ? ((SysList) v).getData() : v));
    }
  }

  //------------------------------ saving ------------------------------

  /** %Save: a persistent object's row is inserted or updated; objects it names are saved first (once each). */
  static void save(StandInSession s, Objects os, SObj o) throws Exception {
    if (o.cc.schema == null || o.saving) return;
    o.saving = true;
    try {
      saveRow(s, os, o);
    } finally {
      o.saving = false;
    }
  }

  private static void saveRow(StandInSession s, Objects os, SObj o) throws Exception {
    SysList values = new SysList();
    values.set(o.cc.stored.size());
    for (int i = 0; i < o.cc.stored.size(); i++) {
      StandInDictionary.Prop p = (StandInDictionary.Prop) o.cc.stored.get(i);
      values.setObject(toColumn(s, os, o.values.get(p.name)));
    }
    values.rewind();
    if (o.id == null) o.id = (Integer) StandInObjects.insert(s, o.cc, values);
    else StandInObjects.store(s, o.cc, o.id, values);
    // the objects put into the many side of a relationship name this one as their inverse
    for (Iterator i = o.cc.props.iterator(); i.hasNext(); ) {
      StandInDictionary.Prop p = (StandInDictionary.Prop) i.next();
      Ref rel = "relationship".equals(p.collection) ? (Ref) o.values.get(p.name) : null;
      for (Iterator e = rel == null || rel.obj == null ? new ArrayList().iterator() : rel.obj.array.values().iterator(); e.hasNext(); ) {
        Ref element = (Ref) e.next();
        if (element.obj == null) continue;
        element.obj.values.put(p.inverse, refTo(o));
        save(s, os, element.obj);
      }
    }
  }

  /** A value as its column holds it: a reference by its row id, a serial object or collection as its list. */
  private static Object toColumn(StandInSession s, Objects os, Object v) throws Exception {
    if (!(v instanceof Ref)) return v;
    Ref r = (Ref) v;
    if (r.storedId != null) return r.storedId;
    if (r.serial != null) return new SysList(r.serial);
    SObj o = r.obj;
    if (o == null) return null;
    if (o.cc.schema != null) {
      save(s, os, o);
      return o.id;
    }
    if (o.data != null) return o.data.toByteArray();
    return serialForm(s, os, o);
  }

  private static SysList serialForm(StandInSession s, Objects os, SObj o) throws Exception {
    SysList l = new SysList();
    if (o.list != null || o.array != null) {
      Iterator keys = o.array != null ? o.array.keySet().iterator() : null;
      for (int i = 0; o.array != null ? keys.hasNext() : i < o.list.size(); i++) {
        Object key = keys != null ? keys.next() : null;
        if (key != null) l.setObject(key);
        l.setObject(toColumn(s, os, key != null ? o.array.get(key) : o.list.get(i)));
      }
      return l;
    }
    l.set(o.className);
    for (Iterator i = o.cc.stored.iterator(); i.hasNext(); ) l.setObject(toColumn(s, os, o.values.get(((StandInDictionary.Prop) i.next()).name)));
    return l;
  }

  //------------------------------ messages ------------------------------

  /** JB_GET_PROPERTY .. JB_LEGALIZE (not JB_RUN_METHOD); the reply after its empty section. */
  static void handle(StandInSession s, Objects os, int code, SysList r, SysList reply) throws Exception {
    Connection c = s.connection;
    r.getList();
    reply.set(0);
    switch (code) {
    case CacheConnection.JB_GET_PROPERTY: {
      SObj o = get(os, r.getInt());
      r.getInt();
      boolean resolve = r.getInt() == 1;
      String name = r.getString();
      StandInDictionary.Prop p = StandInDictionary.find(o.cc, name);
      if (p != null && "relationship".equals(p.collection) && o.values.get(name) == null) o.values.put(name, related(c, os, o, p));
      // a collection or stream is there when it is first referenced; an unset serial object stays empty
      else if (p != null && o.values.get(name) == null && (p.collection != null || "cstream".equals(p.kind)
        || "bstream".equals(p.kind))) o.values.put(name, newRef(p.collection != null ? collectionClass(p) : p.type));
      Object v = o.values.get(name);
      if (v instanceof Ref && !resolve && ((Ref) v).storedId != null) reply.setObject(((Ref) v).storedId);
      else reply.setObject(wire(c, os, v));
      break;
    }
    case CacheConnection.JB_SET_PROPERTY: {
      SObj o = get(os, r.getInt());
      r.getInt();
      boolean object = r.getInt() == 1;
      String name = r.getString();
      Object v = r.getObject();
      if (StandInDictionary.find(o.cc, name) == null) {
        throw new SQLException("Property '" + name + "' of class '" + o.className + "' does not exist", "S1000", 5002);
      }
      o.values.put(name, object || v instanceof SysList ? ref(os, v) : v);
      if (name.equals("parent") && o.values.get(name) != null) addMember(c, os, ((Ref) o.values.get(name)).obj, o);
      break;
    }
    case CacheConnection.JB_RELEASE: {
      SObj o = (SObj) os.byOref.get(new Integer(r.getInt()));
      if (o != null && (o.refs -= r.getInt()) <= 0) os.byOref.remove(new Integer(o.oref));
      break;
    }
    case CacheConnection.JB_ZOBJVAL: {
      SObj o = get(os, r.getInt());
      int n = o.cc.props.size();
      reply.set(n);
      for (int i = 0; i < n; i++) {
        reply.set(((StandInDictionary.Prop) o.cc.props.get(i)).name);
        reply.set(i + 1);
      }
      break;
    }
    case CacheConnection.JB_READ_OBJECT: {
      SObj o = get(os, r.getInt());
      reply.set(o.className);
      reply.setObject(oid(o));
      int n = o.cc.props.size();
      reply.set(n);
      for (int i = 0; i < n; i++) {
        reply.set(i + 1);
        reply.setObject(wire(c, os, o.values.get(((StandInDictionary.Prop) o.cc.props.get(i)).name)));
      }
      break;
    }
    case CacheConnection.JB_STREAM_WRITE: {
      String ref = r.getString();
      SObj o = get(os, Integer.parseInt(ref.substring(0, ref.indexOf('@') < 0 ? ref.length() : ref.indexOf('@'))));
      String chars = r.getString();
      if (chars != null) o.data.write(chars.getBytes("UTF-8"));
      break;
    }
    case CacheConnection.JB_LIST_BUFFER:
    case CacheConnection.JB_ARRAY_BUFFER:
      buffer(c, os, code, r, reply);
      break;
    case CacheConnection.JB_LEGALIZE: {
      SysList orefs = r.getList();
      while (orefs != null && !orefs.isEnd()) get(os, orefs.getInt()).refs++;
      break;
    }
    default:
      throw new SQLException("Unknown message code " + code, "S1000", 0);
    }
  }

  private static Ref ref(Objects os, Object v) throws SQLException {
    if (!(v instanceof SysList)) return null;
    SysList l = (SysList) v;
    int oref = l.getInt();
    if (oref <= 0) return null;
    return refTo(get(os, oref));
  }

  /** The many side of a relationship: the stored objects whose inverse names o, as a relationship object. */
  private static Ref related(Connection c, Objects os, SObj o, StandInDictionary.Prop p) throws Exception {
    SObj rel = open(c, os, "%Library.RelationshipObject");
    rel.refs = 0;
    StandInDictionary.Compiled other = StandInDictionary.compiled(c, p.type);
    StandInDictionary.Prop inverse = StandInDictionary.find(other, p.inverse);
    if (o.id != null && other.schema != null && inverse != null && inverse.number > 0) {
      ArrayList ids = StandInDictionary.rows(c, "SELECT \"ID\" FROM " + StandInDictionary.q(other.schema) + "." + StandInDictionary.q(other.table)
        + " WHERE " + StandInDictionary.q(inverse.column) + " = ? ORDER BY \"ID\"", new Object[] {o.id});
      for (int i = 0; i < ids.size(); i++) {
        Ref e = newRef(p.type);
        e.storedId = ((Object[]) ids.get(i))[0];
        rel.array.put(String.valueOf(i + 1), e);
      }
    }
    return refTo(rel);
  }

  /** A property value on the wire: an object as "oref@class" (opened, one reference counted), "" for none. */
  private static Object wire(Connection c, Objects os, Object v) throws Exception {
    if (!(v instanceof Ref)) return v instanceof java.util.Date ? v.toString() : v;
    SObj o = deref(c, os, (Ref) v);
    return o == null ? "" : o.oref + "@" + o.className;
  }

  /** The oid of a stored object: the list [id, class name] as bytes; null when not stored. */
  static byte[] oid(SObj o) {
    String id = o.className.startsWith("%Dictionary.") ? definitionId(o) : o.id == null ? null : o.id.toString();
    if (id == null) return null;
    SysList l = new SysList();
    l.set(id);
    l.set(o.className);
    return l.getData();
  }

  /** An object collection's elements as orefs from a position on: [[orefs, class names]]. */
  private static void buffer(Connection c, Objects os, int code, SysList r, SysList reply) throws Exception {
    SObj o = get(os, r.getInt());
    SysList orefs = new SysList();
    SysList names = new SysList();
    if (code == CacheConnection.JB_LIST_BUFFER) {
      int from = r.getInt();
      int size = r.getInt();
      for (int i = Math.max(from, 1); o.list != null && i <= o.list.size() && (size <= 0 || i < from + size); i++) {
        SObj e = element(c, os, o.list.get(i - 1));
        if (e == null) orefs.setUndefined();
        else orefs.set(e.oref);
        names.set(e == null ? "" : e.className);
      }
    } else {
      String key = r.getString();
      int size = r.getInt();
      boolean forward = r.getInt() == 1;
      ArrayList keys = new ArrayList(o.array == null ? new TreeMap().keySet() : (key == null || key.length() == 0 ? o.array.keySet()
        : forward ? o.array.tailMap(key).keySet() : o.array.headMap(key, true).descendingMap().keySet()));
      int n = size <= 0 ? keys.size() : Math.min(size, keys.size());
      orefs.set(n);
      for (int i = 0; i < n; i++) {
        SObj e = element(c, os, o.array.get(keys.get(i)));
        orefs.setObject(keys.get(i));
        if (e == null) orefs.setUndefined();
        else orefs.set(e.oref);
        names.set(e == null ? "" : e.className);
      }
    }
    SysList l1 = new SysList();
    if (!names.isEnd()) {
      l1.set(orefs);
      l1.set(names);
    }
    reply.set(l1);
  }

  /** An element of an object collection, opened (buffers count no references). */
  private static SObj element(Connection c, Objects os, Object v) throws Exception {
    if (!(v instanceof Ref)) return null;
    SObj e = deref(c, os, (Ref) v);
    if (e != null) e.refs--;
    return e;
  }

  //------------------------------ methods ------------------------------

  /** A reference on the wire: the list [oref, class name]. */
  static SysList reference(SObj o) {
    SysList l = new SysList();
    l.set(o == null ? 0 : o.oref);
    l.set(o == null ? "" : o.className);
    return l;
  }

  /** The class methods of compiled and system classes; null when cls has no such method. */
  static Object classMethod(StandInSession s, Objects os, String cls, String method, Object[] args, Object[] out)
    throws Exception {
    Connection c = s.connection;
    if ("%SYSTEM.OBJ".equals(cls) && "ShowClasses".equals(method)) {
      for (Iterator i = StandInDictionary.classNames(c).iterator(); i.hasNext(); ) os.output.append(i.next()).append("\r\n");
      return StandInObjects.status(0, null);
    }
    if ("%Library.File".equals(cls) && ("Exists".equals(method) || "Delete".equals(method))) {
      File f = file(String.valueOf(args[0]));
      return new Integer("Exists".equals(method) ? (f.exists() ? 1 : 0) : (f.delete() ? 1 : 0));
    }
    if (cls.startsWith("%Dictionary.")) {
      Object res = StandInDictionary.dictionaryMethod(c, cls.substring(12), method, args);
      if (res != null) return res;
      if ("%OpenId".equals(method) && (StandInDictionary.isSystemClass(cls) || StandInStorage.is(cls))) return reference(openDefinition(c, os, cls, String.valueOf(args[0])));
    }
    if (StandInJavaBlock.BLOCK.equals(cls) && "%Open".equals(method)) return reference(StandInJavaBlock.open(c, os, String.valueOf(args[0])));
    if (StandInDictionary.kind(c, cls) == null) return null;
    if ("%New".equals(method)) return reference(open(c, os, cls));
    if ("%Open".equals(method)) {
      // the oid [id, class] opens an object of its own class, also through a superclass such as %Library.Persistent
      SysList oid = args[0] instanceof byte[] ? new SysList((byte[]) args[0]) : new SysList(String.valueOf(args[0]).getBytes("ISO-8859-1"));
      String id = oid.getString();
      return reference(openId(c, os, oid.isEnd() ? cls : oid.getString(), id));
    }
    StandInDictionary.Compiled cc = StandInDictionary.compiledClass(c, cls) ? StandInDictionary.compiled(c, cls) : null;
    if (cc == null || cc.schema == null) return null;
    if ("Populate".equals(method) && StandInDictionary.derivedFrom(c, cls, "%Library.Populate")) return populate(s, os, cc, args);
    if ("%OpenId".equals(method)) return reference(openId(c, os, cls, String.valueOf(args[0])));
    if ("%BuildIndices".equals(method)) return StandInObjects.status(0, null); // H2 keeps the indices current
    // Both methods delete all of the table's rows in one SQL statement, with no per-object
    // callbacks. This is unlike the real %DeleteExtent, which deletes the objects one at a time
    // through %Delete, and the real %KillExtent, which removes the extent's storage directly.
    if ("%KillExtent".equals(method) || "%DeleteExtent".equals(method)) {
      StandInDictionary.update(c, "DELETE FROM " + StandInDictionary.q(cc.schema) + "." + StandInDictionary.q(cc.table), new Object[0]);
      return StandInObjects.status(0, null);
    }
    if ("%ExistsId".equals(method)) return new Integer(StandInObjects.load(c, cc, args[0]) != null ? 1 : 0);
    if ("%DeleteId".equals(method)) {
      if (StandInObjects.load(c, cc, args[0]) == null) return StandInObjects.status(5810, "Object " + cls + " " + args[0] + " does not exist");
      StandInDictionary.update(c, "DELETE FROM " + StandInDictionary.q(cc.schema) + "." + StandInDictionary.q(cc.table)
        + " WHERE \"ID\" = ?", new Object[] {new Integer(Integer.parseInt(args[0].toString().trim()))});
      return StandInObjects.status(0, null);
    }
    if (method.endsWith("Open")) {
      String key = method.substring(0, method.length() - 4);
      for (Iterator i = cc.def.indices.iterator(); i.hasNext(); ) {
        StandInDictionary.IndexDef x = (StandInDictionary.IndexDef) i.next();
        if (!x.name.equals(key)) continue;
        SysList values = new SysList();
        for (int k = 0; k < args.length - 1; k++) values.setObject(args[k]);
        Object id = StandInObjects.findByKey(c, cc, x, values);
        return reference(id == null ? null : openId(c, os, cls, id.toString()));
      }
    }
    return null;
  }

  private static final java.util.Random RANDOM = new java.util.Random();

  /** Populate(count): count saved objects of the class, each datatype property given a sample value of its type. */
  private static Integer populate(StandInSession s, Objects os, StandInDictionary.Compiled cc, Object[] args) throws Exception {
    int n = args.length > 0 && args[0] != null ? Integer.parseInt(args[0].toString().trim()) : 10;
    for (int k = 0; k < n; k++) {
      SObj o = open(s.connection, os, cc.def.name);
      for (Iterator i = cc.stored.iterator(); i.hasNext(); ) {
        StandInDictionary.Prop p = (StandInDictionary.Prop) i.next();
        // Unlike %Library.Populate, which takes values from generators chosen per type and from
        // POPSPEC settings, this stub gives each stored datatype property a value from one random
        // number below 100. For example, 37 gives the integer 37 for an integer type, 1 for a
        // Boolean (37 % 2), 9.25 for a numeric type (37 / 4.0) and "Name37" for a string property
        // named Name. Collections and properties that have no datatype description stay unset.
        if (p.dt == null || p.collection != null) continue;
        String type = p.dt[0];
        int r = RANDOM.nextInt(100);
        Object v = p.name + r;
        if (type.endsWith("Int") || type.equals("Integer")) v = new Integer(r);
        else if (type.equals("Boolean")) v = new Integer(r % 2);
        else if (type.equals("Double") || type.equals("Float") || type.equals("Numeric") || type.equals("Decimal") || type.equals("Currency")) v = new Double(r / 4.0);
        else if (type.equals("Date")) v = new java.sql.Date(System.currentTimeMillis() - r * 86400000L).toString();
        else if (type.equals("TimeStamp") || type.equals("DateTime")) v = new java.sql.Timestamp(System.currentTimeMillis() - r * 3600000L).toString();
        else if (type.equals("Time")) v = new java.sql.Time(r * 60000L).toString();
        else if (!p.dt[1].equals("java.lang.String")) v = null;
        o.values.put(p.name, v);
      }
      save(s, os, o);
      os.byOref.remove(new Integer(o.oref));
    }
    return new Integer(n);
  }

  /** The instance methods: of every object, of files, streams and collections; null when unknown. */
  static Object instanceMethod(StandInSession s, Objects os, SObj o, String method, Object[] args, Object[] out)
    throws Exception {
    Object ok = StandInObjects.status(0, null);
    if ("%Save".equals(method)) {
      if (o.className.startsWith("%Dictionary.")) saveDefinition(s.connection, o);
      else if (StandInJavaBlock.is(o.className)) StandInJavaBlock.save(s.connection, os, o, String.valueOf(args[0]));
      else save(s, os, o);
      return ok;
    }
    if ("NameSet".equals(method) && o.className.startsWith("%Dictionary.")) {
      o.values.put("Name", StandInDictionary.normalize(String.valueOf(args[0]), "User"));
      return ok;
    }
    if ("%ConstructClone".equals(method)) {
      // a new object of the class with the same values (objects shared), not saved, in no relationship
      SObj clone = open(s.connection, os, o.className);
      clone.values.putAll(o.values);
      clone.values.remove("parent");
      return reference(clone);
    }
    if ("%Reload".equals(method) && o.cc.schema != null) {
      Object[] row = o.id == null ? null : StandInObjects.load(s.connection, o.cc, o.id.toString());
      if (row == null) return StandInObjects.status(5809, "Object to load not found, class '" + o.className + "', ID '" + o.id + "'");
      fill(o, row);
      return ok;
    }
    if ("%Id".equals(method)) return o.className.startsWith("%Dictionary.") ? definitionId(o) : o.id == null ? null : o.id.toString();
    if ("%Oid".equals(method)) return oid(o);
    if ("%ClassName".equals(method)) return args.length > 0 && "1".equals(String.valueOf(args[0])) ? o.className
      : StandInDictionary.shortName(o.className);
    if (o.className.startsWith("%XML.")) return xmlMethod(s.connection, os, o, method, args, out);
    if (o.data != null) return streamMethod(o, method, args, out);
    if (o.list != null) {
      int n = o.list.size();
      int i = args.length > 1 && args[1] != null ? Integer.parseInt(args[1].toString()) : args.length > 0 && args[0] != null ? Integer.parseInt(args[0].toString()) : n;
      if ("Count".equals(method)) return new Integer(n);
      if ("GetAt".equals(method)) return i >= 1 && i <= n ? value(s, os, o.list.get(i - 1)) : null;
      if ("SetAt".equals(method) && i >= 1 && i <= n) o.list.set(i - 1, element(os, o, args[0]));
      else if ("InsertAt".equals(method) && i >= 1 && i <= n + 1) o.list.add(i - 1, element(os, o, args[0]));
      else if ("Insert".equals(method)) o.list.add(element(os, o, args[0]));
      else if ("RemoveAt".equals(method) && i >= 1 && i <= n) return value(s, os, o.list.remove(i - 1));
      else if ("Clear".equals(method)) o.list.clear();
      else if ("Next".equals(method)) return i < n ? new Integer(i + 1) : new Integer(0);
      else return "SetAt".equals(method) || "InsertAt".equals(method) || "RemoveAt".equals(method)
        ? StandInObjects.status(5002, "List index " + i + " out of range") : null;
      return ok;
    }
    if (o.array != null) {
      String key = args.length > 1 ? String.valueOf(args[1]) : args.length > 0 ? String.valueOf(args[0]) : "";
      if ("Count".equals(method)) return new Integer(o.array.size());
      if ("GetAt".equals(method)) return value(s, os, o.array.get(key));
      if ("SetAt".equals(method)) o.array.put(key, element(os, o, args[0]));
      else if ("RemoveAt".equals(method)) return value(s, os, o.array.remove(key));
      else if ("Clear".equals(method)) o.array.clear();
      else if ("Next".equals(method)) {
        Object next = key.length() == 0 ? (o.array.isEmpty() ? null : o.array.firstKey()) : o.array.higherKey(key);
        return next == null ? "" : next;
      } else return null;
      return ok;
    }
    return null;
  }

  private static Object element(Objects os, SObj o, Object v) throws SQLException {
    return o.ofObjects ? ref(os, v) : v;
  }

  /** A collection element as a method returns it: an object as its reference. */
  private static Object value(StandInSession s, Objects os, Object v) throws Exception {
    if (!(v instanceof Ref)) return v;
    return reference(deref(s.connection, os, (Ref) v));
  }

  //------------------------------ XML ------------------------------

  /**
   * %XML.Writer (to a string: an object as the element of its class's short name or the tag given,
   * each property with a value as an element of its name, a collection's items inside it) and
   * %XML.Reader (the elements correlated with a class become new objects of it, in document order).
   */
  private static Object xmlMethod(Connection c, Objects os, SObj o, String method, Object[] args, Object[] out) throws Exception {
    Object ok = StandInObjects.status(0, null);
    if ("OutputToString".equals(method)) {
      o.xml = new StringBuffer();
      o.nodes = new java.util.LinkedList();
    } else if ("StartDocument".equals(method)) startDocument(o);
    else if ("RootElement".equals(method)) {
      startDocument(o);
      o.xml.append('<').append(args[0]).append(xmlns(o, args[1])).append('>');
      o.nodes.addFirst(args[0]);
    } else if ("EndRootElement".equals(method)) o.xml.append("</").append(o.nodes.removeFirst()).append('>');
    else if ("EndDocument".equals(method)) while (!o.nodes.isEmpty()) o.xml.append("</").append(o.nodes.removeFirst()).append('>');
    else if ("RootObject".equals(method) || "Object".equals(method)) {
      boolean root = "RootObject".equals(method);
      if (root) startDocument(o);
      SObj target = ref(os, args[0]).obj;
      String tag = str(args[3]) != null && str(args[3]).length() > 0 ? str(args[3]) : StandInDictionary.shortName(target.className);
      writeXML(c, os, target, tag, root ? xmlns(o, args[1]) : "", o.xml);
    } else if ("GetXMLString".equals(method)) {
      out[1] = ok;
      return o.xml.toString();
    } else if ("OpenString".equals(method)) {
      javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      org.w3c.dom.Document d = f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(String.valueOf(args[0]))));
      o.nodes = new java.util.LinkedList();
      o.nodes.add(d.getDocumentElement());
      o.correlated = new HashMap();
    } else if ("Correlate".equals(method)) o.correlated.put(args[0], args[1]);
    else if ("Next".equals(method)) {
      out[2] = ok;
      while (!o.nodes.isEmpty()) {
        org.w3c.dom.Element e = (org.w3c.dom.Element) o.nodes.removeFirst();
        String cls = (String) o.correlated.get(e.getLocalName());
        if (cls != null) {
          SObj read = readXML(c, os, cls, e);
          read.refs = 1;
          out[1] = reference(read);
          return new Integer(1);
        }
        java.util.List children = elements(e);
        for (int i = children.size() - 1; i >= 0; i--) o.nodes.addFirst(children.get(i));
      }
      return new Integer(0);
    } else return null;
    return ok;
  }

  private static void startDocument(SObj o) {
    if (o.xml.length() == 0 && !flag(o.values.get("NoXMLDeclaration"))) {
      String charset = str(o.values.get("Charset"));
      o.xml.append("<?xml version=\"1.0\" encoding=\"").append(charset == null ? "UTF-8" : charset).append("\"?>");
    }
  }

  private static String xmlns(SObj writer, Object namespace) {
    String ns = str(namespace) != null && str(namespace).length() > 0 ? str(namespace) : str(writer.values.get("DefaultNamespace"));
    return ns == null || ns.length() == 0 ? "" : " xmlns=\"" + escape(ns) + "\"";
  }

  private static String escape(Object v) {
    return String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static void writeXML(Connection c, Objects os, SObj o, String tag, String attributes, StringBuffer b) throws Exception {
    b.append('<').append(tag).append(attributes).append('>');
    for (Iterator i = o.cc.props.iterator(); i.hasNext(); ) {
      StandInDictionary.Prop p = (StandInDictionary.Prop) i.next();
      Object v = o.values.get(p.name);
      SObj e = v instanceof Ref ? deref(c, os, (Ref) v) : null;
      if (e != null) e.refs--;
      if (v == null || v instanceof Ref && e == null || "relationship".equals(p.collection)) continue;
      if (e == null) b.append('<').append(p.name).append('>').append(escape(v)).append("</").append(p.name).append('>');
      else if (e.data != null) b.append('<').append(p.name).append('>').append(escape(e.data.toString("UTF-8"))).append("</").append(p.name).append('>');
      else if (e.list == null && e.array == null) writeXML(c, os, e, p.name, "", b);
      else {
        b.append('<').append(p.name).append('>');
        for (Iterator k = (e.list != null ? e.list : e.array.values()).iterator(); k.hasNext(); ) {
          Object item = k.next();
          SObj x = item instanceof Ref ? deref(c, os, (Ref) item) : null;
          if (x != null) {
            x.refs--;
            writeXML(c, os, x, StandInDictionary.shortName(x.className), "", b);
          } else b.append('<').append(p.name).append("Item>").append(escape(item)).append("</").append(p.name).append("Item>");
        }
        b.append("</").append(p.name).append('>');
      }
    }
    b.append("</").append(tag).append('>');
  }

  private static java.util.List elements(org.w3c.dom.Element e) {
    ArrayList l = new ArrayList();
    for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof org.w3c.dom.Element) l.add(n);
    return l;
  }

  /** A new object of cls (not saved) with the values of the element's children that name its properties. */
  private static SObj readXML(Connection c, Objects os, String cls, org.w3c.dom.Element e) throws Exception {
    SObj o = open(c, os, cls);
    o.refs = 0;
    for (Iterator i = elements(e).iterator(); i.hasNext(); ) {
      org.w3c.dom.Element v = (org.w3c.dom.Element) i.next();
      StandInDictionary.Prop p = StandInDictionary.find(o.cc, v.getLocalName());
      if (p == null) continue;
      boolean datatype = "datatype".equals(p.kind);
      if (p.collection != null) {
        SObj coll = open(c, os, collectionClass(p));
        coll.refs = 0;
        coll.elementType = p.type;
        for (Iterator k = elements(v).iterator(); k.hasNext(); ) {
          org.w3c.dom.Element item = (org.w3c.dom.Element) k.next();
          Object value = datatype ? item.getTextContent() : refTo(readXML(c, os, p.type, item));
          if (coll.list != null) coll.list.add(value);
          else coll.array.put(String.valueOf(coll.array.size() + 1), value);
        }
        o.values.put(p.name, refTo(coll));
      } else if (datatype) o.values.put(p.name, v.getTextContent());
      else if ("cstream".equals(p.kind)) {
        Ref r = newRef(p.type);
        r.data = v.getTextContent().getBytes("UTF-8");
        o.values.put(p.name, r);
      } else if (!"bstream".equals(p.kind)) o.values.put(p.name, refTo(readXML(c, os, p.type, v)));
    }
    return o;
  }

  //------------------------------ dictionary objects ------------------------------

  // The relationship of a class definition that holds each kind of member.
  private static final String[] MEMBERS = {"PropertyDefinition", "Properties", "MethodDefinition", "Methods",
    "ParameterDefinition", "Parameters", "IndexDefinition", "Indices", "ForeignKeyDefinition", "ForeignKeys",
    "XDataDefinition", "XDatas", "StorageDefinition", "Storages", "StorageDataDefinition", "Data",
    "StorageDataValueDefinition", "Values"};

  private static String relationship(String memberClass) {
    for (int i = 0; i < MEMBERS.length; i += 2) if (memberClass.equals("%Dictionary." + MEMBERS[i])) return MEMBERS[i + 1];
    return null;
  }

  /** The members of one relationship of a class definition, in order. */
  private static ArrayList members(Connection c, Objects os, SObj def, String rel) throws Exception {
    SObj r = deref(c, os, (Ref) def.values.get(rel));
    r.refs--;
    ArrayList l = new ArrayList();
    for (Iterator i = r.array.values().iterator(); i.hasNext(); ) l.add(((Ref) i.next()).obj);
    return l;
  }

  /** A member whose parent is set is one of its parent's members. */
  private static void addMember(Connection c, Objects os, SObj def, SObj member) throws Exception {
    String rel = relationship(member.className);
    if (rel == null || def == null || members(c, os, def, rel).contains(member)) return;
    TreeMap a = ((Ref) def.values.get(rel)).obj.array;
    // the largest key + 1: a member removed before (RemoveAt) leaves a gap that size() + 1 would fill over an existing key
    a.put(String.valueOf(a.isEmpty() ? 1 : Integer.parseInt((String) a.lastKey()) + 1), refTo(member));
  }

  private static String str(Object v) {
    return v == null || v instanceof Ref ? null : v.toString();
  }

  private static boolean flag(Object v) {
    String t = str(v);
    return t != null && (t.equals("1") || t.equalsIgnoreCase("true"));
  }

  /** %OpenId of a dictionary object: a class definition with its members, a member ("Class||Name"), a package. */
  private static SObj openDefinition(Connection c, Objects os, String cls, String id) throws Exception {
    if (cls.equals("%Dictionary.PackageDefinition")) {
      SObj p = open(c, os, cls);
      p.values.put("Name", id);
      ArrayList r = StandInDictionary.rows(c, "SELECT SQLNAME FROM " + StandInDictionary.DICT + "PACKAGEDEFINITION WHERE ID = ?", new Object[] {id});
      if (!r.isEmpty()) p.values.put("SQLName", ((Object[]) r.get(0))[0]);
      return p;
    }
    if (cls.equals("%Dictionary.CompiledClass")) {
      StandInDictionary.ClassDef d = StandInDictionary.compiledClass(c, id) ? StandInDictionary.load(c, id) : null;
      if (d == null) return null;
      SObj cc = open(c, os, cls);
      put(cc, new Object[] {"Name", d.name, "Super", d.superList, "StorageStrategy", storageStrategy(c, d)});
      return cc;
    }
    if (!cls.equals("%Dictionary.ClassDefinition")) {
      int bar = id.indexOf("||");
      SObj def = bar < 0 ? null : openDefinition(c, os, "%Dictionary.ClassDefinition", id.substring(0, bar));
      String rel = relationship(cls);
      SObj found = null;
      for (Iterator i = def == null || rel == null ? new ArrayList().iterator() : members(c, os, def, rel).iterator(); i.hasNext(); ) {
        SObj m = (SObj) i.next();
        if (id.substring(bar + 2).equals(m.values.get("Name"))) found = m;
      }
      if (found != null) found.refs++;
      return found;
    }
    boolean builtIn = StandInDictionary.isSystemClass(id) || StandInDictionary.datatype(id) != null;
    StandInDictionary.ClassDef d = builtIn ? null : StandInDictionary.load(c, id);
    if (d == null) return null;
    SObj o = open(c, os, cls);
    put(o, new Object[] {"Name", d.name, "Super", d.superList, "ClientName", d.clientName, "Description", d.description,
      "SqlTableName", d.sqlTableName, "Abstract", flagValue(d.abstractClass), "ProcedureBlock", flagValue(d.procedureBlock),
      "System", String.valueOf(d.system)});
    for (Iterator i = d.properties.iterator(); i.hasNext(); ) {
      StandInDictionary.PropertyDef p = (StandInDictionary.PropertyDef) i.next();
      SObj m = member(c, os, o, "PropertyDefinition", new Object[] {"Name", p.name, "Type", p.type, "Collection", p.collection,
        "Required", flagValue(p.required), "Description", p.description, "Cardinality", p.cardinality, "Inverse", p.inverse,
        "Relationship", flagValue(p.cardinality != null && p.cardinality.length() > 0), "ClientName", p.clientName,
        "SqlFieldName", p.sqlFieldName});
      if (!p.parameters.isEmpty()) {
        SObj params = deref(c, os, (Ref) m.values.get("Parameters"));
        params.refs--;
        params.array.putAll(p.parameters);
      }
    }
    for (Iterator i = d.methods.iterator(); i.hasNext(); ) {
      StandInDictionary.MethodDef p = (StandInDictionary.MethodDef) i.next();
      SObj m = member(c, os, o, "MethodDefinition", new Object[] {"Name", p.name, "ClassMethod", flagValue(p.classMethod),
        "ReturnType", p.returnType, "FormalSpec", p.formalSpec, "Description", p.description});
      if (p.implementation != null) {
        SObj code = deref(c, os, (Ref) m.values.get("Implementation"));
        code.refs--;
        code.data.write(p.implementation.getBytes("UTF-8"));
      }
    }
    for (Iterator i = d.parameters.iterator(); i.hasNext(); ) {
      StandInDictionary.ParameterDef p = (StandInDictionary.ParameterDef) i.next();
      member(c, os, o, "ParameterDefinition", new Object[] {"Name", p.name, "Type", p.type, "Default", p.defaultValue});
    }
    for (Iterator i = d.indices.iterator(); i.hasNext(); ) {
      StandInDictionary.IndexDef p = (StandInDictionary.IndexDef) i.next();
      member(c, os, o, "IndexDefinition", new Object[] {"Name", p.name, "Properties", p.properties,
        "Unique", flagValue(p.unique), "PrimaryKey", flagValue(p.primaryKey), "IdKey", flagValue(p.idKey)});
    }
    if (storageStrategy(c, d) != null) {
      // the default storage: one data node whose slots are %%CLASSNAME and the class's own stored properties
      String global = "^" + d.name + "D";
      SObj storage = member(c, os, o, "StorageDefinition", new Object[] {"Name", "Default", "IdLocation", global,
        "DataLocation", global, "IndexLocation", "^" + d.name + "I", "StreamLocation", "^" + d.name + "S"});
      SObj data = member(c, os, storage, "StorageDataDefinition", new Object[] {"Name", StandInDictionary.shortName(d.name)
        + "DefaultData", "Structure", "listnode"});
      member(c, os, data, "StorageDataValueDefinition", new Object[] {"Name", "1", "Value", "%%CLASSNAME"});
      int slot = 1;
      for (Iterator i = d.properties.iterator(); i.hasNext(); ) {
        StandInDictionary.PropertyDef p = (StandInDictionary.PropertyDef) i.next();
        if ("many".equalsIgnoreCase(p.cardinality) || "children".equalsIgnoreCase(p.cardinality)) continue;
        member(c, os, data, "StorageDataValueDefinition", new Object[] {"Name", String.valueOf(++slot), "Value", p.name}).slot = p.name;
      }
    }
    return o;
  }

  /** "Default" for a persistent class that has a definition, else null (no storage). */
  private static String storageStrategy(Connection c, StandInDictionary.ClassDef d) throws SQLException {
    return d.system == 0 && "persistent".equals(StandInDictionary.kind(c, d.name)) ? "Default" : null;
  }

  /** The id of a dictionary object: a class's name, a member's "Class||Name" (a storage member's under its parent's). */
  private static String definitionId(SObj o) {
    Ref parent = (Ref) o.values.get("parent");
    String name = str(o.values.get("Name"));
    if (parent == null || parent.obj == null) return name;
    return definitionId(parent.obj) + "||" + name;
  }

  private static Integer flagValue(boolean b) {
    return new Integer(b ? 1 : 0);
  }

  private static void put(SObj o, Object[] kv) {
    for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.values.put(kv[i], kv[i + 1]);
  }

  private static SObj member(Connection c, Objects os, SObj def, String cls, Object[] kv) throws Exception {
    SObj m = open(c, os, "%Dictionary." + cls);
    m.refs = 0;
    put(m, kv);
    m.values.put("parent", refTo(def));
    addMember(c, os, def, m);
    return m;
  }

  /**
   * %Save of a dictionary object: a class definition (with its members) replaces the one kept; a
   * member saves its class; a package keeps its SQL schema name.
   */
  private static void saveDefinition(Connection c, SObj o) throws Exception {
    if (o.className.equals("%Dictionary.PackageDefinition")) {
      StandInDictionary.init(c);
      StandInDictionary.update(c, "MERGE INTO " + StandInDictionary.DICT + "PACKAGEDEFINITION (ID, NAME, SQLNAME) KEY (ID) VALUES (?, ?, ?)",
        new Object[] {str(o.values.get("Name")), str(o.values.get("Name")), str(o.values.get("SQLName"))});
      return;
    }
    if (!o.className.equals("%Dictionary.ClassDefinition")) {
      Ref parent = (Ref) o.values.get("parent");
      if (parent != null && parent.obj != null) saveDefinition(c, parent.obj);
      return;
    }
    StandInDictionary.ClassDef d = new StandInDictionary.ClassDef();
    d.name = str(o.values.get("Name"));
    if (d.name == null) throw new SQLException("Class definition has no name", "S1000", 5659);
    d.superList = str(o.values.get("Super")) == null ? "" : str(o.values.get("Super"));
    String type = str(o.values.get("ClassType"));
    if (d.superList.length() == 0 && "persistent".equals(type)) d.superList = "%Library.Persistent";
    if (d.superList.length() == 0 && "serial".equals(type)) d.superList = "%Library.SerialObject";
    d.clientName = str(o.values.get("ClientName"));
    d.description = str(o.values.get("Description"));
    d.sqlTableName = str(o.values.get("SqlTableName"));
    d.abstractClass = flag(o.values.get("Abstract"));
    d.procedureBlock = flag(o.values.get("ProcedureBlock"));
    d.system = str(o.values.get("System")) == null ? 0 : Integer.parseInt(str(o.values.get("System")).trim());
    for (Iterator i = memberObjects(o, "Properties"); i.hasNext(); ) {
      SObj m = (SObj) i.next();
      if (flag(m.values.get("Transient"))) continue;
      StandInDictionary.PropertyDef p = new StandInDictionary.PropertyDef();
      p.name = str(m.values.get("Name"));
      p.type = str(m.values.get("Type"));
      p.collection = str(m.values.get("Collection"));
      p.required = flag(m.values.get("Required"));
      p.description = str(m.values.get("Description"));
      p.cardinality = str(m.values.get("Cardinality"));
      p.inverse = str(m.values.get("Inverse"));
      p.clientName = str(m.values.get("ClientName"));
      p.sqlFieldName = str(m.values.get("SqlFieldName"));
      Ref params = (Ref) m.values.get("Parameters");
      if (params != null && params.obj != null) p.parameters.putAll(params.obj.array);
      d.properties.add(p);
    }
    for (Iterator i = memberObjects(o, "Methods"); i.hasNext(); ) {
      SObj m = (SObj) i.next();
      StandInDictionary.MethodDef p = new StandInDictionary.MethodDef();
      p.name = str(m.values.get("Name"));
      p.classMethod = flag(m.values.get("ClassMethod"));
      p.returnType = str(m.values.get("ReturnType"));
      p.formalSpec = str(m.values.get("FormalSpec"));
      p.description = str(m.values.get("Description"));
      Ref code = (Ref) m.values.get("Implementation");
      if (code != null && code.obj != null && code.obj.data.size() > 0) p.implementation = code.obj.data.toString("UTF-8");
      d.methods.add(p);
    }
    for (Iterator i = memberObjects(o, "Parameters"); i.hasNext(); ) {
      SObj m = (SObj) i.next();
      StandInDictionary.ParameterDef p = new StandInDictionary.ParameterDef();
      p.name = str(m.values.get("Name"));
      p.type = str(m.values.get("Type"));
      p.defaultValue = str(m.values.get("Default"));
      d.parameters.add(p);
    }
    for (Iterator i = memberObjects(o, "Indices"); i.hasNext(); ) {
      SObj m = (SObj) i.next();
      StandInDictionary.IndexDef p = new StandInDictionary.IndexDef();
      p.name = str(m.values.get("Name"));
      p.properties = str(m.values.get("Properties")) == null ? "" : str(m.values.get("Properties"));
      p.unique = flag(m.values.get("Unique"));
      p.primaryKey = flag(m.values.get("PrimaryKey"));
      p.idKey = flag(m.values.get("IdKey"));
      d.indices.add(p);
    }
    // Only the members under Properties, Methods, Parameters and Indices, and any storage slot
    // renames, are taken from the definition. Members under ForeignKeys and XDatas are not kept,
    // unlike the real %Dictionary.ClassDefinition %Save, which stores every kind of member.
    keepSlotRenames(c, o);
    StandInDictionary.save(c, d);
  }

  /** The slots of the class's storages that the client renamed since they were derived, kept for its compile. */
  private static void keepSlotRenames(Connection c, SObj def) throws SQLException {
    for (Iterator i = memberObjects(def, "Storages"); i.hasNext(); ) {
      for (Iterator j = memberObjects((SObj) i.next(), "Data"); j.hasNext(); ) {
        for (Iterator k = memberObjects((SObj) j.next(), "Values"); k.hasNext(); ) {
          SObj v = (SObj) k.next();
          String value = str(v.values.get("Value"));
          if (v.slot == null || value == null || v.slot.equals(value)) continue;
          StandInStorage.keepRename(c, str(def.values.get("Name")), v.slot, value);
          v.slot = value;
        }
      }
    }
  }

  /** The members of a relationship that the client has filled (none when it was never read). */
  private static Iterator memberObjects(SObj def, String rel) {
    Ref r = (Ref) def.values.get(rel);
    ArrayList l = new ArrayList();
    if (r != null && r.obj != null) for (Iterator i = r.obj.array.values().iterator(); i.hasNext(); ) l.add(((Ref) i.next()).obj);
    return l.iterator();
  }

  /** A file of the stand-in's machine; a relative name is taken in the temporary folder, its default folder. */
  static File file(String name) {
    File f = new File(name);
    return f.isAbsolute() ? f : new File(System.getProperty("java.io.tmpdir"), name);
  }

  /** Files (Open, Write, Close), streams (Read, Write, Rewind, Flush, SizeGet, LinkToFile). */
  private static Object streamMethod(SObj o, String method, Object[] args, Object[] out) throws IOException {
    Object ok = StandInObjects.status(0, null);
    String file = (String) o.values.get("Name");
    if ("LinkToFile".equals(method)) {
      o.values.put("Name", String.valueOf(args[0]));
      o.opened = true;
      File f = file(String.valueOf(args[0]));
      o.data.reset();
      if (f.exists()) o.data.write(Files.readAllBytes(f.toPath()));
      o.readPos = 0;
      return ok;
    }
    if ("Open".equals(method)) {
      String mode = String.valueOf(args[0]);
      o.opened = true;
      o.data.reset();
      if (mode.indexOf('N') < 0 && file != null && file(file).exists()) o.data.write(Files.readAllBytes(file(file).toPath()));
      return ok;
    }
    if ("Write".equals(method)) {
      Object d = args[0];
      o.data.write(d instanceof byte[] ? (byte[]) d : d == null ? new byte[0] : d.toString().getBytes("UTF-8"));
      return ok;
    }
    if ("Close".equals(method) || "Flush".equals(method)) {
      // a file that was never opened is left as it is
      if (file != null && o.opened) {
        FileOutputStream fo = new FileOutputStream(file(file));
        try {
          o.data.writeTo(fo);
        } finally {
          fo.close();
        }
      }
      if ("Close".equals(method)) o.opened = false;
      return ok;
    }
    if ("Rewind".equals(method)) {
      o.readPos = 0;
      return ok;
    }
    if ("SizeGet".equals(method)) return new Integer(o.data.size());
    if ("Read".equals(method)) {
      byte[] all = o.data.toByteArray();
      int len = args.length > 0 && args[0] != null ? Integer.parseInt(args[0].toString()) : 32000;
      int n = Math.max(0, Math.min(len, all.length - o.readPos));
      byte[] b = new byte[n];
      System.arraycopy(all, o.readPos, b, 0, n);
      o.readPos += n;
      out[1] = new Integer(n == 0 ? -1 : n);
      return b;
    }
    return null;
  }
}
