package com.selberix.cache.quick;

import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;

/**
 * The class of the rows of a child table: the element class of a collection field, bound to the
 * child table's metadata. Its rows hold the parent id and the element key before the element.
 */
class ChidTableClass extends QuickCacheClassNew {

	private int mCollectionType;

	ChidTableClass(LightDatabase db, QuickCacheClassNew elementClass, TableMetadata table,
		int collectionType) throws CacheException {
		super(elementClass);
		mCollectionType = collectionType;
		setSQLTableMetadata(table);
		initChild(db);
	}

	/** An array (keyed) collection. */
	boolean isArray() {
		return mCollectionType == Mappings.COLL_ARRAY;
	}

	boolean isList() {
		return mCollectionType == Mappings.COLL_LIST;
	}

	/**
	 * 0 when the element_key column comes right after the parent id column (the key is written
	 * before the element in child rows), else 1.
	 */
	public int getKeyColumn() throws CacheException {
		SQLColumn[] cols = getSQLTableMetadata().getColumns();
		return cols.length > 1 && "element_key".equalsIgnoreCase(cols[1].getName()) ? 0 : 1;
	}
}
