package com.privitec.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * What one POJO of a graph refers to and what must be saved before it. Orders are -1 until
 * computed and -2 for a POJO on or above a cycle.
 */
public class Dependency {

    /** Sequence number given by DependencyResolver, used to order POJOs of one class. */
    public int userNumber;

    private Collection mReferences;
    private Set mDependencies;
    private Set mRequiredDependencies;
    private int mOrder = -1;
    private int mRequiredOrder = -1;
    private boolean mDirty = false;

    public Collection getReferences() {
        return mReferences;
    }

    public void addReference(Object pojo) {
        if (mReferences == null) {
            mReferences = new ArrayList();
        }
        mReferences.add(pojo);
    }

    /** POJOs that must be saved before this one, or null. */
    public Set getDependencies() {
        return mDependencies;
    }

    /** The dependencies through required properties, or null. */
    public Set getRequiredDependencies() {
        return mRequiredDependencies;
    }

    public void addDependency(Object pojo, boolean required) {
        if (mDependencies == null) {
            mDependencies = new HashSet();
        }
        mDependencies.add(pojo);
        if (required) {
            if (mRequiredDependencies == null) {
                mRequiredDependencies = new HashSet();
            }
            mRequiredDependencies.add(pojo);
        }
    }

    /**
     * @param required true for the order over required dependencies only
     */
    public int getOrder(boolean required) {
        return required ? mRequiredOrder : mOrder;
    }

    public void setOrder(int order, boolean required) {
        if (required) {
            mRequiredOrder = order;
        } else {
            mOrder = order;
        }
    }

    /**
     * True when a dependency had no id yet, so the POJO refers to an object first written in the
     * same save.
     */
    public boolean isDirty() {
        return mDirty;
    }

    public void setDirty(boolean dirty) {
        mDirty = dirty;
    }
}
