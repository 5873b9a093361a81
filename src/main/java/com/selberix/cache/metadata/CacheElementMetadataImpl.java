package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.classes.Compiler.LG.JavaClassDefPointer;
import com.selberix.classes.Compiler.LG.JavaElemDef;
import com.selberix.classes.Compiler.LG.MetaElemDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheElementInfo;
import com.selberix.objects.reflect.CacheModifier;
import com.selberix.objects.reflect.TypeModifierHelper;

/**
 * A typed element of a class: the common part of fields, method arguments and method results. It
 * is built from the two halves of the element's definition, the server side (MetaElemDef) and the
 * Java side (JavaElemDef); names of types come from the declaring class's dictionary.
 */
public class CacheElementMetadataImpl implements CacheElementInfo {

	protected MetaElemDef mElemDef;
	protected JavaElemDef mJElemDef;
	protected String mName;
	protected String mJavaName;
	protected CacheClass mType;
	protected String mTypeName;
	protected String mJavaTypeName;
	protected String mElementTypeName;
	protected Object mDefaultValue;
	protected String mDefaultValueString;
	protected int mTypeModifier;
	private int mModifier;
	private int mClientTypeId;
	private CacheClassMetadataImpl mDeclaringClass;

	/**
	 * The type is resolved at once when the definition holds the type's own class definition, and
	 * by name on first use otherwise.
	 */
	public CacheElementMetadataImpl(CacheClassMetadataImpl cls, JavaElemDef jElemDef, MetaElemDef elemDef)
			throws CacheException {
		mDeclaringClass = cls;
		mJElemDef = jElemDef;
		mElemDef = elemDef;
		mName = elemDef.getname();
		mJavaName = jElemDef.getname();
		if (mJavaName == null) {
			mJavaName = mName;
		}
		Integer clientTypeId = elemDef.getclientTypeId();
		mClientTypeId = clientTypeId == null ? 0 : clientTypeId.intValue();
		mJavaTypeName = cls.lookupName(jElemDef.gettype());
		JavaClassDefPointer typeClass = jElemDef.getcacheType();
		if (typeClass != null) {
			JavaClassDef def = (JavaClassDef) typeClass.getJavaClassDef();
			if (def != null) {
				mType = cls.getAClass(def);
				mTypeName = mType.getName();
			} else {
				mTypeName = cls.lookupName(typeClass.getName());
			}
		}
		if (isLiteral(clientTypeId)) {
			addModifier(16);
		}
		String collection = cls.lookupName(elemDef.getcollectionType());
		if ("ARRAY".equals(collection)) {
			mTypeModifier |= 1;
		} else if ("LIST".equals(collection)) {
			mTypeModifier |= 8;
		}
		int classType = elemDef.getclassType();
		if (classType == 1) {
			mTypeModifier |= 4608;
		} else if (classType == 2) {
			mTypeModifier |= 8704;
		} else if (classType == 3) {
			mTypeModifier |= 256;
		}
	}

	/**
	 * Client type ids 0 (no value) and 4 (an object) are not literals; no id is no literal either.
	 */
	public static boolean isLiteral(Integer clientTypeId) {
		if (clientTypeId == null) {
			return false;
		}
		int id = clientTypeId.intValue();
		return id != 0 && id != 4;
	}

	protected final void addModifier(int modifier) {
		mModifier |= modifier;
	}

	protected CacheClassMetadata getTypeInternal() throws CacheException {
		return mDeclaringClass.getAClass(getTypeName());
	}

	public String getName() {
		return mName;
	}

	public String getJavaName() {
		return mJavaName;
	}

	public CacheClass getType() throws CacheException {
		if (mType == null) {
			mType = (CacheClass) getTypeInternal();
		}
		return mType;
	}

	public String getTypeName() {
		return mTypeName != null ? mTypeName : (mType != null ? mType.getName() : null);
	}

	public String getJavaTypeName() {
		return mJavaTypeName;
	}

	public int getClientTypeId() {
		return mClientTypeId;
	}

	public int getModifiers() {
		return mModifier;
	}

	public int getTypeModifiers() {
		return mTypeModifier;
	}

	public boolean isLiteral() {
		return CacheModifier.isLiteral(mModifier);
	}

	public boolean isByReference() {
		return CacheModifier.byReference(mModifier);
	}

	public boolean hasDefaultValue() {
		return (mModifier & 4) != 0;
	}

	public Object getDefaultValue() {
		return mDefaultValue;
	}

	public String getDefaultValueString() {
		return mDefaultValueString;
	}

	public boolean isCollection() {
		return TypeModifierHelper.isCollection(mTypeModifier);
	}

	/**
	 * 1 for an array, 8 for a list, 0 for no collection.
	 */
	public int getCollectionType() {
		return mTypeModifier & 9;
	}

	public boolean isList() {
		return (mTypeModifier & 8) != 0;
	}

	public boolean isRelationship() {
		return (mTypeModifier & 0x10) != 0;
	}

	public boolean isPersistent() {
		return TypeModifierHelper.isPersistent(mTypeModifier);
	}

	public boolean isSerial() {
		return TypeModifierHelper.isSerial(mTypeModifier);
	}

	public String getElementTypeName() {
		return mElementTypeName;
	}

	public String toString() {
		return mName;
	}
}
