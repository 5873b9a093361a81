/*
 * Describes one argument of a Cache method, built from its Java and Cache argument definitions:
 * names, declared type, default value, modifier flags and a position that callers set through
 * setRefOrdinal. The argument type is resolved at construction when a class definition is
 * available; otherwise only its name is kept, and getTypeInternal resolves it later.
 */
package com.selberix.cache.metadata;

import com.selberix.cache.Dataholder;
import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.classes.Compiler.LG.JavaClassDefPointer;
import com.selberix.classes.Compiler.LG.JavaMtdArgDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheArgument;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassMetadata;

/**
 * This is CacheArgumentMetadataImpl class which represents Cache method argument metadata
 */
abstract class CacheArgumentMetadataImpl extends CacheElementMetadataImpl implements CacheArgument {
    public CacheArgumentMetadataImpl(CacheClass cc, JavaMtdArgDef mtdDef) throws CacheException {
        super((CacheClassMetadataImpl)cc, mtdDef.getjarg(), mtdDef.getarg());
        CacheClassMetadataImpl clazz = (CacheClassMetadataImpl)cc;
        mName = mtdDef.getarg().getname();
        mJavaName = mtdDef.getjarg().getname();
        // Without a Java name, the Cache name serves as both.
        if (null == mJavaName) {
            mJavaName = mName;
        }
        mDefaultValueString = mtdDef.getdefaultVal();
        JavaClassDefPointer pTypeClass = mtdDef.getjarg().getcacheType();
        JavaClassDef cDef = (JavaClassDef) pTypeClass.getJavaClassDef();
        // With a class definition the type object is built now; otherwise the owning class and the
        // looked-up type name are saved so the type can be resolved by name later.
        if (cDef != null) {
          mType = (CacheClassMetadataImpl)clazz.getAClass(cDef);
        } else {
          mClass = clazz;
          mTypeName = clazz.lookupName(pTypeClass.getName());
        }
        mJavaTypeName = clazz.lookupName(mtdDef.getjarg().gettype());
        Dataholder valueHolder = new Dataholder(mDefaultValueString);
        // The default string is converted to the argument's Java type, and any conversion failure
        // leaves the default value null rather than failing construction.
        if (mDefaultValueString != null) {
            try {
                mDefaultValue = valueHolder.getObject(mJavaTypeName);
            } catch (Exception e) {
                mDefaultValue = null;
            }
        }
        constructModifiers(mtdDef);
    }

    protected CacheClassMetadata getTypeInternal() throws CacheException {
      return mClass.getAClass(getTypeName());
    }

    /**
     * Adds one modifier flag each for a literal client type, pass by reference and the presence of
     * a default, so an argument can carry any combination of the three.
     */
    private void constructModifiers(JavaMtdArgDef mtdDef) throws CacheException {
        boolean literal = isLiteral(mtdDef.getarg().getclientTypeId());
        boolean isByRef = mtdDef.getisByRef();
        boolean hasDefaultValue = mtdDef.getisDefault();
        if (literal) {
            addModifier(16);
        }
        if (isByRef) {
            addModifier(2);
        }
        if (hasDefaultValue) {
            addModifier(4);
        }
    }

    public void setRefOrdinal(int argCounter) {
        mRefOrdinal = argCounter;
    }

    public int getRefOrdinal() {
        return mRefOrdinal;
    }

    private CacheClassMetadataImpl mClass;
    /**
     * Stays 0 until setRefOrdinal is called.
     */
    private int mRefOrdinal;
}
