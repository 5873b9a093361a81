/*
 * STAND-IN FOR THE SERVER (see StandInServer): the storage side of the dictionary as the
 * refactorings read it. %Dictionary.CompiledClass (Name, Super, StorageStrategy) and a persistent
 * class's default storage (%Dictionary.StorageDefinition "Default" with one
 * StorageDataDefinition whose StorageDataValueDefinitions name the slots: %%CLASSNAME, then the
 * class's own stored properties in order). The stand-in keeps no storage of its own (a property
 * is the column of its name), so the storage is derived from the definition each time it is opened.
 * %Library.Populate, the mixin whose Populate class method StandInOrefs runs, is defined here too,
 * and so are %XML.Writer and %XML.Reader, whose methods StandInOrefs runs.
 * It also turns the server's "contains" operator of the refactorings' SQL (a [ b) into H2's LOCATE.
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
