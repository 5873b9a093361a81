package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.classes.Compiler.LG.JavaForeignKeyDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheForeignKeyInfo;

/**
 * A foreign key of a class as read from the class metadata: the properties of the owning class
 * that refer to a key of the referenced class.
 */
public class CacheForeignKeyMetadataImpl implements CacheForeignKeyInfo {

	private String mName;
	private String mProperties;
	private String mReferencedClass;
	private String mReferencedKey;

	public CacheForeignKeyMetadataImpl(JavaClassDef cls, JavaForeignKeyDef def) throws CacheException {
		mName = def.getname();
		mProperties = def.getproperties();
		mReferencedClass = def.getreferencedClass();
		mReferencedKey = def.getreferencedKey();
	}

	public String getName() {
		return mName;
	}

	/**
	 * The referring properties, comma separated.
	 */
	public String getProperties() {
		return mProperties;
	}

	public String getReferencedClass() {
		return mReferencedClass;
	}

	/**
	 * The name of the referenced class's key (an index of that class).
	 */
	public String getReferencedKey() {
		return mReferencedKey;
	}
}
