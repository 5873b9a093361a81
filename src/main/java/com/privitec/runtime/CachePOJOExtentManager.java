package com.privitec.runtime;

import com.selberix.objects.StatusCode;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.privitec.ExtentManager;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class CachePOJOExtentManager implements ExtentManager {

    private CacheClass populatable = null;
    private ProxyManager mManager;
    
    public CachePOJOExtentManager( ProxyManager manager ){
        mManager = manager;
    }
    
    public int populate(Object something, int numIntances) throws Exception {
        // something can be a CacheClass, a Class or a class name
        CacheClass cc = findCacheClass( something );
        // Classes that are not persistent or do not extend %Library.Populate yield 0 without
        // invoking anything.
        if( !isPopulatable( cc ) ) return 0;
        Integer ret = (Integer) cc.getMethod("Populate", null).invoke(null, new Object[]{new Integer(numIntances)});
        return ret.intValue();
    }
    
    public long getNumberOfInstances( Object something ) throws Exception {
        // something can be a CacheClass, a Class or a class name
        String tableName = findCacheClass( something ).getFullSQLTableName();
        String query = "select count(%ID) from "+ tableName;
        // The closed check must come before createStatement, because mDB is used directly.
        if( mManager.mDB == null ) throw new IllegalStateException("ObjectManager is closed.");
        Statement stmt = mManager.mDB.createStatement();
        ResultSet rs = null;
        try{
            rs = stmt.executeQuery( query );
            // A count query always returns exactly one row, so the first next() positions on it.
            rs.next();
            return rs.getLong(1);
        }finally{
            if( rs != null ) rs.close();
            stmt.close();
        }
    }    

    public void deleteClassDefinition( Object something ) throws Exception {
        String className;
        if( something instanceof CacheClass ){
            // CacheClass
            className = ((CacheClass)something).getName();
        }else if( something instanceof Class ){
            // Class
            className = mManager.findImplementationName( (Class) something );
        }else if( something instanceof String ){
            // String
            className = mManager.findImplementationName( (String) something );
        }else{
            throw new IllegalArgumentException( "Do not know how to infer Cache Class from " + something.getClass().getName() );
        }
        mManager.deleteClassDefinition( className );
    }    
    
    public boolean killExtent( Object something ) throws Exception {
        CacheClass cacheClass = findCacheClass( something );
        if( !cacheClass.isPersistent() ) return false;
        CacheClass superCacheClass = cacheClass.getSuperclass();
        if( superCacheClass == null) return false;
        String superClassName = superCacheClass.getName();
        // If the superclass is a %...Persistent class, %KillExtent(); otherwise,
        // %DeleteExtent().
        String killMethodName;
        // For example, a superclass named "%Library.Persistent" selects %KillExtent, while a
        // user-defined persistent superclass selects %DeleteExtent.
        if( superClassName.startsWith("%") && superClassName.endsWith("Persistent")){
            killMethodName = "%KillExtent";
        }else{
            killMethodName = "%DeleteExtent";
        }        
        Object status = cacheClass.getMethod( killMethodName, null).invoke( null, null );
        mManager.getFullDatabase().parseStatus((StatusCode)status );
        return true;
    }    
    
    public void rebuildIndices( Class pojo ) throws Exception {
        CacheClass cls = findImplementation( pojo );
        cls.getMethod( "%BuildIndices", null ).invoke( null, null );
    }
    
    private CacheClass findImplementation( Class clazz ) throws Exception {
        CacheClass cajConceptualClass = mManager.findImplementation( clazz );
        // here we make sure ConceptualClass is a runnable object
        return mManager.getFullDatabase()
                         .getCacheClass( cajConceptualClass.getName() );
    }
    
    public Map populate( Collection somethings, int populateSize, int factor ) throws Exception {
        return populate( somethings, populateSize, factor, true );
    }
    
    /**
     * Populates the given classes, scaling the number of instances of each class
     * by its weight.
     * 
     * @param somethings - stuff you want to populate.  Each of the "somethings" can be
     * CacheClass, instane of Class or class name.
     * @param populateSize - the base number of instances per class.
     * @param factor - multiplier applied to the weight of each populatable field type.
     * @param calculateCount - if true, the classes are populated; otherwise only the
     * planned numbers of instances are returned.
     * @return Map - CacheClass to the number of populated (or planned) instances, plus
     * key "TOTAL" with the total number of populated instances if calculateCount is true.
     */
    public Map populate( Collection somethings, int populateSize, int factor, boolean calculateCount ) throws Exception {
        // smaller number will be higher in the weight scale
        Map weights = new HashMap( somethings.size() );
        // Only populatable inputs seed the weights. calculateWeight also adds the populatable
        // field types reachable from them, so classes not listed in somethings can be populated
        // too.
        Iterator it = somethings.iterator();
        while( it.hasNext() ){
            CacheClass cc = findCacheClass( it.next() );
            if( !isPopulatable( cc ) ) continue;
            calculateWeight( cc, new HashSet(), weights, factor );
        }
        // Now that we calculated the weights we can see which objects we may
        // want to populate into the database:
        Comparator c = new PopComp( weights );
        Map resultMap = new TreeMap( c );
        Set all = new TreeSet(c);
        all.addAll(weights.keySet());
        int totalPopulated = 0;
        it = all.iterator();
        //now we actually start populating the objects
        while(it.hasNext()){
            CacheClass cc = (CacheClass) it.next();
            // Abstract classes still receive a weight, which feeds their referrers, but they are
            // never populated and never appear in the result.
            if( cc.isAbstract() ) continue;
            int countBeforeWeight = ((Integer)weights.get(cc)).intValue();
            int finalCount = populateSize * countBeforeWeight;
            // If calculateCount is true, Populate runs and the map holds the counts it returns.
            // Otherwise the map holds only the planned counts.
            if( calculateCount ){
                Object ret = cc.getMethod("Populate", null).invoke(null, new Object[]{new Integer(finalCount)});
                totalPopulated += ((Integer)ret).intValue();
                if( resultMap != null ) resultMap.put(cc, ret);
            }else{
                resultMap.put(cc, new Integer(finalCount));
            }
        }
        // PopComp orders "TOTAL" before every class, which lets a String key share the TreeMap
        // with CacheClass keys.
        if( calculateCount ) resultMap.put("TOTAL", new Integer(totalPopulated));
        return resultMap;
    }
    
    /*
     * Weight of a class: sum of the weights of its populatable field types times
     * factor, or 1 if there are none.  Classes already on the current path are skipped.
     */
    private Integer calculateWeight( CacheClass cc, Set treeSet, Map weightMap, int factor ) throws Exception {
        // treeSet holds the classes on the current recursion path. A field whose type is already
        // on the path adds nothing, which stops cycles from recursing forever.
        treeSet.add(cc);
        CacheField[] fields = cc.getFields();
        int weight = 0;
        for( int f=0; f<fields.length; ++f ){
            CacheField cf = fields[f];
            CacheClass weightyClass = cf.getType();
            if( treeSet.contains(weightyClass)) continue;
            if (isPopulatable(weightyClass)) {
                Integer existingWeight = (Integer)weightMap.get(weightyClass);
                // Each class is weighed once and then reused from weightMap, even when it is
                // reached again through another class.
                if(existingWeight == null){// if weight hasn't been calculated for weightyClass
                    existingWeight = calculateWeight(weightyClass, treeSet, weightMap, factor);
                }
                weight += existingWeight.intValue() * factor;
            }
        }
        // The class is removed from the path so that sibling branches may weigh it again if it is
        // not yet memoized.
        treeSet.remove( cc );
        // Classes without populatable field types weigh 1, so they get exactly populateSize
        // instances.
        weight = weight == 0?1:weight;
        Integer ret = new Integer(weight);
        weightMap.put(cc,ret);

        return ret;
    }
    
    private boolean isPopulatable( CacheClass cls ) throws Exception {
        if( !cls.isPersistent() ) return false;
        // The %Library.Populate class is looked up once per extent manager and then reused.
        if( populatable == null ) populatable = mManager.findCacheClassForPOJO( "%Library.Populate" );
        return populatable.isAssignableFrom( cls );
    }
    
    private CacheClass findCacheClass( Object something ) throws Exception {
        if( something instanceof CacheClass ){
            // CacheClass
            return (CacheClass)something;
        }else if( something instanceof Class ){
            // Class
            return findImplementation( (Class) something );
        }else if( something instanceof String ){
            // String
            CacheClass cc = mManager.findCacheClassForPOJO( (String) something );
            // As in findImplementation, the class is re-fetched by name from the full database so
            // its class methods can be invoked.
            return mManager.getFullDatabase().getCacheClass( cc.getName() );
        }else{
            throw new IllegalArgumentException( "Do not know how to find Cache Class for an instance of: " +
                                                something.getClass().getName());
        }      
    }
    
    private static class PopComp implements Comparator {
        private Map weights;
        
        public PopComp( Map weights ){
            this.weights = weights;
        }
        
        public int compare(Object obj1, Object obj2) {
            // Equal keys, including "TOTAL" against "TOTAL", compare as 0 before any weight
            // lookup.
            if (obj1.equals(obj2) ) {
                return 0;
            } else if( "TOTAL".equals( obj1 )){
                return -1;
            } else if( "TOTAL".equals( obj2 )){
                return 1;
            } else if( obj1 instanceof CacheClass && obj2 instanceof CacheClass ){
                int diff = ((Integer)weights.get(obj1)).intValue() - ((Integer)weights.get(obj2)).intValue();
                // Breaking ties by toString stops distinct classes of equal weight from being
                // merged as duplicates in the TreeSet and TreeMap.
                return (diff == 0) ? obj1.toString().compareTo(obj2.toString()) : diff;
            } else {
                throw new IllegalArgumentException();
            }
        }
    }
}
