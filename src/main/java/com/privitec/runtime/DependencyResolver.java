package com.privitec.runtime;

import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**This class orders POJOs by their dependencies and
 * detects circular dependencies.
 *
 * <p>Constructor Summary</p>
 * <ul>
 * <li><p>DependencyResolver(CacheObjectManager objectManager)</p></li>
 * </ul>
 * <p>Method Summary</p>
 * <ul>
 * <li><p>public int getMaxOrder()</p></li>
 * <li><p>public int getMaxReqOrder()</p></li>
 * <li><p>public Set getOrderedObjects(int order)</p></li>
 * <li><p>public Set getOrderedObjectsRequired(int order)</p></li>
 * <li><p>public Set getUnresolvedObjects()</p></li>
 * <li><p>public void resolve(Collection pojos)</p></li>
 * <li><p>public void markAsDirty(DetachedObjectsManager detMgr)</p></li>
 * </ul>
 * @hidden
 */
public class DependencyResolver
{
    private CacheObjectManager mObjectManager;
    private ObjectFactory mObjectFactory;
    /**
     * Maps each collected POJO, in its getDBObject form, to its Dependency. It is filled by
     * createDependencyMap and read by every later step, including the comparator.
     */
    private Map mDependencyMap;

    private int mMaxOrder;
    private int mMaxReqOrder;
    /**
     * The index is the order, and each slot holds a TreeSet of the POJOs with that order. The
     * vector stays null until some POJO receives an order.
     */
    private Vector mOrderedObjects;
    private Vector mOrderedObjectsRequired;
    private Set mUnresolvedObjects;
    /**
     * Copied into Dependency.userNumber as POJOs are collected, which gives the comparator a
     * stable tie-breaker within one class.
     */
    private int mSequenceNumber;
    private NodeComparator mComparator;


    public DependencyResolver(CacheObjectManager objectManager)
    {
        mObjectManager = objectManager;
        mObjectFactory = mObjectManager.manager().getObjectFactory();
        mMaxOrder = -1; // mMaxOrder is initialized to -1 so we can distinguish case when there are no objects to resolve
        mMaxReqOrder = -1;

        mSequenceNumber = 0;

        mComparator = new NodeComparator();
    }


    /** Returns a maximum order of a dependency in the graph of dependent nodes
     */
    public int getMaxOrder()
    {
        return mMaxOrder;
    }

    /** Returns a maximum order of a required dependency in the graph of dependent nodes
     */
    public int getMaxReqOrder()
    {
        return mMaxReqOrder;
    }

    /** Returns a set of POJOs of a given order with no circular dependency
     */
    public Set getOrderedObjects(int order)
    {
        // Call only after resolve and with 0 <= order <= getMaxOrder(). While getMaxOrder() is -1
        // the vector has never been created.
        return (Set)mOrderedObjects.get(order);
    }


    /** Returns a set of POJOs of a given order with a required circular dependency
     */
    public Set getOrderedObjectsRequired(int order)
    {
        // The same rule applies with getMaxReqOrder(). A slot below the maximum may hold null,
        // because a required dependency can be ordered in the other list.
        return (Set)mOrderedObjectsRequired.get(order);
    }


    /** Returns a set of POJOs with a circular dependency
     */
    public Set getUnresolvedObjects()
    {
        // Null when no POJO needed the retry over required dependencies only.
        return mUnresolvedObjects;
    }


    /** Analyze the graph of dependent POJOs, their order, and circular dependencies
     */
    public void resolve(Collection pojos) throws Exception
    {
        // Ordering reads the map and the dependencies built here, so these two steps must run in
        // this order.
        createDependencyMap(pojos);

        processDependencies();
    }


    /** Mark as Dirty every POJO whose dependency is dirty and
     *  which is not part of a circular dependency
     */
    public void markAsDirty(DetachedObjectsManager detMgr) throws CacheException
    {
        for (Iterator iter = mDependencyMap.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iter.next();
            Object obj = entry.getKey();
            Dependency currDep = (Dependency)entry.getValue();

            // An unrestricted order of -2 marks a POJO that lies on a cycle or depends on one.
            // Such POJOs are left as they are.
            if (currDep.isDirty() && currDep.getOrder(false) != -2)
            {
                detMgr.setDirty(obj);
            }
        }
    }


    /** Build a map of all POJOs plus their nested POJOs
     */
    private void createDependencyMap(Collection pojos) throws Exception
    {
        // Create a flattened map of POJOs and POJOs nested within those POJOs
        mDependencyMap = new HashMap();

        // Breadth-first walk. Each pass registers one level of POJOs and gathers the next level
        // from their references.
        Collection currLevel = pojos;

        while (currLevel != null && !currLevel.isEmpty())
        {
            Collection nextLevel = null;

            for (Iterator iter = currLevel.iterator(); iter.hasNext();)
            {
                Object obj = iter.next();
                obj = CacheObjectManager.getDBObject(obj);

                Dependency currDep = prepareDependency(obj);
                mDependencyMap.put(obj, currDep);
                // Numbers follow collection order: top-level POJOs first, then each deeper level
                // in turn.
                currDep.userNumber = mSequenceNumber++;

                Collection nestedObjects = currDep.getReferences();

                if (nestedObjects != null)
                {
                    for (Iterator it = nestedObjects.iterator(); it.hasNext();)
                    {
                        Object o = it.next();
                        // Unswizzled shadows are not followed, and POJOs already collected or
                        // waiting in this level are not queued again.
                        if (!ObjectFactory.isUnswizzledShadow(o) && !mDependencyMap.containsKey(o) && !currLevel.contains(o))
                        {
                            if (nextLevel == null)
                                nextLevel = new ArrayList();
                            nextLevel.add(o);
                        }
                    }
                }
            }
            currLevel = nextLevel;
        }

        // Loop through the collected POJOs and calculate their dependencies
        for (Iterator iter = mDependencyMap.keySet().iterator(); iter.hasNext();)
        {
            Object obj = iter.next();
            calculateDependency(obj);
        }
    }


    /** Calculate an order of all POJOs wrt their dependencies
     */
    private void processDependencies() throws Exception
    {
        for (Iterator iter = mDependencyMap.keySet().iterator(); iter.hasNext();)
        {
            Object obj = iter.next();
            // Each root gets a fresh path set. An order already cached in a Dependency is returned
            // without another walk, so each POJO is placed exactly once.
            int order = calculateOrder(obj, new HashSet(), false);

            // -2 means a cycle over all dependencies. The retry counts only required ones, and its
            // result is cached in a separate slot, so the first -2 does not block it.
            if (order == -2) // Circular exists
            {
                // retry using only the required dependencies
                order = calculateOrder(obj, new HashSet(), true);

                if (order == -2)
                {
                    // A cycle made of required dependencies alone leaves no valid order.
                    throw new IllegalStateException("Objects in persistence context contain unresolvable circular dependency");
                }

                // add to ordered objects required list and add to unresolved objects
                // if there was already a list of objects with the same order
                // retrieve it and add to it
                if (mOrderedObjectsRequired == null)
                    mOrderedObjectsRequired = new Vector();

                if (order > mMaxReqOrder)
                {
                    mMaxReqOrder = order;
                    // setSize pads the new slots with null, so the set for an order is created on
                    // its first use below.
                    mOrderedObjectsRequired.setSize(mMaxReqOrder + 1);
                }

                Set reqOrderSet = (Set)mOrderedObjectsRequired.get(order);

                if (reqOrderSet == null)
                {
                    reqOrderSet = new TreeSet(mComparator);
                    mOrderedObjectsRequired.set(order, reqOrderSet);
                }

                addToSet(reqOrderSet, obj);

                if (mUnresolvedObjects == null)
                    mUnresolvedObjects = new HashSet();
                // These POJOs are also listed in mOrderedObjectsRequired under their required
                // order.
                mUnresolvedObjects.add(obj);
            }
            else
            {
                // add to ordered objects list
                // if there was already a list of objects with the same order
                // retrieve it and add to it
                if (mOrderedObjects == null)
                    mOrderedObjects = new Vector();

                if (order > mMaxOrder)
                {
                    mMaxOrder = order;
                    mOrderedObjects.setSize(mMaxOrder + 1);
                }

                Set orderSet = (Set)mOrderedObjects.get(order);

                if (orderSet == null)
                {
                    orderSet = new TreeSet(mComparator);
                    mOrderedObjects.set(order, orderSet);
                }

                addToSet(orderSet, obj);
            }
        }
    }


    /** Calculate the order for a single POJO
     */
    private int calculateOrder(Object obj, Set objectsInThisTree, boolean required)
    {
        // Order codes: -1 means not yet computed and -2 means on or above a cycle. Otherwise the
        // order is 0 with no dependencies, or 1 plus the highest dependency order. Example: A
        // needs B and B needs C gives C=0, B=1, A=2.
        Dependency currDep = (Dependency)mDependencyMap.get(obj);

        int currOrder = currDep.getOrder(required);
        if (currOrder != -1)
        {
            return currOrder;
        }

        Set nestedObjects;

        if (required)
            nestedObjects = currDep.getRequiredDependencies();
        else
            nestedObjects = currDep.getDependencies();


        if (nestedObjects == null || nestedObjects.isEmpty())
        {
            currDep.setOrder(0, required);
            return 0;
        }
        else
        {
            int highestOrder = 0;
            // objectsInThisTree holds only the current path. obj is removed on the way back, so a
            // POJO reached through two branches is not taken for a cycle.
            objectsInThisTree.add(obj);

            for (Iterator iter2 = nestedObjects.iterator(); iter2.hasNext(); )
            {
                Object o = iter2.next();

                if (objectsInThisTree.contains(o))  // circular dependency
                {
                    currDep.setOrder(-2, required);  // Mark it, so if it is already calculated once again, we will find it and avoid extra loop
                    return -2;
                }

                int order = calculateOrder(o, objectsInThisTree, required);
                if (order == -2)
                {
                    // Every POJO on the path receives -2 as the recursion unwinds.
                    currDep.setOrder(-2, required);
                    return -2;
                }
                if (order > highestOrder)
                    highestOrder = order;
            }

            objectsInThisTree.remove(obj);
            currOrder = highestOrder + 1;
            currDep.setOrder(currOrder, required);
            return currOrder;
        }
    }


    private Dependency prepareDependency(Object obj) throws Exception
    {
        CacheClass cacheClass = mObjectManager.findImplementation(obj.getClass());
        JalapenoHelperInterface bridge = mObjectFactory.getHelper(cacheClass, mObjectManager.getClassLoader());
        return bridge.prepareDependency(obj, mObjectManager, true);
    }


    private void calculateDependency(Object obj) throws Exception
    {
        CacheClass cacheClass = mObjectManager.findImplementation(obj.getClass());
        JalapenoHelperInterface bridge = mObjectFactory.getHelper(cacheClass, mObjectManager.getClassLoader());
        bridge.calculateDependency(obj, (Dependency)mDependencyMap.get(obj), mObjectManager);
    }


    private synchronized void addToSet(Set theSet, Object obj)
    {
        theSet.add(obj);
    }


    // Orders POJOs by class name, then by the sequence number they were collected in,
    // then by identity hash code
    private class NodeComparator implements Comparator
    {
        /**
         * A null argument sorts after any non-null one. Equal POJOs compare as 0, so a TreeSet
         * keeps only one of them.
         */
        public int compare(Object x, Object y)
        {
            if (x == null)
                return 2;
            else if (y == null)
                return -2;
            else if (x.equals(y))
                return 0;
            else
            {
                String cNameX = x.getClass().getName();
                String cNameY = y.getClass().getName();

                if (!cNameX.equals(cNameY))
                    return cNameX.compareTo(cNameY);
                else
                {
                    int idX = -1;
                    int idY = -1;

                    Dependency dep = (Dependency)mDependencyMap.get(x);
                    // A POJO missing from the map compares with a sequence number of -1.
                    if (dep != null) idX = dep.userNumber;

                    dep = (Dependency)mDependencyMap.get(y);
                    if (dep != null) idY = dep.userNumber;

                    if (idX != idY) return idX - idY;

                    else return System.identityHashCode(x) - System.identityHashCode(y);
                }
            }
        }
    }

}
