package com.privitec.tools.objects;

import java.beans.PropertyDescriptor;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The mapping that Hibernate mapping descriptors tell: a class is mapped when the descriptor
 * beside it (Name.hbm.xml, a resource of the class's package) has its &lt;class&gt;, with the
 * properties that the class element lists (id, version or timestamp, property, many-to-one,
 * one-to-one, the collections...) and no others. It reads the table and schema, the id (one the
 * application assigns is an id key, a generated one the id placeholder), the version, a
 * property's column, length and not-null, the fetch of the associations and the class or type
 * of a collection's elements.
 */
public class HibernateMappingProvider extends DelegatingMappingProvider {

    /** Hibernate's basic type names, with the Java classes they stand for. */
    private static final String[] TYPES = {
        "string", "java.lang.String", "text", "java.lang.String", "integer", "java.lang.Integer", "int", "java.lang.Integer",
        "long", "java.lang.Long", "short", "java.lang.Short", "byte", "java.lang.Byte", "character", "java.lang.Character",
        "float", "java.lang.Float", "double", "java.lang.Double", "big_decimal", "java.math.BigDecimal",
        "big_integer", "java.math.BigInteger", "boolean", "java.lang.Boolean", "yes_no", "java.lang.Boolean",
        "true_false", "java.lang.Boolean", "date", "java.sql.Date", "time", "java.sql.Time", "timestamp", "java.sql.Timestamp"};

    /** The elements naming a collection's element class, and the attribute that holds it. */
    private static final String[] ELEMENTS = {"one-to-many", "class", "many-to-many", "class", "composite-element", "class",
        "element", "type"};

    private static final Object NONE = new Object();

    /** Class -> its &lt;class&gt; element, or NONE when no descriptor maps it. */
    private Map mClasses = new HashMap();

    public boolean isClassTransient(Class aClass) {
        return classElement(aClass) == null;
    }

    /**
     * Fields for default-access="field", else getters and setters; of any visibility, as the
     * descriptor names the persistent ones.
     */
    public int getAccessType(Class aClass) {
        Element c = classElement(aClass);
        if (c == null) {
            return super.getAccessType(aClass);
        }
        return "field".equals(c.getOwnerDocument().getDocumentElement().getAttribute("default-access")) ? 12001 : 12006;
    }

    public int getAccessLevel(Class aClass) {
        return (classElement(aClass) == null) ? super.getAccessLevel(aClass) : Modifier.PRIVATE;
    }

    public String sqlTableNameFor(Class javaClass) {
        String table = attribute(classElement(javaClass), "table");
        return (table == null) ? mHelper.sqlTableNameFor(javaClass) : table;
    }

    public String sqlSchemaNameFor(Class aClass) {
        Element c = classElement(aClass);
        String schema = attribute(c, "schema");
        if (schema == null && c != null) {
            schema = attribute(c.getOwnerDocument().getDocumentElement(), "schema");
        }
        return (schema == null) ? mHelper.sqlSchemaNameFor(aClass) : schema;
    }

    public String getDatabaseID(Class aClass) {
        String id = attribute(child(classElement(aClass), "id"), "name");
        return (id == null) ? mHelper.getDatabaseID(aClass) : id;
    }

    /**
     * Hibernate's default generator, "assigned", leaves the id to the application.
     */
    public int getDatabaseIDType(Class aClass) {
        Element id = child(classElement(aClass), "id");
        if (id == null) {
            return mHelper.getDatabaseIDType(aClass);
        }
        String generator = attribute(child(id, "generator"), "class");
        return (generator == null || generator.equals("assigned")) ? 1 : 0;
    }

    public String getVersionID(Class javaClass) {
        Element c = classElement(javaClass);
        Element version = child(c, "version");
        String name = attribute(version == null ? child(c, "timestamp") : version, "name");
        return (name == null) ? mHelper.getVersionID(javaClass) : name;
    }

    /**
     * A member that the class element does not list is transient.
     */
    public boolean isMemberTransient(Object member) {
        Class owner = declaringClass(member);
        return owner != null && classElement(owner) != null && property(member) == null;
    }

    public String sqlColumnNameFor(Object member) {
        String column = columnAttribute(property(member), "column", "name");
        return (column == null) ? mHelper.sqlColumnNameFor(member) : column;
    }

    public boolean isPropertyRequired(Object member) {
        return "true".equals(columnAttribute(property(member), "not-null", "not-null")) || mHelper.isPropertyRequired(member);
    }

    /**
     * A length is the MAXLEN of the property.
     */
    public Map getPropertyParameters(Object member) {
        Map params = mHelper.getPropertyParameters(member);
        String length = columnAttribute(property(member), "length", "length");
        if (length == null) {
            return params;
        }
        params = (params == null) ? new HashMap() : new HashMap(params);
        params.put("MAXLEN", length);
        return params;
    }

    public boolean isFetchTypeEager(Object member) {
        Element p = property(member);
        return "false".equals(attribute(p, "lazy")) || "join".equals(attribute(p, "fetch")) || mHelper.isFetchTypeEager(member);
    }

    /**
     * The class of an association, or the class or type of a collection's elements, where the
     * descriptor names one.
     */
    public String cacheFieldTypeFor(Object member) {
        Element p = property(member);
        String name = null;
        if (p != null && (p.getTagName().equals("many-to-one") || p.getTagName().equals("one-to-one"))) {
            name = attribute(p, "class");
        }
        for (int i = 0; name == null && i < ELEMENTS.length; i += 2) {
            name = attribute(child(p, ELEMENTS[i]), ELEMENTS[i + 1]);
        }
        if (name == null) {
            return super.cacheFieldTypeFor(member);
        }
        for (int i = 0; i < TYPES.length; i += 2) {
            if (TYPES[i].equals(name)) {
                name = TYPES[i + 1];
            }
        }
        Class owner = declaringClass(member);
        try {
            return cacheTypeOf(member, Class.forName(qualified(p, name), false, owner.getClassLoader()));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Class " + name + " of " + member + " in the mapping descriptor of " + owner.getName()
                + " is not found");
        }
    }

    public void close() {
        mClasses.clear();
    }

    // -------------------- the descriptor --------------------

    /**
     * The &lt;class&gt; element that maps the class in the descriptor beside it; null for none.
     */
    private Element classElement(Class aClass) {
        Object c = mClasses.get(aClass);
        if (c == null) {
            c = read(aClass);
            mClasses.put(aClass, (c == null) ? NONE : c);
        }
        return (c == NONE) ? null : (Element) c;
    }

    private static Element read(Class aClass) {
        InputStream in = aClass.getResourceAsStream(javaShortClassName(aClass) + ".hbm.xml");
        if (in == null) {
            return null;
        }
        try {
            try {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                // the DTD that a descriptor names is not fetched
                builder.setEntityResolver(new EntityResolver() {
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                NodeList classes = builder.parse(in).getDocumentElement().getElementsByTagName("class");
                for (int i = 0; i < classes.getLength(); i++) {
                    Element c = (Element) classes.item(i);
                    if (aClass.getName().equals(qualified(c, c.getAttribute("name")))) {
                        return c;
                    }
                }
                return null;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Can not read the mapping descriptor of " + aClass.getName() + ". Caused by: "
                + e.getMessage());
        }
    }

    /**
     * The element of the member's class element that names the member's property; null for
     * none.
     */
    private Element property(Object member) {
        Class owner = declaringClass(member);
        Element c = (owner == null) ? null : classElement(owner);
        String name = javaFieldNameFor(member);
        for (Node n = (c == null) ? null : c.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getAttribute("name").equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Class declaringClass(Object member) {
        if (member instanceof PersistentPropertyDescriptor && ((PersistentPropertyDescriptor) member).getField() != null) {
            return ((PersistentPropertyDescriptor) member).getField().getDeclaringClass();
        }
        if (member instanceof PropertyDescriptor) {
            PropertyDescriptor property = (PropertyDescriptor) member;
            if (property.getReadMethod() != null) {
                return property.getReadMethod().getDeclaringClass();
            }
            if (property.getWriteMethod() != null) {
                return property.getWriteMethod().getDeclaringClass();
            }
        }
        return null;
    }

    /**
     * An attribute of the element, or of its &lt;column&gt; element; null when neither has it.
     */
    private static String columnAttribute(Element element, String name, String columnName) {
        String value = attribute(element, name);
        return (value == null) ? attribute(child(element, "column"), columnName) : value;
    }

    private static Element child(Element element, String tag) {
        for (Node n = (element == null) ? null : element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * @return null for no element, or no or an empty attribute
     */
    private static String attribute(Element element, String name) {
        String value = (element == null) ? "" : element.getAttribute(name);
        return (value.length() == 0) ? null : value;
    }

    /**
     * A class name of the descriptor: one without a package is in the package that the
     * &lt;hibernate-mapping&gt; element names.
     */
    private static String qualified(Element element, String name) {
        String pkg = element.getOwnerDocument().getDocumentElement().getAttribute("package");
        return (name.indexOf('.') >= 0 || pkg.length() == 0) ? name : pkg + "." + name;
    }
}
