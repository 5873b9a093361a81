package com.selberix.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

// The wire list: a message body of items written one after another and read back item by item.
// Each item is a tag byte and its payload (lengths as unsigned 7-bit groups, low group first):
// 0 undefined, 1 empty string, 2 8-bit string (len, bytes in the server locale),
// 3 Unicode string (len in chars, 2 bytes per char little-endian), 4 integer (zigzag 7-bit groups
// of a long), 5 double (8 bytes IEEE little-endian), 6 binary (len, bytes), 7 nested list (len,
// its items). An outgoing message may start with the 14-byte header written by writeHeader.

public final class SysList {

  static final int UNDEF = 0, EMPTY = 1, STR8 = 2, STR16 = 3, INT = 4, DOUBLE = 5, BIN = 6, LIST = 7;
  static final int HEADER_SIZE = 14;

  private byte[] buf;
  private int start; // first item byte (after the header, or the offset of a wrapped array)
  private int length; // end of the used bytes
  private int pos; // read position
  private int rowPos; // start of the current row, see saveCurrentRowPosition
  private boolean shared; // buf belongs to the caller; copied before the first write
  private ConnectionInfo info;

  public SysList() {
    this(new byte[64], 0, 0, false, null);
  }

  public SysList(ConnectionInfo info) {
    this(new byte[64], 0, 0, false, info);
  }

  public SysList(byte[] data) {
    this(data, 0, data.length, false, null);
  }

  public SysList(byte[] data, int off, int len, boolean copy, ConnectionInfo info) {
    if (copy) {
      buf = new byte[Math.max(len, 16)];
      System.arraycopy(data, off, buf, 0, len);
      off = 0;
    } else {
      buf = data;
      shared = true;
    }
    start = pos = rowPos = off;
    length = off + len;
    setConnectionInfo(info);
  }

  public void setConnectionInfo(ConnectionInfo info) {
    this.info = info == null ? new ConnectionInfo() : info;
  }

  public ConnectionInfo getConnectionInfo() {
    return info;
  }

  // ---- buffer, framing and reading of messages

  public static int read4ByteInt(byte[] b, int off) {
    return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
  }

  public static void write4ByteInt(byte[] b, int off, int v) {
    b[off] = (byte) v;
    b[off + 1] = (byte) (v >> 8);
    b[off + 2] = (byte) (v >> 16);
    b[off + 3] = (byte) (v >> 24);
  }

  // Starts a new outgoing message: length and count (0-7) are left for the sender to fill.
  public void writeHeader(int statementId, int code) {
    writeHeader(statementId, new byte[] {(byte) code, (byte) (code >> 8)});
  }

  public void writeHeader(int statementId, byte[] code) {
    clear();
    room(HEADER_SIZE);
    for (int i = 0; i < 8; i++) {
      buf[i] = 0;
    }
    write4ByteInt(buf, 8, statementId);
    buf[12] = code[0];
    buf[13] = code[1];
    start = pos = rowPos = length = HEADER_SIZE;
  }

  public byte[] getBuffer() {
    return buf;
  }

  public int getLength() {
    return length;
  }

  // The body bytes (items), without a header.
  public byte[] getData() {
    byte[] b = new byte[length - start];
    System.arraycopy(buf, start, b, 0, b.length);
    return b;
  }

  public void clear() {
    if (shared) {
      buf = new byte[64];
      shared = false;
    }
    start = pos = rowPos = length = 0;
  }

  public void rewind() {
    pos = rowPos = start;
  }

  public void resetRead() {
    clear();
  }

  // Appends exactly len bytes of the stream to the list.
  public void readData(InputStream in, int len) throws IOException {
    room(len);
    while (len > 0) {
      int n = in.read(buf, length, len);
      if (n == -1) {
        throw new IOException("Server closed communication device");
      }
      length += n;
      len -= n;
    }
  }

  // Before more data of a fetch is appended: drops what lies before the current row, keeps the
  // rest, and returns the offset where the new data will start.
  public int resetFDRead() {
    int keep = length - rowPos;
    byte[] b = shared ? new byte[Math.max(keep, 64)] : buf;
    System.arraycopy(buf, rowPos, b, 0, keep);
    buf = b;
    shared = false;
    pos -= rowPos;
    start = rowPos = 0;
    length = keep;
    return keep;
  }

  public void saveCurrentRowPosition() {
    rowPos = pos;
  }

  // Moves from column fromColumn of the current row to column toColumn; a lower column starts
  // again at the row's first item. Returns the column reached, less than toColumn at the end.
  public int advance(int fromColumn, int toColumn) throws SQLException {
    if (toColumn < fromColumn) {
      pos = rowPos;
      fromColumn = 1;
    }
    while (fromColumn < toColumn && pos < length) {
      pos = itemEnd(pos);
      fromColumn++;
    }
    return fromColumn;
  }

  public boolean isEnd() {
    return pos >= length;
  }

  // ---- writing items

  public void setUndefined() {
    room(1);
    buf[length++] = UNDEF;
  }

  public void set(int v) {
    set((long) v);
  }

  public void set(long v) {
    room(11);
    buf[length++] = INT;
    writeVar((v << 1) ^ (v >> 63));
  }

  public void set(double v) {
    if (!info.isIEEEDoubleSupported()) {
      set(ListUtil.canonizeFloatingPointString(Double.toString(v)));
      return;
    }
    room(9);
    buf[length++] = DOUBLE;
    long bits = Double.doubleToLongBits(v);
    for (int i = 0; i < 8; i++) {
      buf[length++] = (byte) (bits >> (8 * i));
    }
  }

  public void set(String s) {
    if (s == null) {
      setUndefined();
    } else if (s.length() == 0) {
      room(1);
      buf[length++] = EMPTY;
    } else if (info.isUnicodeServer && !is8Bit(s)) {
      int n = s.length();
      room(6 + 2 * n);
      buf[length++] = STR16;
      writeVar(n);
      for (int i = 0; i < n; i++) {
        char c = s.charAt(i);
        buf[length++] = (byte) c;
        buf[length++] = (byte) (c >> 8);
      }
    } else {
      byte[] b;
      try {
        b = s.getBytes(info.serverLocale);
      } catch (UnsupportedEncodingException e) {
        b = s.getBytes();
      }
      counted(STR8, b, 0, b.length);
    }
  }

  public void set(byte[] b) {
    if (b == null) {
      setUndefined();
    } else {
      counted(BIN, b, 0, b.length);
    }
  }

  public void set(SysList list) {
    if (list == null) {
      setUndefined();
    } else {
      counted(LIST, list.buf, list.start, list.length - list.start);
    }
  }

  public void setObject(Object o) {
    if (o == null) {
      setUndefined();
    } else if (o instanceof String) {
      set((String) o);
    } else if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte) {
      set(((Number) o).longValue());
    } else if (o instanceof Double) {
      set(((Double) o).doubleValue());
    } else if (o instanceof Float) {
      set(Double.parseDouble(o.toString())); // through its own decimal text: 0.1f goes as 0.1
    } else if (o instanceof Number) {
      set(ListUtil.canonizeFloatingPointString(o.toString()));
    } else if (o instanceof Boolean) {
      set(((Boolean) o).booleanValue() ? 1 : 0);
    } else if (o instanceof byte[]) {
      set((byte[]) o);
    } else if (o instanceof SysList) {
      set((SysList) o);
    } else if (o instanceof java.util.Date && !(o instanceof java.sql.Date || o instanceof java.sql.Time)) {
      set(new java.sql.Timestamp(((java.util.Date) o).getTime()).toString());
    } else {
      set(o.toString());
    }
  }

  // Appends the items of another list.
  public void append(SysList list) {
    appendRaw(list.buf, list.start, list.length - list.start);
  }

  // Appends bytes as they are, outside the item framing.
  public void appendRaw(byte[] b, int off, int len) {
    room(len);
    System.arraycopy(b, off, buf, length, len);
    length += len;
  }

  // ---- reading items; at the end of the list an item reads as undefined

  public boolean isUndefined() {
    return pos >= length || buf[pos] == UNDEF;
  }

  // Undefined, empty or a numeric zero.
  public boolean isNullOrZero() throws SQLException {
    if (pos >= length) {
      return true;
    }
    int tag = buf[pos];
    if (tag == UNDEF || tag == EMPTY) {
      return true;
    }
    if (tag != INT && tag != DOUBLE) {
      return false;
    }
    int p = pos;
    double d = getDouble();
    pos = p;
    return d == 0;
  }

  public void skip(int n) throws SQLException {
    while (n-- > 0 && pos < length) {
      pos = itemEnd(pos);
    }
  }

  public int getInt() throws SQLException {
    long v = getLong();
    if (v != (int) v) {
      throw new SQLException("List item is out of the int range: " + v);
    }
    return (int) v;
  }

  public long getLong() throws SQLException {
    return number().longValue();
  }

  public double getDouble() throws SQLException {
    return number().doubleValue();
  }

  // The next item as a number: undefined and "" read as 0, text is parsed.
  private Number number() throws SQLException {
    Object o = getObject();
    if (o == null || "".equals(o)) {
      return new Integer(0);
    }
    if (o instanceof Number) {
      return (Number) o;
    }
    if (o instanceof String) {
      String s = ((String) o).trim();
      try {
        return Long.valueOf(s);
      } catch (NumberFormatException e) {
        try {
          return Double.valueOf(s);
        } catch (NumberFormatException e2) {
        }
      }
    }
    throw new SQLException("List item is not a number: " + text(o));
  }

  public String getString() throws SQLException {
    Object o = getObject();
    if (o == null || o instanceof String) {
      return (String) o;
    }
    if (o instanceof byte[]) {
      return string8((byte[]) o, 0, ((byte[]) o).length);
    }
    return text(o);
  }

  // An 8-bit string, binary or nested list item as its bytes.
  public byte[] getBytes() throws SQLException {
    if (pos >= length || buf[pos] == UNDEF) {
      skip(1);
      return null;
    }
    int tag = buf[pos];
    int end = itemEnd(pos);
    if (tag == EMPTY) {
      pos = end;
      return new byte[0];
    }
    if (tag != STR8 && tag != BIN && tag != LIST) {
      throw new SQLException("List item is not a binary string: " + text(getObject()));
    }
    int n = (int) readVar(pos + 1);
    byte[] b = new byte[n];
    System.arraycopy(buf, end - n, b, 0, n);
    pos = end;
    return b;
  }

  public SysList getList() throws SQLException {
    byte[] b = getBytes();
    return b == null ? null : new SysList(b, 0, b.length, false, info);
  }

  // The next item as a Java value: null, String, Integer or Long, Double, byte[] or SysList.
  public Object getObject() throws SQLException {
    if (pos >= length) {
      return null;
    }
    int p = pos;
    int tag = buf[p++];
    int end = itemEnd(pos);
    Object o;
    switch (tag) {
      case UNDEF:
        o = null;
        break;
      case EMPTY:
        o = "";
        break;
      case INT:
        long z = readVar(p);
        long v = (z >>> 1) ^ -(z & 1);
        o = v == (int) v ? (Object) new Integer((int) v) : (Object) new Long(v);
        break;
      case DOUBLE:
        long bits = 0;
        for (int i = 7; i >= 0; i--) {
          bits = (bits << 8) | (buf[p + i] & 0xFF);
        }
        o = new Double(Double.longBitsToDouble(bits));
        break;
      default:
        int n = (int) readVar(p);
        int from = tag == STR16 ? end - 2 * n : end - n;
        if (tag == STR8) {
          o = string8(buf, from, n);
        } else if (tag == STR16) {
          char[] c = new char[n];
          for (int i = 0; i < n; i++) {
            c[i] = (char) ((buf[from + 2 * i] & 0xFF) | ((buf[from + 2 * i + 1] & 0xFF) << 8));
          }
          o = new String(c);
        } else {
          byte[] b = new byte[n];
          System.arraycopy(buf, from, b, 0, n);
          o = tag == BIN ? (Object) b : (Object) new SysList(b, 0, n, false, info);
        }
    }
    pos = end;
    return o;
  }

  // Reads n bytes as they are, outside the item framing.
  public byte[] getRaw(int n) throws SQLException {
    if (pos + n > length) {
      throw new SQLException("List ended: " + n + " bytes requested, " + (length - pos) + " left");
    }
    byte[] b = new byte[n];
    System.arraycopy(buf, pos, b, 0, n);
    pos += n;
    return b;
  }

  // The item at a 0-based index from the start; the read position stays.
  public String getString(int index) throws SQLException {
    int p = pos;
    pos = start;
    try {
      skip(index);
      return getString();
    } finally {
      pos = p;
    }
  }

  // The next count items as a new list.
  public SysList subList(int count) throws SQLException {
    int from = pos;
    skip(count);
    return new SysList(buf, from, pos - from, true, info);
  }

  // count items from the 0-based index from; the read position stays.
  public SysList subList(int from, int count) throws SQLException {
    int p = pos;
    pos = start;
    try {
      skip(from);
      return subList(count);
    } finally {
      pos = p;
    }
  }

  // The list's string form: its item bytes, one char each, between "lst(" and ")". A server reads
  // a serial value sent as a string this way (QuickEmbeddedObject.getId).
  public String toString() {
    try {
      return "lst(" + new String(buf, start, length - start, "ISO-8859-1") + ")";
    } catch (java.io.UnsupportedEncodingException e) {
      throw new IllegalStateException(e.getMessage());
    }
  }

  // ---- helpers

  private static boolean is8Bit(String s) {
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) > 0xFF) {
        return false;
      }
    }
    return true;
  }

  private static String text(Object o) {
    if (o instanceof Double) {
      return ListUtil.canonizeFloatingPointString(o.toString());
    }
    return String.valueOf(o);
  }

  private String string8(byte[] b, int off, int n) {
    try {
      return new String(b, off, n, info.serverLocale);
    } catch (UnsupportedEncodingException e) {
      return new String(b, off, n);
    }
  }

  private void counted(int tag, byte[] b, int off, int n) {
    room(6 + n);
    buf[length++] = (byte) tag;
    writeVar(n);
    System.arraycopy(b, off, buf, length, n);
    length += n;
  }

  private void writeVar(long v) {
    while ((v & ~0x7FL) != 0) {
      buf[length++] = (byte) ((v & 0x7F) | 0x80);
      v >>>= 7;
    }
    buf[length++] = (byte) v;
  }

  private long readVar(int p) throws SQLException {
    long v = 0;
    for (int shift = 0; p < length && shift < 64; shift += 7) {
      int b = buf[p++];
      v |= (long) (b & 0x7F) << shift;
      if ((b & 0x80) == 0) {
        return v;
      }
    }
    throw new SQLException("Malformed list item at byte " + (pos - start));
  }

  // The end of the item that starts at p.
  private int itemEnd(int p) throws SQLException {
    int tag = buf[p++];
    int end;
    if (tag == UNDEF || tag == EMPTY) {
      end = p;
    } else if (tag == DOUBLE) {
      end = p + 8;
    } else if (tag == INT) {
      while (p < length && (buf[p] & 0x80) != 0) {
        p++;
      }
      end = p + 1;
    } else if (tag >= STR8 && tag <= LIST) {
      long n = readVar(p);
      while ((buf[p] & 0x80) != 0) {
        p++;
      }
      end = (int) (p + 1 + (tag == STR16 ? 2 * n : n));
    } else {
      throw new SQLException("Malformed list item (type " + tag + ") at byte " + (pos - start));
    }
    if (end > length || end < p) {
      throw new SQLException("Malformed list item: it runs past the end of the list");
    }
    return end;
  }

  private void room(int n) {
    if (shared || length + n > buf.length) {
      byte[] b = new byte[Math.max(length + n, 2 * buf.length)];
      System.arraycopy(buf, 0, b, 0, length);
      buf = b;
      shared = false;
    }
  }
}
