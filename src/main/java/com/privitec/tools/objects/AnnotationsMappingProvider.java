package com.privitec.tools.objects;

import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * The mapping that JPA annotations (javax.persistence) tell: entities, mapped superclasses and
 * embeddables (serial) are mapped, other classes are transient; the access by the placement of
 * the annotations; @Table, @Id (a generated one is the id placeholder, an assigned one an id
 * key), @Version, @Transient, @Column and @JoinColumn, and the relationship annotations' target
 * entity and fetch type.
 */
public class AnnotationsMappingProvider extends DelegatingMappingProvider {

    private static final Class[] RELATIONSHIPS = {OneToOne.class, ManyToOne.class, OneToMany.class, ManyToMany.class};

    public boolean isClassTransient(Class aClass) {
        return !aClass.isAnnotationPresent(Entity.class) && !aClass.isAnnotationPresent(Embeddable.class)
            && !aClass.isAnnotationPresent(MappedSuperclass.class);
    }

    public boolean isSerial(Class javaClass) {
        return javaClass.isAnnotationPresent(Embeddable.class);
    }

    /**
     * Fields (of any visibility) when the class or its nearest annotated superclass has its
     * persistence annotations on fields; getters and setters (public or protected) when on
     * getters.
     */
    public int getAccessType(Class aClass) {
        Boolean fields = fieldAccess(aClass);
        if (fields == null) {
            return super.getAccessType(aClass);
        }
        return fields.booleanValue() ? 12001 : 12006;
    }

    public int getAccessLevel(Class aClass) {
        Boolean fields = fieldAccess(aClass);
        if (fields == null) {
            return super.getAccessLevel(aClass);
        }
        return fields.booleanValue() ? Modifier.PRIVATE : Modifier.PROTECTED;
    }

    /**
     * @return TRUE for annotations on fields, FALSE for annotations on methods, null for none
     */
    private static Boolean fieldAccess(Class aClass) {
        for (Class c = aClass; c != null && c != Object.class; c = c.getSuperclass()) {
            if (annotated(c.getDeclaredFields())) {
                return Boolean.TRUE;
            }
            if (annotated(c.getDeclaredMethods())) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    private static boolean annotated(AnnotatedElement[] members) {
        for (int i = 0; i < members.length; i++) {
            Annotation[] annotations = members[i].getAnnotations();
            for (int j = 0; j < annotations.length; j++) {
                if (annotations[j].annotationType().getName().startsWith("javax.persistence.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The table's name, else the entity's name (the default table name of JPA).
     */
    public String sqlTableNameFor(Class javaClass) {
        Table table = (Table) javaClass.getAnnotation(Table.class);
        if (table != null && table.name().length() > 0) {
            return table.name();
        }
        Entity entity = (Entity) javaClass.getAnnotation(Entity.class);
        if (entity != null && entity.name().length() > 0) {
            return entity.name();
        }
        return mHelper.sqlTableNameFor(javaClass);
    }

    public String sqlSchemaNameFor(Class aClass) {
        Table table = (Table) aClass.getAnnotation(Table.class);
        if (table != null && table.schema().length() > 0) {
            return table.schema();
        }
        return mHelper.sqlSchemaNameFor(aClass);
    }

    public String getDatabaseID(Class aClass) {
        AnnotatedElement id = declared(aClass, Id.class);
        return id == null ? mHelper.getDatabaseID(aClass) : javaFieldNameFor(id);
    }

    public int getDatabaseIDType(Class aClass) {
        AnnotatedElement id = declared(aClass, Id.class);
        if (id == null) {
            return mHelper.getDatabaseIDType(aClass);
        }
        return id.isAnnotationPresent(GeneratedValue.class) ? 0 : 1;
    }

    public String getVersionID(Class javaClass) {
        AnnotatedElement version = declared(javaClass, Version.class);
        return version == null ? mHelper.getVersionID(javaClass) : javaFieldNameFor(version);
    }

    /**
     * The field or method that the class itself declares with the annotation; null for none.
     */
    private static AnnotatedElement declared(Class aClass, Class annotation) {
        AnnotatedElement[][] members = {aClass.getDeclaredFields(), aClass.getDeclaredMethods()};
        for (int i = 0; i < members.length; i++) {
            for (int j = 0; j < members[i].length; j++) {
                if (members[i][j].isAnnotationPresent(annotation)) {
                    return members[i][j];
                }
            }
        }
        return null;
    }

    public boolean isMemberTransient(Object member) {
        return annotation(member, Transient.class) != null;
    }

    public String sqlColumnNameFor(Object member) {
        Column column = (Column) annotation(member, Column.class);
        if (column != null && column.name().length() > 0) {
            return column.name();
        }
        JoinColumn join = (JoinColumn) annotation(member, JoinColumn.class);
        if (join != null && join.name().length() > 0) {
            return join.name();
        }
        return mHelper.sqlColumnNameFor(member);
    }

    public boolean isPropertyRequired(Object member) {
        Column column = (Column) annotation(member, Column.class);
        Basic basic = (Basic) annotation(member, Basic.class);
        if ((column != null && !column.nullable()) || (basic != null && !basic.optional())) {
            return true;
        }
        return mHelper.isPropertyRequired(member);
    }

    /**
     * The column's length is the MAXLEN of a string.
     */
    public Map getPropertyParameters(Object member) {
        Map params = mHelper.getPropertyParameters(member);
        Column column = (Column) annotation(member, Column.class);
        if (column == null || typeOfField((PropertyDescriptor) member) != String.class) {
            return params;
        }
        params = (params == null) ? new HashMap() : new HashMap(params);
        params.put("MAXLEN", String.valueOf(column.length()));
        return params;
    }

    public boolean isFetchTypeEager(Object member) {
        Annotation relationship = relationship(member);
        if (relationship == null) {
            return mHelper.isFetchTypeEager(member);
        }
        return attribute(relationship, "fetch") == FetchType.EAGER;
    }

    /**
     * A relationship's target entity, where it names one, is the type (of the elements, for a
     * collection).
     */
    public String cacheFieldTypeFor(Object member) {
        Annotation relationship = relationship(member);
        Class target = (relationship == null) ? void.class : (Class) attribute(relationship, "targetEntity");
        return (target == void.class) ? super.cacheFieldTypeFor(member) : cacheTypeOf(member, target);
    }

    private static Annotation relationship(Object member) {
        for (int i = 0; i < RELATIONSHIPS.length; i++) {
            Annotation relationship = annotation(member, RELATIONSHIPS[i]);
            if (relationship != null) {
                return relationship;
            }
        }
        return null;
    }

    /**
     * An attribute that the relationship annotations share (targetEntity, fetch).
     */
    private static Object attribute(Annotation annotation, String name) {
        try {
            return annotation.annotationType().getMethod(name, new Class[0]).invoke(annotation, new Object[0]);
        } catch (Exception e) {
            throw new IllegalStateException("Can not read " + name + " of " + annotation + ". Caused by: " + e.getMessage());
        }
    }

    /**
     * The annotation of a member: on its field for a field, on its getter for a property.
     */
    private static Annotation annotation(Object member, Class type) {
        AnnotatedElement element = null;
        if (member instanceof PersistentPropertyDescriptor && ((PersistentPropertyDescriptor) member).getField() != null) {
            element = ((PersistentPropertyDescriptor) member).getField();
        } else if (member instanceof PropertyDescriptor) {
            element = ((PropertyDescriptor) member).getReadMethod();
        }
        return (element == null) ? null : element.getAnnotation(type);
    }
}
