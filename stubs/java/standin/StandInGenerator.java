/*
 * STAND-IN FOR THE SERVER (see StandInServer): the server's part in generating Java. It answers the
 * class methods of %Library.JavaDoc (the javadoc comment of each member that the Java proxy
 * generator writes, filled in for the class, property or key named) and
 * %Library.CPPStoredProc.getJavaLanguageMethods (the Java text of the class's methods written in
 * Java: the stand-in keeps no method language, so a class has none). Each answer is a
 * %Library.GlobalCharacterStream object passed back by reference.
 */
package standin;

import java.util.HashMap;

final class StandInGenerator {

  /** %Library.JavaDoc method -> the comment's text; {c} the class, {j} its short name, {p} the property or key, {t} its type. */
  private static final HashMap DOCS = new HashMap();
  static {
    String[] d = {
      "genConstructorCacheObject", "Wraps an object of {c} that the binding already holds; applications use _open instead.\n@param ref the binding's object",
      "genConstructorDatabaseArg", "Creates a new object of {c} in the database and its {j} proxy.\n@param db the database\n@throws CacheException in case of error",
      "genGetCacheClassName", "Returns the name of the server class {c}.\n@return the server class name",
      "genGetCacheClass", "Returns the metadata of this object's server class.\n@return the CacheClass of this object",
      "genCheckAllFieldsValid", "Checks that every property of {c} has its accessors in {j} with the server's indices.\n@param db the database\n@throws CacheException if a property is missing or its indices differ",
      "genCheckAllMethods", "Checks that every method of {c} exists in {j}.\n@param db the database\n@throws CacheException if a method is missing",
      "genCheckPropNameValid", "Checks that property {p} of {c} has the server's indices.\n@param db the database\n@throws CacheException if they differ",
      "genExistsWithOid", "Tells whether an object of {c} with the given Oid exists.\n@param db the database\n@param oid the object's Oid\n@return true if it exists",
      "genExistsWithId", "Tells whether an object of {c} with the given Id exists.\n@param db the database\n@param id the object's Id\n@return true if it exists",
      "genCreateObjects", "Creates new objects of {c} for the given Java objects.\n@param db the database\n@throws CacheException in case of error",
      "genSaveObjects", "Saves objects of {c}.\n@param db the database\n@throws CacheException in case of error",
      "genOpenWithId", "Opens the object of {c} with the given Id (%OpenId); it may be of a subclass of {j}.\n@param db the database\n@param id the object's Id\n@return the opened object\n@throws CacheException in case of error",
      "genOpenWithIdAndConcurrency", "Opens the object of {c} with the given Id and concurrency (%OpenId).\n@param db the database\n@param id the object's Id\n@param concurrency the concurrency mode\n@return the opened object\n@throws CacheException in case of error",
      "genOpenWithOid", "Opens the object of {c} with the given Oid (%Open); it may be of a subclass of {j}.\n@param db the database\n@param oid the object's Oid\n@return the opened object\n@throws CacheException in case of error",
      "genOpenWithOidAndConcurrency", "Opens the object of {c} with the given Oid and concurrency (%Open).\n@param db the database\n@param oid the object's Oid\n@param concurrency the concurrency mode\n@return the opened object\n@throws CacheException in case of error",
      "genCreateKey", "Creates the key {p} of {c}.\n@return the key",
      "genCreateKeyWithValue", "Creates the key {p} of {c} with the given values.\n@return the key",
      "genOpenByKey", "Opens the object of {c} with the given key value.\n@param db the database\n@return the opened object\n@throws CacheException in case of error",
      "genOpenByKeyAndConcurrency", "Opens the object of {c} with the given key value and concurrency.\n@param db the database\n@return the opened object\n@throws CacheException in case of error",
      "genOpenByQuery", "Opens the objects of {c} whose rows match an SQL condition.\n@param db the database\n@param condition the condition\n@return an iterator over the objects\n@throws CacheException in case of error",
      "genOpenByQueryWithArgs", "Opens the objects of {c} whose rows match an SQL condition with parameters.\n@param db the database\n@param condition the condition\n@param args the parameter values\n@return an iterator over the objects\n@throws CacheException in case of error",
      "genDeleteWithId", "Deletes the object of {c} with the given Id (%DeleteId).\n@param db the database\n@param id the object's Id\n@throws CacheException in case of error",
      "genDeleteWithIdAndConcurrency", "Deletes the object of {c} with the given Id and concurrency (%DeleteId).\n@param db the database\n@param id the object's Id\n@param concurrency the concurrency mode\n@throws CacheException in case of error",
      "genGetMethod", "Returns the value of property {p} of {c}.\n@return the value, of server type {t}\n@throws CacheException in case of error",
      "genSetMethod", "Sets the value of property {p} of {c}.\n@param value the value, of server type {t}\n@throws CacheException in case of error"};
    for (int i = 0; i < d.length; i += 2) DOCS.put(d[i], d[i + 1]);
  }

  /**
   * The class methods above: out[2] receives the stream (their second argument, by reference).
   * Returns an OK status, none for any other method.
   */
  static Object classMethod(StandInSession s, StandInOrefs.Objects os, String cls, String method, Object[] args, Object[] out,
    Object none) throws Exception {
    StringBuffer text = new StringBuffer();
    String c = arg(args, 0);
    if ("%Library.JavaDoc".equals(cls) && DOCS.containsKey(method)) {
      String doc = (String) DOCS.get(method);
      doc = doc.replace("{c}", c).replace("{j}", StandInDictionary.shortName(c));
      doc = doc.replace("{p}", arg(args, 4)).replace("{t}", arg(args, 5));
      String description = arg(args, 6);
      if (description.length() > 0) doc = description + "\n" + doc;
      text.append("    /**\n");
      String[] lines = doc.split("\n");
      for (int i = 0; i < lines.length; i++) text.append("     * ").append(lines[i]).append('\n');
      text.append("     */\n");
    } else if (!"%Library.CPPStoredProc".equals(cls) || !"getJavaLanguageMethods".equals(method)) {
      return none;
    }
    StandInOrefs.SObj stream = StandInOrefs.open(s.connection, os, "%Library.GlobalCharacterStream");
    stream.data.write(text.toString().getBytes("UTF-8"));
    out[2] = StandInOrefs.reference(stream);
    return StandInObjects.status(0, null);
  }

  private static String arg(Object[] args, int i) {
    return i < args.length && args[i] != null ? args[i].toString() : "";
  }
}
