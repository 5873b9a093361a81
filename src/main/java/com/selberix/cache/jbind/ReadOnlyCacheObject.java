/*
 * Represents one server object for reading only. Property reads come from a ZObjValReader snapshot
 * given at construction rather than from server calls. Unresolved values read with resolve are
 * turned into objects through the ReadOnlyDatabase and stored back into the snapshot node. Set,
 * save and delete throw CacheException. Reference counting, user data and class changes do
 * nothing, and instance methods give null. getSerialState copies every field of the class into a
 * fresh serial instance taken from the light database.
 */
package com.selberix.cache.jbind;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.quick.LightDatabase;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;

public class ReadOnlyCacheObject implements CacheObject {

    public ReadOnlyCacheObject(ReadOnlyDatabase db,
                               String cname,
                               int oref,
                               ZObjValReader zobjval) {
        mDB = db;
        mClassName = cname;
        mOref = oref;
        mZobjVal = zobjval;
        // The state starts at 0xff01, the same bits setStateReadDirty adds.
        mState |= 0xff01;
    }


    public final Object getZRef() {
        // Unlike toOrefString and toString, this reference is only the boxed oref number, with no
        // class name.
        return new Integer(mOref);
    }


    public final int getOref() {
        return mOref;
    }

    public Dataholder getProperty(int oref, int ndx, int typ, String itemname)
        throws CacheException {
        return getProperty(itemname, typ == 1);
    }

    public void setProperty(int oref, int ndx, int typ, int Size, String itemname, Dataholder dh) throws CacheException {
        setProperty(itemname, dh);
    }

    public Dataholder getProperty(String itemname, boolean flResolve)
        throws CacheException {
        CacheField field = getCacheClass().getField(itemname);
        if (field == null)
            return null;
        int ndx = field.getII();
        Dataholder res = mZobjVal.getProperty(ndx);
        // A node missing from the snapshot reads as a Dataholder made from null, so null from the
        // snapshot is never passed on.
        if (res == null) {
            res = Dataholder.create(null);
        }
        // Resolution runs only when the value is not already an object holder (type 1026). The
        // resolved holder replaces the node in the snapshot and is what the caller gets.
        if (flResolve && res.getType() != 1026) {
            res = getCacheObject(res);
            setCachedObject(ndx, res);
        }
        return res;
    }

    public SysDatabase getDatabase() {
        return mDB;
    }

    private Dataholder getCacheObject(Dataholder res)
        throws CacheException {
        return ((ReadOnlyDatabase) getDatabase()).getCacheObject(res);
    }

    private void setCachedObject(int ndx, Dataholder dh)
        throws CacheException {
        mZobjVal.setCachedObject(ndx, dh);
    }


    public Oid getOid()
        throws CacheException {
        // The snapshot's oid is given as it is, even when undefined, and null when there is no
        // snapshot. There is no server fallback.
        Oid oid = null;
        if (mZobjVal != null) {
            oid = mZobjVal.getOid();
            return oid;
        }
        return oid;
    }


    public void setProperty(String itemname, Dataholder dh) throws CacheException {
        throw new CacheException("Set is not supported in Read-Only mode");
    }

    public boolean isClosed() {
        return false;
    }

    public CacheObject getMe() {
        return this;
    }

    public void delete() throws CacheException {
       throw new CacheException("Delete is not supported in Read-Only mode");
    }

    public void forceClose() throws CacheException {

    }

    public void increaseReferenceCount() throws CacheException {

    }

    public void increaseCount() throws CacheException {

    }

    public void decreaseCount() throws CacheException {

    }

    public void assertNotClosed(boolean flTrace) throws CacheException {
        throw new java.lang.UnsupportedOperationException("Method assertNotClosed() is not implemented in class com.selberix.cache.jbind.ReadOnlyCacheObject");
    }

    public Object getUserData() {
        return null;
    }

    public void setUserData(Object ud) {

    }

    public void decreaseReferenceCount() throws CacheException {

    }

    public void setCacheClass(CacheClass clazz) throws CacheException {

    }

    public String getTypeName() {
        return mClassName;
    }

    public Object newJavaInstance() throws CacheException {
        return newJavaInstance(false);
    }

    public Object newJavaInstance(boolean arg1) throws CacheException {
        return getCacheClass().newInstance(this, arg1);
    }

    public CacheClass getCacheClass()
        throws CacheException {
        return mDB.getCacheClass(mClassName);
    }

    public Id getId() throws CacheException {
        return getOid().getId();
    }

    public int save(boolean flRequired) throws CacheException {
        throw new CacheException("Save is not supported in Read-Only mode");
    }

    public int saveRequiredFields() throws CacheException {
        throw new java.lang.UnsupportedOperationException("Method saveRequiredFields() is not implemented in class com.selberix.cache.jbind.ReadOnlyCacheObject");
    }

    public Dataholder runInstanceMethod(String itemname, Dataholder [] args,
                                        int retValueLen) throws CacheException {
        return null;
    }

    public Dataholder [] runInstanceMethod(String itemname, int [] types,
                                           Dataholder [] args,
                                           int retValueLen) throws CacheException {
        return null;
    }
    public String toOrefString() throws CacheException {

        return String.valueOf(getOref()) + '@' + getCacheClass().getName();
    }

    public int getState() {
        return mState;
    }

    public void clearReadState() {
        // The whole state is replaced with 0xff00, which clears the low bits set by the
        // constructor or setStateReadDirty; for example, 0xff01 becomes 0xff00.
        mState = 0xff00;
    }

    public void setStateReadDirty() {
        mState |= 0xff01;
    }

    public Object getSerialState(Object oldState) throws CacheException {
        SerialObject fresh = null;
        // The fresh instance comes from the class of the same name in the light database, not from
        // this object's own class.
        CacheClass cls = ((LightDatabase)mDB.getLightDatabase()).getCacheClass(
                this.getCacheClass().getName());
        Object obj = cls.newInstance("");
        try {
            // If the new instance is not a SerialObject, the cast error is printed and null is
            // returned.
            fresh = (SerialObject) obj;
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
        if (fresh == null)
            return null;

        // Literal fields are read unresolved and converted to their Java type name. Other fields
        // are read resolved and copied as the referenced CacheObject. Each value is set on the
        // fresh instance, whose proxy then builds the serial state from oldState.
        CacheField [] fields = cls.getFields();
        for (int i = 0; i < fields.length; i++) {
            CacheField fld = fields[i];
            boolean flResolve = !fld.isLiteral();
            Dataholder dh = this.getProperty(fld.getName(), flResolve);
            Object val = null;
            if (!flResolve)
                val = dh.getObject(fld.getJavaTypeName());
            else
                val = dh.getCacheObject();
            fld.set(fresh, val);
        }
        return fresh.getProxy().getSerialState(oldState);
    }

    public Object getPojo() {
        return null;
    }

    public void setPojo(Object obj) {

    }

    public String toString() {
        // Same oref@class form as toOrefString, but it uses the stored class name without looking
        // up the class.
        return mOref + "@" + mClassName;
    }

    private String mClassName;
    private int mState;
    private int mOref;
    private ZObjValReader mZobjVal;
    private ReadOnlyDatabase mDB;

}
