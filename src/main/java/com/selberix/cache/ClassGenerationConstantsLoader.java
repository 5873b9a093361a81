/*
 * Holds a static Class slot and loads classes by name, rethrowing a missing class as
 * NoClassDefFoundError that keeps the original cause.
 */
package com.selberix.cache;

class ClassGenerationConstantsLoader {

    static Class cacheRootObjectClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            NoClassDefFoundError err = new NoClassDefFoundError();
            err.initCause(ex);
            throw err;
        }
    }

}
