package com.selberix.cache.jbind;

import com.selberix.cache.AbstractCacheObject;
import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Logger;
import com.selberix.objects.Oid;
import com.selberix.objects.ReferenceCountingException;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheField;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

/**
 * Cache object backed by a JBind database. Property reads may be served from a locally held object
 * value (mZobjVal) before the server is asked.
 */
public final class JBindCacheObject extends AbstractCacheObject {

    /**
     * ZObjectValue from PrepareToRead mechanics
     */
    private ZObjectValueRep mZobjVal = null;

    /**
     * Registers the new instance with the database's object map and statistics under its oref, so
     * it can be found by oref as soon as it is built.
     */
    private JBindCacheObject(Database db, String cname, int oref)
        throws CacheException {

        super(db, cname, oref);
        ((JBindDatabase) db).addObjectToMap(getOref(), this);
        ((JBindDatabase) db).insertStatisticObject(getOref(), cname);
    }


    static JBindCacheObject create(Database db, String cname, int oref)
        throws CacheException {

        return new JBindCacheObject(db, cname, oref);
    }

    public final Object getZRef()
        throws CacheException {
        return "" + getOref() + "@" + getCacheClass().getName();
    }


    public void delete() throws CacheException {
        mDB.deleteObject(getOid());
    }

    /**
     * The oref and ndx arguments are not used; the property is looked up by name on this object. A
     * typ of 1 means the value is resolved to an object.
     */
    public Dataholder getProperty(int oref, int ndx, int typ, String itemname)
        throws CacheException {
        return getProperty(itemname, typ == 1);
    }


    public Dataholder getProperty(String itemname, boolean flResolve)
        throws CacheException {
        // An unknown property name yields null rather than an exception.
        CacheField field = getCacheClass().getField(itemname);
        if (field == null)
            return null;
        int ndx = field.getII();
        return getProperty(itemname, ndx, flResolve, field);
    }

    /**
     * Gives null, so every read goes to the server: a cached node need not hold what the server
     * gives (an unset reference or collection node reads null where the server gives the stored
     * id or creates the collection).
     */
    protected final Dataholder getPropertyFromZobjVal(int ndx, boolean flResolve)
        throws CacheException {
        Dataholder res = null;
        if (isZobjvalCached() && isValidNode(ndx)) {
            if (!flResolve || isSwizzled(ndx)) {
                res = mZobjVal.getProperty(ndx);
            } else {
                res = null;
            }
            if (res != null && flResolve &&
                res.getType() != 1026) {
                res = getCacheObject(res, true);
            }
        }
        return null;
    }

    /**
     * Falls back to a server read when the cached object value gives nothing. A typ of 1 asks the
     * server for a resolved value.
     */
    private Dataholder getProperty(String itemname, int ndx, boolean flResolve,
                                   CacheField field) throws CacheException {
        JBindDatabase db = (JBindDatabase) getDatabase();
        Dataholder res = getPropertyFromZobjVal(ndx, flResolve);
        if (res == null) {
            int typ = flResolve ? 1 : 0;
            res = db.getProperty(getOref(), ndx, typ, itemname);
        }
        // A resolved value that is not type 1026 is a reference string. It is turned into an
        // object here without an alive check.
        if (flResolve && res.getType() != 1026 &&
            res.getObject() != null) {
            res = getCacheObject(res, false);
        }

        //
        // Fill userData in CacheObject
        //
        if (res != null && res.getType() == 1026) {
            String elementTypeName = field.getElementTypeName();

            //
            // Store the element type of data type collections as user data
            //
            String typeName = field.getTypeName();
            // Only data type collections get their element type name as user data, and user data
            // that is already set is never overwritten.
            if ((elementTypeName != null) &&
                (elementTypeName.length() != 0) &&
                (typeName.equals("%Library.ListOfDataTypes") ||
                 typeName.equals("%Library.ArrayOfDataTypes") ||
                 typeName.startsWith("%Collection"))
               ) {
                CacheObject obj = res.getCacheObject();
                if (obj != null && obj.getUserData() == null) {
                    obj.setUserData(elementTypeName);
                }
            }
        }
        return res;
    }

    /**
     * The field must exist; an unknown name gives a NullPointerException.
     */
    private boolean isCollection(String itemname) throws CacheException {

        CacheField f = getCacheClass().getField(itemname);
        return f.isCollection();
    }

    /**
     * Accepts "oref@classname" or a bare oref. A null or empty string yields a type 1026 holder
     * with no object. With checkalive set and an oref that is not alive, null is returned. A
     * non-numeric oref part throws NumberFormatException.
     */
    private Dataholder getCacheObject(Dataholder res, boolean checkalive)
        throws CacheException {
        JBindDatabase db = (JBindDatabase) getDatabase();
        Dataholder ret = null;
        String str = res.getString();
        if (str == null || str.length() == 0) {
            ret = new Dataholder(1026, null);
        } else {
            int poz = str.indexOf('@');
            int oref;
            CacheObject obj;
            if (poz >= 0) {
                oref = Integer.parseInt(str.substring(0, poz));
                if (!checkalive || db.isObjectAlive(oref)) {
                    String cname = str.substring(poz + 1);
                    obj = getDatabase().getCacheObjectUnsafe(cname, oref);
                    // The class is set from the name carried in the reference string.
                    obj.setCacheClass(getDatabase().getCacheClass(cname));
                    ret = new Dataholder(obj);
                }
            } else {
                oref = Integer.parseInt(str);
                if (!checkalive || db.isObjectAlive(oref)) {
                    // A bare oref carries no class name, so an empty class name is passed.
                    obj = getDatabase().getCacheObjectUnsafe("", oref);
                    ret = new Dataholder(obj);
                }
            }
        }

        return ret;
    }

    public void setProperty(int oref, int ndx, int typ, int Size, String itemname, Dataholder dh) throws CacheException {
        setProperty(itemname, dh);
    }


    /**
     * Unknown property names are ignored without error.
     */
    public void setProperty(String itemname, Dataholder dh) throws CacheException {
        CacheField field = getCacheClass().getField(itemname);
        if (field == null)
            return;
        int ndx = field.getII();
        boolean fl = !field.isLiteral();
        // A null value for a non-literal collection property clears the existing collection
        // instead of being sent to the server.
        if (fl && dh.getObject() == null && isCollection(itemname)) {
            setCollection(ndx, itemname, null, field);
            return;
        } else if (dh.getType() == 2048) {
            setCollection(ndx, itemname, dh.getCollection(), field);
            return;
        }
        // An object value must be open in this same database; an object from another database is
        // rejected.
        if (dh.getType() == 1026) {
            if (dh.getObject() != null &&
                !getDatabase().equals(dh.getCacheObject().getDatabase())) {
                throw new CacheException("Object is not open on the server.");
            }
        }

        ((JBindDatabase) getDatabase()).setProperty(getOref(), ndx, fl ? 1 : 0, itemname, dh);

        // The cached node is invalidated after the server write, so later reads go to the server
        // instead of using the old local value.
        if (mZobjVal != null) {
            invalidateNode(ndx);
        }

        mState |= 0xff10;
    }

    /**
     * Replace the content of a collection property with the given
     * collection or map, or clear it if the value is null
     */
    public void setCollection(int ndx, String itemname, Object value, CacheField field)
        throws CacheException {

        // Reads the property resolved and changes the Java view from newJavaInstance in place, by
        // clearing it and then copying the new contents in.
        CacheObject col = getProperty(itemname, ndx, true, field).getCacheObject();
        Object obj = col.newJavaInstance();
        // A null value clears the collection. A value that is neither a Collection nor a Map
        // throws SystemError.
        if (value == null) {
            if (obj == null)
                return;
            if (obj instanceof Collection) {
                ((Collection) obj).clear();
            } else if (obj instanceof Map) {
                ((Map) obj).clear();
            } else {
                throw new SystemError("Property " + itemname + " of object " +
                                      this.getCacheClass().getName() + "[" +
                                      this.getId() + "]" +
                                      " is not a collection but " +
                                      obj.getClass().getName());
            }
        } else if (value instanceof Collection) {
            Collection dst = (Collection) obj;
            dst.clear();
            dst.addAll((Collection) value);
        } else if (value instanceof Map) {
            Map dst = (Map) obj;
            dst.clear();
            dst.putAll((Map) value);
        } else {
            throw
                new SystemError("Can not set value of class " +
                                value.getClass().getName() +
                                " to a collection property " + itemname);
        }
    }

    public Dataholder[] runInstanceMethod(String itemname, int[] types,
                                          Dataholder[] dhParams, int retValLength)
        throws CacheException {

        return ((JBindDatabase) getDatabase()).runMethod(getOref(), "",
            itemname, types, dhParams, retValLength);
    }


    /**
     * Check if object has cached object value
     * @return true if object has cached object value, false otherwise
     */
    protected boolean isZobjvalCached() {
        return mZobjVal != null;
    }

    /**
     * Remove all cached object values
     */
    protected void invalidateZobjval() {
        mZobjVal = null;
    }

    /**
     * Mark cached object value node as invalidated
     * @param nodeIndex index of the invalidating node
     */
    private void invalidateNode(int nodeIndex) {
        mZobjVal.makeNodeInvalid(nodeIndex);
    }


    /**
     * Check if node index is valid
     * @param ndx index of the checking node
     * @return true if node is valid, false otherwise
     */
    private boolean isValidNode(int ndx) {
        return mZobjVal.isValidNode(ndx);
    }

    /**
     * Checks if specified node is swizzled
     * @param ndx index of the checking node
     * @return true if node is swizzled, false otherwise
     *
     * @throws CacheException
     */
    private boolean isSwizzled(int ndx) throws CacheException {
        return mZobjVal.isSwizzled(ndx);
    }

    public Oid getOid()
        throws CacheException {

        Oid oid = null;

        if (mZobjVal != null) {
            oid = mZobjVal.getOid();
        }

        // Uses getOidInternal when there is no cached value, or when its oid is null or undefined.
        return (oid == null || oid.undefined() ? getOidInternal() : oid);
    }


    /**
     * Get Oid of the object without ask Cache server
     * @return object id from the cached object value, or null
     */
    public Oid getOidWithoutCall() {
        Oid oid = null;
        if (mZobjVal != null) {
            oid = mZobjVal.getOid();
        }
        return oid;
    }

    /**
     * Dump object value to description array. Each element of the array
     * is a string which describes one node of object value.
     * @return array of object value nodes' description
     * @throws CacheException
     */
    public String[] dumpZobjVal()
        throws CacheException, SQLException {
        return dumpZobjVal(false);
    }

    /**
     * Row 0 of the returned table holds node descriptions and row 1 node indexes. Element 0 is
     * skipped, so res[0] stays null.
     */
    public String[] dumpZobjVal(boolean flIgnoreValues)
        throws CacheException, SQLException {
        JBindDatabase db = (JBindDatabase) getDatabase();
        Object [][] ools =  db.getZobjVal(getOref());
        int len = ools[0].length;
        String [] res = new String[len];
        int maxlen = 0;
        for (int i = 1; i < len; i++) {
            int ndx = ((Integer)ools[1][i]).intValue();
            res[i] = "[" + ndx + "] " + ((String)ools[0][i]);
            if( !flIgnoreValues && res[i].length() > maxlen )
                maxlen = res[i].length();
        }

        // Pads each description to the longest one so the value column lines up. For example,
        // lengths 8 and 12 get 4 spaces added to the first.
        if( !flIgnoreValues ){
            for (int i = 1; i < len; i++) {
                String tmp = "";
                for (int j = res[i].length(); j < maxlen; j++)
                    tmp += " ";
                // Values are looked up by the position i in the cached value map, not by the node
                // index ndx.
                Object val = mZobjVal == null ? null : mZobjVal.mValueMap.get(new Integer(i));
                res[i] += tmp + " | " + val;
            }
        }
        return res;
    }


    /**
     * Check if object oid is set in the cached object value
     */
    protected boolean isOidSet() {
        return mZobjVal == null ? false : mZobjVal.getOid() != null;
    }

    /**
     * Requires a cached object value to be set first.
     */
    protected void setOid(Oid oid) {
        mZobjVal.setOid(oid);
    }

    /**
     * Set cached object value of the object
     * @param zobjval Object which represents object value stored locally
     */
    protected void setZobjval(ZObjectValueRep zobjval) {
        mZobjVal = zobjval;
        mState |= 0xff01;
    }

    protected ZObjectValueRep getZobjval() {
        return mZobjVal;
    }

    /**
     * Releases all server-side references in one call and resets the count to 0. A second close
     * throws ReferenceCountingException.
     */
    protected synchronized void close() throws CacheException {
        if(mServerSideReferences <= 0)
            throw new ReferenceCountingException("Attempt to close closed object");
        ((JBindDatabase)getDatabase()).decreaseServerReferenceCount(getOref(), mServerSideReferences);
        mServerSideReferences = 0;
        if( Logger.getDebugReferenceCountLevel() > 0 )
            Logger.out.println("Closed oref = " + getOref());
    }

    /**
     * Releases references still held when the object is collected. It locks on the database so the
     * release cannot interleave with other code synchronized on it.
     */
    protected void finalize() throws Throwable {

        if(mServerSideReferences > 0 && mDB != null){
            synchronized(mDB){
                close();
            }
        }
        super.finalize();
    }

}
