/*
 * A CacheProcessor that keeps all inherited behaviour and reports type code 2 instead of 1.
 */
package com.selberix.cache.jbind;

class CacheLAZY extends CacheProcessor
{
	public CacheLAZY(JBindDatabase db)
	{
		super(db);
	}

	public int getType()
	{
		return 2;
	}
}
