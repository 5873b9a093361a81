package com.selberix.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * A Cache' implementation of object for accessing and updating binary large objects (BLOBs),
 * the binary twin of CacheClob. The BLOB is associated with a connection and is valid for the
 * duration of the transaction. Once the transaction is finished, the BLOB is invalid.<br><br>
 * The instances of this class are not created directly, but rather are constructed implicitly
 * when the <code>getBlob()</code> function on a <code>ResultSet</code> object is called, or when
 * <code>createBlob()</code> is called on a <code>Connection</code>.
 *
 * @see CacheClob
 * @see CacheResultSet
 * @see CacheConnection
 */
public class CacheBlob extends RealStream implements java.sql.Blob
{

/** A BLOB column's value: the server stream named by its OID.
 * @param con		a connection associated with this stream.
 * @param oid		OID of the stream.
 * @param cursor	column of the stream.
 * @exception SQLException
 */
	CacheBlob(CacheConnection con, String oid, int cursor) throws SQLException {
		super(con, oid, (byte[])null, cursor, 0, -1, 0);
		getSize();
	}

/** A BLOB named by its handle; without one the server creates a new, empty stream.
 * @param con		a connection associated with this stream.
 * @param value		handle of the stream.
 * @param pos		position of the stream.
 * @exception SQLException
 */
	CacheBlob(CacheConnection con, byte[] value, int pos) throws SQLException {
		super(con, (String)null, value, pos, 0, -1, 0);
		getStreamSize();
	}

/** Retrieves the number of bytes in this <code>BLOB</code> object.
 */
	public long length() throws SQLException
	{
		if (closed)
			throw new SQLException("This stream object is closed", "08003");
		return size;
	}

/** Returns up to len consecutive bytes of this <code>BLOB</code> object, starting at pos.
 * @param pos	The first byte to be extracted. The first byte is at position 0.
 * @param len	The number of consecutive bytes to be copied.
 */
	public synchronized byte[] getBytes(long pos, int len) throws SQLException
	{
		return getByteStream(pos, len);
	}

/** Retrieves the BLOB designated by this Blob object as a stream.
 */
	public synchronized InputStream getBinaryStream() throws SQLException
	{
		if (closed)
			throw new SQLException("This stream object is closed", "08003");
		if (streamOID != null)
			return new CacheInputStream(connection, streamOID, cursorNumber, 0, sizeLimit, 0);
		else return new CacheInputStream(connection, (byte[])streamHandle, cursorNumber, 0);
	}

/** Returns a stream of len bytes of the BLOB, starting with the byte at pos.
 * @param pos	the first byte of the partial value; the first byte is at position 0.
 * @param len	the number of bytes of the partial value.
 */
	public InputStream getBinaryStream(long pos, long len) throws SQLException
	{
		return new ByteArrayInputStream(getBytes(pos, (int)len));
	}

/** Retrieves the byte position at which pattern begins in this Blob object, -1 when absent.
 * @param pattern	the bytes for which to search
 * @param start	the position at which to begin searching; the first position is 0.
 */
	public synchronized long position(byte[] pattern, long start) throws SQLException
	{
		return getPosition(pattern, start);
	}

/** Retrieves the byte position at which the bytes of the Blob pattern begin in this Blob object.
 * @param pattern	the Blob whose bytes are searched for
 * @param start	the position at which to begin searching; the first position is 0.
 */
	public synchronized long position(Blob pattern, long start) throws SQLException
	{
		return getPosition(pattern.getBytes(0, (int)pattern.length()), start);
	}

/** Writes the given bytes to the BLOB value at the position pos.
 * @param pos		the position in the stream
 * @param bytes		the bytes to be written
 */
	public int setBytes(long pos, byte[] bytes) throws SQLException
	{
		return setBytes(pos, bytes, 0, bytes.length);
	}

/** Writes len bytes of bytes, starting at offset, to the BLOB value at the position pos.
 * @param pos		the position in the stream
 * @param bytes		the bytes to be written
 * @param offset	offset into bytes of the first byte to be written
 * @param len		number of bytes to be written
 */
	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
	{
		int result = sendBytes(pos, bytes, offset, len);
		// Refresh the stored size so length() reflects the write.
		getStreamSize();
		return result;
	}

/** Retrieves a stream to write to the BLOB value, starting at position pos. The bytes reach the
 * BLOB on flush().
 * @param pos		the position at which to start writing
 */
	public OutputStream setBinaryStream(long pos) throws SQLException
	{
		return new CacheOutputStream(this, pos);
	}

/** Truncates the BLOB value to len bytes.
 * @param len		the length, in bytes, to which the BLOB value is truncated.
 */
	public void truncate(long len) throws SQLException
	{
		truncateStream(len);
		getStreamSize();
	}

/** Frees the Blob object; later calls on it throw SQLException.
 */
	public void free() throws SQLException
	{
		try {
			close();
		} catch (Exception e)
		{
			throw new SQLException("Error freeing blob " + e.getMessage(), "S1000");
		}
	}
}
