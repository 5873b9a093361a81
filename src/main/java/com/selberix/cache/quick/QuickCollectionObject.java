package com.selberix.cache.quick;

import com.selberix.cache.Dataholder;
import com.selberix.objects.CacheException;

/**
 * QuickCollectionObject class
 * Wraps a collection object together with an optional serial value.
 * The collection can be changed only internally.
 *
 */
public class QuickCollectionObject extends QuickCacheObject {

  /********************************************************************************
   * PRIVATE FIELDS                                                                *
   ********************************************************************************/

  private Object mCollection;
  /**
   * Held alongside the collection and set only through setSerialValue; nothing here derives it
   * from the collection.
   */
  private Object mSerialValue;

  /********************************************************************************
   * QuickCollectionObject CONSTRUCTOR                                             *
   ********************************************************************************/

  public QuickCollectionObject(TableBasedClass cacheClass, Object collection) {
    super(cacheClass);
    // Goes through setCollection, so a subclass override runs here before that subclass's own
    // fields are initialized.
    setCollection(collection);
  }

  /********************************************************************************
   * QuickCacheObject ABSTRACT METHOD IMPLEMENTATION                               *
   ********************************************************************************/

  /**
   * A collection wrapper has no fields.
   *
   * @param name field name
   * @return always null
   */
  public Dataholder getProperty(String name, boolean calculate)
  {
    // Because this is null, a calculated-property getter run on a collection wrapper ends in the
    // "Not supported" exception.
    return null;
  }

  /**
   * A collection wrapper has no fields; does nothing.
   *
   * @param name field name
   * @param val value
   */
  public void setProperty(String name, Dataholder val) {
    ;
  }

  /**
   * Returns the wrapped collection.
   *
   * @return the wrapped collection
   * @exception com.selberix.objects.CacheException
   */
  public Object newJavaInstance() throws CacheException {
    // Returns the wrapped collection itself, not a new object, and the flag is ignored.
    return getCollection();
  }

  public Object newJavaInstance(boolean t) throws CacheException {
    return newJavaInstance();
  }

  /**
   * Does nothing for a collection wrapper.
   *
   * @return always 0
   * @exception com.selberix.objects.CacheException
   */
  public int save(boolean cascade) throws CacheException {
    // Collections are written as part of their owner, so there is nothing to save here.
    return 0;
  }

  public Object getSerialValue() {
    return mSerialValue;
  }

  public void setSerialValue(Object obj) {
    mSerialValue = obj;
  }

  public String toString() {
    if (getCollection() == null) {
      return "NULL";
    }
    return getCollection().toString();
  }

  /**
   * Gets the wrapped collection.
   */
  protected Object getCollection() {
    return mCollection;
  }

  /**
   * Sets the wrapped collection.
   */
  protected void setCollection(Object collection) {
    mCollection = collection;
  }
}
