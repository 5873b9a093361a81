/*
 * Delegates every Map operation to a wrapped map and adds a List view of its values, ordered as
 * entrySet() iterates. The ValueList view and its ValueListIterator walk the entry-set iterator
 * forward only. Moving to an earlier index re-creates that iterator and skips ahead, so random
 * access costs time in proportion to the index.
 */
package com.selberix.cache;

import java.util.AbstractSequentialList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class WrapperMap implements Map
{
	private Map map ;
	/**
	 * Lazily built list view returned by valuesAsList, separate from the collection that values()
	 * returns.
	 */
	private List values ;
	
	public WrapperMap( Map pMap )
	{
		super() ;
		
		map = pMap ;
		values = null ;
	}

	public Set keySet(){ return map.keySet(); }
	public Collection values(){ return map.values(); }

	public void putAll( Map pMap ) 
	{
		map.putAll( pMap ) ;
	}
	
	public boolean containsKey( Object key )
	{
		return map.containsKey( key ) ;
	}
	
	public boolean containsValue( Object value )
	{
		return map.containsValue( value ) ;
	}
	
	public boolean isEmpty()
	{
		return map.isEmpty() ;
	}
	
	public Set entrySet()
	{
		return map.entrySet() ;
	}
	
	public Object remove( Object key )
	{
		return map.remove( key ) ;
	}
	
	public void clear()
	{
		map.clear() ;
	}
	
	public int size()
	{
		return map.size() ;
	}
	
	public Object get( Object key )
	{
		return map.get( key ) ;
	}
	
	public Object put( Object key, Object value )
	{
		return map.put( key, value ) ;
	}
	
	public int hashCode()
	{
		return map.hashCode() ;
	}
	
	public boolean equals( Object obj )
	{
		return map.equals( obj ) ;
	}
	
	public List valuesAsList()
	{
		// Later calls return the same ValueList instance.
		if( values == null )
			values = new ValueList() ;
		return values ;
	}
	
	protected Object getInternal()
	{
		return map ;
	}
	
	public String toString()	
	{
		return "xxx" ;	
	}

	protected ValueListIterator createValueListIterator(int pIdx)
	{
		return new ValueListIterator(pIdx) ;
	}
	
	protected class ValueList extends AbstractSequentialList
	{
		/**
		 * One iterator is shared by all get calls: rising indexes continue from where it stopped,
		 * while a lower index restarts the walk.
		 */
		private ValueListIterator iterator ;
		
		public ValueList()
		{
			super() ;
			iterator = createValueListIterator( 0 ) ;
		}
		
        public int size()
        {
        	return WrapperMap.this.size() ;
        }
        
        public Object get(int location)
        {
        	// E.g. get(3) skips entries 0 to 2 and returns value 3; a following get(1) restarts
        	// from entry 0.
        	iterator.jump( location ) ;
        	return iterator.next() ;
        }
        
        public ListIterator listIterator(int index)
        {
            // Each call gets its own iterator, independent of the one that get uses.
            return createValueListIterator( index ) ;
        }
        
        public boolean contains( Object o )
        {
        	return WrapperMap.this.containsValue( o ) ;
        }        
	}
	
	public class ValueListIterator implements ListIterator
	{
		private Iterator entries ;
		/**
		 * Index of the value last returned by next; -1 before the first call.
		 */
		private int idx ;
		
		public ValueListIterator( int pIdx )
		{
			super() ;
			idx = -1 ;
			entries = entrySet().iterator() ;
			jump( pIdx ) ;			
		}
		
		protected void jump( int pIdx )
		{
			// E.g. with idx 4, jump(2) restarts, skips entries 0 and 1 and sets idx to 1; with idx
			// 1, jump(3) skips only entry 2.
			if( idx > pIdx - 1 ){
				// This is very inefficient, but Iterator interface gives no
				// other way
				entries = entrySet().iterator() ;
				idx = -1 ;
			}			
			
			for( int i = idx + 1; i < pIdx; i++  )
				entries.next() ;
				
			idx = pIdx - 1 ;			
		}
		
        public boolean hasNext()
        {
        	return entries.hasNext() ;
        }

        public Object next()
        {
        	idx++ ;
        	Map.Entry entry = (Map.Entry) entries.next() ;
        	return entry.getValue() ;
        }
        
        public void remove() 
        {
            // Removes through the entry-set iterator, so the entry leaves the wrapped map; idx is
            // not adjusted.
            entries.remove() ;
        }

        public int nextIndex()
        {
        	return idx + 1 ;
        }
        
        public int previousIndex()
        {
        	return idx ;
        }
        
        public boolean hasPrevious()
        {
        	return idx > 0 ;
        }
        
        public Object previous()
        {
        	// E.g. after next returned index 3, previous re-walks to index 2, returns that value
        	// and leaves idx at 2.
        	jump( idx -1 ) ;
        	return next() ;
        }
        
        public void add( Object o )
        {
        	throw new UnsupportedOperationException( "Method add() is not " +
        		"implemented." ) ;	        
        }

        public void set(Object o) 
        {
        	throw new UnsupportedOperationException( "Method set() is not " +
        		"implemented." ) ;
        }	
	}
}
