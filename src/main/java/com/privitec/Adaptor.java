package com.privitec;

import java.lang.reflect.Member;

/**
 * Converts property values between their form in a POJO and the form stored in the database.
 * An adaptor is asked first whether it accepts a value; the first adaptor that accepts converts
 * it.
 */
public interface Adaptor {

    /**
     * @param member the getter or field the value was read from
     * @param javaType the Java type of the property
     * @param value the value read from the POJO
     */
    public boolean acceptToStore(Member member, Class javaType, Object value);

    public Object toStoredValue(Member member, Object value);

    /**
     * @param member the setter or field the value is written to
     * @param javaType the Java type of the property
     * @param value the value read from the database
     */
    public boolean acceptToRetrieve(Member member, Class javaType, Object value);

    public Object fromStoredValue(Member member, Object value);
}
