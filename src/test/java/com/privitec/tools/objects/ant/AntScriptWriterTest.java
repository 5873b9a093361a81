/*
 * Writes build files with AntScriptWriter in its call order (header, paths, setup, connection,
 * classes, a target, closeProject) and parses them back with a namespace-aware DOM parser to check
 * the XML. Elements in the writer's own namespace are found through AntScriptWriter.URI, and plain
 * Ant elements by tag name alone. The second test checks that a password with XML special
 * characters survives the round trip.
 */
package com.privitec.tools.objects.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AntScriptWriterTest {

	@Test
	public void writesWellFormedBuildFileWithConnectionClassesAndBuildSchema() throws Exception {
		File file = File.createTempFile("build", ".xml");
		file.deleteOnExit();
		AntScriptWriter writer = new AntScriptWriter(file.getPath());
		writer.writeProjectFileHeader("demo");
		writer.writeCacheDBPath("lib/backend.jar");
		writer.writeProjectOutPath("classes");
		writer.writeSetupTarget();
		writer.writeConnectionTarget("localhost", "1972", "USER", "_SYSTEM", "SYS", null);
		writer.writeClasses(Arrays.asList(new String[] {"demo.Person", "demo.Address"}));
		// The test expects 50 to become defaultStringLength, 0 to leave defaultKeyLength out, "U"
		// to become underscoreReplacement and "demo.Skip" the exclude of introspectionoptions.
		writer.writeBuildSchemaTarget(true, false, true, "demo.Skip", "field", null, true, "U", null, 50, 0);
		writer.closeProject();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness the elements carry no namespace URI, and
		// getElementsByTagNameNS would find nothing.
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(file);
		Element project = doc.getDocumentElement();
		assertEquals("demo", project.getAttribute("name"));

		NodeList connections = doc.getElementsByTagNameNS(AntScriptWriter.URI, "connection");
		Element connection = (Element) connections.item(0);
		// The connection id is the project name followed by "_connection".
		assertEquals("demo_connection", connection.getAttribute("id"));
		assertEquals("1972", connection.getAttribute("port"));
		assertEquals("USER", connection.getAttribute("namespace"));

		NodeList classes = doc.getElementsByTagName("class");
		assertEquals(2, classes.getLength());
		// The class elements appear in the order of the list passed to writeClasses.
		assertEquals("demo.Address", ((Element) classes.item(1)).getAttribute("name"));

		Element builder = (Element) doc.getElementsByTagNameNS(AntScriptWriter.URI, "schemabuilder").item(0);
		assertEquals("true", builder.getAttribute("merge"));
		assertEquals("U", builder.getAttribute("underscoreReplacement"));
		assertEquals("50", builder.getAttribute("defaultStringLength"));
		assertTrue(!builder.hasAttribute("defaultKeyLength"));
		Element options = (Element) builder.getElementsByTagName("introspectionoptions").item(0);
		assertEquals("annotations", options.getAttribute("metadata"));
		assertEquals("demo.Skip", options.getAttribute("exclude"));

		NodeList targets = doc.getElementsByTagName("target");
		// Four targets are expected, and buildschema is the last of them, after the targets
		// written before it.
		assertEquals(4, targets.getLength());
		assertEquals("buildschema", ((Element) targets.item(3)).getAttribute("name"));
	}
	@Test
	public void aPasswordWithQuoteAndAmpersandIsReadBackAsWritten() throws Exception {
		File file = File.createTempFile("build", ".xml");
		file.deleteOnExit();
		AntScriptWriter writer = new AntScriptWriter(file.getPath());
		writer.writeProjectFileHeader("demo");
		// The password holds &, ", < and >; the file parses and gives back the same text only if
		// the writer escapes these characters in the attribute.
		writer.writeConnectionTarget("localhost", "1972", "USER", "_SYSTEM", "a&b\"<c>", null);
		writer.closeProject();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(file);
		Element connection = (Element) doc.getElementsByTagNameNS(AntScriptWriter.URI, "connection").item(0);
		// The DOM parser resolves the entities, so equal text means the value round-trips
		// unchanged.
		assertEquals("a&b\"<c>", connection.getAttribute("password"));
	}
}
