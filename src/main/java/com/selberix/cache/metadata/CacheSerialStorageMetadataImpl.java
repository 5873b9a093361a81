/*
 * Builds the serial storage layout from the class definition's serialState list, which alternates
 * field names and collection modifiers. Each pair becomes a SerialStorageElementImpl with a
 * 1-based index, and the array is handed out as is. A null serialState leaves the element array
 * null.
 */
package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.SList;
import com.selberix.objects.reflect.CacheSerialStorageMetadata;

import java.util.Iterator;

class CacheSerialStorageMetadataImpl
            implements CacheSerialStorageMetadata {
    private SerialStorageElementImpl[] mElements;

    CacheSerialStorageMetadataImpl(JavaClassDef classDef) throws CacheException {
        SList serialState = 
            classDef.getserialState();
        
        if(serialState == null) {
            mElements = null;
        }
        else {
            Iterator iterator = serialState.iterator();
            Object fieldName = null;
            Object collectionModifier = null;
            
            //serial state is structured as pairs
            //"field_name|collection_modifier|field_name|collection_modifier|..."
            mElements = new SerialStorageElementImpl[serialState.size() / 2];
            
            for(int i=0; iterator.hasNext(); i++) {
                fieldName = iterator.next();
                if(iterator.hasNext()) {
                    collectionModifier = iterator.next();                    
                }
                else {
                    throw new CacheException("bad serial storage");
                }
                
                // Indexes are 1-based, matching the pair's position in the list.
                mElements[i] = new SerialStorageElementImpl(
                    fieldName, collectionModifier, new Integer(i + 1)
                );
            }
        }
    }
    
    /**
     * Returns the internal array itself, which is null when the class has no serial state.
     */
    public StorageElemt[] getStorageElements() {
        return mElements;
    }

    public static class SerialStorageElementImpl implements StorageElemt {
        private int mCollectionModifier;
        private String mFieldName;
        private int mIndex;

        SerialStorageElementImpl(
            final Object fieldName,
            final Object collectionModifier,
            final Object index
        )throws CacheException
        {
            // Maps "array" to 1, "list" to 8 and null to 0; any other text throws, and a
            // non-String value fails the cast.
            String modifier = (String)collectionModifier;
            if(modifier != null) {                
                if(modifier.equals("array")) {
                    mCollectionModifier = 1;
                }
                else if(modifier.equals("list")) {
                    mCollectionModifier = 8;
                }
                else {
                    throw new CacheException("unknown collection modifier in serial storage=" + modifier);
                }
            }
            else {
                mCollectionModifier = 0;
            }
            
            mFieldName = (String)fieldName;
            
            // A null index gives 0, though the enclosing constructor always passes i + 1.
            Integer i = (Integer)index;
            if(i != null) {
                mIndex = i.intValue();
            }                
            else {
                mIndex = 0;
            }
        }

        public int getCollectionModifier() {
            return mCollectionModifier;
        }

        public String getFieldName() {
            return mFieldName;
        }

        public int getIndex() {
            return mIndex;
        }        
    }
}
