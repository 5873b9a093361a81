package com.selberix.cache.jbind;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.StreamAccessHelper;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.metadata.AbstractCacheField;
import com.selberix.classes.ObjectHandle;
import com.selberix.objects.CacheException;
import com.selberix.objects.SList;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheModifier;

import java.util.Collection;

/**
 * This class is wrapper over field accessors for JBind driver.
 */
public class JBindFieldHelper {

    /**
     * Gets property value from Cache object given by it's oref
     *
     * @param field CacheField of property for which getter is invoked
     * @param db Database which contains object with oref
     * @param oref id of dbobject for which property getter is called
     *
     * @return Java object which represents property value from Cache object
     *         belonging to database
     * @throws CacheException
     */
    public static Object getRO(CacheField field, SysDatabase db, int oref)
        throws CacheException {

        // A null class name is passed. An oref with no object is reported as invalid.
        CacheObject obj = db.getCacheObjectUnsafe(null, oref);
        if (obj == null) {
            throw new CacheException("Oref " + oref + " is invalid");
        }
        return get(field, obj);
    }

    /**
     * Gets property value from Cache object given by it's oref
     *
     * @param field CacheField of property for which getter is invoked
     * @param db Database which contains object with oref
     * @param oref id of dbobject for which property getter is called
     *
     * @return Java object which represents property value from Cache object
     *         belonging to database
     * @throws CacheException
     */
    public static Object getRW(CacheField field, SysDatabase db, int oref)
        throws CacheException {
        // Only orefs already registered with the JBind database are accepted.
        JBindCacheObject obj = ((JBindDatabase)db).find(oref);
        if(obj == null){
            throw new CacheException("Oref " + oref + " is invalid");
        }

        return get(field, obj);
    }

    /**
     * Gets property value from Cache object given by oref or proxy object
     */
    public static Object get(CacheField field, SysDatabase db, Object id)
        throws CacheException {

       // A handle is read through its proxy. An Integer oref is dispatched by database kind.
       // Anything else throws, including an Integer with any other database type.
       if(id instanceof ObjectHandle){
            return get(field, ((ObjectHandle)id).getProxy());
        }else if(id instanceof Integer){
            if(db instanceof JBindDatabase){
                return getRW(field, db, ((Integer)id).intValue());
            }else if(db instanceof ReadOnlyDatabase){
                return getRO(field, db, ((Integer)id).intValue());
            }
        }
        throw new CacheException("Can not get field value on object of type " + id.getClass().getName());
    }


    private static Object get(CacheField field, CacheObject obj)
        throws CacheException {

        Object res = null;
        // Literal fields are read unresolved and converted to the field's Java type. Other fields
        // are resolved and wrapped in a new Java instance, or give null when the reference is
        // empty.
        boolean fl = CacheModifier.isLiteral(field.getModifiers());
        Dataholder dh = obj.getProperty(field.getName(), !fl);
        if (fl) {
            if (field instanceof JBindCacheField) {
                // JBind fields carry a precomputed Dataholder type. Other fields convert by Java
                // type name.
                res = dh.getObject(((JBindCacheField)field).getJavaTypeDHType());
            } else if (fl) {
                res = dh.getObject(field.getJavaTypeName());
            }
        } else {
            CacheObject obj1 = dh.getCacheObject();
            if (obj1 == null) {
                return null;
            }
            res = obj1.newJavaInstance(true);
        }
        return res;
    }

    public static void set(CacheField field, CacheObject obj, Object value)
        throws CacheException {

        Dataholder dh = null;
        boolean fl = CacheModifier.isLiteral(field.getModifiers());

        // Handles are unwrapped only for non-literal fields, and the proxy is passed as type 1026.
        if (!fl && (value instanceof ObjectHandle)) {
            //
            // Object value is passed through the proxy of the handle
            //
            ObjectHandle oh = (ObjectHandle) value;
            dh = new Dataholder(1026, oh.getProxy());
        } else if (java.sql.Date.class.getName().endsWith(field.getJavaTypeName())) {
            //
            // java.sql.Date fields are passed as date values
            //
            Dataholder dh1 = Dataholder.create(value);
            // This branch is taken when the field's Java type name is a suffix of "java.sql.Date",
            // for example "Date". The value goes through Dataholder.create and its date is passed
            // as type 64.
            dh = new Dataholder(64, dh1.getDate());
        } else if ( field.isStream() ) {
            // Streams are written through StreamAccessHelper and never reach setProperty.
            StreamAccessHelper.setStreamValue( (AbstractCacheField)field, value, obj);
            return;
        } else if (fl && value instanceof Collection) {
            // Literal collections are copied into an SList and sent as one type 385 value.
            SList list = new SList();
            list.addAll((Collection) value);
            dh = new Dataholder(385, list);
        } else {
            dh = Dataholder.create(value);
        }

        obj.setProperty(field.getName(), dh);
    }


    public static void set(CacheField field, SysDatabase db, int oref, Object value)
        throws CacheException {

        JBindCacheObject obj = ((JBindDatabase)db).find(oref);
        if(obj == null){
            throw new CacheException("Oref " + oref + " is invalid");
        }
        set(field, obj, value);
    }

    public static void set(CacheField field, SysDatabase db, Object obj, Object value)
        throws CacheException {

        // Mirrors get: a handle uses its proxy and an Integer is an oref. Any other type throws.
        if(obj instanceof ObjectHandle){
            set(field, ((ObjectHandle)obj).getProxy(), value);
        }else if(obj instanceof Integer){
            set(field, db, ((Integer)obj).intValue(), value);
        }else{
            throw new CacheException("Can not set field value for object of type " + obj.getClass().getName());
        }
    }
}
