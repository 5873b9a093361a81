/*
 * Runs the schema builder from an Ant build. execute() first checks that the nested classes and
 * connection elements exist, then fills any missing introspection or round-trip projection options
 * with defaults. It copies the connection details, those options and the task's own attributes
 * into one Properties object. The task classpath is turned both into file URLs for loading classes
 * and into one separator-joined string. The names of the nested class entries are collected, and a
 * SchemaBuilder built from the properties is run over them. Ant calls the add and set methods
 * while configuring the task, before execute().
 */
package com.privitec.tools.objects;

import com.privitec.ObjectManager;
import com.privitec.tools.SchemaBuilder;
import com.privitec.tools.objects.ant.Connection;
import com.privitec.tools.objects.ant.IntrospectionOptions;
import com.privitec.tools.objects.ant.NamedEntity;
import com.privitec.tools.objects.ant.RoundTripProjectionOptions;
import com.privitec.tools.objects.common.PersisterProperties;

import java.io.File;
import java.net.URL;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Path;

public class SchemaBuilderTask extends ClassIterationTask {

	protected void performOneAction(
		ObjectManager obj,
		Class api,
		Object instance)
		throws Exception {
		}
		
	/**
	 * Defaults to false and is handed to the builder as the text "true" or "false" under IS_MERGE;
	 * rebuildIndices below defaults to true in the same way.
	 */
	private boolean merge = false;
	private boolean rebuildIndices = true;
	private String underscoreReplacement;
	private String dollarReplacement;
	/**
	 * Both lengths are kept as strings and copied into the properties only when
	 * setDefaultStringLength or setDefaultKeyLength has given them a value.
	 */
	private String mMaxStringLength;
	private String mMaxStringLengthInKey;
	
	private Connection connection;
	private IntrospectionOptions introspectionOptions;
	private RoundTripProjectionOptions roundTripProjectionOptions;
	
	public void execute() throws BuildException{
		System.out.println("Beginning class generation in ant task...");
			
		Properties properties = new Properties();
		String account = "";
		String classNames[] = null;
		
		String classpath = "";
		
		// Both elements are required: without classes there is nothing to process, and without a
		// connection there are no host, port or credentials to fill in below.
		if (mClasses == null){
			throw new BuildException("fatal error no classes element");
		}
		
		if (connection == null){
			throw new BuildException("fatal error no connection element");
		}
		
		// Defaults ensure the option getters called further down always have an object to run on,
		// even when the build file omits these elements.
		if (introspectionOptions == null)
			introspectionOptions = new IntrospectionOptions();
			
		if (roundTripProjectionOptions == null)
			roundTripProjectionOptions = new RoundTripProjectionOptions();
		
		account = connection.getNamespace();
		
		properties.setProperty("com.selberix.schemabuilder.namespace", account);
		
		// urls stays null when the task has no classpath, and that null is what run() receives.
		URL urls[] = null;
		try{
			Path classpath_ = this.getClasspath();
			if (classpath_ != null){
				String paths[] = classpath_.list();
				urls = new URL[paths.length];
				
				int j = 0;
				// Each classpath entry becomes one file URL in the same order, so two entries give
				// a two-element array.
				for (int i = 0; i < urls.length; i++){
					File f = new File(paths[j]);
					URL url = f.toURL();
					urls[i] = url;
					
					j++;
				}
				
			}
		}catch (Exception e){
			throw new BuildException(e);
		}
	
		
		// sep starts empty so the joined string has no leading separator; for example, entries
		// a.jar and b.jar give "a.jar:b.jar" on a Unix-style path separator.
		if (this.getClasspath() != null){
			String paths[] = this.getClasspath().list();
			String sep = "";
			for(int i = 0; i < paths.length; i++){
				classpath += sep + paths[i];
				sep = File.pathSeparator;
			}
		}else{
			System.out.println( "In " + this.getClass().toString() + " getClassPath() is null");
		}
		properties.setProperty("com.selberix.schemabuilder.classpath", classpath);
		
		properties.setProperty("com.selberix.schemabuilder.host", connection.getHost());
		
		properties.setProperty("com.selberix.schemabuilder.defaultaccesslevel", introspectionOptions.getDefaultAccessLevel());
			
		properties.setProperty("user", connection.getUser());
		
		properties.setProperty("com.selberix.schemabuilder.port", connection.getPort());
		
		properties.setProperty("com.selberix.schemabuilder.metadata", introspectionOptions.getMetadata());
		
		properties.setProperty("com.selberix.schemabuilder.logfile", connection.getLogfile());
		
		properties.setProperty("com.selberix.schemabuilder.exclude", introspectionOptions.getExclude());
		
		properties.setProperty("com.selberix.schemabuilder.defaultaccesstype", introspectionOptions.getDefaultAccessType());
		
		properties.setProperty("com.selberix.schemabuilder.defaultjavaprojectionpackage", roundTripProjectionOptions.getDefaultJavaProjectionPackage());
	
		properties.setProperty("com.selberix.schemabuilder.generationtype", roundTripProjectionOptions.getGenerationType());
		
		// Each nested class element contributes its name in list order, and the cast requires
		// every element to be a NamedEntity. When there is no list, the task returns before any
		// SchemaBuilder is created.
		if (this.getClasses() != null){
			classNames = new String[getClasses().size()];
			
			for (int i = 0; i < getClasses().size(); i++){
				classNames[i] = ((NamedEntity)getClasses().get(i)).getName();
			}
				
			
		}else{
			System.out.println( "In " + this.getClass().toString() + " getClasses() is null, no class names to process");
			return;
		}
		
		properties.setProperty("com.selberix.schemabuilder.classes", "");
		
		properties.setProperty("password", connection.getPassword());
		
		// Properties holds only strings, so the boolean flags are stored as their text form.
		properties.setProperty(PersisterProperties.IS_MERGE, new Boolean(merge).toString());
		
		properties.setProperty("com.selberix.schemabuilder.projectiondir", roundTripProjectionOptions.getProjectionDir());
		
		properties.setProperty(PersisterProperties.IS_REBUILD_INDICES, String.valueOf(rebuildIndices));
		
		// Optional settings are added only when set, so an attribute missing from the build file
		// leaves its key absent rather than empty.
		if (dollarReplacement != null)
			properties.setProperty(PersisterProperties.DOLLAR_REPL, dollarReplacement);
		
		if (underscoreReplacement != null)			
			properties.setProperty(PersisterProperties.UNDERSCORE_REPL, underscoreReplacement);
		if (mMaxStringLength != null)
			properties.setProperty(PersisterProperties.STRING_MAX_LEN, mMaxStringLength);
		if (mMaxStringLengthInKey != null)
			properties.setProperty(PersisterProperties.KEY_MAX_LEN, mMaxStringLengthInKey);
		
		// Built only after every property above is in place, because the builder is created from
		// this single Properties object.
		SchemaBuilder persister = SchemaBuilder.getRunPersister(properties);
		
		try{
			// close() is reached whether or not run() throws. An exception from either call is
			// rethrown as BuildException.
			try{
				persister.run(persister.getDB(), null, roundTripProjectionOptions.getGenerationType(), System.out, urls, classNames);
			}finally{
				persister.close();
			}
		}catch (Exception e){
			throw new BuildException(e);
		}
	}
	
	/**
	 * Ant calls these adders for nested elements; a second element of the same kind replaces the
	 * first.
	 */
	public void addConnection(Connection connection){
		this.connection = connection;
	}
	
	public void addIntrospectionOptions(IntrospectionOptions introspectionOptions){
		this.introspectionOptions = introspectionOptions;
	}
	
	public void addRoundTripProjectionOptions(RoundTripProjectionOptions roundTripProjectionOptions){
		this.roundTripProjectionOptions = roundTripProjectionOptions;
	}
	
	public void setMerge(boolean merge){
		this.merge = merge;
	}

	public void setRebuildIndices(boolean rebuildIndices){
		this.rebuildIndices = rebuildIndices;
	}

	public void setDollarReplacement(String replacement){
		this.dollarReplacement = replacement;
	}

	public void setUnderscoreReplacement(String replacement){
		this.underscoreReplacement = replacement;
	}
	
	public void setDefaultStringLength(String defaultStringLength){
		mMaxStringLength = defaultStringLength;
	}

	public void setDefaultKeyLength(String defaultKeyLength){
		mMaxStringLengthInKey = defaultKeyLength;
	}
}
