package com.privitec.tools.objects;

import com.selberix.cache.CacheDirectClassBuilder;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;

import java.io.PrintStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Builds server classes for the Java classes a configurator names, and for the classes they
 * depend on, then compiles them.
 */
public class Persister {

    private Configurator mConfig;
    private Database mDB;
    private Java2DBMapping mProvider;
    private PrintStream mOut;
    private boolean mDoMerge = false;
    /** Server names of the classes built, in build order. */
    private List mClassNames = new ArrayList();

    public Persister(Configurator config, Connection connection) throws CacheException {
        mConfig = config;
        mDB = CacheDatabase.getDatabase(connection);
    }

    /**
     * The mapping that JPA annotations tell.
     */
    public static Java2DBMapping createAnnotationsProvider() {
        return new AnnotationsMappingProvider();
    }

    /**
     * The mapping that the Hibernate descriptors beside the classes tell.
     */
    public static Java2DBMapping createHibernateProvider() {
        return new HibernateMappingProvider();
    }

    public void useAnnotations() throws CacheException {
        setProvider(createAnnotationsProvider());
    }

    public void useHibernateXMLDescriptors() throws CacheException {
        setProvider(createHibernateProvider());
    }

    /**
     * The provider also decides which classes of the configurator are transient.
     */
    private void setProvider(Java2DBMapping provider) {
        mProvider = provider;
        if (mConfig instanceof DefaultConfiguratorForPath) {
            ((DefaultConfiguratorForPath) mConfig).setTransientFilterIfUnset(provider);
        }
    }

    /**
     * @param out receives progress messages; null for none
     */
    public void setOutput(PrintStream out) {
        mOut = out;
    }

    /**
     * @param merge true to add to existing server classes instead of replacing them
     */
    public void setDoMerge(boolean merge) {
        mDoMerge = merge;
    }

    /**
     * Builds and saves a server class for each class to persist and each class reached from
     * them, then compiles them all and, if configured, rebuilds their indices.
     */
    public void persist() throws Exception {
        CacheClassGenerator generator = new CacheClassGenerator(new CacheDirectClassBuilder(mDB));
        try {
            configure(generator);
            LinkedList work = new LinkedList(mConfig.getJavaClassesToPersist());
            Set done = new HashSet();
            while (!work.isEmpty()) {
                Class c = (Class) work.removeFirst();
                if (!done.add(c) || generator.isExcluded(c) || generator.mMappingTool.isClassTransient(c)) {
                    continue;
                }
                generator.mapClass(c);
                generator.save();
                String name = generator.mMappingTool.cacheMappedClassNameFor(generator.mapClassName(c));
                mClassNames.add(name);
                print("Class " + c.getName() + " mapped to " + name);
                for (Iterator iter = generator.getDependencies(true).iterator(); iter.hasNext();) {
                    Object dependency = iter.next();
                    if (!done.contains(dependency)) {
                        work.addLast(dependency);
                    }
                }
            }
        } finally {
            generator.close();
        }
        if (mClassNames.isEmpty()) {
            print("No classes to map");
            return;
        }
        String list = classList();
        print(mDB.utilities().compileCacheClass(list, ""));
        if (mConfig.rebuildIndices()) {
            mDB.utilities().rebuildIndices(list);
        }
    }

    private void configure(CacheClassGenerator generator) {
        DefaultMappingProvider defaults = generator.getDefaultMappingProvider();
        defaults.setDefaultAccessLevel(mConfig.getDefaultAccessLevel());
        defaults.setDefaultAccessType(mConfig.getDefaultAccessType());
        defaults.setUseGettersOnly(mConfig.generateForGettersOnly());
        defaults.setDefaultJavaProjectionPackage(mConfig.getDefaultJavaProjectionPackage());
        if (mConfig.getDollarReplacement() != null) {
            defaults.setDefaultReplacement('$', mConfig.getDollarReplacement());
        }
        if (mConfig.getUnderscoreReplacement() != null) {
            defaults.setDefaultReplacement('_', mConfig.getUnderscoreReplacement());
        }
        if (mProvider != null) {
            generator.setMappingProvider(mProvider);
        } else if (mConfig instanceof DefaultConfiguratorForPath) {
            ((DefaultConfiguratorForPath) mConfig).setTransientFilterIfUnset(defaults);
        }
        generator.setMaxStringLength(mConfig.getMaxStringLength());
        generator.setMaxStringLengthInKey(mConfig.getMaxStringLengthInKey());
        generator.deleteOldClasses(!mDoMerge);
        generator.addExclusions(mConfig.getExclusions());
    }

    /**
     * Generates the Java projections of the classes built by persist() into the configurator's
     * Java source directory.
     *
     * @param generationType the generation type, as a number; printed with the files
     */
    public void generateStandardJavaProjections(String generationType) throws Exception {
        if (mClassNames.isEmpty()) {
            return;
        }
        String[] files = mDB.utilities().generateClass(classList(), mConfig.getJavaSourceDir());
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                print("Generated (type " + generationType + "): " + files[i]);
            }
        }
    }

    public void close() throws Exception {
        mDB.close();
    }

    private String classList() {
        StringBuffer list = new StringBuffer();
        for (Iterator iter = mClassNames.iterator(); iter.hasNext();) {
            if (list.length() > 0) {
                list.append(',');
            }
            list.append(iter.next());
        }
        return list.toString();
    }

    private void print(String message) {
        if (mOut != null && message != null) {
            mOut.println(message);
        }
    }
}
