/*
 * Writes Javadoc comment blocks into generated Java classes that stand for Cache classes. Each
 * block is a template array whose lines pass one by one through driver to OutputFile.genE, with
 * the placeholders <CacheClassName>, <JavaClassName>, <PropName> and <PropType> filled in. Each
 * public gen method picks one template. The getter and setter templates stop before their closing
 * line, and genAccessorMethod finishes them with the property description, a Documatic link and
 * the closing marker. The Java object supplies the comment namespace, host and port for that link,
 * and Java.shortName gives the Java class name.
 */
package com.selberix.codegenerator.java;

public class JavaDoc {

	/**
	 * Source of the comment namespace, host and port used when building accessor links.
	 */
	private Java mJava;
	OutputFile mOut;

	/**
	 * Templates from here on are emitted with their placeholders filled by driver; when a class
	 * name is given, lines holding only spaces are written as empty lines.
	 */
	private final String[] mConstructorDatabase = { //
	"    /**", //
			"       Creates a new instance of object \"<CacheClassName>\" in Cache", //
			"       database and corresponding object of class", //
			"       <code><JavaClassName></code>.", //
			"", //
			"       @param db <code>Database</code> object used for connection with", //
			"       Cache database.", //
			"       ", //
			"       @throws CacheException in case of error.", //
			"              ", //
			"              @see #_open(com.selberix.objects.Database, com.selberix.objects.Oid)", //
			"     */"};

	private final String[] mConstructorCacheObject = { //
	"    /**", //
			"           NB: DO NOT USE IN APPLICATION!", //
			"           Use <code><JavaClassName>._open</code> instead.", //
			"           <p>", //
			"           Used to construct a Java object, corresponding to existing object", //
			"           in Cache database.", //
			"           ", //
			"           @see #_open(com.selberix.objects.Database, com.selberix.objects.Oid)", //
			"    */"};

	private final String[] mOpenWithId = { //
	"    /**", //
			"       Runs method <code> %OpenId </code> in Cache to open an object", //
			"       from Cache database and creates corresponding object of class", //
			"       <code><JavaClassName></code>.", //
			"", //
			"       @return <code> RegisteredObject </code>, corresponding to opened", //
			"       object. This object may be of <code><JavaClassName></code> or of ",//
			"      any of its subclasses. Cast to <code><JavaClassName></code> is ", //
			"      guaranteed to pass without <code>ClassCastException</code> exception.", //
			"", //
			"       @param db <code>Database</code> object used for connection with", //
			"       Cache database.", //
			"", //
			"       @param id ID as specified in Cache represented as ", //
			"      <code>Id</code>.", //
			"       ", //
			"       @throws CacheException in case of error.", //
			"      @see java.lang.ClassCastException", //
			"           @see #_open(com.selberix.objects.Database, com.selberix.objects.Oid)", //
			"           @see #<JavaClassName>", //
			"     */"};

	private final String[] mOpenWithOid = { //
	"    /**", //
			"       Runs method <code> %Open </code> in Cache to open an object", //
			"       from Cache database and creates corresponding object of class", //
			"       <code><JavaClassName></code>.", //
			"", //
			"       @return <code> RegisteredObject </code>, corresponding to opened", //
			"       object. This object may be of <code><JavaClassName></code> or of ",//
			"      any of its subclasses. Cast to <code><JavaClassName></code> is ", //
			"      guaranteed to pass without <code>ClassCastException</code> exception.", //
			"", //
			"       @param db <code>Database</code> object used for connection with", //
			"       Cache database.", //
			"       @param oid Object ID as specified in Cache. represented as ", //
			"      <code>Oid</code>.", //
			"", //
			"       ", //
			"       @throws CacheException in case of error.", //
			"      @see java.lang.ClassCastException", //
			"           @see #_open(com.selberix.objects.Database, com.selberix.objects.Id)", //
			"           @see #<JavaClassName>(com.selberix.objects.Database)", //
			"     */"};

	private final String[] mGetCacheClassName = { //
	"    /**", //
			"       Returns class name of the class <JavaClassName> as it is in ", //
			"      Cache Database. Note, that this is a static method, so no", //
			"      object specific information can be returned. Use ", //
			"      <code>getCacheClass().geName()</code> to get the class name", //
			"      for specific object.", //

			"       @return Cache class name as a <code>String</code>", //
			"      @see #getCacheClass()", //
			"      @see com.selberix.objects.reflect.CacheClass#getName()", //
			"     */"};

	/**
	 * Has no placeholders, so driver only trims its lines.
	 */
	private final String[] mGetCacheClass = { //
	"   /**", //
			"           Allows access metadata information about type of this object ", //
			"           in Cache database. Also can be used for dynamic binding (accessing", //
			"           properties and calling methods without particular class known).", //
			"           ", //
			"           @return <code>CacheClass</code> object for this object type.", //
			"   */"};

	private final String[] mCheckAllFieldsValid = { //
	"    /**", //
			"       Verifies that all fields from Cache class are exposed with", //
			"       accessor methods in Java class and that values for indexes in", //
			"       zObjVal are the same as in Cache. It does not return anything", //
			"       but it throws an exception in case of inconsistency.", //
			"", //
			"       <p>But if there is any inconsistency in zObjVal indexes this is fatal and class can not work correctly and must be regenerated", //
			"", //
			"       @param db Database used for connection. Note that if you are", //
			"       using multiple databases the class can be consistent with one", //
			"       and inconsistent with another.", //
			"       @throws InvalidClassException if any inconsistency is found.", //
			"       @throws CacheException if any error occurred during", //
			"       verification, e.g. communication error with Database.", //
			"       @see com.selberix.objects.InvalidPropertyException", //
			"", //
			"     */"};

	private final String[] mCheckAllMethods = { //
	"    /**", //
			"       Verifies that all methods from Cache class are exposed with", //
			"       accessor methods in Java class and that they are consistent", //
			"       with methods in Cache. It does not return anything but it", //
			"       throws an exception in case of inconsistency.", //
			"", //
			"       @param db Database used for connection. Note that if you are", //
			"       using multiple databases the class can be consistent with one", //
			"       and inconsistent with another.", //
			"       @throws InvalidClassException if any inconsistency is found.", //
			"       @throws CacheException if any error occurred during", //
			"       verification, e.g. communication error with Database.", //
			"       @see InvalidMethodException", //
			"", //
			"     */"};

	/**
	 * Among the templates that close themselves, this is the only one using <PropName>, which
	 * genCheckPropNameValid supplies.
	 */
	private final String[] mCheckPropNameValid = { //
	"    /**", //
			"       Verifies that indexes for property <code><PropName></code> in", //
			"       zObjVal are the same as in Cache. It does not return anything", //
			"       but it throws an exception in case of inconsistency.", //
			"", //
			"       <p> Please note, that if there is any inconsistency in zObjVal",//
			"       indexes this is fatal and class can not work correctly and must", //
			"       be regenerated.", //
			"", //
			"       @param db Database used for connection. Note that if you are", //
			"       using multiple databases the class can be consistent with one", //
			"       and inconsistent with another.", //
			"       @throws InvalidClassException if any inconsistency is found.", //
			"       @throws CacheException if any error occurred during", //
			"       verification, e.g. communication error with Database.", //
			"       @see #checkAllFieldsValid", //
			"", //
			"     */"};

	/**
	 * Left without a closing marker, as mSetMethod is too; genAccessorMethod appends the
	 * description, the link and the closing line.
	 */
	private final String[] mGetMethod = { //
	"    /**", //
			"       Returns value of property <code><PropName></code>", //
			"       @return current value of <code><PropName></code> represented as", //
			"       <code><PropType></code>", //
			"", //
			"       @throws CacheException if any error occurred during value retrieval."};

	private final String[] mSetMethod = { //
	"    /**", //
			"       Sets new value for <code><PropName></code>.", //
			"       @param value new value to be set represented as", //
			"       <code><PropType></code>.", //
			"       @throws CacheException if any error occurred during value setting."};

	/**
	 * Both arguments are used later without checks; every generated line goes to the OutputFile.
	 */
	JavaDoc(Java j, OutputFile of) {
		mJava = j;
		mOut = of;
	}

	public void genConstructorDatabaseArg(String CacheClassName) {
		driver(mConstructorDatabase, CacheClassName);
	}

	public void genConstructorCacheObject(String CacheClassName) {
		driver(mConstructorCacheObject, CacheClassName);
	}

	public void genOpenWithId(String CacheClassName) {
		driver(mOpenWithId, CacheClassName);
	}

	public void genOpenWithOid(String CacheClassName) {
		driver(mOpenWithOid, CacheClassName);
	}

	public void genGetCacheClass(String CacheClassName) {
		driver(mGetCacheClass, CacheClassName);
	}

	public void genCacheClassName(String CacheClassName) {
		driver(mGetCacheClassName, CacheClassName);
	}

	public void genCheckAllFieldsValid(String CacheClassName) {
		driver(mCheckAllFieldsValid, CacheClassName);
	}

	public void genCheckAllMethods(String CacheClassName) {
		driver(mCheckAllMethods, CacheClassName);
	}

	/**
	 * Fills both class placeholders and <PropName>; any <PropType> would stay as written, though
	 * this template has none.
	 */
	public void genCheckPropNameValid(String CacheClassName, String propName) {
		driver(mCheckPropNameValid, CacheClassName, propName);
	}

	public void genGetMethod(String CacheClassName, String PropName, String PropType, String PropertyDescription) {
		genAccessorMethod(mGetMethod, CacheClassName, PropName, PropType, PropertyDescription);
	}

	public void genSetMethod(String CacheClassName, String PropName, String PropType, String PropertyDescription) {
		genAccessorMethod(mSetMethod, CacheClassName, PropName, PropType, PropertyDescription);
	}

	public void genAccessorMethod(String[] res, String CacheClassName, String PropName, String PropType, String PropertyDescription) {
		// The open template is written first, so the description and link lines land inside the
		// same comment block.
		driver(res, CacheClassName, PropName, PropType);

		// escape CacheClassName and libName for % cache Java Doc special
		// character problem

		String CacheClassName1 = CacheClassName;
		// A leading '%' would start a percent escape in the link URL, so it becomes "%25": for
		// example, "%Library.Person" turns into "%25Library.Person". Only the first character is
		// checked, and an empty name makes charAt(0) throw StringIndexOutOfBoundsException.
		if (CacheClassName1.charAt(0) == '%') {
			CacheClassName1 = "%25" + CacheClassName1.substring(1);
		}
		String libName = mJava.getCommentNameSpace();
		// The namespace gets the same escaping, so it too must be non-empty.
		if (libName.charAt(0) == '%') {
			libName = "%25" + libName.substring(1);
		}

		String host = mJava.getHost();

		// Written after the template lines and before the link and the closing marker.
		mOut.genE("       Description: " + PropertyDescription);

		// The link joins the host and port from mJava with the escaped library and class names,
		// and uses the unescaped property name as both its anchor and its text.
		mOut
				.genE("       @see <a href = \"http://" + host + ":" + mJava.getPort()
						+ "/csp/docbook/%25CSP.Documatic.cls?APP=1&PAGE=CLASS&LIBRARY=" + libName + "&CLASSNAME=" + CacheClassName1 + "#" + PropName
						+ "\"> " + PropName + "</A>");
		mOut.genE("    */");
	}

	/**
	 * Writes the template lines, substituting the given names for their placeholders
	 */
	public void driver(String[] line, String CacheClassName) {
		// An empty string for PropName or PropType tells the full driver to leave that placeholder
		// untouched.
		driver(line, CacheClassName, "", "");
	}

	public void driver(String[] line, String CacheClassName, String PropName) {
		driver(line, CacheClassName, PropName, "");
	}

	public void driver(String[] line, String CacheClassName, String PropName, String PropType) {

		for (int n = 0; n < line.length; n++) {
			String l = line[n];

			// Trimming and class-name substitution happen only for a non-empty class name; with an
			// empty name, each line is written exactly as it stands in the template.
			if (!CacheClassName.equals("")) {
				l = trimIt(l);
				l = replace(l, "<CacheClassName>", CacheClassName);
				// Java.shortName is called again for every line and gives the text that replaces
				// <JavaClassName>.
				String Java_Name = Java.shortName(CacheClassName);
				l = replace(l, "<JavaClassName>", Java_Name);
			}
			// Example: with propName "Name", the line "Verifies that indexes for property
			// <code><PropName></code> in" becomes "Verifies that indexes for property
			// <code>Name</code> in".
			if (!PropName.equals("")) {
				l = replace(l, "<PropName>", PropName);
			}
			if (!PropType.equals("")) {
				l = replace(l, "<PropType>", PropType);
			}
			mOut.genE(l);
		}
	}

	// replaces every match of the regular expression key in s
	public String replace(String s, String key, String data) {

		// Because data is a replacement string, a '$' or '\' in it is read as a group reference or
		// an escape rather than copied literally.
		return s.replaceAll(key, data);
	}

	public String trimIt(String l) {

		// A line of spaces only becomes ""; any other line keeps its leading spaces and loses its
		// trailing ones, so "   @see x  " becomes "   @see x".
		String s = blankItIfSpaces(l);
		return removeTrailingSpacesLine(s);
	}

	public String removeTrailingSpacesLine(String a) {
		if (a.length() == 0) {
			return a;
		}
		// A line that does not end in a space is returned unchanged without scanning.
		if (a.charAt(a.length() - 1) != ' ') {
			return a;
		}
		int i = a.length() - 1;
		// Drops one trailing space per pass, and the i >= 0 bound stops the loop on an all-space
		// string, which ends as "". Example: "ab  " loses two spaces and returns "ab".
		while (i >= 0 && (a.charAt(i) == ' ')) {
			a = a.substring(0, i);
			i--;
		}
		return a;
	}

	public String blankItIfSpaces(String l) {

		// Returns the original line at the first non-space character; an empty line or a line of
		// spaces only returns "".
		for (int i = 0; i < l.length(); i++) {
			if (l.charAt(i) != ' ') {
				return l;
			}
		}
		return "";
	}

}
