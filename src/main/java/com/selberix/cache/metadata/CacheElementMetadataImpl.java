package com.selberix.cache.metadata;

import com.selberix.cache.Dataholder;
import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.classes.Compiler.LG.JavaClassDefPointer;
import com.selberix.classes.Compiler.LG.JavaElemDef;
import com.selberix.classes.Compiler.LG.MetaElemDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.AbstractTypeInfoImpl;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheElementInfo;
import com.selberix.objects.reflect.CacheModifier;
import com.selberix.objects.reflect.TypeModifierHelper;

import java.sql.Types;

/**
 * A typed element of a class: the common part of fields, method arguments and method results. It
 * is built from the two halves of the element's definition, the server side (MetaElemDef) and the
 * Java side (JavaElemDef); names of types come from the declaring class's dictionary.
 */
public class CacheElementMetadataImpl extends AbstractTypeInfoImpl implements CacheElementInfo {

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
	private String mAccessorName;
	private int mJavaTypeDHType;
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
			addModifier(CacheModifier.LITERAL);
		}
		String collection = cls.lookupName(elemDef.getcollectionType());
		if ("ARRAY".equals(collection)) {
			mTypeModifier |= ARRAY;
		} else if ("LIST".equals(collection)) {
			mTypeModifier |= LIST;
		}
		Integer kind = elemDef.getclassType();
		int classType = kind == null ? 0 : kind.intValue();
		if (classType == 1) {
			mTypeModifier |= PERSISTENT;
		} else if (classType == 2) {
			mTypeModifier |= SERIAL;
		} else if (classType == 3) {
			mTypeModifier |= DATATYPE;
		} else if (classType == 4) {
			mTypeModifier |= BINARY_STREAM | OBJECT;
		} else if (classType == 5) {
			mTypeModifier |= CHARACTER_STREAM | OBJECT;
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

	/**
	 * A literal collection counts as literal only when ignoreCollection is set.
	 */
	public boolean isLiteral(boolean ignoreCollection) {
		return CacheModifier.isLiteral(mModifier) && (ignoreCollection || !isCollection());
	}

	public boolean isLiteral() {
		return isLiteral(false);
	}

	/**
	 * The JDBC type of the element's Java type; Java types that are no values are JAVA_OBJECT.
	 */
	public int getJDBCType() {
		switch (Dataholder.typeOf(mJavaTypeName)) {
		case Dataholder.STRING: return Types.VARCHAR;
		case Dataholder.INTEGER: return Types.INTEGER;
		case Dataholder.LONG: return Types.BIGINT;
		case Dataholder.DOUBLE: return Types.DOUBLE;
		case Dataholder.BOOLEAN: return Types.BIT;
		case Dataholder.DECIMAL: return Types.DECIMAL;
		case Dataholder.DATE: return Types.DATE;
		case Dataholder.TIME: return Types.TIME;
		case Dataholder.TIMESTAMP: return Types.TIMESTAMP;
		case Dataholder.BINARY: return Types.BINARY;
		default: return Types.JAVA_OBJECT;
		}
	}

	/**
	 * The Dataholder type code that values of the element's Java type are read as; a Java type
	 * with no such code fails.
	 */
	public int getJavaTypeDHType() throws CacheException {
		if (mJavaTypeDHType == 0) {
			int type = Dataholder.typeOf(mJavaTypeName);
			if (type == 0) {
				throw new CacheException("Java type " + mJavaTypeName + " of " + mName + " has no Dataholder type");
			}
			mJavaTypeDHType = type;
		}
		return mJavaTypeDHType;
	}

	/**
	 * The Dataholder getter that reads the element's value, named through the dictionary.
	 */
	public String getAccessorName() throws CacheException {
		if (mAccessorName == null) {
			mAccessorName = mDeclaringClass.lookupName(mJElemDef.getAccessorName());
		}
		return mAccessorName;
	}

	/**
	 * The Java class of the element's type, as the value's object is cast to it.
	 */
	public String getRealClass() throws CacheException {
		return getType().getJavaClassName();
	}

	public boolean isByReference() {
		return CacheModifier.byReference(mModifier);
	}

	public boolean hasDefaultValue() {
		return (mModifier & CacheModifier.HAS_DEFAULT) != 0;
	}

	public String getDefaultValueString() {
		return mDefaultValueString;
	}

	/**
	 * The kind bits of the type: collection (ARRAY, LIST), relationship and stream; 0 for a single
	 * value.
	 */
	public int getCollectionType() {
		return mTypeModifier & 0x7F;
	}

	public boolean isRelationship() {
		return (mTypeModifier & RELATIONSHIP) != 0;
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
