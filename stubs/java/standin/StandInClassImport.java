/*
 * STAND-IN FOR THE SERVER (see StandInServer): the class import. It reads class definitions in
 * the XML export format (CONTRACTS.md, "XML class definition written by XMLClassGenerator":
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
    String xml = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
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
