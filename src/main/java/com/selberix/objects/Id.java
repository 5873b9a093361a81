package com.selberix.objects;

import java.io.Serializable;

/**
 * Id class contains identifer for registered object
 */
public class Id implements Serializable, Comparable {

    /**
     * Both constructors overwrite this. A null String id makes equals and hashCode throw
     * NullPointerException.
     */
    protected String m_id = "";

    /**
     * Create a new Id from String
     */
    public Id(String id) {
        m_id = id;
    }

    /**
     * Create a new Id from int
     */
    public Id(int id) {
        // Stored as decimal text, so new Id(5) equals new Id("5").
        m_id = new Integer(id).toString();
    }

    /**
     * Return id as a String
     */
    public String toString() {
        return m_id;
    }

    /**
     * Compare two Id for equality
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other == null) {
            return false;
        }

        if (!(other instanceof Id)) {
            // A non-Id is compared through its toString, so new Id("5").equals("5") is true.
            return m_id.equals(other.toString());
        }

        Id otherId = (Id) other;
        return m_id.equals(otherId.m_id);
    }

    /**
     * Compare two Id for comparison
     */
    public int compareTo(Object other) {
        // Throws ClassCastException for a non-Id. The order is by string, so "10" sorts before
        // "9".
        Id otherId = (Id) other;
        return m_id.compareTo(otherId.m_id);
    }

    /**
     * Return string hash code
     */
    public int hashCode() {
        return m_id.hashCode();
    }
}
