/*
 * STAND-IN FOR THE SERVER (see StandInServer): the class import. It reads class definitions in
 * the XML export format (as gateway.XMLClassGenerator writes it:
 * <Export><Class name=".."> with Super, ProcedureBlock, System, Abstract, ClientName,
 * SqlTableName, Description, Parameter, Property, Method and Index elements), keeps them in the
 * stand-in's dictionary and compiles them when the flags ask for it ('c').
 */
package standin;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class StandInClassImport {

  private StandInClassImport() {
  }

  /** The class definitions of an export document. */
  static ArrayList parse(String xml) throws Exception {
    Element export = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    ArrayList classes = new ArrayList();
    for (Node n = export.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Only Class elements are read; other children of Export, such as the routines and globals
      // that the real server's Load also takes, are skipped without a message.
      if (!"Class".equals(n.getNodeName())) continue;
      Element e = (Element) n;
      StandInDictionary.ClassDef d = new StandInDictionary.ClassDef();
      d.name = e.getAttribute("name");
      d.superList = text(e, "Super", "");
      d.clientName = text(e, "ClientName", null);
      d.description = text(e, "Description", null);
      d.sqlTableName = text(e, "SqlTableName", null);
      d.abstractClass = flag(e, "Abstract");
      d.procedureBlock = flag(e, "ProcedureBlock");
      d.system = Integer.parseInt(text(e, "System", "0"));
      for (Node m = e.getFirstChild(); m != null; m = m.getNextSibling()) {
        if (!(m instanceof Element)) continue;
        Element x = (Element) m;
        String kind = x.getNodeName();
        if ("Parameter".equals(kind)) {
          StandInDictionary.ParameterDef p = new StandInDictionary.ParameterDef();
          p.name = x.getAttribute("name");
          p.type = text(x, "Type", null);
          p.defaultValue = text(x, "Default", null);
          d.parameters.add(p);
        } else if ("Property".equals(kind)) {
          StandInDictionary.PropertyDef p = new StandInDictionary.PropertyDef();
          p.name = x.getAttribute("name");
          p.type = text(x, "Type", null);
          p.collection = text(x, "Collection", null);
          p.required = flag(x, "Required");
          p.description = text(x, "Description", null);
          p.cardinality = text(x, "Cardinality", null);
          p.inverse = text(x, "Inverse", null);
          d.properties.add(p);
        } else if ("Method".equals(kind)) {
          StandInDictionary.MethodDef p = new StandInDictionary.MethodDef();
          p.name = x.getAttribute("name");
          p.classMethod = flag(x, "ClassMethod");
          p.returnType = text(x, "ReturnType", null);
          p.formalSpec = text(x, "FormalSpec", null);
          p.implementation = text(x, "Implementation", null);
          p.description = text(x, "Description", null);
          d.methods.add(p);
        } else if ("Index".equals(kind)) {
          StandInDictionary.IndexDef p = new StandInDictionary.IndexDef();
          p.name = x.getAttribute("name");
          p.properties = text(x, "Properties", "");
          p.unique = flag(x, "Unique");
          p.primaryKey = flag(x, "PrimaryKey");
          p.idKey = flag(x, "IdKey");
          d.indices.add(p);
        }
      }
      classes.add(d);
    }
    return classes;
  }

  private static String text(Element e, String name, String none) {
    NodeList l = e.getChildNodes();
    for (int i = 0; i < l.getLength(); i++) {
      if (name.equals(l.item(i).getNodeName())) return l.item(i).getTextContent();
    }
    return none;
  }

  private static boolean flag(Element e, String name) {
    String v = text(e, name, "0").trim();
    return v.equals("1") || v.equalsIgnoreCase("true");
  }

  /** Whether flags ask for compiling: a 'c' not switched off by a '-' right before it. */
  static boolean compileFlag(String flags) {
    // Any c or C not right after '-' counts, so a word qualifier such as /nocompile, which the
    // real server reads as switching compiling off, asks for compiling here.
    for (int i = 0; flags != null && i < flags.length(); i++) {
      char ch = flags.charAt(i);
      if ((ch == 'c' || ch == 'C') && (i == 0 || flags.charAt(i - 1) != '-')) return true;
    }
    return false;
  }

  /**
   * %SYSTEM.OBJ.Load of a file of the machine the stand-in runs on: keeps each class of it and
   * compiles them when the flags say so. Returns the loaded items, "Pkg.A.cls,Pkg.B.cls".
   */
  static String load(Connection c, String file, String flags, StringBuffer log) throws Exception {
    String xml = new String(Files.readAllBytes(StandInOrefs.file(file).toPath()), StandardCharsets.UTF_8);
    ArrayList classes = parse(xml);
    StringBuffer names = new StringBuffer();
    for (int i = 0; i < classes.size(); i++) {
      StandInDictionary.ClassDef d = (StandInDictionary.ClassDef) classes.get(i);
      StandInDictionary.save(c, d);
      log.append("Loading class ").append(d.name).append('\n');
      names.append(i == 0 ? "" : ",").append(d.name).append(".cls");
    }
    if (compileFlag(flags)) {
      for (int i = 0; i < classes.size(); i++) {
        StandInDictionary.compile(c, ((StandInDictionary.ClassDef) classes.get(i)).name, log);
      }
    }
    return names.toString();
  }

  /** %SYSTEM.OBJ.LoadDir: every .xml file of a folder of the stand-in's machine. */
  static void loadDir(Connection c, String dir, String flags, StringBuffer log) throws Exception {
    File[] files = StandInOrefs.file(dir).listFiles();
    if (files == null) throw new SQLException("Directory " + dir + " does not exist", "S1000", 5012);
    java.util.Arrays.sort(files);
    for (int i = 0; i < files.length; i++) {
      if (files[i].getName().toLowerCase().endsWith(".xml")) load(c, files[i].getPath(), flags, log);
    }
  }

  /** %SYSTEM.OBJ.Export: a class definition written to a file in the format load reads. */
  static void export(Connection c, String className, String file) throws Exception {
    StandInDictionary.ClassDef d = StandInDictionary.load(c, className);
    if (d == null || StandInDictionary.isSystemClass(className) || StandInDictionary.datatype(className) != null) {
      throw new SQLException("Class '" + className + "' does not exist", "S1000", 5351);
    }
    // The export holds only the elements set below; unlike the real Export, it writes no Storage
    // definition for a persistent class and no attributes on Export.
    org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element export = doc.createElement("Export");
    doc.appendChild(export);
    Element e = add(export, "Class", null, d.name);
    add(e, "Super", d.superList, null);
    add(e, "ClientName", d.clientName, null);
    add(e, "Description", d.description, null);
    add(e, "SqlTableName", d.sqlTableName, null);
    add(e, "Abstract", d.abstractClass ? "1" : null, null);
    add(e, "ProcedureBlock", d.procedureBlock ? "1" : "0", null);
    add(e, "System", d.system == 0 ? null : String.valueOf(d.system), null);
    for (int i = 0; i < d.parameters.size(); i++) {
      StandInDictionary.ParameterDef p = (StandInDictionary.ParameterDef) d.parameters.get(i);
      Element x = add(e, "Parameter", null, p.name);
      add(x, "Type", p.type, null);
      add(x, "Default", p.defaultValue, null);
    }
    for (int i = 0; i < d.properties.size(); i++) {
      StandInDictionary.PropertyDef p = (StandInDictionary.PropertyDef) d.properties.get(i);
      Element x = add(e, "Property", null, p.name);
      add(x, "Type", p.type, null);
      add(x, "Collection", p.collection, null);
      add(x, "Required", p.required ? "1" : null, null);
      add(x, "Description", p.description, null);
      add(x, "Relationship", p.cardinality != null ? "1" : null, null);
      add(x, "Cardinality", p.cardinality, null);
      add(x, "Inverse", p.inverse, null);
    }
    for (int i = 0; i < d.methods.size(); i++) {
      StandInDictionary.MethodDef p = (StandInDictionary.MethodDef) d.methods.get(i);
      Element x = add(e, "Method", null, p.name);
      add(x, "ClassMethod", p.classMethod ? "1" : null, null);
      add(x, "ReturnType", p.returnType, null);
      add(x, "FormalSpec", p.formalSpec, null);
      add(x, "Implementation", p.implementation, null);
      add(x, "Description", p.description, null);
    }
    for (int i = 0; i < d.indices.size(); i++) {
      StandInDictionary.IndexDef p = (StandInDictionary.IndexDef) d.indices.get(i);
      Element x = add(e, "Index", null, p.name);
      add(x, "Properties", p.properties, null);
      add(x, "Unique", p.unique ? "1" : null, null);
      add(x, "PrimaryKey", p.primaryKey ? "1" : null, null);
      add(x, "IdKey", p.idKey ? "1" : null, null);
    }
    javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
    t.transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(StandInOrefs.file(file)));
  }

  /** A child element with a text or a name attribute; nothing for a null text without name. */
  private static Element add(Element parent, String tag, String text, String name) {
    if (text == null && name == null) return null;
    Element e = parent.getOwnerDocument().createElement(tag);
    if (name != null) e.setAttribute("name", name);
    if (text != null) e.setTextContent(text);
    parent.appendChild(e);
    return e;
  }

  /** %SYSTEM.OBJ.Compile / CompileList: each of a comma separated list of classes. */
  static void compile(Connection c, String classes, StringBuffer log) throws SQLException {
    String[] names = classes.split(",");
    for (int i = 0; i < names.length; i++) {
      String n = names[i].trim();
      if (n.endsWith(".cls")) n = n.substring(0, n.length() - 4);
      if (n.length() > 0) StandInDictionary.compile(c, n, log);
    }
  }
}
