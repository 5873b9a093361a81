/*
 * Static helpers that let code holding lists as plain Object values use SysList: each method casts
 * through l and hands off to one SysList call. The wrapper getters test isUndefined first, so an
 * undefined item, or the end of the list, yields null instead of 0. Dates and times are parsed
 * from trimmed text. Collections and maps are written element by element with setObject into a
 * fresh list, which the set methods then add as one nested item.
 */
package com.selberix.jdbc;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

// Static access to SysList for code that holds its lists as Object. Every get consumes the next
// item of the list, every set appends one.

public final class SysListProxy {

  private static SysList l(Object list) {
    // An argument that is not a SysList fails here with ClassCastException, not an SQLException.
    return (SysList) list;
  }

  // ---- creation and whole-list operations

  public static Object createSysList() {
    return new SysList();
  }

  public static Object createSysList(ConnectionInfo info) {
    return new SysList(info);
  }

  // data: the bytes of a list, or a list whose items are read anew.
  public static Object createSysList(Object data, ConnectionInfo info) {
    if (data instanceof SysList) {
      // getData copies only the body bytes from the list's start, so the new list reads every item
      // again no matter how far the other list has been read.
      data = ((SysList) data).getData();
    }
    // copy is false, so the new list shares the array; SysList copies it only before its first
    // write.
    return createSysList((byte[]) data, false, info);
  }

  public static Object createSysList(byte[] data, boolean copy, ConnectionInfo info) {
    if (data == null) {
      // With no data the result is an empty, writable list.
      return new SysList(info);
    }
    return new SysList(data, 0, data.length, copy, info);
  }

  public static Object createSysList(byte[] data, int length, int offset, ConnectionInfo info) {
    // The parameter order is length then offset, while the SysList constructor takes offset then
    // length.
    return new SysList(data, offset, length, false, info);
  }

  public static ConnectionInfo getConnectionInfo(Object list) {
    return l(list).getConnectionInfo();
  }

  public static byte[] getBinaryData(Object list) {
    return l(list).getData();
  }

  public static void writeHeader(Object list, byte[] code) {
    // The statement id is fixed at 0, and writeHeader clears the list first, so any items already
    // written are lost.
    l(list).writeHeader(0, code);
  }

  public static void clearList(Object list) {
    l(list).clear();
  }

  public static void rewind(Object list) {
    l(list).rewind();
  }

  public static boolean atEnd(Object list) {
    return l(list).isEnd();
  }

  // Appends the items of another list.
  public static void concatenate(Object list, Object other) throws SQLException {
    // The other list's item bytes are copied flat from its start, ignoring its read position,
    // unlike setSysList, which nests them as one item.
    l(list).append(l(other));
  }

  // Appends bytes as they are; getByteArray reads them back.
  public static void concatenate(Object list, byte[] raw) throws SQLException {
    // These bytes carry no tag, so the reader must know their count; getByteArray throws when
    // fewer than length bytes remain.
    l(list).appendRaw(raw, 0, raw.length);
  }

  public static byte[] getByteArray(Object list, int length) throws SQLException {
    return l(list).getRaw(length);
  }

  public static void skip(Object list, int count) throws SQLException {
    l(list).skip(count);
  }

  public static boolean isUndefined(Object list) {
    return l(list).isUndefined();
  }

  public static boolean isNullOrZero(Object list) throws SQLException {
    // A null list counts as null or zero without being cast.
    return list == null || l(list).isNullOrZero();
  }

  public static void setUndefined(Object list) throws SQLException {
    l(list).setUndefined();
  }

  // The next item alone, as a list of one item.
  public static Object getWrappedItem(Object list) throws SQLException {
    // subList(1) copies the bytes of one item into a new list and moves the read position past it.
    return l(list).subList(1);
  }

  public static Object getSubList(Object list, int count) throws SQLException {
    return l(list).subList(count);
  }

  public static Object getSubList(Object list, int count, int from) throws SQLException {
    // Here count comes before from, while SysList.subList takes from before count; the read
    // position is restored afterwards.
    return l(list).subList(from, count);
  }

  public static Object getSysList(Object list) throws SQLException {
    // STR8, BIN, LIST and empty items are taken as the nested list's bytes; an undefined item
    // gives null.
    return l(list).getList();
  }

  public static void setSysList(Object list, Object value) throws SQLException {
    // A null value writes an undefined item; otherwise the value's items go in as one LIST item.
    l(list).set((SysList) value);
  }

  // The server's 8-bit encoding as a Java charset name, or null for the default.
  public static String readServerEncoding(Object list) throws SQLException {
    String s = l(list).getString();
    try {
      // Charset.isSupported throws an IllegalArgumentException subclass for an illegal name; that
      // case, an empty name and an unsupported name all give null.
      return s == null || s.length() == 0 || !Charset.isSupported(s) ? null : s;
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  // ---- items

  public static Object getObject(Object list) throws SQLException {
    return l(list).getObject();
  }

  public static void setObject(Object list, Object value) throws SQLException {
    l(list).setObject(value);
  }

  public static String getString(Object list) throws SQLException {
    return l(list).getString();
  }

  public static String getString(Object list, int index) throws SQLException {
    // Unlike the other getters, this one reads by index from the start and leaves the read
    // position where it was.
    return l(list).getString(index);
  }

  public static void setString(Object list, String value) throws SQLException {
    l(list).set(value);
  }

  public static int getInteger(Object list) throws SQLException {
    return l(list).getInt();
  }

  public static void setInteger(Object list, int value) throws SQLException {
    l(list).set(value);
  }

  public static Integer getIntegerWrapper(Object list) throws SQLException {
    // An empty-string item is not undefined, so it reads as 0 through number() instead of null.
    return isUndefined(list) ? (Integer) skipped(list) : new Integer(getInteger(list));
  }

  public static void setIntegerWrapper(Object list, Integer value) throws SQLException {
    l(list).setObject(value);
  }

  public static long getLong(Object list) throws SQLException {
    return l(list).getLong();
  }

  public static void setLong(Object list, long value) throws SQLException {
    l(list).set(value);
  }

  public static Long getLongWrapper(Object list) throws SQLException {
    return isUndefined(list) ? (Long) skipped(list) : new Long(getLong(list));
  }

  public static void setLongWrapper(Object list, Long value) throws SQLException {
    l(list).setObject(value);
  }

  public static short getShort(Object list) throws SQLException {
    // The long is narrowed without a range check, so 70000 becomes 4464, whereas getInteger throws
    // outside the int range.
    return (short) l(list).getLong();
  }

  public static void setShort(Object list, short value) throws SQLException {
    l(list).set(value);
  }

  public static Short getShortWrapper(Object list) throws SQLException {
    return isUndefined(list) ? (Short) skipped(list) : new Short(getShort(list));
  }

  public static void setShortWrapper(Object list, Short value) throws SQLException {
    l(list).setObject(value);
  }

  public static boolean getBoolean(Object list) throws SQLException {
    // Any nonzero number is true; numeric text such as "2" is parsed first, and other text throws.
    return l(list).getLong() != 0;
  }

  public static void setBoolean(Object list, boolean value) throws SQLException {
    l(list).set(value ? 1 : 0);
  }

  public static Boolean getBooleanWrapper(Object list) throws SQLException {
    return isUndefined(list) ? (Boolean) skipped(list) : Boolean.valueOf(getBoolean(list));
  }

  public static void setBooleanWrapper(Object list, Boolean value) throws SQLException {
    l(list).setObject(value);
  }

  public static double getDouble(Object list) throws SQLException {
    return l(list).getDouble();
  }

  public static void setDouble(Object list, double value) throws SQLException {
    l(list).set(value);
  }

  public static Double getDoubleWrapper(Object list) throws SQLException {
    return isUndefined(list) ? (Double) skipped(list) : new Double(getDouble(list));
  }

  public static void setDoubleWrapper(Object list, Double value) throws SQLException {
    l(list).setObject(value);
  }

  public static float getFloat(Object list) throws SQLException {
    return (float) l(list).getDouble();
  }

  public static void setFloat(Object list, float value) throws SQLException {
    // Passing a Float to setObject sends the float's own decimal text instead of widening its
    // binary value to double.
    l(list).setObject(new Float(value));
  }

  public static Float getFloatWrapper(Object list) throws SQLException {
    return isUndefined(list) ? (Float) skipped(list) : new Float(getFloat(list));
  }

  public static void setFloatWrapper(Object list, Float value) throws SQLException {
    l(list).setObject(value);
  }

  public static void setDecimal(Object list, BigDecimal value) throws SQLException {
    // BigDecimal reaches setObject's general Number branch and is sent as its canonized decimal
    // string.
    l(list).setObject(value);
  }

  public static byte[] getByte(Object list) throws SQLException {
    return l(list).getBytes();
  }

  public static void setByte(Object list, byte[] value) throws SQLException {
    l(list).set(value);
  }

  // Dates and times go as their JDBC escape text.

  public static Date getSQLDate(Object list) throws SQLException {
    String s = text(list);
    try {
      // Text longer than 10 characters is taken as a timestamp, and its time of day is kept in the
      // Date's milliseconds.
      return s == null ? null : s.length() > 10 ? new Date(Timestamp.valueOf(s).getTime()) : Date.valueOf(s);
    } catch (IllegalArgumentException e) {
      throw new SQLException("List item is not a date: " + s);
    }
  }

  public static void setSQLDate(Object list, Date value) throws SQLException {
    // setObject leaves java.sql.Date and Time out of its timestamp branch, so they go as their
    // toString text.
    l(list).setObject(value);
  }

  public static Time getSQLTime(Object list) throws SQLException {
    String s = text(list);
    try {
      return s == null ? null : Time.valueOf(s);
    } catch (IllegalArgumentException e) {
      throw new SQLException("List item is not a time: " + s);
    }
  }

  public static void setSQLTime(Object list, Time value) throws SQLException {
    l(list).setObject(value);
  }

  public static Timestamp getSQLTimestamp(Object list) throws SQLException {
    String s = text(list);
    try {
      // A 10-character text is parsed as a date and becomes a timestamp at local midnight.
      return s == null ? null : s.length() == 10 ? new Timestamp(Date.valueOf(s).getTime()) : Timestamp.valueOf(s);
    } catch (IllegalArgumentException e) {
      throw new SQLException("List item is not a timestamp: " + s);
    }
  }

  public static void setSQLTimestamp(Object list, Timestamp value) throws SQLException {
    // A Timestamp takes setObject's java.util.Date branch, which rebuilds it from getTime(), so
    // nanoseconds below a millisecond are dropped.
    l(list).setObject(value);
  }

  // ---- collections as a nested list: one item per element, maps as key, value pairs

  public static Object wrapListOfReferences(Collection ids, ConnectionInfo info) throws SQLException {
    return wrap(ids, info);
  }

  public static Object wrapListOfDatatypes(Collection values, ConnectionInfo info) throws SQLException {
    return wrap(values, info);
  }

  public static Object wrapCollectionOfDatatypes(Collection values, ConnectionInfo info) throws SQLException {
    return wrap(values, info);
  }

  public static Object wrapArrayOfDatatypes(Object array, ConnectionInfo info) throws SQLException {
    SysList list = new SysList(info);
    // Array.get boxes primitive elements, so an int[] is sent as integer items; a non-array
    // argument throws IllegalArgumentException.
    for (int i = 0, n = Array.getLength(array); i < n; i++) {
      list.setObject(Array.get(array, i));
    }
    return list;
  }

  public static Object wrapMapOfReferences(Map ids, ConnectionInfo info) throws SQLException {
    return wrap(ids, info);
  }

  public static Object wrapMapOfDatatypes(Map values, ConnectionInfo info) throws SQLException {
    return wrap(values, info);
  }

  // Generated Java proxies store list and array columns as nested lists.
  public static void setListOfDatatypes(Object list, Collection value) throws SQLException {
    // The nested list uses the outer list's ConnectionInfo, so its strings are encoded the same
    // way as the outer list's.
    l(list).set(value == null ? null : wrap(value, l(list).getConnectionInfo()));
  }

  public static void setMapOfDatatypes(Object list, Map value) throws SQLException {
    l(list).set(value == null ? null : wrap(value, l(list).getConnectionInfo()));
  }

  private static SysList wrap(Collection values, ConnectionInfo info) {
    SysList list = new SysList(info);
    for (Iterator i = values.iterator(); i.hasNext();) {
      list.setObject(i.next());
    }
    return list;
  }

  private static SysList wrap(Map values, ConnectionInfo info) {
    SysList list = new SysList(info);
    for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      // Each entry is flattened to a key item followed by a value item, in the map's iteration
      // order.
      list.setObject(e.getKey());
      list.setObject(e.getValue());
    }
    return list;
  }

  private static Object skipped(Object list) throws SQLException {
    // The item is skipped and null returned, and the caller's cast to any wrapper type accepts
    // that null.
    l(list).skip(1);
    return null;
  }

  private static String text(Object list) throws SQLException {
    String s = l(list).getString();
    // An undefined item and an empty string both give null; trimming lets valueOf accept padded
    // text.
    return s == null || s.length() == 0 ? null : s.trim();
  }
}
