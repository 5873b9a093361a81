package com.selberix.cache.quick;

import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.objects.CacheException;

/**
 * A collection or relationship field kept in a child table. It has no column of its own; its
 * value takes the element index given after the columns of the class.
 */
class ChildTableField extends SimpleField {

	ChildTableField(QuickCacheClassNew cc, JavaPropDef pd, int index) throws CacheException {
		super(cc, pd, false);
		mColumnIdxForSet = index;
	}
}
