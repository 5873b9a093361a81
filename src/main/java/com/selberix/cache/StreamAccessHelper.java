/*
 * Moves values into and out of stream-typed cache fields. setStreamValue picks a path by the
 * runtime type of a value. Readers and InputStreams are copied chunk by chunk into the field's
 * writer or byte stream, Strings and arrays are written directly, and other Serializable values
 * are Java-serialized. copyStream goes the other way: it wraps a stored CharacterStream or
 * BinaryStream as a reader or input stream, then either pipes it into a supplied stream or builds
 * a value whose form is chosen by a requested Class. The two stream-to-stream copies share static
 * buffers and lock on them.
 */
package com.selberix.cache;

import com.selberix.cache.metadata.AbstractCacheField;
import com.selberix.classes.BinaryStream;
import com.selberix.classes.CharacterStream;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheInputStream;
import com.selberix.objects.CacheOutputStream;
import com.selberix.objects.CacheReader;
import com.selberix.objects.CacheWriter;
import com.selberix.objects.SystemError;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;

/**
* Methods for setting and getting stream properties and other operations with streams.
 */
public class StreamAccessHelper {
	
	public final static int CHAR_STREAM_BUFFER_LEN = 8192;
	/**
	 * Shared by every caller; it is used only inside synchronized(CHAR_STREAM_BUFFER), and any new
	 * user must take that lock too, or chunks from concurrent copies would mix.
	 */
	public static final char[] CHAR_STREAM_BUFFER = new char[CHAR_STREAM_BUFFER_LEN];
	
	public final static int BYTE_STREAM_BUFFER_LEN = 8192;
	/**
	 * Shared in the same way; it is used only under synchronized(BYTE_STREAM_BUFFER).
	 */
	public static final byte[] BYTE_STREAM_BUFFER = new byte[BYTE_STREAM_BUFFER_LEN];
	
	
	/**
	 * Sets value to stream property.
	 * The following classes of the values are handled:
	 * <ul>
	 * <li>Reader and InputStream instances</li>
	 * <li>String and char[]</li>
	 * <li>byte[] array </li>
	 * <li>other Serializable objects</li>
	 * </ul>
	 */
	public static void setStreamValue(AbstractCacheField field, Object value, CacheObject object) throws CacheException {
		// An IOException from any branch becomes a CacheException that names the declaring class
		// and the field.
		try {
			// A null value leaves the field's current content untouched.
			if (value==null) return;
			if (value instanceof Reader) {
				setReader(field, object, (Reader)value);
			} else if (value instanceof InputStream) {
				setBStream(field, object, (InputStream)value);
			} else if (value instanceof String) {
				CacheWriter writer = (CacheWriter)field.getWriter(object);
				// Rewinding makes a direct value start at the stream's beginning; the Reader and
				// InputStream branches do not rewind and write at the stream's current position.
				writer.rewind();
				writer.write((String)value);
			} else if (value instanceof byte[]) {
				CacheOutputStream os = (CacheOutputStream)field.getBStream(object);
				os.rewind();
				os.write((byte[])value);
			} else if (value instanceof char[]) {
				CacheWriter writer = (CacheWriter)field.getWriter(object);
				writer.rewind();
				writer.write((char[])value);
			} else if (value instanceof Serializable) {
				CacheOutputStream cacheOStream = (CacheOutputStream)field.getBStream(object);
				cacheOStream.rewind();
				ObjectOutputStream objOutputStream = new ObjectOutputStream(cacheOStream);
				objOutputStream.writeObject(value);
				objOutputStream.flush();
				// Closing the object stream also closes the cache stream beneath it.
				objOutputStream.close();
			} else throw new CacheException("Do not know how to write to stream instance of "+value.getClass().getName());
		} catch (IOException e) {
			throw new CacheException(e, "Failed to read/write property " + field.getDeclaringCacheClass().getName() + "." + field.getName());
		}
	}

	private static void setReader(AbstractCacheField field, CacheObject object, Reader value) throws CacheException, IOException {
		Writer writer = field.getWriter(object);
		while (true) {
			char[] chars = new char[CHAR_STREAM_BUFFER_LEN];
			int l = value.read(chars);
			// read returns -1 only at end of input; any other count, including 0, is written as
			// is.
			if (l<0) break;
			writer.write(chars,0,l);
		}
	}

	private static void setBStream(AbstractCacheField field, CacheObject object, InputStream valueStream) throws CacheException, IOException {
		OutputStream cacheStream = field.getBStream(object);
		byte[] bytes = new byte[BYTE_STREAM_BUFFER_LEN];
		while (true) {
			int l = valueStream.read(bytes);
			if (l<0) break;
			cacheStream.write(bytes,0,l);
		}
	}

	public static Object copyStream(Object streamValue,Object cacheStream) throws CacheException, IOException, ClassNotFoundException {
		// Wrapping the stored stream objects means the checks below deal only with java.io types.
		if (streamValue instanceof CharacterStream) {
			streamValue = new CacheReader((CharacterStream)streamValue);
		} else if (streamValue instanceof BinaryStream) {
			streamValue = new CacheInputStream((BinaryStream)streamValue);
		}
		if (streamValue instanceof InputStream) {
			if (cacheStream instanceof OutputStream) {
				readStreamToAnotherStream((InputStream)streamValue,(OutputStream)cacheStream);
				return null;
			}
			if (cacheStream instanceof Class) {
				Class c = (Class)cacheStream;
				InputStream is = (InputStream)streamValue;
				// isAssignableFrom accepts byte[] or any supertype, so Object.class matches here
				// and yields raw bytes, not a deserialized object.
				if (c.isAssignableFrom(byte[].class)) {
					return readStreamToByteArray(is);
				} else if (c.isAssignableFrom(String.class)) {
					byte[] bytes = readStreamToByteArray(is);
					// Decodes with the platform default charset.
					return new String(bytes);
				} else {
					// Any other Class deserializes one object, and the result is not checked
					// against c.
					ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(is));
					Object value = ois.readObject();
					ois.close();
					return value;
				}
			}
			throw new SystemError("Unknown type: "+cacheStream.getClass().getName());
		}
		if (streamValue instanceof Reader) {
			if (cacheStream instanceof Writer) {
				readStreamToAnotherStream((Reader)streamValue,(Writer)cacheStream);
				return null;
			}
			if (cacheStream instanceof Class) {
				Class c = (Class)cacheStream;
				String s = readStreamToCharArray((Reader)streamValue);
				if (c.isAssignableFrom(byte[].class)) {
					// Encodes with the platform default charset.
					return s.getBytes();
				} else if (c.isAssignableFrom(char[].class)) {
					return s.toCharArray();
				} else if (c.isAssignableFrom(String.class)) {
					return s;
				}
				// Reached for a Class that is not byte[], char[], String or one of their
				// supertypes, e.g. Integer.class.
				throw new CacheException("Do not know how to set stream.");
			}
			throw new SystemError("Unknown type: "+cacheStream.getClass().getName());
		}
		throw new SystemError("Unknown type: "+streamValue.getClass().getName());
	}

	public static byte[] readStreamToByteArray(InputStream is) throws CacheException {
		try {
			ByteArrayOutputStream readyArray = new ByteArrayOutputStream();
			byte[] bytes = new byte[BYTE_STREAM_BUFFER_LEN];
			int l = 0;
			while ((l = is.read(bytes)) >= 0) {
				readyArray.write(bytes, 0, l);
			}
			return readyArray.toByteArray();
		} catch (IOException e) {
			throw new CacheException(e, "Failed to read stream.");
		}
	}
	
	public static String readStreamToCharArray(Reader is) throws CacheException {
		try {
			StringBuffer sb = new StringBuffer();
			char[] chars = new char[CHAR_STREAM_BUFFER_LEN];
			// The loop runs only while ready() is true, so it stops as soon as the reader reports
			// no characters immediately available, not only at end of stream.
			while (is.ready()) {
				int l = is.read(chars);
				if (l<0) break;
				sb.append(chars,0,l);
			}
			return sb.toString();
		} catch (IOException e) {
			throw new CacheException(e, "Failed to read stream.");
		}
	}

	public static void readStreamToAnotherStream(InputStream is,OutputStream os) throws CacheException {
		try {
			// Copies only while available() reports bytes that can be read without blocking.
			while (is.available()>0) {
				// The lock is taken per chunk, so each read and write pair on the shared buffer is
				// atomic, and concurrent copies take turns chunk by chunk.
				synchronized (BYTE_STREAM_BUFFER) {
					int l = is.read(BYTE_STREAM_BUFFER);
					if (l<0) break;
					os.write(BYTE_STREAM_BUFFER,0,l);
				}
			}
		} catch (IOException e) {
			throw new CacheException(e, "Failed to read stream.");
		}
	}
	
	public static void readStreamToAnotherStream(Reader r,Writer w) throws CacheException {
		try {
			while (r.ready()) {
				// Same per-chunk locking as the byte copy, on the shared char buffer.
				synchronized (CHAR_STREAM_BUFFER) {
					int l = r.read(CHAR_STREAM_BUFFER);
					if (l<0) break;
					w.write(CHAR_STREAM_BUFFER,0,l);
				}
			}
		} catch (IOException e) {
			throw new CacheException(e, "Failed to read stream.");
		}
	}

	static Class class$(String c)  {
		try {
			return Class.forName(c);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}

	static Class byteArrayClass;
	static Class stringClass;
	static Class charArrayClass;

}
