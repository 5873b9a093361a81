/*
 * STAND-IN FOR THE SERVER (see StandInServer): the class dictionary. It keeps the class
 * definitions it is given in H2 tables of the schema "%Dictionary" (ClassDefinition,
 * PropertyDefinition, MethodDefinition, ParameterDefinition, IndexDefinition), compiles them
 * (CompiledClass, CompiledProperty, CompiledMethod and an H2 table per persistent class) and
 * derives the class metadata that the client reads: the serialized %Compiler.LG.JavaClassDef of a
 * class, the serial layouts of classes and the static dictionary (in the format that the client's
 * cache.serial.SerialObjectFactory decodes). The system classes it knows without a definition (the roots, files, streams,
 * collections, the dictionary's own classes) are listed in SYSTEM_CLASSES. It also answers the
 * %Library.CPPStoredProc_* procedures and translates what the client's SQL holds and H2 lacks
 * (%ID, %Dictionary, calls without braces).
 *
 * The stand-in's rules, where the real server has more: a persistent class has its own table
 * (schema = the package's SQLName, else the package with '.' as '_'; table = short name or
 * SqlTableName) whose row id ID is a
 * generated INTEGER; a property is one column (serial values, collections and lists as the bytes of
 * their list, references as the referenced row id, streams as CLOB/BLOB), then, as the server
 * projects an embedded serial property, a column <prop>_<item> per datatype property of its serial
 * class (kept in step with the serial column by StandInObjects), then x__classname; no
 * child tables. The many (children) side of a relationship has no column: it is the objects whose
 * inverse property names the owner.
 */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.selberix.jdbc.SysList;

final class StandInDictionary {

  static final String DICT = "\"%Dictionary\".";
  static final String LG = "%Compiler.LG.";
  /** The last column of every table: the object's class as "~Pkg.Class~". */
  static final String CLASS_COLUMN = "x__classname";

  /** A class definition as it was imported or saved. */
  static final class ClassDef {
    String name;
    String superList = "";
    String clientName;
    String description;
    String sqlTableName;
    boolean abstractClass;
    boolean procedureBlock;
    int system;
    ArrayList properties = new ArrayList();
    ArrayList methods = new ArrayList();
    ArrayList parameters = new ArrayList();
    ArrayList indices = new ArrayList();
  }

  static final class PropertyDef {
    String name;
    String type;
    String collection;
    String description;
    String cardinality; // of a relationship: one, many, parent, children
    String inverse;
    boolean required;
    String clientName;
    String sqlFieldName;
    java.util.TreeMap parameters = new java.util.TreeMap(); // MAXLEN, JAVATYPE...: name to value
  }

  static final class MethodDef {
    String name;
    String returnType;
    String formalSpec;
    String implementation;
    String description;
    boolean classMethod;
  }

  static final class ParameterDef {
    String name;
    String type;
    String defaultValue;
  }

  static final class IndexDef {
    String name;
    String properties;
    boolean unique;
    boolean primaryKey;
    boolean idKey;
  }

  /** A property of a compiled class: its kind, its type's datatype row, its column. */
  static final class Prop {
    String name;
    String type;
    String collection; // "list", "array", "relationship" (the many or children side) or null
    String inverse;    // of a relationship
    String clientName; // the Java name, where it is not the property's name
    String kind;       // datatype, persistent, serial, registered, cstream, bstream
    String[] dt;
    String column;
    int number;        // column number (persistent classes), 0 none
    boolean required;
    boolean inherited;
    Prop container;    // of a contained column: the serial property it is an item of
    int item;          // its index in the serial class's stored properties
  }

  /** A compiled class: all its properties (inherited first) and, when persistent, its table. */
  static final class Compiled {
    ClassDef def;
    String kind;
    ArrayList props = new ArrayList();
    ArrayList stored = new ArrayList(); // the props with a value of their own: a column, a serial item
    ArrayList contained = new ArrayList(); // the columns <prop>_<item> of the serial props, after the stored ones
    String schema;
    String table;
  }

  // Server datatype (short name under %Library), Java type, Dataholder getter, column invoker,
  // JDBC type, H2 column type, client type id.
  private static final String[][] DATATYPES = {
    {"String", "java.lang.String", "getString", "setString", "12", "VARCHAR", "10"},
    {"Name", "java.lang.String", "getString", "setString", "12", "VARCHAR", "10"},
    {"Char", "java.lang.String", "getString", "setString", "12", "VARCHAR", "10"},
    {"Integer", "java.lang.Integer", "getInteger", "setInteger", "4", "INTEGER", "5"},
    {"SmallInt", "java.lang.Integer", "getInteger", "setInteger", "4", "INTEGER", "5"},
    {"TinyInt", "java.lang.Integer", "getInteger", "setInteger", "4", "INTEGER", "5"},
    {"BigInt", "java.lang.Long", "getLong", "setLong", "-5", "BIGINT", "18"},
    {"Boolean", "java.lang.Boolean", "getBoolean", "setBoolean", "-7", "BOOLEAN", "16"},
    {"Double", "java.lang.Double", "getDouble", "setDouble", "8", "DOUBLE PRECISION", "3"},
    {"Float", "java.lang.Double", "getDouble", "setDouble", "8", "DOUBLE PRECISION", "3"},
    {"Numeric", "java.math.BigDecimal", "getDecimal", "setDecimal", "2", "DECFLOAT", "6"},
    {"Decimal", "java.math.BigDecimal", "getDecimal", "setDecimal", "2", "DECFLOAT", "6"},
    {"Currency", "java.math.BigDecimal", "getDecimal", "setDecimal", "2", "DECFLOAT", "6"},
    {"Date", "java.sql.Date", "getDate", "setSQLDate", "91", "DATE", "2"},
    {"Time", "java.sql.Time", "getTime", "setSQLTime", "92", "TIME", "8"},
    {"TimeStamp", "java.sql.Timestamp", "getTimestamp", "setSQLTimestamp", "93", "TIMESTAMP", "9"},
    {"DateTime", "java.sql.Timestamp", "getTimestamp", "setSQLTimestamp", "93", "TIMESTAMP", "9"},
    {"Binary", "byte[]", "getBinary", "setByte", "-3", "VARBINARY", "1"},
    {"Status", "com.selberix.objects.StatusCode", "getStatusCode", "setByte", "-3", "VARBINARY", "1"},
    {"List", "com.selberix.objects.SList", "getList", "setByte", "-3", "VARBINARY", "11"},
    {"Oid", "com.selberix.objects.Oid", "getOid", "setByte", "-3", "VARBINARY", "12"},
  };

  // The system classes the stand-in knows without a definition, with their kinds.
  private static final String[] SYSTEM_CLASSES = {
    "%Library.Persistent", "persistent", "%Library.SerialObject", "serial",
    "%Library.RegisteredObject", "registered", "%Library.File", "registered", "%Library.Populate", "registered",
    "%Library.FileBinaryStream", "bstream", "%Library.FileCharacterStream", "cstream",
    "%Library.GlobalBinaryStream", "bstream", "%Library.GlobalCharacterStream", "cstream",
    "%Library.ListOfDataTypes", "registered", "%Library.ListOfObjects", "registered",
    "%Library.ArrayOfDataTypes", "registered", "%Library.ArrayOfObjects", "registered",
    "%Library.RelationshipObject", "registered", "%Dictionary.ClassDefinition", "persistent",
    "%Dictionary.PropertyDefinition", "persistent", "%Dictionary.MethodDefinition", "persistent",
    "%Dictionary.ParameterDefinition", "persistent", "%Dictionary.IndexDefinition", "persistent",
    "%Dictionary.ForeignKeyDefinition", "persistent", "%Dictionary.XDataDefinition", "persistent",
    "%Dictionary.PackageDefinition", "persistent"};

  // The properties of the dictionary classes that clients edit through the binding ("name:Type",
  // %String when no type); a relationship's members are an object of %Library.RelationshipObject.
  private static final String REL = ":%Library.RelationshipObject";
  private static final String[] DICTIONARY_CLASSES = {
    "%Dictionary.ClassDefinition", "Abstract:%Boolean ClassType ClientName Description Name ProcedureBlock:%Boolean "
      + "SqlTableName Super System Properties" + REL + " Methods" + REL + " Parameters" + REL + " Indices" + REL
      + " ForeignKeys" + REL + " XDatas" + REL + " Storages" + REL,
    "%Dictionary.PropertyDefinition", "Cardinality ClientName Collection Description Inverse Name "
      + "Parameters:%Library.ArrayOfDataTypes Relationship:%Boolean Required:%Boolean SqlFieldName Transient:%Boolean Type "
      + "parent:%Dictionary.ClassDefinition",
    "%Dictionary.MethodDefinition", "ClassMethod:%Boolean Description Final:%Boolean FormalSpec "
      + "Implementation:%Library.GlobalCharacterStream Name ReturnType parent:%Dictionary.ClassDefinition",
    "%Dictionary.ParameterDefinition", "Default Final:%Boolean Name Type parent:%Dictionary.ClassDefinition",
    "%Dictionary.IndexDefinition", "IdKey:%Boolean Name PrimaryKey:%Boolean Properties SqlName Type Unique:%Boolean "
      + "parent:%Dictionary.ClassDefinition",
    "%Dictionary.ForeignKeyDefinition", "Name Properties ReferencedClass ReferencedKey parent:%Dictionary.ClassDefinition",
    "%Dictionary.XDataDefinition", "Data:%Library.GlobalCharacterStream Name parent:%Dictionary.ClassDefinition",
    "%Dictionary.PackageDefinition", "Name SQLName",
  };

  /** The static dictionary: the same list for every namespace; codes index it from 1. */
  static final List STATIC;

  // Layouts of the %Compiler.LG classes, one value per element in order: "name:Type" one value,
  // "name*Type" a list; a Type without '%' is a %Compiler.LG class (serial), else a datatype.
  private static final String META_METHOD = "conflictingSignature:%Library.Boolean firstDefaultArg:%Library.Integer "
    + "isClassMtd:%Library.Boolean isSpecialMethod:%Library.Boolean methodName:%Library.String res:MetaElemDef";
  private static final String META_ARG = "arg:MetaElemDef defaultVal:%Library.String isByRef:%Library.Boolean "
    + "isDefault:%Library.Boolean";
  private static final String[] LAYOUTS = {
    "JavaClassDef", "ClientClassDef:MetaClassDef EagerFetchRequired:%Library.Boolean IdPlaceholder:%Library.String "
      + "JavaImplements:%Library.String TableDef:JavaTableDef VersionChecking:%Library.Boolean "
      + "VersionProperty:%Library.String columns*JavaColumnDef foreignKeys*JavaForeignKeyDef indices*JavaIndexDef "
      + "isChild:%Library.Boolean javaClassName:%Library.String javaIClassName:%Library.String "
      + "javaPClassName:%Library.String javaPackage:%Library.String methods*JavaMethodDef parent:%Library.String "
      + "parentClass:%Library.String properties*JavaPropDef rowIdJDBCCode:%Library.Integer schemaName:%Library.String "
      + "serialState:%Library.List supers*JavaClassDefPointer tableName:%Library.String typeId:%Library.Integer",
    "MetaClassDef", "classType:%Library.Integer dict*%Library.String hasDeleteId:%Library.Boolean "
      + "hasExistsId:%Library.Boolean hasOpen:%Library.Boolean hasOpenId:%Library.Boolean isAbstract:%Library.Boolean "
      + "name:%Library.String package:%Library.String queries*MetaQueryDef super:%Library.String",
    "MetaElemDef", "classType:%Library.Integer clientTypeId:%Library.Integer collectionType:%Library.Integer "
      + "colnElemInverse:%Library.String colnElemType:%Library.Integer displayList:%Library.List name:%Library.String "
      + "valueList:%Library.List",
    "JavaElemDef", "AccessorName:%Library.Integer cacheType:JavaClassDefPointer name:%Library.String type:%Library.Integer",
    "JavaPropDef", "AccessPolicy:%Library.Integer DeclaredType:%Library.Integer Getter:%Library.String "
      + "TableDef:JavaTableDef calculated:%Library.Integer childTableColumns*JavaColumnDef childTableName:%Library.String "
      + "definedGet:%Library.Integer definedSet:%Library.Integer hasGet:%Library.Boolean hasGetAsMtd:%Library.Boolean "
      + "hasSet:%Library.Boolean hasSetAsMtd:%Library.Boolean ii:%Library.Integer isRequired:%Library.Boolean "
      + "isTransient:%Library.Boolean jj:%Library.Integer jprop:JavaElemDef modFlag:%Library.Integer "
      + "projectsAsChildTable:%Library.Boolean prop:MetaElemDef relationshipClassifier:%Library.Integer "
      + "sqlComputed:%Library.Boolean",
    "JavaColumnDef", "CollectionType:%Library.Integer DataType:%Library.Integer DataTypeColumn:%Library.Integer "
      + "ExternalName:%Library.String Insertable:%Library.Boolean Invoker:%Library.Integer IsReference:%Library.Boolean "
      + "JDBCCode:%Library.Integer NativeClass:%Library.Integer ReferenceClass:%Library.Integer "
      + "ToBeInstantiatedFromEmbedded:%Library.Boolean Updateable:%Library.Boolean classType:%Library.Integer "
      + "colNumber:%Library.Integer containingColumn:%Library.Integer isContainedInEmbedded:%Library.Boolean "
      + "isDefinedInSuper:%Library.Boolean isEmbedded:%Library.Boolean isHidden:%Library.Boolean isRowID:%Library.Boolean "
      + "isXClassName:%Library.Boolean name:%Library.String propName:%Library.String",
    "JavaTableDef", "Constraints*JavaConstraintDef HasPrimaryKey:%Library.Boolean PrimaryKey:JavaConstraintDef",
    "JavaConstraintDef", "ConstraintData*%Library.String ConstraintObjectName:%Library.String "
      + "ConstraintSQLName:%Library.String Runnable:%Library.Integer",
    "JavaIndexDef", "colNumbers*%Library.Integer idKey:%Library.Boolean name:%Library.String primaryKey:%Library.Boolean "
      + "properties:%Library.String runnable:%Library.Integer sqlName:%Library.String type:%Library.String "
      + "unique:%Library.Boolean",
    "JavaForeignKeyDef", "name:%Library.String properties:%Library.String referencedClass:%Library.String "
      + "referencedKey:%Library.String",
    "MetaQueryDef", "colNames:%Library.List defaultArgs:%Library.List formalSpecParsed:%Library.Binary "
      + "numParams:%Library.Integer queryName:%Library.String storedProcName:%Library.String",
    "MetaMethodDef", META_METHOD,
    "JavaMethodDef", META_METHOD + " isDefinedInClass:%Library.Boolean isJavaMethod:%Library.Boolean "
      + "isSQLProc:%Library.Boolean jargs*JavaMtdArgDef jmethodName:%Library.String jres:JavaElemDef "
      + "sqlName:%Library.String",
    "MetaMtdArgDef", META_ARG,
    "JavaMtdArgDef", META_ARG + " jarg:JavaElemDef",
    "JavaClassDefPointer", "JavaClassDef:JavaClassDef Name:%Library.Integer VariantType:%Library.Integer",
  };

  static {
    ArrayList s = new ArrayList();
    s.add("ARRAY");
    s.add("LIST");
    s.add("void");
    for (int i = 0; i < DATATYPES.length; i++) {
      for (int k = 1; k <= 3; k++) if (!s.contains(DATATYPES[i][k])) s.add(DATATYPES[i][k]);
      s.add("%Library." + DATATYPES[i][0]);
    }
    for (int i = 0; i < SYSTEM_CLASSES.length; i += 2) s.add(SYSTEM_CLASSES[i]);
    STATIC = java.util.Collections.unmodifiableList(s);
    StandInSession.procedures.put("%Library.CPPStoredProc_getSerialStateFull", new StandInSession.Procedure() {
      public void call(StandInSession session, Object[] params) throws Exception {
        params[0] = layout(session.connection, (String) params[1]);
      }
    });
    StandInSession.procedures.put("%Library.CPPStoredProc_GetReflectionVersion", new StandInSession.Procedure() {
      public void call(StandInSession session, Object[] params) {
        params[0] = "1";
      }
    });
    // The generator's procedures: a %Status first, the answer in the last parameter.
    StandInSession.procedures.put("%Library.CPPStoredProc_getClassExists", new StandInSession.Procedure() {
      public void call(StandInSession session, Object[] params) throws Exception {
        params[0] = StandInObjects.status(0, null);
        params[2] = flag(compiledClass(session.connection, (String) params[1]));
      }
    });
    StandInSession.procedures.put("%Library.CPPStoredProc_IsDerivedFrom", new StandInSession.Procedure() {
      public void call(StandInSession session, Object[] params) throws Exception {
        params[0] = StandInObjects.status(0, null);
        params[3] = flag(derivedFrom(session.connection, (String) params[1], (String) params[2]));
      }
    });
    StandInSession.procedures.put("%Library.CPPStoredProc_MethodExists", new StandInSession.Procedure() {
      public void call(StandInSession session, Object[] params) throws Exception {
        params[0] = StandInObjects.status(0, null);
        params[3] = flag(methodOf(session.connection, (String) params[1], (String) params[2], true) != null);
      }
    });
    StandInSession.procedures.put("%Library.CPPStoredProc_MethodDefined", new StandInSession.Procedure() {
      public void call(StandInSession session, Object[] params) throws Exception {
        params[0] = StandInObjects.status(0, null);
        params[3] = flag(methodOf(session.connection, (String) params[1], (String) params[2], false) != null);
      }
    });
    StandInSession.procedures.put("%Library.CPPStoredProc_getJavaSuperClassName", new StandInSession.Procedure() {
      public void call(StandInSession session, Object[] params) throws Exception {
        ClassDef d = load(session.connection, (String) params[1]);
        String[] s = d == null ? new String[0] : supers(d);
        params[0] = d == null ? StandInObjects.status(5351, "Class '" + params[1] + "' does not exist") : StandInObjects.status(0, null);
        params[2] = s.length == 0 ? null : StandInJavaBlock.javaClassName(session.connection, s[0]);
      }
    });
    StandInSession.procedures.put("%Library.CPPStoredProc_ValidateClass", new StandInSession.Procedure() {
      public void call(StandInSession session, Object[] params) throws Exception {
        boolean ok = compiledClass(session.connection, (String) params[1]);
        params[0] = StandInObjects.status(ok ? 0 : 5351, ok ? null : "Class '" + params[1] + "' is not compiled");
      }
    });
    StandInSession.procedures.put("%Library.CPPStoredProc_GetZV", new StandInSession.Procedure() {
      public void call(StandInSession session, Object[] params) throws Exception {
        java.sql.DatabaseMetaData md = session.connection.getMetaData();
        params[0] = "Stand-in server on " + md.getDatabaseProductName() + " " + md.getDatabaseProductVersion();
      }
    });
  }

  private static String flag(boolean b) {
    return b ? "1" : "0";
  }

  /** A method of a class (or, with inherited set, of its superclasses); null when there is none. */
  static MethodDef methodOf(Connection c, String className, String method, boolean inherited) throws SQLException {
    ClassDef d = load(c, className);
    if (d == null) return null;
    for (Iterator i = d.methods.iterator(); i.hasNext(); ) {
      MethodDef m = (MethodDef) i.next();
      if (m.name.equals(method)) return m;
    }
    String[] s = supers(d);
    for (int i = 0; inherited && i < s.length; i++) {
      MethodDef m = methodOf(c, s[i], method, true);
      if (m != null) return m;
    }
    return null;
  }

  private StandInDictionary() {
  }

  //------------------------------ SQL translation ------------------------------

  private static final Pattern PERCENT_ID = Pattern.compile("(?<![\\w%])%ID\\b", Pattern.CASE_INSENSITIVE);
  private static final Pattern DICTIONARY = Pattern.compile("(?<![\\w\"])%Dictionary\\.", Pattern.CASE_INSENSITIVE);

  /**
   * The SQL as H2 and the session run it: %ID is the row id column ID, and %Dictionary names the
   * stand-in's dictionary tables.
   */
  static String translate(StandInSession s, String sql) throws SQLException {
    init(s.connection);
    sql = PERCENT_ID.matcher(sql).replaceAll("ID");
    sql = StandInStorage.contains(sql);
    return DICTIONARY.matcher(sql).replaceAll(Matcher.quoteReplacement(DICT));
  }

  //------------------------------ the dictionary tables ------------------------------

  private static final HashSet INITIALIZED = new HashSet();

  /** Creates the dictionary tables of the connection's database once. */
  static void init(Connection c) throws SQLException {
    String url = c.getMetaData().getURL();
    synchronized (INITIALIZED) {
      if (INITIALIZED.contains(url)) return;
      String v = " VARCHAR(1000)";
      String[] ddl = {
        "CREATE SCHEMA IF NOT EXISTS \"%Dictionary\"",
        "CREATE TABLE IF NOT EXISTS " + DICT + "CLASSDEFINITION (ID VARCHAR(255) PRIMARY KEY, NAME" + v + ", SUPER" + v
          + ", CLIENTNAME" + v + ", DESCRIPTION VARCHAR(32000), ABSTRACT BOOLEAN, PROCEDUREBLOCK BOOLEAN, SYSTEM INTEGER, SQLTABLENAME" + v
          + ", TIMECHANGED TIMESTAMP)",
        "CREATE TABLE IF NOT EXISTS " + DICT + "PROPERTYDEFINITION (ID" + v + " PRIMARY KEY, PARENT" + v + ", NAME" + v
          + ", TYPE" + v + ", COLLECTION" + v + ", REQUIRED BOOLEAN, DESCRIPTION VARCHAR(32000), SEQUENCENUMBER INTEGER, CARDINALITY" + v
          + ", INVERSE" + v + ", CLIENTNAME" + v + ", SQLFIELDNAME" + v + ", PARAMETERS VARBINARY)",
        "CREATE TABLE IF NOT EXISTS " + DICT + "METHODDEFINITION (ID" + v + " PRIMARY KEY, PARENT" + v + ", NAME" + v
          + ", CLASSMETHOD BOOLEAN, RETURNTYPE" + v + ", FORMALSPEC VARCHAR(32000), IMPLEMENTATION CLOB, DESCRIPTION VARCHAR(32000), SEQUENCENUMBER INTEGER)",
        "CREATE TABLE IF NOT EXISTS " + DICT + "PARAMETERDEFINITION (ID" + v + " PRIMARY KEY, PARENT" + v + ", NAME" + v
          + ", TYPE" + v + ", DEFAULTVALUE VARCHAR(32000), SEQUENCENUMBER INTEGER)",
        "CREATE TABLE IF NOT EXISTS " + DICT + "INDEXDEFINITION (ID" + v + " PRIMARY KEY, PARENT" + v + ", NAME" + v
          + ", PROPERTIES" + v + ", ISUNIQUE BOOLEAN, PRIMARYKEY BOOLEAN, IDKEY BOOLEAN, SEQUENCENUMBER INTEGER)",
        "CREATE TABLE IF NOT EXISTS " + DICT + "PACKAGEDEFINITION (ID" + v + " PRIMARY KEY, NAME" + v + ", SQLNAME" + v + ")",
        "CREATE TABLE IF NOT EXISTS " + DICT + "COMPILEDCLASS (ID VARCHAR(255) PRIMARY KEY, NAME" + v + ", SUPER" + v
          + ", CLIENTNAME" + v + ", DESCRIPTION VARCHAR(32000), CLASSTYPE" + v + ", ABSTRACT BOOLEAN, SQLSCHEMANAME" + v
          + ", SQLTABLENAME" + v + ", TIMECHANGED TIMESTAMP)",
        "CREATE TABLE IF NOT EXISTS " + DICT + "COMPILEDPROPERTY (ID" + v + " PRIMARY KEY, PARENT" + v + ", NAME" + v
          + ", TYPE" + v + ", COLLECTION" + v + ", REQUIRED BOOLEAN, DESCRIPTION VARCHAR(32000), SQLFIELDNAME" + v
          + ", SQLCOLUMNNUMBER INTEGER, ORIGIN" + v + ")",
        "CREATE TABLE IF NOT EXISTS " + DICT + "COMPILEDMETHOD (ID" + v + " PRIMARY KEY, PARENT" + v + ", NAME" + v
          + ", CLASSMETHOD BOOLEAN, RETURNTYPE" + v + ", FORMALSPEC VARCHAR(32000), DESCRIPTION VARCHAR(32000), ORIGIN" + v + ")",
        "CREATE TABLE IF NOT EXISTS " + DICT + "SLOTRENAME (SEQ INTEGER GENERATED BY DEFAULT AS IDENTITY, CLASS" + v
          + ", OLDNAME" + v + ", NEWNAME" + v + ")",
      };
      Statement st = c.createStatement();
      try {
        for (int i = 0; i < ddl.length; i++) st.execute(ddl[i]);
      } finally {
        st.close();
      }
      INITIALIZED.add(url);
    }
  }

  static int update(Connection c, String sql, Object[] args) throws SQLException {
    PreparedStatement ps = c.prepareStatement(sql);
    try {
      for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
      return ps.executeUpdate();
    } finally {
      ps.close();
    }
  }

  /** The rows of a query, each an Object[] of its columns. */
  static ArrayList rows(Connection c, String sql, Object[] args) throws SQLException {
    PreparedStatement ps = c.prepareStatement(sql);
    try {
      for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
      ResultSet rs = ps.executeQuery();
      ArrayList l = new ArrayList();
      int n = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        Object[] row = new Object[n];
        for (int i = 0; i < n; i++) row[i] = rs.getObject(i + 1);
        l.add(row);
      }
      return l;
    } finally {
      ps.close();
    }
  }

  private static String str(Object o) {
    return o == null ? null : o.toString();
  }

  private static boolean bool(Object o) {
    return Boolean.TRUE.equals(o);
  }

  private static final String[] DEFINITION_TABLES = {"PROPERTYDEFINITION", "METHODDEFINITION", "PARAMETERDEFINITION", "INDEXDEFINITION"};

  /** Keeps a class definition; one of the same name is replaced. */
  static void save(Connection c, ClassDef d) throws SQLException {
    init(c);
    delete(c, d.name, false);
    update(c, "INSERT INTO " + DICT + "CLASSDEFINITION (ID, NAME, SUPER, CLIENTNAME, DESCRIPTION, ABSTRACT, PROCEDUREBLOCK, SYSTEM, "
      + "SQLTABLENAME, TIMECHANGED) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", new Object[] {d.name, d.name,
      d.superList, d.clientName, d.description, Boolean.valueOf(d.abstractClass), Boolean.valueOf(d.procedureBlock),
      new Integer(d.system), d.sqlTableName});
    for (int i = 0; i < d.properties.size(); i++) {
      PropertyDef p = (PropertyDef) d.properties.get(i);
      SysList params = new SysList();
      for (Iterator k = p.parameters.entrySet().iterator(); k.hasNext(); ) {
        Map.Entry e = (Map.Entry) k.next();
        params.setObject(e.getKey());
        params.setObject(e.getValue());
      }
      update(c, "INSERT INTO " + DICT + "PROPERTYDEFINITION (ID, PARENT, NAME, TYPE, COLLECTION, REQUIRED, DESCRIPTION, "
        + "SEQUENCENUMBER, CARDINALITY, INVERSE, CLIENTNAME, SQLFIELDNAME, PARAMETERS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        new Object[] {d.name + "||" + p.name, d.name, p.name, p.type, p.collection, Boolean.valueOf(p.required), p.description,
        new Integer(i + 1), p.cardinality, p.inverse, p.clientName, p.sqlFieldName, params.getData()});
    }
    for (int i = 0; i < d.methods.size(); i++) {
      MethodDef m = (MethodDef) d.methods.get(i);
      update(c, "INSERT INTO " + DICT + "METHODDEFINITION (ID, PARENT, NAME, CLASSMETHOD, RETURNTYPE, FORMALSPEC, IMPLEMENTATION, "
        + "DESCRIPTION, SEQUENCENUMBER) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {d.name + "||" + m.name, d.name,
        m.name, Boolean.valueOf(m.classMethod), m.returnType, m.formalSpec, m.implementation, m.description, new Integer(i + 1)});
    }
    for (int i = 0; i < d.parameters.size(); i++) {
      ParameterDef p = (ParameterDef) d.parameters.get(i);
      update(c, "INSERT INTO " + DICT + "PARAMETERDEFINITION (ID, PARENT, NAME, TYPE, DEFAULTVALUE, SEQUENCENUMBER) "
        + "VALUES (?, ?, ?, ?, ?, ?)", new Object[] {d.name + "||" + p.name, d.name, p.name, p.type, p.defaultValue, new Integer(i + 1)});
    }
    for (int i = 0; i < d.indices.size(); i++) {
      IndexDef x = (IndexDef) d.indices.get(i);
      update(c, "INSERT INTO " + DICT + "INDEXDEFINITION (ID, PARENT, NAME, PROPERTIES, ISUNIQUE, PRIMARYKEY, IDKEY, SEQUENCENUMBER) "
        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {d.name + "||" + x.name, d.name, x.name, x.properties,
        Boolean.valueOf(x.unique), Boolean.valueOf(x.primaryKey), Boolean.valueOf(x.idKey), new Integer(i + 1)});
    }
  }

  /** Drops a class definition (and its compiled form when compiled is set); false when unknown. */
  static boolean delete(Connection c, String name, boolean compiled) throws SQLException {
    init(c);
    Object[] key = {name};
    for (int i = 0; i < DEFINITION_TABLES.length; i++) update(c, "DELETE FROM " + DICT + DEFINITION_TABLES[i] + " WHERE PARENT = ?", key);
    boolean found = update(c, "DELETE FROM " + DICT + "CLASSDEFINITION WHERE ID = ?", key) > 0;
    if (compiled) uncompile(c, name);
    return found;
  }

  private static void uncompile(Connection c, String name) throws SQLException {
    Object[] key = {name};
    update(c, "DELETE FROM " + DICT + "COMPILEDPROPERTY WHERE PARENT = ?", key);
    update(c, "DELETE FROM " + DICT + "COMPILEDMETHOD WHERE PARENT = ?", key);
    update(c, "DELETE FROM " + DICT + "COMPILEDCLASS WHERE ID = ?", key);
  }

  /**
   * The class methods of the %Dictionary classes that the stand-in keeps as its tables:
   * %ExistsId, %DeleteId (a class definition goes with its members), NormalizeClassname; null for
   * another method.
   */
  static Object dictionaryMethod(Connection c, String table, String method, Object[] args) throws SQLException {
    init(c);
    boolean known = Arrays.asList(DEFINITION_TABLES).contains(table.toUpperCase()) || Arrays.asList(new String[] {
      "CLASSDEFINITION", "PACKAGEDEFINITION", "COMPILEDCLASS", "COMPILEDPROPERTY", "COMPILEDMETHOD"}).contains(table.toUpperCase());
    String id = args.length > 0 && args[0] != null ? args[0].toString() : "";
    if ("NormalizeClassname".equals(method) && table.equals("ClassDefinition")) return normalize(id, "User");
    if ("%ExistsId".equals(method)) {
      if (table.equals("CompiledClass") && isSystemClass(id)) return ONE;
      return known && !rows(c, "SELECT ID FROM " + DICT + table.toUpperCase() + " WHERE ID = ?", new Object[] {id}).isEmpty() ? ONE : ZERO;
    }
    if ("%DeleteId".equals(method) && known) {
      boolean found = table.equals("ClassDefinition") ? delete(c, id, false)
        : update(c, "DELETE FROM " + DICT + table.toUpperCase() + " WHERE ID = ?", new Object[] {id}) > 0;
      return StandInObjects.status(found ? 0 : 5810, found ? null : "Object %Dictionary." + table + " " + id + " does not exist");
    }
    return null;
  }

  static boolean isSystemClass(String name) {
    for (int i = 0; i < SYSTEM_CLASSES.length; i += 2) if (SYSTEM_CLASSES[i].equals(name)) return true;
    return false;
  }

  /** The definition of a class; system classes and datatypes are known without one; null when unknown. */
  static ClassDef load(Connection c, String name) throws SQLException {
    init(c);
    if (StandInJavaBlock.is(name)) return StandInJavaBlock.definition(name);
    if (isSystemClass(name) || datatype(name) != null) {
      ClassDef d = new ClassDef();
      d.name = name;
      d.abstractClass = name.endsWith("Persistent") || name.endsWith("Object");
      d.system = 1;
      // The real %Library.Persistent has more class methods, such as %Exists and %Delete. Its
      // %OpenId and %Open also take a by-reference status as their third argument, and its
      // %DeleteId takes a concurrency; the formal specs below leave these out.
      if (name.equals("%Library.Persistent")) {
        // the class methods of persistent classes that clients find through the metadata
        String[] m = {"%BuildIndices", "", "%Status", "%KillExtent", "", "%Status", "%DeleteExtent", "", "%Status", "%DeleteId", "id:%String", "%Status",
          "%ExistsId", "id:%String", "%Boolean", "%OpenId", "id:%String,concurrency:%Integer=-1", "%Library.Persistent",
          "%New", "initvalue:%String", "%Library.Persistent", "%Open", "oid:%Binary,concurrency:%Integer=-1", "%Library.Persistent"};
        for (int i = 0; i < m.length; i += 3) {
          MethodDef md = new MethodDef();
          md.name = m[i];
          md.formalSpec = m[i + 1];
          md.returnType = m[i + 2];
          md.classMethod = true;
          d.methods.add(md);
        }
      }
      // Only %Library.File and the dictionary classes get properties here; the real %Library.File
      // has more than Name, such as CanonicalName and AtEnd.
      String spec = name.equals("%Library.File") ? "Name" : null;
      for (int i = 0; i < DICTIONARY_CLASSES.length; i += 2) if (DICTIONARY_CLASSES[i].equals(name)) spec = DICTIONARY_CLASSES[i + 1];
      String[] props = spec == null ? new String[0] : spec.split(" ");
      for (int i = 0; i < props.length; i++) {
        PropertyDef p = new PropertyDef();
        int colon = props[i].indexOf(':');
        p.name = colon < 0 ? props[i] : props[i].substring(0, colon);
        p.type = normalize(colon < 0 ? null : props[i].substring(colon + 1), "%Library");
        d.properties.add(p);
      }
      return d;
    }
    ArrayList r = rows(c, "SELECT NAME, SUPER, CLIENTNAME, DESCRIPTION, ABSTRACT, PROCEDUREBLOCK, SYSTEM, SQLTABLENAME FROM "
      + DICT + "CLASSDEFINITION WHERE ID = ?", new Object[] {name});
    if (r.isEmpty()) return null;
    Object[] row = (Object[]) r.get(0);
    ClassDef d = new ClassDef();
    d.name = str(row[0]);
    d.superList = row[1] == null ? "" : str(row[1]);
    d.clientName = str(row[2]);
    d.description = str(row[3]);
    d.abstractClass = bool(row[4]);
    d.procedureBlock = bool(row[5]);
    d.system = row[6] == null ? 0 : ((Number) row[6]).intValue();
    d.sqlTableName = str(row[7]);
    Object[] key = {name};
    for (Iterator i = rows(c, "SELECT NAME, TYPE, COLLECTION, REQUIRED, DESCRIPTION, CARDINALITY, INVERSE, CLIENTNAME, SQLFIELDNAME, "
      + "PARAMETERS FROM " + DICT + "PROPERTYDEFINITION WHERE PARENT = ? ORDER BY SEQUENCENUMBER", key).iterator(); i.hasNext(); ) {
      Object[] p = (Object[]) i.next();
      PropertyDef pd = new PropertyDef();
      pd.name = str(p[0]);
      pd.type = str(p[1]);
      pd.collection = str(p[2]);
      pd.required = bool(p[3]);
      pd.description = str(p[4]);
      pd.cardinality = str(p[5]);
      pd.inverse = str(p[6]);
      pd.clientName = str(p[7]);
      pd.sqlFieldName = str(p[8]);
      for (SysList params = new SysList(p[9] == null ? new byte[0] : (byte[]) p[9]); !params.isEnd(); ) {
        pd.parameters.put(params.getObject(), params.getObject());
      }
      d.properties.add(pd);
    }
    for (Iterator i = rows(c, "SELECT NAME, CLASSMETHOD, RETURNTYPE, FORMALSPEC, IMPLEMENTATION, DESCRIPTION FROM " + DICT
      + "METHODDEFINITION WHERE PARENT = ? ORDER BY SEQUENCENUMBER", key).iterator(); i.hasNext(); ) {
      Object[] p = (Object[]) i.next();
      MethodDef md = new MethodDef();
      md.name = str(p[0]);
      md.classMethod = bool(p[1]);
      md.returnType = str(p[2]);
      md.formalSpec = str(p[3]);
      md.implementation = p[4] instanceof java.sql.Clob ? ((java.sql.Clob) p[4]).getSubString(1, (int) ((java.sql.Clob) p[4]).length()) : str(p[4]);
      md.description = str(p[5]);
      d.methods.add(md);
    }
    for (Iterator i = rows(c, "SELECT NAME, TYPE, DEFAULTVALUE FROM " + DICT
      + "PARAMETERDEFINITION WHERE PARENT = ? ORDER BY SEQUENCENUMBER", key).iterator(); i.hasNext(); ) {
      Object[] p = (Object[]) i.next();
      ParameterDef pd = new ParameterDef();
      pd.name = str(p[0]);
      pd.type = str(p[1]);
      pd.defaultValue = str(p[2]);
      d.parameters.add(pd);
    }
    for (Iterator i = rows(c, "SELECT NAME, PROPERTIES, ISUNIQUE, PRIMARYKEY, IDKEY FROM " + DICT
      + "INDEXDEFINITION WHERE PARENT = ? ORDER BY SEQUENCENUMBER", key).iterator(); i.hasNext(); ) {
      Object[] p = (Object[]) i.next();
      IndexDef x = new IndexDef();
      x.name = str(p[0]);
      x.properties = str(p[1]);
      x.unique = bool(p[2]);
      x.primaryKey = bool(p[3]);
      x.idKey = bool(p[4]);
      d.indices.add(x);
    }
    return d;
  }

  /** The names of the defined classes, sorted. */
  static ArrayList classNames(Connection c) throws SQLException {
    init(c);
    ArrayList l = new ArrayList();
    for (Iterator i = rows(c, "SELECT ID FROM " + DICT + "CLASSDEFINITION ORDER BY ID", new Object[0]).iterator(); i.hasNext(); ) {
      l.add(((Object[]) i.next())[0]);
    }
    return l;
  }

  static boolean compiledClass(Connection c, String name) throws SQLException {
    init(c);
    if (StandInJavaBlock.is(name)) return true;
    return isSystemClass(name) || datatype(name) != null
      || !rows(c, "SELECT ID FROM " + DICT + "COMPILEDCLASS WHERE ID = ?", new Object[] {name}).isEmpty();
  }

  //------------------------------ types ------------------------------

  static String packageOf(String name) {
    int i = name.lastIndexOf('.');
    return i < 0 ? "User" : name.substring(0, i);
  }

  static String shortName(String name) {
    return name.substring(name.lastIndexOf('.') + 1);
  }

  /** A type name as written in a class of package pkg, fully qualified: %String is %Library.String. */
  static String normalize(String type, String pkg) {
    if (type == null || type.length() == 0) return "%Library.String";
    if (type.indexOf('.') >= 0) return type;
    if (type.startsWith("%")) return "%Library." + type.substring(1);
    return pkg + "." + type;
  }

  /**
   * Only these 21 %Library datatypes are known. Another datatype of the real server, such as
   * %Library.Text, has no definition here unless one is saved, so kind gives null for it and a
   * property of that type fails to compile with 5351.
   */
  static String[] datatype(String type) {
    if (type != null && type.startsWith("%Library.")) {
      String s = type.substring(9);
      for (int i = 0; i < DATATYPES.length; i++) if (DATATYPES[i][0].equals(s)) return DATATYPES[i];
    }
    return null;
  }

  /** The kind of a class: datatype, persistent, serial, registered, cstream, bstream; null if unknown. */
  static String kind(Connection c, String type) throws SQLException {
    return kind(c, type, new HashSet());
  }

  private static String kind(Connection c, String type, HashSet seen) throws SQLException {
    if (datatype(type) != null) return "datatype";
    if (type.endsWith("CharacterStream") || type.startsWith("%Stream.") && type.indexOf("Character") > 0) return "cstream";
    if (type.endsWith("BinaryStream") || type.startsWith("%Stream.") && type.indexOf("Binary") > 0) return "bstream";
    for (int i = 0; i < SYSTEM_CLASSES.length; i += 2) if (SYSTEM_CLASSES[i].equals(type)) return SYSTEM_CLASSES[i + 1];
    if (!seen.add(type)) return null;
    ClassDef d = load(c, type);
    if (d == null) return null;
    String[] supers = supers(d);
    // A defined class with no superclass counts as registered here; on the real server such a
    // class has no instances, since it does not extend %Library.RegisteredObject.
    return supers.length == 0 ? "registered" : kind(c, supers[0], seen);
  }

  /** The datatype row of a datatype class (its own, or that of the datatype it extends). */
  static String[] datatypeOf(Connection c, String type) throws SQLException {
    for (int n = 0; type != null && n < 50; n++) {
      String[] dt = datatype(type);
      if (dt != null) return dt;
      ClassDef d = load(c, type);
      String[] supers = d == null ? new String[0] : supers(d);
      type = supers.length == 0 ? null : supers[0];
    }
    return DATATYPES[0];
  }

  static String[] supers(ClassDef d) {
    ArrayList l = new ArrayList();
    String[] s = d.superList.split(",");
    for (int i = 0; i < s.length; i++) if (s[i].trim().length() > 0) l.add(normalize(s[i].trim(), packageOf(d.name)));
    return (String[]) l.toArray(new String[l.size()]);
  }

  static boolean derivedFrom(Connection c, String name, String sup) throws SQLException {
    for (int n = 0; name != null && n < 50; n++) {
      if (name.equals(sup)) return true;
      ClassDef d = load(c, name);
      if (d == null) return false;
      String[] s = supers(d);
      for (int i = 1; i < s.length; i++) if (derivedFrom(c, s[i], sup)) return true;
      name = s.length == 0 ? null : s[0];
    }
    return false;
  }

  /** The Java class that stands for a server class on the client. */
  static String javaClassName(String name) {
    if (name.startsWith("%Library.")) return "com.selberix.classes." + name.substring(9);
    if (name.startsWith(StandInExportJava.STREAM)) return "com.selberix.cache." + shortName(name); // the code stream classes
    return name.startsWith("%") ? "com.selberix.classes." + name.substring(1) : name;
  }

  static String sqlName(String name) {
    return name.replace("%", "");
  }

  /** An H2 identifier as an unquoted one resolves, quoted so that reserved words are names too. */
  static String q(String name) {
    return "\"" + sqlName(name).toUpperCase() + "\"";
  }

  //------------------------------ compiling ------------------------------

  /** The compiled form of a class, derived from its definition and those of its superclasses. */
  static Compiled compiled(Connection c, String name) throws SQLException {
    ClassDef d = load(c, name);
    if (d == null) throw new SQLException("Class '" + name + "' does not exist", "S1000", 5351);
    Compiled cc = new Compiled();
    cc.def = d;
    cc.kind = kind(c, name);
    String[] supers = supers(d);
    for (int i = 0; i < supers.length; i++) {
      if (isSystemClass(supers[i]) || datatype(supers[i]) != null || load(c, supers[i]) == null) continue;
      Compiled sc = compiled(c, supers[i]);
      for (Iterator it = sc.props.iterator(); it.hasNext(); ) {
        Prop p = (Prop) it.next();
        if (find(cc, p.name) == null) {
          p.inherited = true;
          cc.props.add(p);
        }
      }
    }
    String pkg = packageOf(name);
    for (int i = 0; i < d.properties.size(); i++) {
      PropertyDef pd = (PropertyDef) d.properties.get(i);
      Prop p = find(cc, pd.name);
      if (p == null) {
        p = new Prop();
        cc.props.add(p);
      }
      p.name = pd.name;
      p.type = normalize(pd.type, pkg);
      p.collection = pd.collection == null || pd.collection.length() == 0 ? null : pd.collection.toLowerCase();
      // the many (children) side of a relationship is the objects whose inverse names this one
      if ("many".equalsIgnoreCase(pd.cardinality) || "children".equalsIgnoreCase(pd.cardinality)) p.collection = "relationship";
      p.inverse = pd.inverse;
      p.clientName = pd.clientName;
      p.column = pd.sqlFieldName == null || pd.sqlFieldName.length() == 0 ? null : pd.sqlFieldName;
      p.required = pd.required;
      p.inherited = false;
      p.kind = kind(c, p.type);
      if (p.kind == null) throw new SQLException("Class '" + p.type + "' of property " + name + "." + p.name + " does not exist", "S1000", 5351);
      p.dt = "datatype".equals(p.kind) ? datatypeOf(c, p.type) : null;
    }
    if ("persistent".equals(cc.kind) && !isSystemClass(name)) {
      ArrayList r = rows(c, "SELECT SQLNAME FROM " + DICT + "PACKAGEDEFINITION WHERE ID = ?", new Object[] {pkg});
      String schema = r.isEmpty() ? null : (String) ((Object[]) r.get(0))[0];
      // Without a PackageDefinition row the package User gets the schema User here, while the real
      // server projects User to SQLUser, the schema that javaClassDef assumes for a table name
      // without one.
      cc.schema = schema != null && schema.length() > 0 ? schema : sqlName(pkg).replace('.', '_');
      cc.table = d.sqlTableName != null && d.sqlTableName.length() > 0 ? d.sqlTableName : sqlName(shortName(name));
    }
    int n = 1;
    for (Iterator it = cc.props.iterator(); it.hasNext(); ) {
      Prop p = (Prop) it.next();
      p.number = 0;
      if ("relationship".equals(p.collection)) continue;
      cc.stored.add(p);
      if (cc.schema == null) continue;
      if (p.column == null) p.column = sqlName(p.name);
      p.number = ++n;
    }
    for (int i = 0; cc.schema != null && i < cc.stored.size(); i++) {
      Prop p = (Prop) cc.stored.get(i);
      if (!"serial".equals(p.kind) || p.collection != null || isSystemClass(p.type) || load(c, p.type) == null) continue;
      ArrayList items = compiled(c, p.type).stored;
      for (int k = 0; k < items.size(); k++) {
        Prop sp = (Prop) items.get(k);
        // Only datatype items of the serial class become contained columns; the real server also
        // flattens a serial property nested in the serial class into columns of its own, and such
        // a property gets none here.
        if (sp.dt == null || sp.collection != null) continue;
        Prop cp = new Prop();
        cp.name = p.name + "_" + sp.name;
        cp.type = sp.type;
        cp.kind = sp.kind;
        cp.dt = sp.dt;
        cp.column = sqlName(cp.name);
        cp.number = ++n;
        cp.inherited = p.inherited;
        cp.container = p;
        cp.item = k;
        cc.contained.add(cp);
      }
    }
    return cc;
  }

  static Prop find(Compiled cc, String name) {
    for (Iterator it = cc.props.iterator(); it.hasNext(); ) {
      Prop p = (Prop) it.next();
      if (p.name.equals(name)) return p;
    }
    return null;
  }

  /** The H2 type of a property's column. */
  static String columnType(Prop p) {
    if (p.collection != null || "serial".equals(p.kind)) return "VARBINARY";
    if ("persistent".equals(p.kind)) return "INTEGER";
    if ("cstream".equals(p.kind)) return "CLOB";
    if ("bstream".equals(p.kind)) return "BLOB";
    return p.dt == null ? "VARCHAR" : p.dt[5];
  }

  static int jdbcType(Prop p) {
    if (p.collection != null || "serial".equals(p.kind)) return Types.VARBINARY;
    if ("persistent".equals(p.kind)) return Types.INTEGER;
    if ("cstream".equals(p.kind)) return Types.CLOB;
    if ("bstream".equals(p.kind)) return Types.BLOB;
    return p.dt == null ? Types.VARCHAR : Integer.parseInt(p.dt[4]);
  }

  /**
   * Compiles a class (its defined superclasses first): the compiled dictionary rows and, for a
   * persistent class, its table with a column per property and a unique index per unique key.
   */
  static void compile(Connection c, String name, StringBuffer log) throws SQLException {
    ClassDef d = load(c, name);
    if (d == null) throw new SQLException("Class '" + name + "' does not exist", "S1000", 5351);
    String[] supers = supers(d);
    for (int i = 0; i < supers.length; i++) {
      if (!isSystemClass(supers[i]) && datatype(supers[i]) == null && !compiledClass(c, supers[i])) compile(c, supers[i], log);
    }
    Compiled cc = compiled(c, name);
    if (cc.kind == null) throw new SQLException("Class '" + name + "' has no known superclass", "S1000", 5351);
    uncompile(c, name);
    update(c, "INSERT INTO " + DICT + "COMPILEDCLASS (ID, NAME, SUPER, CLIENTNAME, DESCRIPTION, CLASSTYPE, ABSTRACT, SQLSCHEMANAME, "
      + "SQLTABLENAME, TIMECHANGED) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", new Object[] {name, name, d.superList,
      d.clientName, d.description, cc.kind, Boolean.valueOf(d.abstractClass), cc.schema, cc.table});
    for (Iterator it = cc.props.iterator(); it.hasNext(); ) {
      Prop p = (Prop) it.next();
      update(c, "INSERT INTO " + DICT + "COMPILEDPROPERTY (ID, PARENT, NAME, TYPE, COLLECTION, REQUIRED, SQLFIELDNAME, "
        + "SQLCOLUMNNUMBER, ORIGIN) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {name + "||" + p.name, name, p.name, p.type,
        p.collection, Boolean.valueOf(p.required), p.column, new Integer(p.number), p.inherited ? supers[0] : name});
    }
    for (Iterator it = d.methods.iterator(); it.hasNext(); ) {
      MethodDef m = (MethodDef) it.next();
      update(c, "INSERT INTO " + DICT + "COMPILEDMETHOD (ID, PARENT, NAME, CLASSMETHOD, RETURNTYPE, FORMALSPEC, DESCRIPTION, ORIGIN) "
        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {name + "||" + m.name, name, m.name, Boolean.valueOf(m.classMethod),
        m.returnType, m.formalSpec, m.description, name});
    }
    if (cc.schema != null) {
      String t = q(cc.schema) + "." + q(cc.table);
      Connection ddl = StandInStorage.ddlConnection(c);
      Statement st = ddl.createStatement();
      try {
        st.execute("CREATE SCHEMA IF NOT EXISTS " + q(cc.schema));
        st.execute("CREATE TABLE IF NOT EXISTS " + t + " (\"ID\" INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY)");
        StandInStorage.renameColumns(c, st, name, cc.schema, cc.table);
        ArrayList all = new ArrayList(cc.stored);
        all.addAll(cc.contained);
        for (Iterator it = all.iterator(); it.hasNext(); ) {
          Prop p = (Prop) it.next();
          st.execute("ALTER TABLE " + t + " ADD COLUMN IF NOT EXISTS " + q(p.column) + " " + columnType(p));
        }
        st.execute("ALTER TABLE " + t + " ADD COLUMN IF NOT EXISTS " + q(CLASS_COLUMN) + " VARCHAR");
        for (Iterator it = d.indices.iterator(); it.hasNext(); ) {
          IndexDef x = (IndexDef) it.next();
          if (!x.unique && !x.primaryKey && !x.idKey) continue;
          StringBuffer cols = new StringBuffer();
          String[] ps = x.properties.split(",");
          for (int i = 0; i < ps.length; i++) cols.append(i == 0 ? "" : ", ").append(q(find(cc, ps[i].trim()).column));
          st.execute("CREATE UNIQUE INDEX IF NOT EXISTS " + q(cc.schema) + "." + q(cc.table + "_" + x.name) + " ON " + t + " (" + cols + ")");
        }
      } finally {
        st.close();
        if (ddl != c) ddl.close();
      }
    }
    if (log != null) log.append("Compiling class ").append(name).append('\n');
  }

  /** The compiled persistent class whose table is schema.table (names compared as H2 does). */
  static Compiled byTable(Connection c, String schema, String table) throws SQLException {
    init(c);
    ArrayList r = rows(c, "SELECT ID FROM " + DICT + "COMPILEDCLASS WHERE UPPER(SQLSCHEMANAME) = UPPER(?) AND UPPER(SQLTABLENAME) = UPPER(?)",
      new Object[] {schema, table});
    if (r.isEmpty()) throw new SQLException("Table " + schema + "." + table + " not found", "42S02", 30);
    return compiled(c, (String) ((Object[]) r.get(0))[0]);
  }

  //------------------------------ metadata ------------------------------

  /** Codes of names: the static dictionary first, then the class's own list, 1-based. */
  static final class Codes {
    ArrayList dict = new ArrayList();
    Connection connection; // of the namespace, where the Java names of its classes are found

    Integer code(String s) {
      if (s == null) return null;
      int i = STATIC.indexOf(s);
      if (i >= 0) return new Integer(i + 1);
      i = dict.indexOf(s);
      if (i < 0) {
        dict.add(s);
        i = dict.size() - 1;
      }
      return new Integer(STATIC.size() + i + 1);
    }
  }

  static HashMap obj(Object[] kv) {
    HashMap m = new HashMap();
    for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
    return m;
  }

  private static final Integer ZERO = new Integer(0);
  private static final Integer ONE = new Integer(1);

  private static Integer classType(String kind) {
    if ("persistent".equals(kind)) return new Integer(1);
    if ("serial".equals(kind)) return new Integer(2);
    if ("datatype".equals(kind)) return new Integer(3);
    if ("bstream".equals(kind)) return new Integer(4);
    if ("cstream".equals(kind)) return new Integer(5);
    return ZERO;
  }

  /** The Java type name, Dataholder getter and client type id of a typed element. */
  private static String[] javaSide(Codes codes, String type, String kind, String[] dt) throws SQLException {
    if (type == null) return new String[] {"void", null, "0"};
    if (dt != null) return new String[] {dt[1], dt[2], dt[6]};
    if ("cstream".equals(kind)) return new String[] {"com.selberix.classes.GlobalCharacterStream", "getCacheObject", "4"};
    if ("bstream".equals(kind)) return new String[] {"com.selberix.classes.GlobalBinaryStream", "getCacheObject", "4"};
    return new String[] {StandInJavaBlock.javaClassName(codes.connection, type), "getCacheObject", "4"};
  }

  private static HashMap pointer(Codes codes, String type) {
    return obj(new Object[] {"Name", codes.code(type), "VariantType", ZERO});
  }

  /** A relationship's collection has no ARRAY/LIST code: its classifier gives its kind. */
  private static HashMap metaElem(Codes codes, String name, String type, String kind, String[] dt, String collection, String inverse)
    throws SQLException {
    // a collection is an object on the client (a List or Map), whatever its elements
    return obj(new Object[] {"classType", classType(kind), "clientTypeId", new Integer(collection != null ? "4" : javaSide(codes, type, kind, dt)[2]),
      "collectionType", collection == null || collection.equals("relationship") ? null : codes.code(collection.toUpperCase()),
      "colnElemType", collection == null ? null : codes.code(type), "colnElemInverse", inverse, "name", name});
  }

  private static HashMap javaElem(Codes codes, String name, String type, String kind, String[] dt, String collection)
    throws SQLException {
    String[] j = javaSide(codes, type, kind, dt);
    String javaType = collection == null ? j[0] : "list".equals(collection) ? "java.util.List" : "java.util.Map";
    return obj(new Object[] {"AccessorName", codes.code(j[1]), "cacheType", type == null ? obj(new Object[0]) : pointer(codes, type),
      "name", javaName(name), "type", codes.code(javaType)});
  }

  static String javaName(String name) {
    return name.startsWith("%") ? "sys_" + name.substring(1) : name;
  }

  /**
   * The serialized %Compiler.LG.JavaClassDef of a compiled class (by name, or by its table
   * "Schema.Table" when byTable is set).
   */
  static byte[] javaClassDef(Connection c, String name, boolean byTable) throws SQLException {
    init(c);
    if (byTable) {
      int dot = name.lastIndexOf('.');
      name = byTable(c, dot < 0 ? "SQLUser" : name.substring(0, dot), name.substring(dot + 1)).def.name;
    }
    if (!compiledClass(c, name)) throw new SQLException("Class '" + name + "' does not exist", "S1000", 5351);
    Compiled cc = compiled(c, name);
    Codes codes = new Codes();
    codes.connection = c;
    boolean persistent = "persistent".equals(cc.kind);
    String[] supers = supers(cc.def);
    ArrayList superPointers = new ArrayList();
    for (int i = 0; i < supers.length; i++) superPointers.add(pointer(codes, supers[i]));

    ArrayList props = new ArrayList();
    ArrayList columns = new ArrayList();
    ArrayList serialState = new ArrayList();
    if (cc.schema != null) {
      columns.add(obj(new Object[] {"DataType", codes.code("%Library.Integer"), "DataTypeColumn", ZERO, "Insertable", Boolean.FALSE,
        "Invoker", codes.code("setInteger"), "IsReference", Boolean.FALSE, "JDBCCode", new Integer(Types.INTEGER),
        "NativeClass", codes.code("java.lang.Integer"), "ToBeInstantiatedFromEmbedded", Boolean.FALSE, "Updateable", Boolean.FALSE,
        "classType", new Integer(3), "colNumber", ONE, "containingColumn", ZERO, "isContainedInEmbedded", Boolean.FALSE,
        "isDefinedInSuper", Boolean.FALSE, "isEmbedded", Boolean.FALSE, "isHidden", Boolean.TRUE, "isRowID", Boolean.TRUE,
        "isXClassName", Boolean.FALSE, "name", "ID"}));
    }
    int ii = 0;
    for (Iterator it = cc.props.iterator(); it.hasNext(); ) {
      Prop p = (Prop) it.next();
      ii++;
      // isTransient and calculated are fixed here, so a property is never marked as transient or
      // calculated, though the real server marks such properties; PropertyDef holds no Transient
      // flag.
      props.add(obj(new Object[] {"DeclaredType", codes.code(javaSide(codes, p.type, p.kind, p.dt)[0]), "calculated", ZERO,
        "childTableColumns", new ArrayList(), "definedGet", ZERO, "definedSet", ZERO, "hasGet", Boolean.TRUE,
        "hasGetAsMtd", Boolean.FALSE, "hasSet", Boolean.TRUE, "hasSetAsMtd", Boolean.FALSE, "ii", new Integer(ii),
        "isRequired", Boolean.valueOf(p.required), "isTransient", Boolean.FALSE, "jj", ZERO,
        "jprop", javaElem(codes, p.clientName != null && p.clientName.length() > 0 ? p.clientName : p.name, p.type, p.kind,
          p.dt, p.collection), "modFlag", ZERO,
        "projectsAsChildTable", Boolean.FALSE, "prop", metaElem(codes, p.name, p.type, p.kind, p.dt, p.collection, p.inverse),
        "relationshipClassifier", "relationship".equals(p.collection) ? new Integer(2) : ZERO, "sqlComputed", Boolean.FALSE,
        "childTableName", "relationship".equals(p.collection) ? p.type : null}));
      if (p.number > 0 || cc.stored.contains(p) && cc.schema == null) {
        serialState.add(p.name);
        serialState.add(p.collection);
      }
      if (p.number > 0) {
        boolean ref = "persistent".equals(p.kind) && p.collection == null;
        String[] j = javaSide(codes, p.type, p.kind, p.dt);
        columns.add(obj(new Object[] {"CollectionType", p.collection == null ? null : codes.code(p.collection.toUpperCase()),
          "DataType", codes.code(p.type), "DataTypeColumn", ZERO, "Insertable", Boolean.TRUE,
          "Invoker", codes.code(p.dt == null ? (ref ? "setInteger" : "setByte") : p.dt[3]), "IsReference", Boolean.valueOf(ref),
          "JDBCCode", new Integer(jdbcType(p)), "NativeClass", codes.code(ref ? "java.lang.Integer" : j[0]),
          "ReferenceClass", ref ? codes.code(p.type) : null, "ToBeInstantiatedFromEmbedded", Boolean.FALSE, "Updateable", Boolean.TRUE,
          "classType", p.collection == null ? classType(p.kind) : ZERO, "colNumber", new Integer(p.number), "containingColumn", ZERO,
          "isContainedInEmbedded", Boolean.FALSE, "isDefinedInSuper", Boolean.valueOf(p.inherited), "isEmbedded", Boolean.FALSE,
          "isHidden", Boolean.FALSE, "isRowID", Boolean.FALSE, "isXClassName", Boolean.FALSE, "name", p.column, "propName", p.name}));
      }
    }
    for (Iterator it = cc.contained.iterator(); it.hasNext(); ) {
      Prop p = (Prop) it.next();
      columns.add(obj(new Object[] {"DataType", codes.code(p.type), "DataTypeColumn", ZERO, "Insertable", Boolean.TRUE,
        "Invoker", codes.code(p.dt[3]), "IsReference", Boolean.FALSE, "JDBCCode", new Integer(jdbcType(p)),
        "NativeClass", codes.code(p.dt[1]), "ToBeInstantiatedFromEmbedded", Boolean.FALSE, "Updateable", Boolean.TRUE,
        "classType", classType(p.kind), "colNumber", new Integer(p.number), "containingColumn", new Integer(p.container.number),
        "isContainedInEmbedded", Boolean.TRUE, "isDefinedInSuper", Boolean.valueOf(p.inherited), "isEmbedded", Boolean.FALSE,
        "isHidden", Boolean.FALSE, "isRowID", Boolean.FALSE, "isXClassName", Boolean.FALSE, "name", p.column}));
    }

    if (cc.schema != null) {
      columns.add(obj(new Object[] {"DataType", codes.code("%Library.String"), "DataTypeColumn", ZERO, "Insertable", Boolean.FALSE,
        "Invoker", codes.code("setString"), "IsReference", Boolean.FALSE, "JDBCCode", new Integer(Types.VARCHAR),
        "NativeClass", codes.code("java.lang.String"), "ToBeInstantiatedFromEmbedded", Boolean.FALSE, "Updateable", Boolean.FALSE,
        "classType", new Integer(3), "colNumber", new Integer(cc.stored.size() + cc.contained.size() + 2), "containingColumn", ZERO,
        "isContainedInEmbedded", Boolean.FALSE, "isDefinedInSuper", Boolean.FALSE, "isEmbedded", Boolean.FALSE,
        "isHidden", Boolean.TRUE, "isRowID", Boolean.FALSE, "isXClassName", Boolean.TRUE, "name", CLASS_COLUMN}));
    }
    ArrayList indices = new ArrayList();
    ArrayList constraints = new ArrayList();
    HashMap primaryKey = null;
    for (Iterator it = cc.def.indices.iterator(); it.hasNext(); ) {
      IndexDef x = (IndexDef) it.next();
      boolean unique = x.unique || x.primaryKey || x.idKey;
      ArrayList numbers = new ArrayList();
      ArrayList data = new ArrayList();
      String[] ps = x.properties.split(",");
      for (int i = 0; i < ps.length; i++) {
        Prop p = find(cc, ps[i].trim());
        if (p == null) throw new SQLException("Index " + x.name + " of class " + name + " names no property " + ps[i], "S1000", 5351);
        numbers.add(new Integer(p.number));
        data.add(String.valueOf(p.number));
      }
      // Row ids are always generated here, so an IdKey is a unique key like any other.
      indices.add(obj(new Object[] {"colNumbers", numbers, "idKey", Boolean.FALSE, "name", x.name, "primaryKey",
        Boolean.valueOf(x.primaryKey), "properties", x.properties, "runnable", unique ? ONE : ZERO, "sqlName", x.name,
        "type", "index", "unique", Boolean.valueOf(unique)}));
      if (!unique) continue;
      HashMap constraint = obj(new Object[] {"ConstraintData", data, "ConstraintObjectName", x.name, "ConstraintSQLName", x.name,
        "Runnable", ONE});
      if (x.primaryKey && primaryKey == null) primaryKey = constraint;
      else constraints.add(constraint);
    }

    ArrayList methods = new ArrayList();
    for (Iterator it = StandInStorage.methods(c, cc.def).iterator(); it.hasNext(); ) methods.add(method(c, codes, cc.def, (MethodDef) it.next()));

    String javaName = "datatype".equals(cc.kind) ? datatypeOf(c, name)[1] : StandInJavaBlock.javaClassName(c, name);
    int dot = javaName.lastIndexOf('.');
    // queries is always empty here, so no class query reaches the client, though the real
    // %Library.Persistent already brings queries such as Extent.
    HashMap client = obj(new Object[] {"classType", classType(cc.kind), "hasDeleteId", Boolean.valueOf(persistent),
      "hasExistsId", Boolean.valueOf(persistent), "hasOpen", Boolean.valueOf(persistent), "hasOpenId", Boolean.valueOf(persistent),
      "isAbstract", Boolean.valueOf(cc.def.abstractClass), "name", name, "package", packageOf(name), "queries", new ArrayList(),
      "super", supers.length == 0 ? null : supers[0]});
    // the Java block's id placeholder and the version property that SchemaBuilder names
    String version = null;
    for (Iterator it = cc.def.parameters.iterator(); it.hasNext(); ) {
      ParameterDef p = (ParameterDef) it.next();
      if ("VERSIONPROPERTY".equalsIgnoreCase(p.name)) version = p.defaultValue;
    }
    HashMap def = obj(new Object[] {"ClientClassDef", client, "EagerFetchRequired", Boolean.FALSE,
      "IdPlaceholder", StandInJavaBlock.value(c, name, "IdPlaceholder"),
      "TableDef", obj(new Object[] {"Constraints", constraints, "HasPrimaryKey", Boolean.valueOf(primaryKey != null),
        "PrimaryKey", primaryKey}), "VersionChecking", Boolean.valueOf(version != null), "VersionProperty", version,
      "columns", columns, "foreignKeys", new ArrayList(),
      "indices", indices, "isChild", Boolean.FALSE, "javaClassName", javaName,
      "javaPClassName", cc.def.clientName != null && cc.def.clientName.length() > 0 ? cc.def.clientName : javaName,
      "javaPackage", dot < 0 ? "" : javaName.substring(0, dot), "methods", methods, "properties", props,
      "rowIdJDBCCode", new Integer(Types.INTEGER), "schemaName", cc.schema, "serialState", "serial".equals(cc.kind) ? serialState : null,
      "supers", superPointers, "tableName", cc.table, "typeId", classType(cc.kind)});
    // The class's own dictionary is complete only now that every code is taken.
    client.put("dict", codes.dict);
    return serialize(LG + "JavaClassDef", def).getData();
  }

  /** A JavaMethodDef of a method: its formal spec "a:T,&b:T=default" parsed into arguments. */
  private static HashMap method(Connection c, Codes codes, ClassDef d, MethodDef m) throws SQLException {
    String pkg = packageOf(d.name);
    ArrayList args = new ArrayList();
    int firstDefault = -1;
    String spec = m.formalSpec == null ? "" : m.formalSpec.trim();
    String[] parts = spec.length() == 0 ? new String[0] : spec.split(",");
    for (int i = 0; i < parts.length; i++) {
      String a = parts[i].trim();
      // Both & and * mark a by-reference argument here, while on the real server * declares an
      // Output argument and & a ByRef one.
      boolean byRef = a.startsWith("&") || a.startsWith("*");
      if (byRef) a = a.substring(1);
      String def = null;
      int eq = a.indexOf('=');
      if (eq >= 0) {
        def = a.substring(eq + 1);
        a = a.substring(0, eq);
      }
      int colon = a.indexOf(':');
      String argName = colon < 0 ? a : a.substring(0, colon);
      String type = normalize(colon < 0 ? null : a.substring(colon + 1), pkg);
      String kind = kind(c, type);
      String[] dt = "datatype".equals(kind) ? datatypeOf(c, type) : null;
      if (def != null && firstDefault < 0) firstDefault = i;
      if (def == null) firstDefault = -1;
      args.add(obj(new Object[] {"arg", metaElem(codes, argName, type, kind, dt, null, null), "defaultVal", def,
        "isByRef", Boolean.valueOf(byRef), "isDefault", Boolean.valueOf(def != null),
        "jarg", javaElem(codes, argName, type, kind, dt, null)}));
    }
    String ret = m.returnType == null || m.returnType.length() == 0 ? null : normalize(m.returnType, pkg);
    String kind = ret == null ? null : kind(c, ret);
    String[] dt = "datatype".equals(kind) ? datatypeOf(c, ret) : null;
    // isSQLProc and isJavaMethod are always false here, even where the real server sets them for a
    // SqlProc or a method written in Java; MethodDef holds neither setting.
    return obj(new Object[] {"conflictingSignature", Boolean.FALSE, "firstDefaultArg",
      new Integer(firstDefault < 0 ? parts.length : firstDefault), "isClassMtd", Boolean.valueOf(m.classMethod),
      "isSpecialMethod", Boolean.FALSE, "methodName", m.name, "res", metaElem(codes, "", ret, kind, dt, null, null),
      "isDefinedInClass", Boolean.TRUE, "isJavaMethod", Boolean.FALSE, "isSQLProc", Boolean.FALSE, "jargs", args,
      "jmethodName", javaName(m.name), "jres", javaElem(codes, "", ret, kind, dt, null)});
  }

  //------------------------------ layouts and serialized objects ------------------------------

  /** The layout elements of a class: {name, "list"|"array"|"", type, kind} each. */
  static String[][] layoutOf(Connection c, String className) throws SQLException {
    if (className.startsWith(LG)) {
      String simple = className.substring(LG.length());
      for (int i = 0; i < LAYOUTS.length; i += 2) {
        if (!LAYOUTS[i].equals(simple)) continue;
        String[] e = LAYOUTS[i + 1].split(" ");
        String[][] res = new String[e.length][];
        for (int k = 0; k < e.length; k++) {
          boolean list = e[k].indexOf('*') > 0;
          String[] nt = e[k].split(list ? "\\*" : ":");
          boolean serial = !nt[1].startsWith("%");
          res[k] = new String[] {nt[0], list ? "list" : "", serial ? LG + nt[1] : nt[1], serial ? "serial" : "datatype"};
        }
        return res;
      }
      return null;
    }
    if (!compiledClass(c, className)) return null;
    Compiled cc = compiled(c, className);
    String[][] res = new String[cc.stored.size()][];
    for (int k = 0; k < res.length; k++) {
      Prop p = (Prop) cc.stored.get(k);
      String kind = "serial".equals(p.kind) || "persistent".equals(p.kind) ? p.kind : "datatype";
      res[k] = new String[] {p.name, p.collection == null ? "" : p.collection, p.type, kind};
    }
    return res;
  }

  /** The layout of a class as getSerialStateFull answers it; null when the class is unknown. */
  static byte[] layout(Connection c, String className) throws SQLException {
    String[][] l = layoutOf(c, className);
    if (l == null) return null;
    SysList list = new SysList();
    for (int k = 0; k < l.length; k++) for (int i = 0; i < 4; i++) list.set(l[k][i]);
    return list.getData();
  }

  private static final HashMap LG_LAYOUTS = new HashMap();

  private static String[][] lgLayout(String className) throws SQLException {
    synchronized (LG_LAYOUTS) {
      String[][] l = (String[][]) LG_LAYOUTS.get(className);
      if (l == null) {
        l = layoutOf(null, className);
        if (l == null) throw new SQLException("No layout for " + className, "S1000", 0);
        LG_LAYOUTS.put(className, l);
      }
      return l;
    }
  }

  /** A %Compiler.LG object (a map of its property values) serialized by its class's layout. */
  static SysList serialize(String className, Map values) throws SQLException {
    String[][] l = lgLayout(className);
    SysList list = new SysList();
    for (int k = 0; k < l.length; k++) {
      Object v = values.get(l[k][0]);
      if (!"list".equals(l[k][1])) {
        item(list, l[k], v);
      } else if (v == null) {
        list.setUndefined();
      } else {
        SysList items = new SysList();
        for (Iterator i = ((List) v).iterator(); i.hasNext(); ) item(items, l[k], i.next());
        list.set(items);
      }
    }
    return list;
  }

  private static void item(SysList list, String[] element, Object v) throws SQLException {
    if (v == null) {
      list.setUndefined();
    } else if ("serial".equals(element[3])) {
      list.set(serialize(element[2], (Map) v));
    } else if (v instanceof List) {
      SysList items = new SysList();
      for (Iterator i = ((List) v).iterator(); i.hasNext(); ) items.setObject(i.next());
      list.set(items);
    } else {
      list.setObject(v);
    }
  }

  /** The static dictionary as the bytes of a list of strings. */
  static byte[] staticDictionary() {
    SysList list = new SysList();
    for (Iterator i = STATIC.iterator(); i.hasNext(); ) list.set((String) i.next());
    return list.getData();
  }

}
