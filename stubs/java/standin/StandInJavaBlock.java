/*
 * STAND-IN FOR THE SERVER (see StandInServer): the Java projection settings of a class,
 * %Compiler.LG.JavaBlock with its name sets (%Compiler.LG.JavaBlockNameSet), as SchemaBuilder's
 * class builder edits them through the full binding. %Save(className) keeps a block under the
 * class's name (a row of the H2 table "%Compiler.LG".JAVABLOCK), %Open(className) gives it back.
 * The implementation package and short name that a kept block sets are the class's Java name in its
 * metadata, so that ExportJava writes the projection there.
 */
package standin;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import com.selberix.jdbc.SysList;

final class StandInJavaBlock {

  static final String BLOCK = "%Compiler.LG.JavaBlock";
  static final String NAMES = "%Compiler.LG.JavaBlockNameSet";

  // "name:type" of the properties, in slot order ("*" before the type: a list of it).
  private static final String[] BLOCK_PROPS = {"AllowedExceptions:*%Library.String", "EagerFetchRequired:%Library.Boolean",
    "Extends:%Library.String", "IdPlaceholder:%Library.String", "Implements:%Library.String",
    "IncludeCode:%Library.GlobalCharacterStream", "JavaShortName:" + NAMES, "Package:" + NAMES,
    "ProjectionMode:%Library.String", "ResolveNameCollisions:%Library.Boolean", "UseSameNames:%Library.Boolean"};
  private static final String[] NAMES_PROPS = {"Implementation:%Library.String", "Interface:%Library.String",
    "Pojo:%Library.String"};

  private StandInJavaBlock() {
  }

  /** One of the two classes, or one of the classes of StandInStorage (both known to StandInDictionary by these). */
  static boolean is(String className) {
    return BLOCK.equals(className) || NAMES.equals(className) || StandInStorage.is(className);
  }

  /** The definition of one of the two classes (a system class; the name set is serial). */
  static StandInDictionary.ClassDef definition(String className) {
    if (StandInStorage.is(className)) return StandInStorage.definition(className);
    StandInDictionary.ClassDef d = new StandInDictionary.ClassDef();
    d.name = className;
    d.system = 1;
    d.superList = BLOCK.equals(className) ? "%Library.RegisteredObject" : "%Library.SerialObject";
    String[] props = BLOCK.equals(className) ? BLOCK_PROPS : NAMES_PROPS;
    for (int i = 0; i < props.length; i++) {
      StandInDictionary.PropertyDef p = new StandInDictionary.PropertyDef();
      p.name = props[i].substring(0, props[i].indexOf(':'));
      p.type = props[i].substring(props[i].indexOf(':') + 1);
      if (p.type.startsWith("*")) {
        p.type = p.type.substring(1);
        p.collection = "list";
      }
      d.properties.add(p);
    }
    return d;
  }

  private static void table(Connection c) throws SQLException {
    StandInDictionary.update(c, "CREATE SCHEMA IF NOT EXISTS \"%Compiler.LG\"", new Object[0]);
    StandInDictionary.update(c, "CREATE TABLE IF NOT EXISTS \"%Compiler.LG\".JAVABLOCK (ID VARCHAR PRIMARY KEY, DATA VARBINARY)", new Object[0]);
  }

  /** %Save(className): the block's values (name sets as nested lists, the list's items, the code's text). */
  static void save(Connection c, StandInOrefs.Objects os, StandInOrefs.SObj o, String className) throws Exception {
    SysList l = new SysList();
    for (Iterator i = o.cc.props.iterator(); i.hasNext(); ) {
      StandInDictionary.Prop p = (StandInDictionary.Prop) i.next();
      Object v = o.values.get(p.name);
      StandInOrefs.SObj e = v instanceof StandInOrefs.Ref ? ((StandInOrefs.Ref) v).obj : null;
      if (v instanceof StandInOrefs.Ref && e == null) l.setUndefined();
      else if (e == null) l.setObject(v);
      else if (e.data != null) l.set(e.data.toByteArray());
      else {
        SysList items = new SysList();
        if (e.list != null) for (Iterator k = e.list.iterator(); k.hasNext(); ) items.setObject(k.next());
        else for (Iterator k = e.cc.props.iterator(); k.hasNext(); ) items.setObject(e.values.get(((StandInDictionary.Prop) k.next()).name));
        l.set(items);
      }
    }
    // the class's client name is the POJO the block names (package and short name)
    String pack = pojo(o, "Package");
    String shortName = pojo(o, "JavaShortName");
    if (shortName != null) {
      StandInDictionary.update(c, "UPDATE " + StandInDictionary.DICT + "CLASSDEFINITION SET CLIENTNAME = ? WHERE ID = ?",
        new Object[] {pack == null || pack.length() == 0 ? shortName : pack + "." + shortName, className});
    }
    table(c);
    StandInDictionary.update(c, "MERGE INTO \"%Compiler.LG\".JAVABLOCK (ID, DATA) KEY (ID) VALUES (?, ?)", new Object[] {className, l.getData()});
  }

  /** A data type property of the block kept for className (IdPlaceholder, say); null when none. */
  static Object value(Connection c, String className, String name) throws SQLException {
    // no table made here: a metadata read may come inside the client's transaction
    if (StandInDictionary.rows(c, "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?",
      new Object[] {"%Compiler.LG", "JAVABLOCK"}).isEmpty()) return null;
    ArrayList r = StandInDictionary.rows(c, "SELECT DATA FROM \"%Compiler.LG\".JAVABLOCK WHERE ID = ?", new Object[] {className});
    if (r.isEmpty()) return null;
    SysList l = new SysList((byte[]) ((Object[]) r.get(0))[0]);
    for (int i = 0; i < BLOCK_PROPS.length && !l.isEnd(); i++) {
      Object v = l.getObject();
      if (BLOCK_PROPS[i].startsWith(name + ":")) return v;
    }
    return null;
  }

  private static String pojo(StandInOrefs.SObj o, String names) {
    Object v = o.values.get(names);
    StandInOrefs.SObj e = v instanceof StandInOrefs.Ref ? ((StandInOrefs.Ref) v).obj : null;
    return e == null || e.values.get("Pojo") == null ? null : e.values.get("Pojo").toString();
  }

  /**
   * The Java class that stands for a server class: the implementation package and short name that
   * its kept block sets (the projection), each else the one StandInDictionary gives.
   */
  static String javaClassName(Connection c, String className) throws SQLException {
    String name = StandInDictionary.javaClassName(className);
    if (className.startsWith("%")) return name;
    table(c);
    ArrayList r = StandInDictionary.rows(c, "SELECT DATA FROM \"%Compiler.LG\".JAVABLOCK WHERE ID = ?", new Object[] {className});
    if (r.isEmpty()) return name;
    int dot = name.lastIndexOf('.');
    String pack = dot < 0 ? "" : name.substring(0, dot);
    String shortName = name.substring(dot + 1);
    SysList l = new SysList((byte[]) ((Object[]) r.get(0))[0]);
    for (int i = 0; i < BLOCK_PROPS.length && !l.isEnd(); i++) {
      Object v = l.getObject();
      // a name set is the list of its items, the implementation's first
      String impl = v instanceof SysList ? ((SysList) v).getString() : null;
      if (impl == null || impl.length() == 0) continue;
      if (BLOCK_PROPS[i].startsWith("Package:")) pack = impl;
      if (BLOCK_PROPS[i].startsWith("JavaShortName:")) shortName = impl;
    }
    return pack.length() == 0 ? shortName : pack + "." + shortName;
  }

  /** %Open(className): the kept block, open; null when the class has none. */
  static StandInOrefs.SObj open(Connection c, StandInOrefs.Objects os, String className) throws Exception {
    table(c);
    ArrayList r = StandInDictionary.rows(c, "SELECT DATA FROM \"%Compiler.LG\".JAVABLOCK WHERE ID = ?", new Object[] {className});
    if (r.isEmpty()) return null;
    StandInOrefs.SObj o = StandInOrefs.open(c, os, BLOCK);
    SysList l = new SysList((byte[]) ((Object[]) r.get(0))[0]);
    for (Iterator i = o.cc.props.iterator(); i.hasNext() && !l.isEnd(); ) {
      StandInDictionary.Prop p = (StandInDictionary.Prop) i.next();
      Object v = l.getObject();
      if ("datatype".equals(p.kind)) {
        o.values.put(p.name, v);
        continue;
      }
      if (v == null) continue;
      StandInOrefs.SObj e = StandInOrefs.deref(c, os, (StandInOrefs.Ref) o.values.get(p.name));
      e.refs--;
      if (e.data != null) e.data.write((byte[]) v);
      else {
        SysList items = (SysList) v;
        for (Iterator k = e.cc.props.iterator(); !items.isEnd(); ) {
          Object item = items.getObject();
          if (e.list != null) e.list.add(item);
          else if (k.hasNext()) e.values.put(((StandInDictionary.Prop) k.next()).name, item);
        }
      }
    }
    return o;
  }
}
