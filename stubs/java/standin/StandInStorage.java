/*
 * STAND-IN FOR THE SERVER (see StandInServer): the storage side of the dictionary as the
 * refactorings read it. %Dictionary.CompiledClass (Name, Super, StorageStrategy) and a persistent
 * class's default storage (%Dictionary.StorageDefinition "Default" with one
 * StorageDataDefinition whose StorageDataValueDefinitions name the slots: %%CLASSNAME, then the
 * class's own stored properties in order). The stand-in keeps no storage of its own (a property
 * is the column of its SQL field name, else of its name), so the storage is derived from the
 * definition each time it is opened.
 * %Library.Populate, the mixin whose Populate class method StandInOrefs runs, is defined here too,
 * and so are %XML.Writer and %XML.Reader, whose methods StandInOrefs runs.
 * It also turns the server's "contains" operator of the refactorings' SQL (a [ b) into H2's LOCATE.
 * A slot that the client renames (Property rename renames the slot with its property) is kept in
 * %Dictionary.SLOTRENAME; compile renames the column of the old name. Compile's DDL, which H2
 * commits, runs in a transaction on a connection of its own, and the column renames it made are
 * undone when the transaction is rolled back.
 */
package standin;

final class StandInStorage {

  private static final String REL = ":%Library.RelationshipObject";
  // class, its properties ("name:type", %String when no type)
  private static final String[] CLASSES = {
    "%Dictionary.CompiledClass", "Name Super StorageStrategy",
    "%Dictionary.StorageDefinition", "Name IdLocation DataLocation IndexLocation StreamLocation Data" + REL
      + " parent:%Dictionary.ClassDefinition",
    "%Dictionary.StorageDataDefinition", "Name Structure Subscript Values" + REL + " parent:%Dictionary.StorageDefinition",
    "%Dictionary.StorageDataValueDefinition", "Name Value parent:%Dictionary.StorageDataDefinition",
    "%Library.Populate", "",
    "%XML.Writer", "Charset DefaultNamespace NoXMLDeclaration:%Library.Boolean",
    "%XML.Reader", "",
  };

  private StandInStorage() {
  }

  private static final java.util.regex.Pattern CONTAINS =
    java.util.regex.Pattern.compile("([\\w.\"]+)\\s*\\[\\s*('(?:[^']|'')*'|\\?)");

  /** a [ b (a contains b) as LOCATE(b, a) > 0. */
  static String contains(String sql) {
    return CONTAINS.matcher(sql).replaceAll("(LOCATE($2, $1) > 0)");
  }

  /**
   * The methods a class's metadata lists: its own, then the class methods it takes from its
   * secondary superclasses (mixins such as %Library.Populate), which the compiled class holds as
   * its own so that they run on it; the client finds those of the primary chain itself.
   */
  static java.util.List methods(java.sql.Connection c, StandInDictionary.ClassDef d) throws java.sql.SQLException {
    java.util.ArrayList l = new java.util.ArrayList(d.methods);
    java.util.HashSet names = new java.util.HashSet();
    for (int i = 0; i < l.size(); i++) names.add(((StandInDictionary.MethodDef) l.get(i)).name);
    String[] s = StandInDictionary.supers(d);
    for (int i = 1; i < s.length; i++) {
      StandInDictionary.ClassDef sd = StandInDictionary.load(c, s[i]);
      java.util.List sm = sd == null ? new java.util.ArrayList() : methods(c, sd);
      for (int k = 0; k < sm.size(); k++) {
        StandInDictionary.MethodDef m = (StandInDictionary.MethodDef) sm.get(k);
        if (m.classMethod && names.add(m.name)) l.add(m);
      }
    }
    return l;
  }

  /** Keeps a slot rename of a class's storage for its next compile. */
  static void keepRename(java.sql.Connection c, String className, String oldName, String newName) throws java.sql.SQLException {
    StandInDictionary.update(c, "INSERT INTO " + StandInDictionary.DICT + "SLOTRENAME (CLASS, OLDNAME, NEWNAME) VALUES (?, ?, ?)",
      new Object[] {className, oldName, newName});
  }

  /** The connection for compile's DDL: c, or in c's transaction one of its own (H2 commits on DDL). */
  static java.sql.Connection ddlConnection(java.sql.Connection c) throws java.sql.SQLException {
    if (c.getAutoCommit()) return c;
    return java.sql.DriverManager.getConnection(c.getMetaData().getURL(), c.getMetaData().getUserName(), "");
  }

  // session connection -> the DDL that undoes the column renames of its open transaction, last first
  private static final java.util.HashMap UNDO = new java.util.HashMap();

  /**
   * Renames the columns of schema.table (a class's table, its DDL run on st) after the slot renames
   * kept for the class and its primary superclasses, in the order they were made; a column is
   * renamed while it has the old name and the new one is free (the renames are kept, as the
   * storage is, for the subclasses' tables).
   */
  static void renameColumns(java.sql.Connection c, java.sql.Statement st, String className, String schema, String table)
    throws java.sql.SQLException {
    java.util.ArrayList chain = new java.util.ArrayList();
    StringBuffer marks = new StringBuffer();
    for (String k = className; k != null && !chain.contains(k); ) {
      chain.add(k);
      marks.append(marks.length() == 0 ? "?" : ", ?");
      StandInDictionary.ClassDef d = StandInDictionary.load(c, k);
      String[] s = d == null ? new String[0] : StandInDictionary.supers(d);
      k = s.length == 0 ? null : s[0];
    }
    java.util.ArrayList renames = StandInDictionary.rows(c, "SELECT OLDNAME, NEWNAME FROM " + StandInDictionary.DICT
      + "SLOTRENAME WHERE CLASS IN (" + marks + ") ORDER BY SEQ", chain.toArray());
    String t = StandInDictionary.q(schema) + "." + StandInDictionary.q(table);
    for (int i = 0; i < renames.size(); i++) {
      Object[] r = (Object[]) renames.get(i);
      String from = StandInDictionary.q((String) r[0]);
      String to = StandInDictionary.q((String) r[1]);
      if (!hasColumn(st.getConnection(), schema, table, (String) r[0]) || hasColumn(st.getConnection(), schema, table, (String) r[1])) continue;
      st.execute("ALTER TABLE " + t + " ALTER COLUMN " + from + " RENAME TO " + to);
      if (st.getConnection() == c) continue;
      synchronized (UNDO) {
        java.util.LinkedList undo = (java.util.LinkedList) UNDO.get(c);
        if (undo == null) UNDO.put(c, undo = new java.util.LinkedList());
        undo.addFirst("ALTER TABLE " + t + " ALTER COLUMN " + to + " RENAME TO " + from);
      }
    }
  }

  private static boolean hasColumn(java.sql.Connection c, String schema, String table, String column) throws java.sql.SQLException {
    return !StandInDictionary.rows(c, "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?",
      new Object[] {StandInDictionary.sqlName(schema).toUpperCase(), StandInDictionary.sqlName(table).toUpperCase(),
        StandInDictionary.sqlName(column).toUpperCase()}).isEmpty();
  }

  /** At the end of c's transaction: a rollback undoes the column renames that compile made in it. */
  static void transactionEnd(java.sql.Connection c, boolean commit) throws java.sql.SQLException {
    java.util.LinkedList undo;
    synchronized (UNDO) {
      undo = (java.util.LinkedList) UNDO.remove(c);
    }
    if (commit || undo == null) return;
    java.sql.Connection ddl = ddlConnection(c);
    java.sql.Statement st = ddl.createStatement();
    try {
      for (java.util.Iterator i = undo.iterator(); i.hasNext(); ) st.execute((String) i.next());
    } finally {
      st.close();
      if (ddl != c) ddl.close();
    }
  }

  static boolean is(String className) {
    for (int i = 0; i < CLASSES.length; i += 2) if (CLASSES[i].equals(className)) return true;
    return false;
  }

  static StandInDictionary.ClassDef definition(String className) {
    StandInDictionary.ClassDef d = new StandInDictionary.ClassDef();
    d.name = className;
    d.system = 1;
    d.superList = "%Library.RegisteredObject";
    String spec = "";
    for (int i = 0; i < CLASSES.length; i += 2) if (CLASSES[i].equals(className)) spec = CLASSES[i + 1];
    if (className.equals("%Library.Populate")) {
      // the mixin of populatable classes: Populate(count) makes count objects with sample values (StandInOrefs)
      d.superList = "";
      d.abstractClass = true;
      StandInDictionary.MethodDef m = new StandInDictionary.MethodDef();
      m.name = "Populate";
      m.classMethod = true;
      m.formalSpec = "count:%Integer=10";
      m.returnType = "%Integer";
      d.methods.add(m);
    }
    String[] props = spec.length() == 0 ? new String[0] : spec.split(" ");
    for (int i = 0; i < props.length; i++) {
      StandInDictionary.PropertyDef p = new StandInDictionary.PropertyDef();
      int colon = props[i].indexOf(':');
      p.name = colon < 0 ? props[i] : props[i].substring(0, colon);
      p.type = colon < 0 ? "%Library.String" : props[i].substring(colon + 1);
      d.properties.add(p);
    }
    return d;
  }
}
