/*
 * Turns the calls of the inherited class builder into a DOM document. createEmptyClass makes an
 * Export root holding one Class element and returns that element, which every later call takes as
 * its class object. createMethod and createParameter append child elements and return them as the
 * method and parameter objects. The define and use calls write one child element each through
 * setChild, so repeating a call replaces its text, while methods and parameters are appended anew
 * on each call. saveClass serializes the document that owns the class element.
 */
package com.selberix.gateway;

import com.selberix.cache.CacheClassBuilder;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds a class definition as an XML document; saveClass hands it back as a Reader for
 * DatabaseUtilities.importClass. Class and method objects are the DOM elements of the document.
 */
public class XMLClassGenerator extends CacheClassBuilder {

	public Object createEmptyClass(String className) throws Exception {
		// Each class gets its own document, so several classes can be built side by side and
		// saveClass writes only the one holding the given element.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element export = doc.createElement("Export");
		doc.appendChild(export);
		Element cls = doc.createElement("Class");
		cls.setAttribute("name", className);
		export.appendChild(cls);
		return cls;
	}

	/**
	 * The object must be the Element from createEmptyClass; any other type fails the cast with
	 * ClassCastException.
	 */
	public void useProcedureBlock(Object classObj, boolean flag) throws Exception {
		setChild((Element) classObj, "ProcedureBlock", flag ? "1" : "0");
	}

	public void defineSystem(Object classObj, int val) throws Exception {
		setChild((Element) classObj, "System", String.valueOf(val));
	}

	/** Several supers are kept as one comma separated list, in the order given. */
	public void addSuper(Object classObj, String superClass) throws Exception {
		// Only the first direct Super child is looked at, so "A" then "B" leaves one element with
		// text "A,B".
		Element sup = child((Element) classObj, "Super");
		if (sup == null)
			setChild((Element) classObj, "Super", superClass);
		else
			sup.setTextContent(sup.getTextContent() + "," + superClass);
	}

	/** A null value gives a parameter without default. */
	public Object createParameter(Object classObj, String name, String value) throws Exception {
		return parameter((Element) classObj, name, "%String", value);
	}

	public Object createParameter(Object classObj, String name, int value) throws Exception {
		return parameter((Element) classObj, name, "%Integer", String.valueOf(value));
	}

	public Object createParameter(Object classObj, String name, boolean value) throws Exception {
		return parameter((Element) classObj, name, "%Boolean", value ? "1" : "0");
	}

	/**
	 * Names are not checked for duplicates: two calls with the same name append two Method
	 * elements.
	 */
	public Object createMethod(Object classObj, String name) throws Exception {
		Element cls = (Element) classObj;
		Element m = cls.getOwnerDocument().createElement("Method");
		m.setAttribute("name", name);
		cls.appendChild(m);
		return m;
	}

	public void defineReturnType(Object methodObj, String retType) throws Exception {
		setChild((Element) methodObj, "ReturnType", retType);
	}

	public void defineIsStatic(Object methodObj, boolean flag) throws Exception {
		setChild((Element) methodObj, "ClassMethod", flag ? "1" : "0");
	}

	public void defineBody(Object methodObj, String body) throws Exception {
		setChild((Element) methodObj, "Implementation", body);
	}

	/**
	 * The formal spec, as the direct builder writes it: names {a,b}, types {%String,%Integer},
	 * byRef {false,true} and defaults {null,"5"} give "a:%String,&b:%Integer=5".
	 */
	public void defineArguments(Object methodObj, String[] types, String[] names, boolean[] byRef, String[] defaults) throws Exception {
		StringBuffer sb = new StringBuffer();
		// The count comes from types; names, and byRef and defaults when not null, must be at
		// least as long or indexing fails, and no types at all writes a FormalSpec with no text.
		for (int i = 0; i < types.length; i++) {
			if (i > 0)
				sb.append(',');
			if (byRef != null && byRef[i])
				sb.append('&');
			sb.append(names[i]).append(':').append(types[i]);
			if (defaults != null && defaults[i] != null)
				sb.append('=').append(defaults[i]);
		}
		setChild((Element) methodObj, "FormalSpec", sb.toString());
	}

	public Object saveClass(Object classObj) throws Exception {
		StringWriter out = new StringWriter();
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		// The whole owner document is written, Export root included, with indenting on; a
		// transform error reaches the caller as an exception.
		t.transform(new DOMSource(((Element) classObj).getOwnerDocument()), new StreamResult(out));
		return new StringReader(out.toString());
	}

	private Element parameter(Element cls, String name, String type, String value) {
		Element p = cls.getOwnerDocument().createElement("Parameter");
		p.setAttribute("name", name);
		cls.appendChild(p);
		setChild(p, "Type", type);
		if (value != null)
			setChild(p, "Default", value);
		return p;
	}

	private static Element child(Element parent, String name) {
		// Only direct children are searched and text nodes are skipped; the first match wins.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(name))
				return (Element) n;
		}
		return null;
	}

	/** Replaces the text of the named child, creating the child when missing. */
	private static void setChild(Element parent, String name, String text) {
		Element e = child(parent, name);
		if (e == null) {
			e = parent.getOwnerDocument().createElement(name);
			parent.appendChild(e);
		}
		e.setTextContent(text);
	}
}
