/*
 * Wraps one value with an integer type code for transfer to and from the server. Values come in
 * through the typed constructors or through create, which picks the code from the runtime class.
 * They leave through getters that convert whatever is stored, mostly by way of its string or byte
 * form, and through stuff, which appends the value to a SysList. getObject and typeOf let callers
 * convert by type code or by Java type name. The primitive getters turn a null value into
 * CacheNullValueException.
 */
package com.selberix.cache;

import com.selberix.classes.ObjectHandle;
import com.selberix.jdbc.SysList;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheNullValueException;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;
import com.selberix.objects.SList;
import com.selberix.objects.StatusCode;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Typed value holder passed to and returned from the server: property values, method arguments
 * and results. The type code tells how the value travels; the getters convert on demand.
 */
public class Dataholder implements Serializable {
	public static final int BOOLEAN = 1;
	public static final int INTEGER = 2;
	public static final int LONG = 3;
	public static final int DOUBLE = 4;
	public static final int DECIMAL = 5;
	public static final int BINARY = 6;
	public static final int STRING = 24;
	public static final int DATE = 64;
	public static final int TIME = 65;
	public static final int TIMESTAMP = 66;
	public static final int OID = 256;
	public static final int LIST = 385;
	/** An object passed by its oref: the value is an Integer oref, or null for no object. */
	public static final int OREF = 512;
	public static final int OBJECT = 1026;
	/** The stored id string of a referenced object (light binding). */
	public static final int OBJECT_ID = 1028;
	public static final int COLLECTION = 2048;
	/** A value as read from the server: String, Integer, Long, Double, byte[], a nested SysList or null. */
	public static final int SERVER = 4096;

	/**
	 * Latin-1 maps each byte to one char and back, so binary values survive the trip through
	 * getString and getBinary.
	 */
	private static final String ENCODING = "ISO-8859-1";

	/**
	 * No method here changes the type code or the value after construction.
	 */
	private int mType;
	private Object mValue;

	public Dataholder() {
		// An empty holder is a null STRING. The object getters return null for it, getStatusCode
		// returns OK, and the primitive getters throw.
		this(STRING, null);
	}

	public Dataholder(int type, Object value) {
		mType = type;
		mValue = value;
	}

	public Dataholder(boolean b) { this(BOOLEAN, b ? Boolean.TRUE : Boolean.FALSE); }
	public Dataholder(Boolean b) { this(BOOLEAN, b); }
	public Dataholder(int i) { this(INTEGER, new Integer(i)); }
	public Dataholder(Integer i) { this(INTEGER, i); }
	public Dataholder(long l) { this(LONG, new Long(l)); }
	public Dataholder(Long l) { this(LONG, l); }
	public Dataholder(double d) { this(DOUBLE, new Double(d)); }
	public Dataholder(Double d) { this(DOUBLE, d); }
	public Dataholder(BigDecimal d) { this(DECIMAL, d); }
	public Dataholder(String s) { this(STRING, s); }
	public Dataholder(byte[] b) { this(BINARY, b); }
	public Dataholder(java.sql.Date d) { this(DATE, d); }
	public Dataholder(Time t) { this(TIME, t); }
	public Dataholder(Timestamp t) { this(TIMESTAMP, t); }
	public Dataholder(Oid oid) { this(OID, oid); }
	/**
	 * An Id travels as its text under STRING, so it comes back out through getString, not as an
	 * Id.
	 */
	public Dataholder(Id id) { this(STRING, id == null ? null : id.toString()); }
	public Dataholder(SList list) { this(LIST, list); }
	public Dataholder(CacheObject obj) { this(OBJECT, obj); }
	/**
	 * Stores the handle's proxy, not the handle itself, so getCacheObject and stuff see a
	 * CacheObject.
	 */
	public Dataholder(ObjectHandle h) { this(OBJECT, h == null ? null : h.getProxy()); }
	/** A map or collection that is a server object's projection goes as that object. */
	public Dataholder(Map m) { this(m instanceof ObjectHandle ? OBJECT : COLLECTION, proxyOf(m)); }
	public Dataholder(Collection c) { this(c instanceof ObjectHandle ? OBJECT : COLLECTION, proxyOf(c)); }

	private static Object proxyOf(Object o) {
		return o instanceof ObjectHandle ? ((ObjectHandle) o).getProxy() : o;
	}

	/**
	 * Picks the holder for the runtime class of o; null gives an empty holder.
	 */
	public static Dataholder create(Object o) {
		// The order of tests matters. Timestamp, Time and java.sql.Date are tested before their
		// superclass java.util.Date, and CacheObject and ObjectHandle before Map and Collection.
		// Short and Byte widen to INTEGER, and Float widens to DOUBLE. A Character becomes a
		// one-character string, a plain java.util.Date becomes a Timestamp, and any type not
		// listed is kept unconverted under SERVER.
		if (o == null) return new Dataholder();
		// A Dataholder passed in is returned itself, not copied.
		if (o instanceof Dataholder) return (Dataholder) o;
		if (o instanceof String) return new Dataholder((String) o);
		if (o instanceof Boolean) return new Dataholder((Boolean) o);
		if (o instanceof Integer || o instanceof Short || o instanceof Byte)
			return new Dataholder(((Number) o).intValue());
		if (o instanceof Long) return new Dataholder((Long) o);
		if (o instanceof Float || o instanceof Double)
			return new Dataholder(((Number) o).doubleValue());
		if (o instanceof BigDecimal) return new Dataholder((BigDecimal) o);
		if (o instanceof Character) return new Dataholder(STRING, o.toString());
		if (o instanceof byte[]) return new Dataholder((byte[]) o);
		if (o instanceof Timestamp) return new Dataholder((Timestamp) o);
		if (o instanceof Time) return new Dataholder((Time) o);
		if (o instanceof java.sql.Date) return new Dataholder((java.sql.Date) o);
		if (o instanceof java.util.Date)
			return new Dataholder(new Timestamp(((java.util.Date) o).getTime()));
		if (o instanceof Oid) return new Dataholder((Oid) o);
		if (o instanceof Id) return new Dataholder((Id) o);
		if (o instanceof SList) return new Dataholder((SList) o);
		if (o instanceof CacheObject) return new Dataholder((CacheObject) o);
		if (o instanceof ObjectHandle) return new Dataholder((ObjectHandle) o);
		if (o instanceof Map) return new Dataholder((Map) o);
		if (o instanceof Collection) return new Dataholder((Collection) o);
		return new Dataholder(SERVER, o);
	}

	/**
	 * Type code for a Java type name, as getObject(String) converts to it; 0 when the name is no
	 * value type.
	 */
	public static int typeOf(String javaTypeName) {
		String n = javaTypeName;
		if (n == null) return 0;
		// Strips the 10-character java.lang. prefix, so "java.lang.Integer" and "Integer" both
		// give INTEGER. Other classes must be named in full.
		if (n.startsWith("java.lang.")) n = n.substring(10);
		if (n.equals("String") || n.equals("char") || n.equals("Character")) return STRING;
		if (n.equals("int") || n.equals("Integer") || n.equals("short") || n.equals("Short")
			|| n.equals("byte") || n.equals("Byte")) return INTEGER;
		if (n.equals("boolean") || n.equals("Boolean")) return BOOLEAN;
		if (n.equals("long") || n.equals("Long")) return LONG;
		if (n.equals("double") || n.equals("Double") || n.equals("float") || n.equals("Float"))
			return DOUBLE;
		if (n.equals("java.math.BigDecimal")) return DECIMAL;
		// "[B" is the JVM class name of byte[], as Class.getName reports it.
		if (n.equals("byte[]") || n.equals("[B")) return BINARY;
		if (n.equals("java.sql.Date")) return DATE;
		if (n.equals("java.sql.Time")) return TIME;
		// java.util.Date maps to TIMESTAMP, and getObject(String) then converts the Timestamp back
		// to a java.util.Date.
		if (n.equals("java.sql.Timestamp") || n.equals("java.util.Date")) return TIMESTAMP;
		if (n.equals("com.selberix.objects.Oid")) return OID;
		if (n.equals("com.selberix.objects.SList")) return LIST;
		return 0;
	}

	/**
	 * The text of a server call of a class query's stored procedure with numParams arguments.
	 */
	public static String makeQueryStatement(String procName, int numParams) {
		StringBuffer sb = new StringBuffer("call ").append(procName).append('(');
		// For example, ("P", 3) gives "call P(?,?,?)", and zero parameters give "call P()".
		for (int i = 0; i < numParams; i++)
			sb.append(i == 0 ? "?" : ",?");
		return sb.append(')').toString();
	}

	public int getType() {
		return mType;
	}

	public Object getObject() {
		return mValue;
	}

	/**
	 * The value converted to the Java type of a type code; other codes give the value as it is.
	 */
	public Object getObject(int type) throws CacheException {
		// A null value returns null for every code, before any conversion is tried.
		if (mValue == null) return null;
		switch (type) {
			case BOOLEAN: return getBoolean();
			case INTEGER: return getInteger();
			case LONG: return getLong();
			case DOUBLE: return getDouble();
			case DECIMAL: return getDecimal();
			case BINARY: return getBinary();
			case STRING: return getString();
			case DATE: return getDate();
			case TIME: return getTime();
			case TIMESTAMP: return getTimestamp();
			case OID: return getOid();
			case LIST: return getList();
			// Codes with no getter here, such as OREF, OBJECT or SERVER, and the 0 from typeOf,
			// return the stored value unchanged.
			default: return mValue;
		}
	}

	/**
	 * The value converted to the named Java type; a primitive name gives its wrapper.
	 */
	public Object getObject(String javaTypeName) throws CacheException {
		if (mValue == null) return null;
		String n = javaTypeName;
		// StatusCode is handled before typeOf, which has no code for it and would lead to the raw
		// value.
		if (n.equals("com.selberix.objects.StatusCode")) return getStatusCode();
		Object v = getObject(typeOf(n));
		if (v == null) return null;
		// typeOf mapped these narrow types to INTEGER or DOUBLE, so the wrapper is narrowed here.
		// For example, a short made from 70000 keeps only its low 16 bits, giving 4464.
		if (n.equals("short") || n.equals("java.lang.Short"))
			return new Short(((Integer) v).shortValue());
		if (n.equals("byte") || n.equals("java.lang.Byte"))
			return new Byte(((Integer) v).byteValue());
		if (n.equals("float") || n.equals("java.lang.Float"))
			return new Float(((Double) v).floatValue());
		if (n.equals("char") || n.equals("java.lang.Character")) {
			String s = (String) v;
			// Only the first character is kept, and an empty string gives null instead of a
			// character.
			return s.length() == 0 ? null : new Character(s.charAt(0));
		}
		if (n.equals("java.util.Date"))
			return new java.util.Date(((Timestamp) v).getTime());
		return v;
	}

	public String getString() throws CacheException {
		Object v = mValue;
		if (v == null || v instanceof String) return (String) v;
		// Booleans read as "1" and "0", which getBoolean parses back through its numeric branch.
		if (v instanceof Boolean) return ((Boolean) v).booleanValue() ? "1" : "0";
		if (v instanceof byte[]) return bytesToString((byte[]) v);
		if (v instanceof Oid) return bytesToString(((Oid) v).getData());
		if (v instanceof SList) return bytesToString(((SList) v).getData());
		if (v instanceof SysList) return bytesToString(SysListProxy.getBinaryData(v));
		// An object reads as its oref string, not as its property values.
		if (v instanceof CacheObject) return ((CacheObject) v).toOrefString();
		if (v instanceof Double) {
			double d = ((Double) v).doubleValue();
			// A whole double below 1e15 prints without a fraction: 3.0 gives "3", while 2.5 or
			// 1e20 fall through to Double.toString.
			if (d == Math.rint(d) && Math.abs(d) < 1e15) return String.valueOf((long) d);
		}
		return v.toString();
	}

	public Integer getInteger() throws CacheException {
		if (mValue == null || mValue instanceof Integer) return (Integer) mValue;
		Long l = getLong();
		// A long outside the int range keeps its low 32 bits. For example, 4294967297 gives 1.
		return l == null ? null : new Integer(l.intValue());
	}

	public int getIntValue() throws CacheException {
		// Throws CacheNullValueException instead of returning 0 when there is no value.
		return ((Integer) notNull(getInteger())).intValue();
	}

	public Long getLong() throws CacheException {
		Object v = mValue;
		if (v == null || v instanceof Long) return (Long) v;
		if (v instanceof Boolean) return new Long(((Boolean) v).booleanValue() ? 1 : 0);
		if (v instanceof Number) return new Long(((Number) v).longValue());
		// Any other value goes through its text, and an all-blank text counts as no value.
		String s = getString().trim();
		if (s.length() == 0) return null;
		try {
			return new Long(Long.parseLong(s));
		} catch (NumberFormatException e) {
			// Text that is not a plain long is parsed as a decimal and truncated toward zero:
			// "12.7" gives 12, "-1.5" gives -1 and "1e3" gives 1000.
			return new Long(parseDecimal(s).longValue());
		}
	}

	public long getLongValue() throws CacheException {
		return ((Long) notNull(getLong())).longValue();
	}

	public Double getDouble() throws CacheException {
		Object v = mValue;
		if (v == null || v instanceof Double) return (Double) v;
		if (v instanceof Number) return new Double(((Number) v).doubleValue());
		BigDecimal d = getDecimal();
		return d == null ? null : new Double(d.doubleValue());
	}

	public double getDoubleValue() throws CacheException {
		return ((Double) notNull(getDouble())).doubleValue();
	}

	public BigDecimal getDecimal() throws CacheException {
		Object v = mValue;
		if (v == null || v instanceof BigDecimal) return (BigDecimal) v;
		// Floating values go through toString, so 0.1 becomes exactly 0.1 instead of the binary
		// expansion that new BigDecimal(double) would give.
		if (v instanceof Double || v instanceof Float) return new BigDecimal(v.toString());
		// Other numbers, such as Integer or Long, become exact decimals with scale 0.
		if (v instanceof Number) return BigDecimal.valueOf(((Number) v).longValue());
		String s = getString().trim();
		return s.length() == 0 ? null : parseDecimal(s);
	}

	public Boolean getBoolean() throws CacheException {
		Object v = mValue;
		if (v == null || v instanceof Boolean) return (Boolean) v;
		// Any nonzero number is TRUE, so 0.5 gives TRUE and 0 gives FALSE.
		if (v instanceof Number) return ((Number) v).doubleValue() != 0 ? Boolean.TRUE : Boolean.FALSE;
		String s = getString().trim();
		if (s.length() == 0) return null;
		if (s.equalsIgnoreCase("true")) return Boolean.TRUE;
		if (s.equalsIgnoreCase("false")) return Boolean.FALSE;
		// Any other text must be numeric: "0.0" gives FALSE, "2" gives TRUE, and "yes" throws
		// CacheException from parseDecimal.
		return parseDecimal(s).signum() != 0 ? Boolean.TRUE : Boolean.FALSE;
	}

	public boolean getBooleanValue() throws CacheException {
		return ((Boolean) notNull(getBoolean())).booleanValue();
	}

	public byte[] getBinary() throws CacheException {
		Object v = mValue;
		if (v == null || v instanceof byte[]) return (byte[]) v;
		// Oid, SList and SysList values give their raw bytes directly. Anything else is encoded
		// from its getString text.
		if (v instanceof Oid) return ((Oid) v).getData();
		if (v instanceof SList) return ((SList) v).getData();
		if (v instanceof SysList) return SysListProxy.getBinaryData(v);
		try {
			return getString().getBytes(ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new CacheException(e, "Can not convert value to binary");
		}
	}

	public java.sql.Date getDate() throws CacheException {
		Object v = mValue;
		if (v == null || v instanceof java.sql.Date) return (java.sql.Date) v;
		if (v instanceof java.util.Date) return new java.sql.Date(((java.util.Date) v).getTime());
		String s = getString().trim();
		if (s.length() == 0) return null;
		try {
			// Only the first 10 characters are parsed, which is the date part of a "yyyy-mm-dd
			// hh:mm:ss" text.
			return java.sql.Date.valueOf(s.length() > 10 ? s.substring(0, 10) : s);
		} catch (IllegalArgumentException e) {
			throw new CacheException(e, "Can not convert '" + s + "' to date");
		}
	}

	public Time getTime() throws CacheException {
		Object v = mValue;
		if (v == null || v instanceof Time) return (Time) v;
		// new Time keeps the full millisecond value, the date part included.
		if (v instanceof java.util.Date) return new Time(((java.util.Date) v).getTime());
		String s = getString().trim();
		if (s.length() == 0) return null;
		try {
			// a timestamp text keeps only its time part
			if (s.indexOf(' ') > 0) s = s.substring(s.indexOf(' ') + 1);
			// A fractional part is dropped before parsing, so "yyyy-mm-dd hh:mm:ss.fff" reads as
			// "hh:mm:ss".
			return Time.valueOf(s.indexOf('.') > 0 ? s.substring(0, s.indexOf('.')) : s);
		} catch (IllegalArgumentException e) {
			throw new CacheException(e, "Can not convert '" + s + "' to time");
		}
	}

	public Timestamp getTimestamp() throws CacheException {
		Object v = mValue;
		if (v == null || v instanceof Timestamp) return (Timestamp) v;
		if (v instanceof java.util.Date) return new Timestamp(((java.util.Date) v).getTime());
		String s = getString().trim();
		if (s.length() == 0) return null;
		try {
			// A 10-character date text gets " 00:00:00" appended, so a bare date reads as
			// midnight.
			return Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
		} catch (IllegalArgumentException e) {
			throw new CacheException(e, "Can not convert '" + s + "' to timestamp");
		}
	}

	public Oid getOid() throws CacheException {
		if (mValue == null || mValue instanceof Oid) return (Oid) mValue;
		// Values that are not an Oid are rebuilt from their bytes, so a STRING holder's text
		// becomes an Oid through Latin-1.
		return new Oid(getBinary());
	}

	public SList getList() throws CacheException {
		Object v = mValue;
		if (v == null || v instanceof SList) return (SList) v;
		SList list = new SList();
		if (v instanceof Collection) {
			// A collection is copied element by element into a new SList. Other values are parsed
			// from their bytes.
			list.addAll((Collection) v);
			return list;
		}
		return new SList(getBinary());
	}

	/**
	 * The object of an object holder, else null.
	 */
	public CacheObject getCacheObject() {
		if (mValue instanceof CacheObject) return (CacheObject) mValue;
		// Also accepts a stored ObjectHandle, which a holder built with the two-argument
		// constructor may carry.
		if (mValue instanceof ObjectHandle) return ((ObjectHandle) mValue).getProxy();
		return null;
	}

	/**
	 * The list, map or SList that the holder carries, else null.
	 */
	public Object getCollection() {
		if (mValue instanceof Collection || mValue instanceof Map || mValue instanceof SList)
			return mValue;
		return null;
	}

	/**
	 * The value read as a server status; no value counts as success.
	 */
	public StatusCode getStatusCode() throws CacheException {
		if (mValue instanceof StatusCode) return (StatusCode) mValue;
		if (mValue == null) return StatusCode.OK;
		return new StatusCode(getBinary());
	}

	/**
	 * Appends the value to a SysList; a collection goes as one nested list, a map as key,value
	 * pairs.
	 */
	public void stuff(Object sysList) throws CacheException {
		try {
			Object v = mValue;
			// An SList is unwrapped to its byte form, so it is appended as binary data, not as a
			// nested list.
			if (v instanceof SList) v = ((SList) v).getData();
			// Each element or map entry goes in raw through setObject, not through its own
			// Dataholder conversion, so nested objects or booleans are not turned into orefs or 1
			// and 0.
			if (v instanceof Collection || v instanceof Map) {
				Object inner = SysListProxy.createSysList(SysListProxy.getConnectionInfo(sysList));
				if (v instanceof Map) {
					Iterator it = ((Map) v).entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry e = (Map.Entry) it.next();
						SysListProxy.setObject(inner, e.getKey());
						SysListProxy.setObject(inner, e.getValue());
					}
				} else {
					Iterator it = ((Collection) v).iterator();
					while (it.hasNext())
						SysListProxy.setObject(inner, it.next());
				}
				SysListProxy.setSysList(sysList, inner);
			} else if (v instanceof CacheObject) {
				// An object is appended as its integer oref, and getOref fails if the object is
				// closed.
				SysListProxy.setInteger(sysList, ((CacheObject) v).getOref());
			} else if (v instanceof Oid) {
				SysListProxy.setObject(sysList, ((Oid) v).getData());
			} else if (v instanceof Boolean) {
				SysListProxy.setInteger(sysList, ((Boolean) v).booleanValue() ? 1 : 0);
			} else if (v == null) {
				// A null value is written as undefined, not as an empty string.
				SysListProxy.setUndefined(sysList);
			} else {
				SysListProxy.setObject(sysList, v);
			}
		} catch (SQLException e) {
			throw new CacheException(e, "Can not write value to list");
		}
	}

	public String toString() {
		return "Dataholder[" + mType + "]: " + mValue;
	}

	private static Object notNull(Object v) throws CacheNullValueException {
		// Used by the primitive getters, which have no null to return.
		if (v == null)
			throw new CacheNullValueException("Value is null");
		return v;
	}

	private static BigDecimal parseDecimal(String s) throws CacheException {
		try {
			// Plain and exponent forms such as "-1.5" or "1e3" parse, while "1,5" or "abc" throw
			// CacheException.
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			throw new CacheException(e, "Can not convert '" + s + "' to a number");
		}
	}

	private static String bytesToString(byte[] b) throws CacheException {
		try {
			// Each byte becomes the char with the same code, from 0 to 255.
			return new String(b, ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new CacheException(e, "Can not convert binary value to string");
		}
	}
}
