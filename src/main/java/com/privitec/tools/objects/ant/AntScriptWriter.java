/*
 * Writes an Ant build file as text, one XML fragment per method call, straight to a file stream.
 * Callers must start with writeProjectFileHeader or dumpContent, then write the path, setup,
 * connection, classes and action targets, and finish with closeProject, which prints the closing
 * tag and closes the stream. The project name recorded by the first call prefixes the ids of the
 * classpath, connection and classes references, which is how later targets refer back to elements
 * written earlier. When a namespace prefix is set, task elements are written as prefix:task, and
 * the header and the setup typedef bind that prefix to the antlib URI.
 */
package com.privitec.tools.objects.ant;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class AntScriptWriter {
	/**
	 * Bound to the namespace prefix both in the project header and in the setup typedef, so
	 * prefixed task names resolve to the loaded task definitions.
	 */
	public static final String URI = "antlib:com.privitec.tools";
	/**
	 * Task element names used by startTask and closeTask; the refactoring ones are also matched
	 * against the start of each refactor tag.
	 */
	public static final String TASK_connection       = "connection";
	public static final String TASK_schemabuilder    = "schemabuilder";	
	public static final String TASK_classes          = "classes";
	public static final String TASK_killextent       = "killextent";
	public static final String TASK_populate         = "populate";
	public static final String TASK_delete           = "delete";
	public static final String TASK_rename           = "rename";
	public static final String TASK_pushdown         = "pushdown";
	public static final String TASK_pullup           = "pullup";
	public static final String TASK_extractsuper     = "extractsuper";
			
	private PrintStream mOut;
	private String mProjectName;
	/**
	 * The one-argument constructor keeps this prefix; the two-argument constructor can replace it
	 * or, by passing null or an empty string, turn prefixing off.
	 */
	private String mNamespace = "jalapeno";
		
	/**
	 * Creates or truncates the named file; FileNotFoundException is thrown if it cannot be opened
	 * for writing.
	 */
	public AntScriptWriter(String fileName) throws FileNotFoundException{
		mOut = new PrintStream(new FileOutputStream(fileName));
	}
	
	public AntScriptWriter(String fileName, String namespace) throws FileNotFoundException{
		this(fileName);
		mNamespace = namespace;
		// An empty namespace is treated like null, so task elements are written without a prefix
		// and no xmlns binding is emitted.
		if (mNamespace != null && mNamespace.length() == 0){
			mNamespace = null;
		}
	}
		
	/**
	 * Used instead of writeProjectFileHeader when the caller supplies its own opening text; it
	 * still records the project name so the reference ids of later targets match.
	 */
	public void dumpContent(String content, String projectName){
		mOut.println(content);
		mProjectName = projectName;
	}
	
	public void writeProjectFileHeader(String projectName){
		mOut.println("<?xml version=\"1.0\"?>");
		mOut.print("<project name = \"" + projectName + "\"");
		
		if(mNamespace != null){
			mOut.print(" xmlns:" + mNamespace + "=" + "\"" + URI + "\"");
		}
		
		mOut.println(">");
		mProjectName = projectName;
		mOut.println("");
	}
	
	
	/**
	 * The path id cachedbjar is what the setup target's typedef uses as its classpath to load the
	 * task definitions.
	 */
	public void writeCacheDBPath(String path){
		mOut.println("    <path id = \"cachedbjar\">");
		mOut.println("        <pathelement path=\"" + path + "\"/>");
		mOut.println("    </path>");
		mOut.println("");
	}
	
	public void writeCacheDBPath(String[] path_s){
		mOut.println("    <path id = \"cachedbjar\">");
		for (int i = 0; i < path_s.length; i++){
			mOut.println("        <pathelement path=\"" + path_s[i] + "\"/>");
		}
		mOut.println("    </path>");
		mOut.println("");
	}

	/**
	 * The id is built from the project name, for example "demo" gives "demo_classpath", and the
	 * setclasses target refers to it through classpathref.
	 */
	public void writeProjectOutPath(String path){
		mOut.println("    <path id = \"" + getProjectOutPathId() + "\">");
		mOut.println("        <pathelement path=\"" + path + "\"/>");
		mOut.println("    </path>");
		mOut.println("");
	}
	
	public void writeProjectOutPath(URL[] path_s){
		mOut.println("    <path id = \"" + getProjectOutPathId() + "\">");
		for (int i = 0; i < path_s.length; i++){
			mOut.println("        <pathelement path=\"" + path_s[i] + "\"/>");
		}
		mOut.println("    </path>");
		mOut.println("");
	}
	
	/**
	 * The typedef loads the task definitions from a resource on the cachedbjar classpath; with a
	 * namespace, the uri attribute places them under URI so prefixed elements resolve.
	 */
	public void writeSetupTarget(){
		mOut.println("    <target name=\"setup\">");
		
		mOut.print("        <typedef resource=\"com/privitec/tools/ant.properties\"");
		
		if(mNamespace != null){
			mOut.print(" uri=\"" + URI + "\"");
		}
		mOut.println(">");
		mOut.println("            <classpath refid=\"cachedbjar\"/>");
		mOut.println("        </typedef>");
		
		mOut.println("    </target>");
		mOut.println("");
		
	}
	
	/**
	 * Connection values are XML-escaped, and the logfile attribute is left out entirely when
	 * logfile is null. The connection gets an id that later targets reference through refid.
	 */
	public void writeConnectionTarget(String host, String port, String namespace, String user, String password, String logfile){
		mOut.println("    <target name=\"setconnection\" >");
		mOut.print("        " + startTask(TASK_connection) + " id=\"" + getConnectionId() + "\"");
		mOut.println(" host=\"" + escapeXml(host) + "\" namespace=\"" + escapeXml(namespace) + "\" port=\"" + escapeXml(port) + "\"");
		mOut.print("              ");
		mOut.print("user=\"" + escapeXml(user) + "\" password=\"" + escapeXml(password) + "\"");
		if (logfile != null){
			mOut.print(" logfile=\"" + escapeXml(logfile) + "\"");
		}
		mOut.println("/>");
		
		mOut.println("    </target>");
		mOut.println("");
	}
		
	/**
	 * Each name is written through its toString form inside a class element, without escaping.
	 */
	public void writeClasses(List classNames){
		mOut.println("    <target name=\"setclasses\" >");
		mOut.println("        " + startTask(TASK_classes) + " id=\"" + getClassesId() + "\" classpathref=\"" + getProjectOutPathId() + "\">");
		Iterator iter = classNames.iterator();
		while(iter.hasNext()){
			Object className = iter.next();
			mOut.println("            <class name=\"" + className + "\"/>");
		}
		
		closeTask(TASK_classes);
		mOut.println("    </target>");
		mOut.println("");
	}
	
	/**
	 * Short form that writes rebuildIndices as true, no replacement strings and lengths of 0,
	 * which leaves those attributes out.
	 */
	public void writeBuildSchemaTarget(boolean merge, boolean useHibernate, boolean useAnnotations, 
		String exclude, String defType, String defLevel){
		writeBuildSchemaTarget(merge, useHibernate, useAnnotations, 
		exclude, defType, defLevel, true, null, null, 0, 0);
	}
	
	public void writeBuildSchemaTarget(boolean merge, boolean useHibernate, boolean useAnnotations, 
		String exclude, String defType, String defLevel, 
		boolean rebuild, String underRepl, String dollRepl,
		int defaultStringLength, int defaultKeyLength){
		mOut.println("    <target name=\"buildschema\"  description = \"Build Database Schema\"");
		mOut.println("            depends=\"setup,setclasses,setconnection\">");
		mOut.print("        " + startTask(TASK_schemabuilder) + " merge=\"" + merge+"\"" 
		  + " rebuildIndices=\"" + rebuild + "\"");
		// indent records whether a line break has already been written, so that only the first
		// optional attribute starts a new line and the rest follow it on that line.
		boolean indent = false;
		if (underRepl != null){
			mOut.println();
			mOut.print("                underscoreReplacement=\"" + underRepl + "\"");
			indent = true;
		}
		
		if (dollRepl != null){
			if (!indent){
				mOut.println("                ");
				indent = true;
			}
			mOut.print(" dollarReplacement=\"" + dollRepl + "\"");
		}
		
		// Only positive lengths are written; for example 255 gives defaultStringLength="255",
		// while 0 or a negative value omits the attribute.
		if (defaultStringLength > 0){
			if (!indent){
				mOut.println("                ");
				indent = true;
			}
			mOut.print(" defaultStringLength=\"" + defaultStringLength + "\"");
		}
		
		if (defaultKeyLength > 0){
			if (!indent){
				mOut.println("                ");
				indent = true;
			}
			mOut.print(" defaultKeyLength=\"" + defaultKeyLength + "\"");
		}
		
		mOut.println(">");
		
		mOut.println("            <connection refid=\"" + getConnectionId() + "\"/>");
		
		mOut.print("            <introspectionoptions");
		
		// Annotations take precedence when both flags are true; with neither flag set, no metadata
		// attribute is written.
		if (useAnnotations)
			mOut.print(" metadata=\"annotations\"");
		else if (useHibernate)
			mOut.print(" metadata=\"hibernate\"");
		if (exclude != null)
			mOut.print(" exclude=\"" + exclude + "\"");
		if (defType != null)
			mOut.print(" defaultAccessType=\"" + defType + "\"");
		if (defLevel != null)
			mOut.print(" defaultAccessLevel=\"" + defLevel + "\"");
		
		mOut.println("/>");
		mOut.println("            <classes refid=\"" + getClassesId() + "\"/>");
		closeTask(TASK_schemabuilder);
		mOut.println("    </target>");
		mOut.println("");		
	}
	
	public void writeKillExtentTarget(){
		mOut.println("    <target name=\"killExtent\"  description = \"Kill Database Extent\"");
		mOut.println("            depends=\"setup,setclasses,setconnection\">");
		mOut.println("        " + startTask(TASK_killextent) + ">");
		mOut.println("            <connection refid=\"" + getConnectionId() + "\"/>");
		mOut.println("            <classes refid=\"" + getClassesId() + "\"/>");
		closeTask(TASK_killextent);
		mOut.println("    </target>");
		mOut.println("");
	}
	
	public void writeDeleteSchemaTarget(){
		mOut.println("    <target name=\"deleteSchema\"  description = \"Delete Database Schema\"");
		mOut.println("            depends=\"setup,setclasses,setconnection\">");
		mOut.println("        " + startTask(TASK_delete) + ">");
		mOut.println("            <connection refid=\"" + getConnectionId() + "\"/>");
		mOut.println("            <classes refid=\"" + getClassesId() + "\"/>");
		closeTask(TASK_delete);
		mOut.println("    </target>");
		mOut.println("");
	}	
	public void writePopulateTarget(){
		// Passes -1 for both counts, which fails the positive check below, so the populate task is
		// written without them.
		writePopulateTarget(-1, -1);
	}
	
	public void writePopulateTarget(int numRootInstances, int correlationFactor){
		mOut.println("    <target name=\"populate\"  description = \"Populate Database Schema\"");
		mOut.println("            depends=\"setup,setclasses,setconnection\">");
		// Both counts must be positive for either to be written; if only one is, the task gets no
		// count attributes.
		if (numRootInstances > 0 && correlationFactor > 0){
			mOut.println("        " + startTask(TASK_populate) + " numRootInstances = \"" + numRootInstances
			+ "\" correlationFactor = \"" + correlationFactor + "\">");
		}else{
			mOut.println("        " + startTask(TASK_populate) + ">");
		}
		
		mOut.println("            <connection refid=\"" + getConnectionId() + "\"/>");
		mOut.println("            <classes refid=\"" + getClassesId() + "\"/>");
		closeTask(TASK_populate);
		mOut.println("    </target>");
		mOut.println("");
	}	
	
	/**
	 * Each string in refactorTags is a start tag such as those built by the create*Tag methods.
	 * Each one becomes its own task element holding a connection reference and its closing tag. A
	 * null targetName falls back to "refactor", and this target does not depend on setclasses.
	 */
	public void writeRefactorTarget(List refactorTags, String targetName){
		if (targetName == null){
			targetName = "refactor";
		}
		
		mOut.println("    <target name=\"" + targetName + "\"  description = \"Refactor Database Schema\"");
		mOut.println("            depends=\"setup,setconnection\">");
		Iterator iter = refactorTags.iterator();
		while(iter.hasNext()){
			String start = (String)iter.next();
			String name = null;
			
			// The task name is chosen from the tag's start so the closing tag matches. An unknown
			// tag throws IllegalArgumentException after earlier tags have already been written.
			if (start.startsWith("<rename")){
				name = TASK_rename;
				}
			else if  (start.startsWith("<pushdown")){
				name = TASK_pushdown;
			}else if (start.startsWith("<pullup")){
				name = TASK_pullup;
			}else if (start.startsWith("<extractsuper")){
				name = TASK_extractsuper;
			}else{
				throw new IllegalArgumentException("Unknown task: " + start); 
			}
			
			if (mNamespace != null){
				// replaceFirst changes only the first occurrence, which is the element name; for
				// example "<rename classname = ..." becomes "<jalapeno:rename classname = ..."
				// with the default prefix.
				start = start.replaceFirst(name, mNamespace + ":" + name);
			}
			
			mOut.println("        " + start);
			mOut.println("            <connection refid=\"" + getConnectionId() + "\"/>");
			
			closeTask(name);
		}
		mOut.println("    </target>");
	}	
		
	/**
	 * Must be the last call, because it closes the stream that every write method prints to.
	 */
	public void closeProject(){
		mOut.println("</project>");
		mOut.close();
	}
	
	/**
	 * These builders return unprefixed start tags only, with values unescaped; writeRefactorTarget
	 * adds the prefix, the nested connection and the closing tag.
	 */
	public static String createRenamePropertyTag(String className, String propName, String newPropName){
		return "<" + TASK_rename + " classname = \"" + className + "\" property = \"" + propName + "\" newname = \"" + newPropName + "\">";
	}
	
	public static String createPushDownTag(String className, String propToPushDown, String negotiatedSubclasses){
		return "<" + TASK_pushdown + " classname = \"" + className + "\" properties = \"" + propToPushDown + "\" subclasses = \"" + negotiatedSubclasses + "\">";
	}
	
	public static String createPullUpTag(String className, String propToPullUp, String superclass, boolean pull_indices){
		return "<" + TASK_pullup + " classname = \"" + className + "\" properties = \"" + propToPullUp + "\" superclass = \"" + superclass + "\" pullindices = \"" + pull_indices + "\">";
	}
	
	public static String createExtractSuperTag(String className, String propToExtract, boolean pull_interfaces){
		return "<" + TASK_extractsuper + " classname = \"" + className + "\" pullinterfaces = \"" + pull_interfaces + "\" superclass = \"" + propToExtract + "\">";
	}
	
	/**
	 * These ids all derive from mProjectName, so references match only if the header or
	 * dumpContent ran before the targets were written.
	 */
	private String getProjectOutPathId(){
		return mProjectName + "_classpath";
	}
	
	private String getConnectionId(){
		return mProjectName + "_connection";
	}
	
	private String getClassesId(){
		return mProjectName + "_classes";
	}
	
	/**
	 * Returns the opening of the element without the closing bracket, so callers can append
	 * attributes before writing ">".
	 */
	private String startTask(String taskName){
		if (mNamespace == null){
			return "<" + taskName;
		}else{
			return "<" + mNamespace + ":" + taskName; 
		}
	}
	
	private String endtTask(String taskName){
		if (mNamespace == null){
			return "</" + taskName + ">";
		}else{
			return "</" + mNamespace + ":" + taskName + ">";

		}
	}
	
	private void closeTask(String taskName){
		mOut.println("        " + endtTask(taskName));
	}
	
	/**
	 * Replaces the four characters that would break a double-quoted attribute; for example a"b
	 * becomes a&quot;b. A null input returns null, which string concatenation then prints as
	 * "null".
	 */
	private static String escapeXml(String s){
		if (s == null){
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch (c){
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
		
}
