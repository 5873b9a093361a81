package com.privitec.tools.objects.refactoring;

import com.selberix.classes.Dictionary.ClassDefinition;
import com.selberix.classes.Dictionary.CompiledClass;
import com.selberix.classes.Dictionary.CompiledProperty;
import com.selberix.classes.Dictionary.IndexDefinition;
import com.selberix.classes.Dictionary.PropertyDefinition;
import com.selberix.classes.Dictionary.StorageDataDefinition;
import com.selberix.classes.Dictionary.StorageDataValueDefinition;
import com.selberix.classes.Dictionary.StorageDefinition;
import com.selberix.classes.RelationshipObject;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.reflect.CacheClass;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Implementation of refactorings related to class' properties
 *
 */
public class Property {
	private Database mDB;
	private ClassDefinition mCDef;
	private Object mpKey;
	private RelationshipObject mProperties;
	private PropertyDefinition mOldProp;
	private PropertyDefinition mNewProp;
	private PropertyDefinition[] mNewProps;
	
/** Prepare to perform a refactoring of a property.
 * 
 * @param DB   - db on which the refactoring needs to be performed
 * @param className - name of the base class
 * @param name - name of the property in the base class
 * @param newProps - refactoring will need this many definitions of new properties
 *                   (e.g. when doing "push down" into 3 subclasses - will be 3)
 * @throws CacheException
 */	
	private Property(Database DB, String className, String name, int newProps) throws CacheException {
		mDB = DB;
		init(className, name, newProps);
	}
	
	private Property(ClassDefinition cDef, String name) throws CacheException {
		mCDef = cDef;
		mDB = mCDef.getDatabase();
		init(name, 1);
	}
	
	/** Rename the property. 
	 * 
	 * @param cname - name of the current base class
	 * @param pname - name of the source property
	 * @param newname - name of the new property
	 * @return - comma-separated names of one or two modified classes
	 * @throws CacheException
	 */
	public static String rename(Database DB, String cname, String pname, String newname) throws CacheException{
		Property property = new Property(DB, cname, pname, 1);
		return property.doRename(newname);
	}

/** Push property down to the subclass.
 * @param cname - current base class
 * @param subclass - name of the subclass
 * @param pname - name of the property to push down
 * @return   comma-separated names of the modified classes
 * @throws CacheException
 */	
	public static String pushDown(Database DB, String cname, String subclass, String pname) throws CacheException{
		Property property = new Property(DB, cname, pname, 1);
		return property.doPush(new String[]{subclass}, null);		
	}
			
	public static String pushDown(Database DB, String cname, String[] subclasses, String[] pnames) throws CacheException{
		String modified = null;
		for (int i=0; i < pnames.length; i++) {
			Property property;
			// Each property gets one clone per subclass. The class list returned by the first
			// doPush is passed on to the next.
			property = new Property(DB, cname, pnames[i], subclasses.length);
			modified = property.doPush(subclasses, modified);
		}
		return modified;		
	}

	
/** Pull property up from a subclass.
 *  @param cname - current base class
 * @param superName - immediate super class of the class with the property
 * @param pname - name of the property to pull up
 * @return   comma-separated names of the modified classes
 * @throws CacheException
 */
	public static String pullUp(Database DB, String cname, String superName, String pname) throws CacheException{
		Property property = new Property(DB, cname, pname, 1);
		return property.doPull(superName, null,false, null, false);		
	}
	
	/** Pull property up from a subclass.
	 *  @param cname - current base class
	 * @param superName - immediate super class of the class with the property
	 * @param pname - name of the property to pull up
	 * @param pullIndices - pull corresponding indices. 
	 * @return   comma-separated names of the modified classes
	 * @throws CacheException
	 */
		public static String pullUp(Database DB, String cname, String superName, String pname, boolean pullIndices) throws CacheException{
			Property property = new Property(DB, cname, pname, 1);
			return property.doPull(superName, null,false, null, pullIndices);		
	}
		

	/** Pull up version property into the super class
	 * 
	 * @param cDef - current base class
	 * @param superName - immediate super class of the class with the property
	 * @param pname - name of the property to pull up
	 * @return   comma-separated names of the modified classes
	 * @throws CacheException
	 */
	protected static String pullVersionProperty(ClassDefinition cDef, String superName, String pname) throws CacheException{
		Property property = new Property(cDef, pname);  
		return property.doPull(superName, null,true, null, false);		
	}

	
	/** Pull up several properties into the super class.
	 * @param cname - current base class
	 * @param superName - immediate super class of the class with the properties
	 * @param pnames - names of the properties to pull up
	 * @return   comma-separated names of the modified classes
	 * @throws CacheException
	 */
	public static String pullUp(Database DB, String cname, String superName, String[] pnames) throws CacheException{
		return pullUp(DB, cname,superName, pnames, false);
	}

	public static String pullUp(Database DB, String cname, String superName, String[] pnames, boolean pullIndices) throws CacheException{
		String modified = null;
		for (int i=0; i < pnames.length; i++) {
			Property property;
			property = new Property(DB, cname, pnames[i], 1);
			// The full list of names is passed along so indices covering several of them can be
			// pulled together.
			modified = property.doPull(superName, modified, false, pnames, pullIndices);
		}
		return modified;		
	}

	
	private String doRename(String newname) throws CacheException {

		String cls, oname, result;
		
		cls = mCDef.getName();
		oname  = mOldProp.getName();
		mNewProp.setName(newname);

		// A property without its own slot in this class's storage gets one cloned from the nearest
		// ancestor that has it.
		if (hasStorageSlot(mOldProp)){
			StorageDefinition storage = ClassRefactoring.findStorage(mCDef); 
			StorageDataValueDefinition vslot = getPropertySlot(storage, oname);
			vslot.setValue(newname);
		}
		
		for (Iterator i = mCDef.getIndices().iterator(); i.hasNext(); ) {
			IndexDefinition index = (IndexDefinition)i.next();
			String props = index.getProperties();
			props = propertyPattern(oname).matcher(props).replaceAll(Matcher.quoteReplacement(newname));
			index.setProperties(props);
		}

		result = cls;
		// For a relationship, the inverse property on the other class is updated to the new name,
		// and that class is added to the result.
		if (isRelationship(mOldProp) ){
			String rcls = renameInverse(mOldProp, newname);
			result += ","+rcls;
		}

		// The renamed clone replaces the original under the class; the original entry is dropped
		// by its key.
		mProperties._removeAt(mpKey);
		mNewProp.setparent(mCDef);
		mCDef.save();
		return result;
	}
	
	private String doPush(String[] subClses, String modifiedClasses) throws CacheException { 
		String cls;
		if(isVersionProperty()){
			throw new UnsupportedOperationException("Can not push version property to a subclass: "+
					mOldProp.getName());
		}
		String result = modifiedClasses;
		// As with doPull, the list of base and subclass names is built only for the first property
		// of a batch.
		if (result == null) {
			result = mCDef.getName();
			for (int i =0; i < subClses.length; i++) {
				cls = subClses[i];
				result += ","+cls;
			}
		}
		
		int n = subClses.length;
		
		ClassDefinition[] clsDefs = new ClassDefinition[n];

		for (int i=0; i < n; i++) {
			Id clsId = new Id(subClses[i]);
			clsDefs[i] = (ClassDefinition)ClassDefinition.open(mDB, clsId);
		}
		
		
		pushDownIndices(clsDefs);
		
		
		if (isRelationship(mOldProp)) {
			if (n > 1) {
				throw new IllegalArgumentException("Can not push relationship to multiple sunclasses.");
			}
			// The inverse side's type is pointed at the subclass that now owns the relationship.
			String rcls = renameRelType(mOldProp, subClses[0]);
			result += ","+rcls;
		}

		// The original is removed before the clones are attached and saved, and the base class is
		// saved last.
		mProperties._removeAt(mpKey);
		
		for (int i=0; i < n; i++) {
			mNewProps[i].setparent(clsDefs[i]);
			mNewProps[i].save();
		}
		
		mCDef.save();
		return result;
	}
	
	private void pushDownIndices(ClassDefinition[] subClses) throws CacheException {
		String pname = mOldProp.getName();
		int n = subClses.length;
		for (Iterator i = mCDef.getIndices().iterator(); i.hasNext(); ) {
			IndexDefinition index = (IndexDefinition)i.next();
			String props = index.getProperties();
			// Matches any index whose property list names the property.
			if (propertyPattern(pname).matcher(props).find()) {
				for (int j=0; j < n; j++) {	
					IndexDefinition clone = (IndexDefinition)index.constructClone();
					clone.setparent(subClses[j]);
					// With several subclasses, each clone gets the short subclass name appended to
					// keep names distinct. For example, index "NameIdx" pushed into "pkg.Emp"
					// becomes "NameIdxEmp". A single subclass keeps the original name.
					if (n > 1) {
						String name = clone.getName();
						String clsFN  = subClses[j].getName();
						int dot = clsFN.lastIndexOf('.');
						if (dot >= 0) {
							clsFN = clsFN.substring(dot+1);
						}
						name += clsFN;
						clone.setName(name);
					}
					subClses[j].save();
				}
				// The index is removed from the base class once it has been copied into every
				// subclass.
				i.remove();
			}
		}
	}
	
	private void pullUpIndices(String[] pnames, ClassDefinition superCls) throws CacheException {
		String pname = mOldProp.getName();
		// With a batch of names, an index is pulled when all its properties are in the batch. The
		// first property handled can therefore carry indices that span several of them.
		Set propsInNewIndices = new HashSet();
		if (pnames == null) {
			propsInNewIndices.add(pname);
		} else {
			for (int i=0; i < pnames.length; i++) {
				propsInNewIndices.add(pnames[i]);
			}
		}
		for (Iterator i = mCDef.getIndices().iterator(); i.hasNext(); ) {
			IndexDefinition index = (IndexDefinition)i.next();
			String props = index.getProperties();
			if (canPullIndex(propsInNewIndices, props)) {
				IndexDefinition clone = (IndexDefinition)index.constructClone();
				clone.setparent(superCls);
				superCls.save();
				i.remove();
			}
		}
	}
	
	private String doPull(String superName, String modifiedClasses, boolean allowVP, String[] pnames, boolean pullIndices) throws CacheException {
		
		// A version property is silently skipped unless allowVP is set, and modifiedClasses comes
		// back unchanged, possibly null.
		if (!allowVP && isVersionProperty()) {
			return modifiedClasses;
		}
		
		String result = modifiedClasses;
		// The class list is built only on the first call of a batch, so later properties return
		// the same list plus any relationship classes.
		if (result == null) {
			result = mCDef.getName()+","+superName;
		}
		
		Id clsId = new Id(superName);
		ClassDefinition cdef2 = (ClassDefinition)ClassDefinition.open(mDB, clsId);

		String pname = mOldProp.getName();
		
		if (pullIndices) {
			pullUpIndices(pnames, cdef2);
		}
		
		if (hasStorageSlot(mOldProp)) {
			// The slot is moved only when the superclass storage has none for this name yet. An
			// existing slot is left as it is.
			StorageDefinition storage = ClassRefactoring.findStorage(cdef2);
			StorageDataValueDefinition slotValue = findPropertySlot(storage, pname, false);
			if (slotValue == null) {
				moveStorageSlot(pname, storage);
			}
		}

		if (isRelationship(mOldProp)) {
			String rcls = renameRelType(mOldProp, superName);
			result += ","+rcls;
		}
		
		mProperties._removeAt(mpKey);
		mNewProp.setparent(cdef2);
		mNewProp.save();
		mCDef.save();
		
		return result;
	}
	
	public static boolean canPullIndex(Collection pnames, String indexProps) {
		// Tokens are split on comma, space and tab, and only the part before the first dot is
		// compared. For example, "Addr.City, Name" needs both Addr and Name in pnames. An empty
		// list returns true.
		StringTokenizer tok = new StringTokenizer(indexProps, ", \t", false);
		while(tok.hasMoreTokens()) {
			String pname = tok.nextToken();
			int dot = pname.indexOf('.');
			if (dot > 0) {
				pname = pname.substring(0,dot); // keep only the part before the first dot
			}
			if (!pnames.contains(pname)) return false;
		}
		return true;
	}
	
	private boolean isVersionProperty() throws CacheException {
		CacheClass cls = mDB.getCacheClass(mCDef.getName());
		String vpname = cls.getVersionPropertyName();
		String name = mOldProp.getName();
		return name.equals(vpname);
	}
	
	private void init(String cname, String pname, int n) throws CacheException {
		Id clsId = new Id(cname);
		mCDef = (ClassDefinition)ClassDefinition.open(mDB, clsId);
		init(pname, n);
	}
	
	private void init(String pname, int nNew) throws CacheException{
		PropertyDefinition pdef = null;
		
		mpKey = null;
		mProperties = mCDef.getProperties();
		// Only properties declared in this class are searched. The matching key is kept so the
		// original can later be removed with _removeAt.
		for (Iterator iter = mProperties.entrySet().iterator(); iter.hasNext();) {
			Map.Entry p = (Map.Entry)iter.next();
			pdef = (PropertyDefinition)p.getValue();
			if (pname.equals(pdef.getName())) {
				mpKey = p.getKey();
				break;
			}
		}
		if (mpKey == null) {
			throw new IllegalArgumentException("No property "+pname+" in class "+mCDef.getName());
		}
		mOldProp = pdef;
		// One clone of the original definition is made per target class. nNew must be at least 1,
		// or reading mNewProps[0] throws, so pushing into an empty subclass array fails here.
		mNewProps = new PropertyDefinition[nNew];
		for (int i=0; i < nNew; i++) {
			mNewProps[i] = (PropertyDefinition)pdef.constructClone();
		}	
		mNewProp = mNewProps[0];
	}

	private static boolean isRelationship(PropertyDefinition pdef) throws CacheException {
		Boolean rel = pdef.getRelationship();
		if (rel == null) return false;
		return rel.booleanValue();
	}

	private static Pattern propertyPattern(String pname) {
		return Pattern.compile("(?<![\\w%.])" + Pattern.quote(pname) + "(?![\\w%])");
	}
	
	protected static boolean hasStorageSlot(PropertyDefinition pdef) throws CacheException {
		if (!isRelationship(pdef)) {
			return true;
		}
		// The "many" side of a relationship has no storage slot. Non-relationships and every other
		// cardinality do.
		String card = pdef.getCardinality();
		if ("many".equals(card)) {
			return false;
		}
		return true;
	}
	
	protected static String renameInverse(PropertyDefinition pdef, String name2) throws CacheException {
		PropertyDefinition rdef = findInverse(pdef);
		rdef.setInverse(name2);
		rdef.save();
		String cls2 = rdef.getparent().getName();
		return cls2;
	}
	
	protected static String renameRelType(PropertyDefinition pdef, String cls2) throws CacheException {
		PropertyDefinition rdef = findInverse(pdef);
		rdef.setType(cls2);
		rdef.save();
		String cls = rdef.getparent().getName();
		return cls;
	}

	private static PropertyDefinition findInverse(PropertyDefinition pdef) throws CacheException {
		Database db = pdef.getDatabase();
		
		// Inverse name and type of the relationship are read from the compiled property
		CompiledProperty ppdef = (CompiledProperty)CompiledProperty._open(db, pdef.getId());
		String rel2 = ppdef.getInverse();
		String cls2 = ppdef.getType();
		// A property definition id is the owning class name and the property name joined by "||".
		// For example, inverse "Items" on type "Shop.Order" opens "Shop.Order||Items".
		String reid = cls2+"||"+rel2;
		Id rid = new Id(reid);
		PropertyDefinition rdef = (PropertyDefinition)PropertyDefinition.open(db, rid);
		
		// The other side must name this property as its inverse. Otherwise this throws before
		// either side is changed.
		String ochk = rdef.getInverse();
		String name = pdef.getName();
		if (!ochk.equals(name)) {
			throw new IllegalStateException(
					"Relationship between "+pdef.getId()+" and "+rid+
					" is inconsistent: "+rid+" inverse -> "+ochk);
		}
		return rdef;		
	}
	
	protected StorageDataValueDefinition getPropertySlot(StorageDefinition storage, String pname) throws CacheException {
		StorageDataValueDefinition slotValue = findPropertySlot(storage, pname, false);
		if (slotValue != null) {
			return slotValue;
		}
		//  look for the global in storage of some superclass and make clones
		StorageDataValueDefinition anothervSlot = findPropertySlotInParent(mCDef, pname);
		if (anothervSlot == null) {
			throw new IllegalStateException(
					"Slot for property "+pname+" is not found in storage "+storage.getName()+
					" in class "+storage.getparent().getName());
		}
		// The whole data definition from the ancestor is cloned into this class's storage, so the
		// slot can be renamed here without altering the ancestor.
		StorageDataDefinition anotherSlotClone = (StorageDataDefinition)anothervSlot.getparent().constructClone();
		anotherSlotClone.setparent(storage);
		for (Iterator i = anotherSlotClone.getValues().iterator(); i.hasNext(); ) {
			StorageDataValueDefinition aVSlot = (StorageDataValueDefinition)i.next();
			String chkname = aVSlot.getValue();
			if (pname.equals(chkname)) {
				return aVSlot;
			}
		}
		throw new IllegalStateException("CLone does not have slot.");
	}
	protected static StorageDataValueDefinition findPropertySlot(StorageDefinition storage, String pname, boolean removeDataSlot) throws CacheException {
		// With removeDataSlot set, the whole data definition holding the slot is removed from the
		// storage, not just the single value.
		for (Iterator i = storage.getData().iterator(); i.hasNext(); ) {
			StorageDataDefinition dataslot = (StorageDataDefinition)i.next();
			for (Iterator j = dataslot.getValues().iterator(); j.hasNext(); ) {
				StorageDataValueDefinition vslot = (StorageDataValueDefinition)j.next();
				String chkname = vslot.getValue();
				if (pname.equals(chkname)) {
					if (removeDataSlot) {
						i.remove();
					}
					return vslot;
				}
			}
		} 
		return null;		
	}
	/**
	 * Walks up the primary superclass chain and returns null once no primary superclass remains.
	 */
	private StorageDataValueDefinition findPropertySlotInParent(ClassDefinition cDef, String pname) throws CacheException {
		CompiledClass compiledClass = (CompiledClass) CompiledClass._open(mDB, cDef.getId());
		CompiledClass primarySuper = ClassRefactoring.getPrimarySuper(compiledClass);
		if (primarySuper == null) {
			return null;
		}
		ClassDefinition parentClass = (ClassDefinition) ClassDefinition.open(mDB, primarySuper.getId());
		StorageDefinition storage = ClassRefactoring.findStorage(parentClass);    
		StorageDataValueDefinition vSlot = findPropertySlot(storage, pname, false);    
		if (vSlot == null) {
			return findPropertySlotInParent(parentClass, pname);
		}
		return vSlot;
	}
	
	private void moveStorageSlot(String pname, StorageDefinition storage) throws CacheException {
		StorageDataValueDefinition oldVSlot = findPropertySlot(ClassRefactoring.findStorage(mCDef), pname, true);
		if (oldVSlot == null) return;
		mDB.utilities().unregisterGlobalForClass(mCDef.getName());
		 
		// Every value in the removed data definition moves into the superclass storage together,
		// not just this property's slot.
		StorageDataDefinition dataDefClone = (StorageDataDefinition)oldVSlot.getparent().constructClone();
		dataDefClone.setparent(storage);
		dataDefClone.save();
	}
	
	public static void main(String[] args) throws Exception {
		test(args, "jdbc:Cache://localhost:1972/USER", "SYSTEM", "SYS");
	}

	public static void test(String[] args, String url) throws Exception {
		test(args, url, "_SYSTEM", "SYS");
	}

	public static void test(String[] args, String url, String user, String passwd) throws Exception {
		String str = args[0]; // action
		String cls = args[1];
		String pname = args[2];
		String pname2 = args[3];

		Database DB = CacheDatabase.getDatabase(url, user, passwd);
		DB.transactionStart();
		try {
			String cont = null;
			
			if ("rename".equals(str)) {
				cont = Property.rename(DB, cls, pname, pname2);
			} else if ("pull".equals(str)) {
				// For "pull", "pulli" and "push", args[3] is the superclass or subclass and
				// args[2] is the property.
				cont = Property.pullUp(DB, cls, pname2, pname);
			} else if ("pulli".equals(str)) {
				cont = Property.pullUp(DB, cls, pname2, pname, true);
			} else if ("push".equals(str)) {
				cont = Property.pushDown(DB, cls, pname2, pname);
			}  else if ("pushm".equals(str)) {

				int nprops = 0;
				int nsubcls = 0;
				// For "pushm", arguments after the class are subclasses up to "-p", and the names
				// after "-p" are properties. For example, "pushm C S1 S2 -p a b" gives nsubcls = 2
				// and nprops = 2: the "-p" branch counts one and skips "a", and "b" adds the
				// second.
				for (int i=2; i < args.length; i++) {
					if (nprops > 0) {
						nprops++;
					} else if (args[i].equals("-p")) {
						nprops++; // and the next one also belongs to this group
						i++;
					}  else {
						nsubcls++;
					}
				}

				String[] subcls = new String[nsubcls];
				String[] props = new String[nprops];

				for (int i=0; i < args.length-2; i++) {
					if (i < nsubcls) { 
						subcls[i] = args[i+2];
					} else if (i > nsubcls) {
						props[i-1-nsubcls] = args[i+2];
					}
				}

				cont = Property.pushDown(DB, cls, subcls, props);
			} else {
				throw new Exception("Unknown Action: "+str);
			}
			// The comma-separated list of modified classes is compiled and its indices rebuilt
			// before commit.
			DB.utilities().compileCacheClass(cont, "+db");
			DB.utilities().rebuildIndices(cont);
			DB.transactionCommit();
		} catch (CacheException e) {
			e.printStackTrace();
			DB.transactionRollback();
			throw e;
		} finally {
			DB.close();
		}
	}

}
