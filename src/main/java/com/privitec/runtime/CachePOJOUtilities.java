/*
 * Turns POJOs into XML and back through the database's XML Writer and Reader, and reports schema
 * and cache status, handing every lookup, save, attach and transaction step to the shared
 * CacheObjectManager. Before writing, a POJO becomes a Persistent in one of two ways: on a light
 * connection it is saved and reopened by id, otherwise it is attached. An object opened that way
 * is released after writing. Multi-object documents need the order startXMLDocument, then
 * addToXMLDocument any number of times, then closeXMLDocument, all on the same returned handle.
 * Reading runs inside an implicit transaction and registers the base class together with all of
 * its subclasses with the Reader.
 */
package com.privitec.runtime;

import com.selberix.classes.CacheRootObject;
import com.selberix.classes.Persistent;
import com.selberix.classes.XML.Reader;
import com.selberix.classes.XML.Writer;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.ObjectHandleHolder;
import com.selberix.objects.StatusCodeHolder;
import com.selberix.objects.reflect.CacheClass;
import com.privitec.Utilities;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class CachePOJOUtilities implements Utilities {
    
    /**
     * Every database call, transaction and class lookup goes through this manager; it is set once
     * in the constructor.
     */
    private CacheObjectManager mManager;
    
    public CachePOJOUtilities( CacheObjectManager mgr ){
        mManager = mgr;
    }

    public String serializeToXML(Object pojo) throws Exception {
        return serializeToXML( pojo, null, null, null );
    }
    
    public String serializeToXML(Object pojo, String charset, String namespace) throws Exception {
        return serializeToXML( pojo, charset, namespace, null );
    }
    
    /**
     * A null charset or namespace leaves the Writer's own default in place. The XML declaration is
     * always suppressed here, unlike in startXMLDocument.
     */
    public String serializeToXML(Object pojo, String charset, String namespace, String name) throws Exception{
        Persistent obj = getRunnableObject( pojo );
        Writer writer = new Writer( getFullDatabase() );
        if( charset != null ) writer.setCharset( charset );
        if( namespace != null ) writer.setDefaultNamespace( namespace );
        writer.setNoXMLDeclaration( Boolean.TRUE );
        writer.OutputToString();
        String ret;
        try{
            writer.RootObject( obj, null, null, name, null );
            
            ret = writer.GetXMLString( new StatusCodeHolder( null ) );
        }finally{
            // Only on a light connection did getRunnableObject open a new object, so only then is
            // it released. The writer is released in every case.
            if( amIUseLightConnection() ) obj.release();
            writer.release();
        }
        
        return ret;
    }
    
    /**
     * The returned Writer is an opaque handle. It must be passed back to addToXMLDocument and
     * closeXMLDocument, which reject any other object, including null.
     */
    public Object startXMLDocument(String rootElementName, String charset, String namespace) throws Exception{
        Writer writer = new Writer( getFullDatabase() );
        if( charset != null ) writer.setCharset( charset );
        if( namespace != null ) writer.setDefaultNamespace( namespace );
        writer.OutputToString();
        writer.StartDocument();
        writer.RootElement( rootElementName, null );
        return writer;
    }
    
    public void addToXMLDocument(Object document, Object pojo) throws Exception{
        if( !(document instanceof Writer )) throw new IllegalArgumentException( "XML Document was not created by this ObjectManager.  It must be " + 
                                       "cxreated by startXMLDocument method." );
        Writer writer = (Writer) document;
        Persistent obj = getRunnableObject( pojo );        
        writer.Object( obj, null, null, null );
        // This release follows the same rule as serializeToXML: only objects opened for a light
        // connection are released.
        if( amIUseLightConnection() ) obj.release();
    }
    
    public String closeXMLDocument(Object document) throws Exception{
        if( !(document instanceof Writer )) throw new IllegalArgumentException( "XML Document was not created by this ObjectManager.  It must be " + 
                                       "cxreated by startXMLDocument method." );
        Writer writer = (Writer) document;
        // The elements close in the reverse order that startXMLDocument opened them. The writer is
        // released afterwards, so the handle cannot be used again.
        writer.EndRootElement();
        writer.EndDocument();
        String ret = writer.GetXMLString( new StatusCodeHolder( null ) );
        writer.release();
        return ret;
    }

    /**
     * Commit or rollback happens only if the implicit transaction is still active. If the rollback
     * fails, the original exception's trace is printed and the rollback exception is thrown in its
     * place.
     */
    public Object readFromXML(Class basePojoClass, String xml) throws Exception {
        // We need to start a transaction and its scope is limited to this method
        mManager.startImplicitTransaction();
        try{
            Object pojo = doReadFromXML( basePojoClass, xml );
            // A null result means the Reader produced no object at all.
            if( pojo == null ) throw new IllegalArgumentException( "Given string contains no instances fo class " +
                                                                   basePojoClass.getName());
            if( mManager.isInImplicitTransaction() ) mManager.commit();
            return pojo;
        }catch( Exception e1 ){
            if( mManager.isInImplicitTransaction() ){
                try{
                    mManager.rollback();
                }catch( Exception e2 ){
                    System.err.println("Transaction rollback failed.");
                    System.err.println("Rollback cause:");
                    e1.printStackTrace(System.err);
                    throw e2;
                }
            }
            throw e1;
        }
    }
    
    /**
     * The Reader maps each element name to a full class name, using the text after the last dot;
     * for example, "pkg.sub.Person" is correlated as "Person". Subclasses are correlated too, so
     * their elements are read as well.
     */
    private Object doReadFromXML(Class basePojoClass, String xml) throws Exception {
        CacheClass cc = findImplementation( basePojoClass );
        Reader reader = new Reader( getFullDatabase() );
        try{
            String className = cc.getName();
            int lastDot = className.lastIndexOf('.');
            String shortName = lastDot < 0 ? className : className.substring( lastDot + 1 );
            
            reader.OpenString(xml, null);
            reader.Correlate( shortName, className );
            String subclasses[] = findSubClasses( className );
            for( int i=0; i<subclasses.length; ++i){
                String anotherClass = subclasses[i];
                lastDot = anotherClass.lastIndexOf('.');
                shortName = lastDot < 0 ? anotherClass : anotherClass.substring( lastDot + 1 );
                reader.Correlate( shortName, anotherClass );
            }

            ObjectHandleHolder bag = new ObjectHandleHolder(null);
            int hasNext = 0;
            int current = 0;
            // by default we assume there is only one
            Object ret = null;
            StatusCodeHolder sc = new StatusCodeHolder(null);
            // Next returns a value of zero or less once no object is left. The status is parsed
            // before that check, so a failed read throws. The result is null for no objects, the
            // object itself for one, and an ArrayList for two or more.
            while( true ){
                hasNext = reader.Next(bag, sc);
                getFullDatabase().parseStatus(sc.value);
                if( hasNext <= 0)break;
                // On the second item (current == 1), the single result held so far is wrapped into
                // a list before the new item is appended.
                if( current == 1 ){
                    // converting to array list only on two-plus.  if one, then assume ret
                    ArrayList withMany = new ArrayList();
                    withMany.add( ret );
                    ret = withMany;
                }
                // we do not know which class we deal with here
                CacheRootObject persistent = (CacheRootObject)bag.value;
                Object item = null;
                // The ObjectHandle class is loaded once and cached in the static field. When the
                // requested base class is ObjectHandle or one of its subtypes, the raw persistent
                // object is returned instead of a detached copy.
                if((objectHandleClass == null
                        ? (objectHandleClass = loadClass("com.selberix.classes.ObjectHandle"))
                        : objectHandleClass).isAssignableFrom(basePojoClass)){
                    // smells "ObjectHandle" like
                    item = persistent;
                }else{
                    item = persistent.detach( mManager.allowProxy() );
                }
                if(current > 0 ){
                    ((ArrayList)ret).add( item );
                }else{
                    ret = item;
                }
                current++;
            }
            return ret;
        }finally{
            reader.release();
        }
    }
    
    /**
     * Each element must be a String, or the cast throws. A failed lookup is reported the same way
     * as an unimplemented class, with a null value; an implemented class maps to 0. The TreeMap
     * keeps the keys sorted by name.
     */
    public Map schemaStatus(Collection cookieJar) {
        Iterator tit = cookieJar.iterator();
        Map resultsMap = new TreeMap();
        while( tit.hasNext()){
            String thing = (String)tit.next();
            String implName = null;
            try{
                implName = mManager.findImplementationName( thing );
            }catch(Exception e ){
                // do nothing
            }
            if( implName == null ){
                resultsMap.put( thing, null );// report not implemented
            }else{
                // implemented
                resultsMap.put( thing, new Integer( 0 ));
            }
        }
        return resultsMap;
    }
    
    public int getMemoryCacheSize( int timeoutTime ){
        return mManager.manager().getMemoryCacheSize( timeoutTime );
    }
    
    private Persistent getRunnableObject( Object something ) throws Exception {
        // An object that is already a Persistent is used as it is and is not saved or attached.
        if( something instanceof Persistent ) return (Persistent)something;
        CacheClass conceptualClass = findImplementation( something.getClass() );
        CacheClass cls = getFullDatabase().getCacheClass( conceptualClass.getName() );
        Persistent obj;
        if( amIUseLightConnection() ){
            // On a light connection the POJO is saved first, and then it is opened by the id that
            // save returned, through the class taken from the full database.
            Serializable id = mManager.save( something, true );
            obj = (Persistent) cls.openObject( new Id( id.toString() ));
        }else{
            obj = attachInternal( something, true );
        }
        return obj;
    }
    
    private Database getFullDatabase() throws Exception {
        return mManager.getFullDatabase();
    }
    
    private Persistent attachInternal( Object pojo, boolean lightTransient ) throws Exception {
        return mManager.attachInternal(pojo, lightTransient, true);
    }
    
    private CacheClass findImplementation( Class clazz ) throws Exception {
        return mManager.findImplementation(clazz);
    }
    
    private boolean amIUseLightConnection() {
        return mManager.amIUseLightConnection();
    }
    
    /**
     * Used in method readFromXML( Class basePojoClass, String xml) to determine all
     * possible subclasses, recursively.
     * 
     * @param className - the name of the class for which subclassses should be found
     * 
     * @return array of subclass names
     * @throws Exception if the class dictionary can not be queried
     */
    private String[] findSubClasses( String className ) throws Exception {
        // The result is depth first: each direct subclass is followed immediately by its own
        // subclasses.
        ArrayList list = new ArrayList();
        // LIKE finds every class whose super text contains className; super is a comma-separated
        // list, so only a whole entry equal to className counts. Each match is followed by its own
        // subclasses, depth first.
        String query = "select id, super from %Dictionary.CompiledClass where super LIKE '%"; 

        Statement stmt = mManager.mDB.createStatement();
        ResultSet rs = null;

        try {    
            rs = stmt.executeQuery( query + className + "%'" );
            while (rs.next()) {
                String subclass = rs.getString(1);
                // For example, a super value of "A.Base, B.Other" splits into "A.Base" and
                // "B.Other". The row is kept only if one of those entries equals className
                // exactly, which drops matches such as "A.BaseX" that LIKE also returns.
                if( !Arrays.asList( rs.getString(2).trim().split("\\s*,\\s*") ).contains( className ) )continue;
                list.add( subclass );
                list.addAll( Arrays.asList( findSubClasses( subclass)) );
            }
        }catch( SQLException sqle ){
            // Only error code 99 is rethrown, with a message that names the required grant. Any
            // other SQLException ends the search, and the subclasses collected so far are
            // returned.
            if( sqle.getErrorCode() == 99 ){
                // Insufficient privledge
                throw new SQLException(
                        "Can not determine sublcasses of class "+className+". Insufficient privillege to "+
                        "query Class Dictionary. Please grant SELECT on %Dictionary.CompiledClass",
                        sqle.getSQLState(), sqle.getErrorCode());
            }
        }finally{
            if( rs != null )rs.close();
            stmt.close();
        }
        return (String[])list.toArray(new String[list.size()]);
    }
    
    private static Class objectHandleClass;
    
    /**
     * A missing class is reported as a NoClassDefFoundError that carries the
     * ClassNotFoundException as its cause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
