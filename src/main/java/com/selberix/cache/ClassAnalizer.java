package com.selberix.cache;

import com.privitec.tools.objects.PersistentPropertyDescriptor;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class contains methods for analize class objects.
 */
public class ClassAnalizer {

    /**
     * Orders members by a string key: methods by name plus parameter type names, other members by
     * name. Overloads sort next to each other, and a bare String can be a binary-search key. Any
     * other type throws ClassCastException.
     */
    private static class MemberComparator implements Comparator {
        public int compare(Object arg0, Object arg1) {
            return toString(arg0).compareTo(toString(arg1));
        }
        public boolean equals(Object arg0) {
            return getClass().isInstance(arg0);
        }
        private static String toString(Object o) {
            if(o instanceof String) {
                return (String)o;
            }
            // A method becomes "name" or "name,type1,type2", e.g. "setX,int". A no-argument method
            // named "get" compares equal to the key "get".
            if(o instanceof Method) {
                Method m = (Method)o;
                String s = m.getName();
                Class[] parameterTypes = m.getParameterTypes();
                if(parameterTypes.length == 0) {
                    return s;
                }
                for(int i = 0; i < parameterTypes.length; i++) {
                    s = s + "," + parameterTypes[i].getName();
                }
                return s;
            }
            if(o instanceof Member) {
                return ((Member)o).getName();
            } else {
                throw new ClassCastException();
            }
        }
    }
    private static MemberComparator memberComparator = null;

    /**
     * Get only getXxx()/isXxx() methods from class.
     */
    public static Set getGetSetPairs(Class clazz, int accessType, boolean collections) {

        // accessType 1 uses bean introspection. If that throws, it falls back to the reflective
        // scan below.
        if (accessType==1) {
            try {
                return getBeanProperties(clazz, collections);
            } catch(IntrospectionException ex) {
            }
        }

        if(memberComparator==null) {
            memberComparator = new MemberComparator();
        }

        Set set = new HashSet();
        Method[] mm = clazz.getDeclaredMethods();
        // Both binarySearch and the early return below rely on this name order.
        Arrays.sort(mm, memberComparator);
        int i = Arrays.binarySearch(mm, "get", memberComparator);
        // A negative result encodes the insertion point as -(i+1). An exact hit is a no-argument
        // "get", which is skipped.
        if ( i < 0 )
            i = -i-1;
        else i++;
        for( ; i<mm.length; i++) {
            Method m = mm[i];

            // check method's access
            int mode = m.getModifiers();
            // Inaccessible and static methods are skipped without ending the scan.
            if(!checkAccess(accessType, mode)) continue;
            if(Modifier.isStatic(mode)) continue;

            // methods are sorted by name
            String name = m.getName();
            // check types
            if(!(name.startsWith("get") || name.startsWith("is"))) {
                if(name.compareTo("is") < 0) continue;
                return set;
            }
            // Methods sorting between the get and is prefixes are skipped. The scan ends at the
            // first accessible instance method past the is prefix that lacks a get or is prefix.
            // Getters with parameters are only skipped.
            if(m.getParameterTypes().length != 0) continue;

            // Hoover through the list of all methods of the class
            // having the same name as 'm' and looking for most
            // derived return type.
            Class mt = m.getReturnType();   // type of 'm' return value
            int j;
            // getDeclaredMethods can list several same-named methods, such as overloads or
            // covariant bridges. Sorting keeps them adjacent, and this keeps the no-argument one
            // with the narrowest return type.
            for(j=i+1; j<mm.length; j++) {
                Method m2 = mm[j];
                // If not same name, quit searching.
                if(!(name.equals(m2.getName()))) break;
                // Else it has the same name. Check parameter count.
                if(m2.getParameterTypes().length != 0) continue;
                // Finally
                Class m2t = m2.getReturnType();
                if(mt.isAssignableFrom(m2t)) {
                    m=m2;
                    mt=m2t;
                }
            }
            // Jump past the group so the outer i++ lands on the next name.
            i=j - 1;
            // Here 'm' is the most dereived getter of the series

            // Unless collections are requested, properties of types other
            // than Collection or Map need a setter
            boolean readonly = false;
            // readonly means the getter is kept only if a setter exists. Collection and Map
            // getters are kept without one. Both types are looked up once and cached.
            if(!collections) {
                if( collectionType == null) {
                    collectionType = classForName("java.util.Collection");
                }
                if (!collectionType.isAssignableFrom(mt)) {
                    if (mapType == null) {
                        mapType = classForName("java.util.Map");
                    }
                    if (!mapType.isAssignableFrom(mt)) {
                        readonly = true;
                    }
                }
            }

            // e.g. "isActive" gives setter "setActive" and property "active". "getURL" gives
            // property "URL", since decapitalize keeps leading double capitals.
            String propertyPart;
            if(name.startsWith("is"))
                propertyPart = name.substring(2);
            else
                propertyPart = name.substring(3);

            // Search for setter
            String setterName = "set" + propertyPart;
            String propertyName =
                java.beans.Introspector.decapitalize(propertyPart);
            Method setter = null;
            try {
                // The setter must be declared in clazz itself and take exactly the chosen getter's
                // return type.
                setter = clazz.getDeclaredMethod(setterName,new Class[] {mt});
                // Found it!
            } catch (NoSuchMethodException ex) {
                setter = null;
            }
            if (!readonly || setter != null) {
                try {
                    PersistentPropertyDescriptor pp =
                        new PersistentPropertyDescriptor(propertyName, m, setter);
                    set.add(pp);
                } catch(IntrospectionException ex) {
                    // One bad pair aborts the whole scan with an unchecked exception.
                    throw new IllegalStateException(
                        "Can not create Property Descriptor for class: "+
                        clazz.getName()+", getter: "+m.getName()+
                        " and setter "+setter);
                } // end try
            } // end if
        }
        return set;
    }

    /**
     * Get methods setters and getters from class using introspection.
     */
    public static Set getBeanProperties(Class clazz, boolean collections)
        throws IntrospectionException {
        // With the superclass as stop class, only properties introduced by clazz itself are
        // returned.
        BeanInfo bi =
            Introspector.getBeanInfo(clazz, clazz.getSuperclass());
        PropertyDescriptor[] propDesc = bi.getPropertyDescriptors();
        Set properties = new HashSet(propDesc.length);
        for (int i = 0; i < propDesc.length; i++) {
            PropertyDescriptor pDesc = propDesc[i];
            // Read-only properties are dropped unless collections is true.
            if (collections || pDesc.getWriteMethod()!=null)
                properties.add(propDesc[i]);
        } // end for
        return properties;
    }

    /**
     * Get list fields from class.
     */
    public static Set getPersistableFields(Class clazz, Set set,
                                           int aType, boolean global) {
        // Results accumulate in the caller's set across the recursive calls below.
        if(set==null) {
            set = new HashSet();
        }

        Field[] ff;
        // using reflection, can not get private fields of base classes
        if(aType!=1 || !global) {
            ff = clazz.getDeclaredFields();
            Field.setAccessible(ff, true);
        } else {
            ff = clazz.getFields();
        }

        for(int i = 0; i < ff.length; i++) {
            Field f = ff[i];
            int mode = f.getModifiers();
            if (!checkAccess(aType, mode) || Modifier.isStatic(mode) ||
                Modifier.isTransient(mode))
                continue;
            // now on our list
            try {
                PersistentPropertyDescriptor pp = new PersistentPropertyDescriptor(clazz, f);
                set.add(pp);
            } catch(IntrospectionException ex) {
                throw new IllegalStateException(
                    "Can not create Property Descriptor for class: "+
                    clazz.getName()+" and field: "+f.getName());
            }
        }

        if (aType==1 || !global) {
            return set;
        }
        Class baseClazz = clazz.getSuperclass();
        if(baseClazz!=null) {
            // Recursion ends after java.lang.Object, whose superclass is null.
            getPersistableFields(baseClazz, set, aType, global);
        }
        return set;
    }
    /**
     * Get set of different types using in return and agruments of operation.
     */
    public static Set getMethodDependentTypes(Class clazz, int accessType) {

        Set set = new HashSet();
        // getMethods lists public methods only, inherited ones included.
        Method[] mm = clazz.getMethods();
        for(int i = 0; i < mm.length; i++) {
            Method m = mm[i];
            // check method's access
            int mode = m.getModifiers();
            if(!checkAccess(accessType, mode)) continue;
            Class returnType = m.getReturnType();
            // Arrays count as their element type, e.g. String[][] adds String. void returns are
            // left out.
            returnType = getElementClass(returnType);
            if(returnType != void.class ) {
                set.add(returnType);
            }
            Class[] cc = m.getParameterTypes();
            for(int j=0; j<cc.length; j++) {
                Class parameterType = getElementClass(cc[j]);
                set.add(parameterType);
            }
        }
        return set;
    }

    /**
     * Check access rights to method.
     */
    private static boolean checkAccess(int accessType, int mode) {
        // Public members always pass. accessType 1 admits only public, 2 admits any, and 4 adds
        // protected. Other values behave like 1.
        if(Modifier.isPublic(mode))
            return true;
        switch(accessType) {
        case 1:
            return false;
        case 2:
            return true;
        case 4:
            if(Modifier.isProtected(mode)) {
                return true;
            }
            return false;
        default:
            return false;
        }
    }

    private static Class getElementClass(Class clazz) {
        while(clazz.isArray()) {
            clazz = clazz.getComponentType();
        }
        return clazz;
    }

    /**
     * Get the names of the class, its super-classes and its directly
     * implemented interfaces, keyed by their index.
     */
    public static Map getAllClasses(Class clazz) {
        Map mm = new HashMap();
        int i = 0;
        Class current = clazz;
        while (current!=null) {
            String name = current.getName();
            mm.put(String.valueOf(i++), name);
            current = current.getSuperclass();
        }
        Class cc[] = clazz.getInterfaces();
        for(int j=0; j<cc.length; j++) {
            String name = cc[j].getName();
            mm.put(String.valueOf(i++), name);
        }
        return mm;
    }
    /**
     * Convert method name to property name.
     */
    public static String methodName2PropertyName(String methodName) {
        String s = methodName;
        // e.g. "getName" gives "name" and "isURL" gives "URL". Other names are returned unchanged.
        if(s.startsWith("get") || s.startsWith("set")) {
            s = s.substring(3);
            s = Introspector.decapitalize(s);
        } else if(s.startsWith("is")) {
            s = s.substring(2);
            s = Introspector.decapitalize(s);
        }
        return s;
    }

    /**
     * Convert property name to setter name.
     */
    public static String propertyName2SetterName(String propertyName) {
        String s = propertyName;
        // e.g. "name" gives "setName". An empty name throws StringIndexOutOfBoundsException.
        s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
        s = "set" + s;
        return s;
    }

    public static String propertyName2GetterName(String propertyName,
        boolean isLogical) {
        String s = propertyName;
        // e.g. ("active", true) gives "isActive", and ("active", false) gives "getActive".
        s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
        if (isLogical)
            s = "is" + s;
        else
            s = "get" + s;
        return s;
    }

    private static Class collectionType;
    private static Class mapType;

    static Class classForName(String className) {
        try {
            // Rethrown as an unchecked NoClassDefFoundError with the original as cause, so callers
            // declare nothing.
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            NoClassDefFoundError err = new NoClassDefFoundError();
            err.initCause(ex);
            throw err;
        }
    }
}
