/*
 * Walks an Object array in index order, and nested subclasses map each element to a field name or
 * a method signature. The array is read in place, so changes made to it during iteration show up
 * in later next calls.
 */
package com.selberix.cache.metadata;

import com.selberix.objects.reflect.CacheFieldInfo;
import com.selberix.objects.reflect.CacheMethodMetadata;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Reusable Iterators for metadata handling.
 */

public class ArrayIterator implements Iterator {
  public static class FieldNameIterator extends ArrayIterator {
    public FieldNameIterator(CacheFieldInfo[] arr) { super(arr); }
    public Object next() { return ((CacheFieldInfo)super.next()).getName(); }
  }
  public static class MethodSignatureIterator extends ArrayIterator {
    public MethodSignatureIterator(CacheMethodMetadata[] arr) { super(arr); }
    /**
     * Checked exceptions from getSignature are rethrown as IllegalStateException carrying only the
     * message, because Iterator.next cannot declare them.
     */
    public Object next() {
      CacheMethodMetadata cch = (CacheMethodMetadata)super.next();
      try { return cch.getSignature(); }
      catch (Exception e) { throw new IllegalStateException(e.getMessage()); }
    }
  }

  Object[] mArr;

  /**
   * Index of the next element to return; hasNext is true while it is below the array length.
   */
  int cur;

  public ArrayIterator(Object[] arr) { mArr = arr; cur = 0; }

  /** Removal is not supported. */
  public void remove() {
    throw new UnsupportedOperationException();
  }

  public boolean hasNext() {
    return cur < mArr.length;
  }

  public Object next() {
    if (hasNext())
       return mArr[cur++];
    throw new NoSuchElementException();
  }
}
