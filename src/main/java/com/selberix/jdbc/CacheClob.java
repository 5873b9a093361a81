package com.selberix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * A Cache' implementation of object for accessing and updating character large objects (CLOBs).
 * The CLOB is associated with a connection and is valid for the duration of the transaction.
 * Once the transaction is finished, the CLOB is invalid.<br><br>
 * The instances of this class are not created directly, but rather are constructed implicitly
 * when the <code>getClob()</code> function on a <code>ResultSet</code> object is called, or when
 * the <code>setClob()</code> function is called on a <code>PreparedStatement</code> or <code>CallableStatement</code>
 * object of any of the followings classes:
 * <ul>	<li>CacheResultSet</li>
 *	<li>CachePreparedStatement</li>
 *	<li>CacheCallableStatement</li>
 *	</ul>
 * 
 * @see CacheResultSet
 * @see CachePreparedStatement
 * @see CacheCallableStatement
 * 
 */
public class CacheClob extends RealStream implements java.sql.Clob
{

	
/** Creates new <code>CacheClob</code> instance.
 * @param con		a connection associated with this stream.
 * @param value		value of the stream.
 * @param pos		position of the stream.
 * @param type		type of the stream.
 * @param flags		flags
 * @exception SQLException
 */

	CacheClob(CacheConnection con, byte[] value, int pos, int type, int flags) throws SQLException {
		// The size is queried once when the object is built; length() only returns the stored
		// value, and setString and truncate query it again after changing the data.
		super(con, (String)null, value, pos, type, flags, 0);
		getStreamSize();
	}

	/**
	 * The OID-based form queries the size with getSize, while the handle-based forms use
	 * getStreamSize.
	 */
	CacheClob(CacheConnection con, String oid, int cursor, int type, int flags) throws SQLException {
		super(con, oid, (byte[])null, cursor, type, flags, 0);
		getSize();		
	}
	/**
	 * Type 0 and flags -1 match what CacheInputStream.init passes for a stream whose type is not
	 * 1.
	 */
	CacheClob(CacheConnection con, byte[] value, int pos) throws SQLException {					
		super(con, (String)null, value, pos, 0, -1, 0);						
		getStreamSize();
	}




/** Retrieves the number of characters in this <code>CLOB</code> object.
 */

	public long length() throws SQLException
	{
		// Every read path checks the closed flag first and fails with SQLState 08003.
		if (closed)  
			throw new SQLException("This stream object is closed", "08003");
		return  size;
	}

/** Returns a copy of the specified substring in this <code>CLOB</code> object. 
 * The substring begins at position pos and has up to length consecutive characters.
 * @param pos The first character of the substring to be extracted. 
 * The first character is at position 0.
 * @param len The number of consecutive characters to be copied.
 */	
	public synchronized String getSubString(long pos, int len)  throws SQLException
	{
		try{
			// The fetched bytes are decoded as UTF-8. Any failure, including an encoding error, is
			// rethrown with only the cause's message and no SQLState.
			return new String(getByteStream(pos, len), "UTF-8");}
		catch (Exception e)
		{
			throw new SQLException(e.getMessage());
		}
	}

/** Retrieves the CLOB designated by this Clob object as a 
 * stream of Unicode characters. 
 */
	public synchronized Reader getCharacterStream() throws SQLException
	{
		if (closed)  
		throw new SQLException("This stream object is closed", "08003");
		// An OID-backed CLOB is reopened by OID; otherwise the reader is built from the local
		// handle bytes.
		if (streamOID!= null)
			return new CacheReader(connection, streamOID, cursorNumber, sizeLimit, 0);
		else return new CacheReader(connection, (byte[])streamHandle, cursorNumber);
	}
/** Retrieves the CLOB value designated by this Clob object 
 * as a stream of characters in the default encoding of the server.
 */
	public synchronized InputStream getAsciiStream() throws java.sql.SQLException
	{
		if (closed)  
			throw new SQLException("This stream object is closed", "08003");
		if (streamOID!= null)
			return new CacheInputStream(connection, streamOID, cursorNumber, 0, sizeLimit, 0);
		else return new CacheInputStream(connection, (byte[])streamHandle, cursorNumber, 0);
	}
/** Retrieves the character position at which the specified Clob object pattern appears in this Clob object  
 * The search begins at position start.
 * @param pattern	 the substring for which to search
 * @param start	the position at which to begin searching; the first position is 0.	 
 */	
	public synchronized long position(String pattern, long start) throws SQLException
	{
		// The pattern is turned into UTF-8 bytes, matching the stored data, before the search.
		return getPosition(pattern.getBytes(java.nio.charset.Charset.forName("UTF-8")), start);
	}
/** Retrieves the character position at which the specified substring 
 * pattern begins within this Clob object  
 * The search begins at position start.
 * @param pattern	the substring for which to search
 * @param start	the position at which to begin searching; the first position is 0.	 
 */	
	public synchronized long position(Clob pattern, long start) throws SQLException
	{
		// The whole pattern CLOB is fetched from position 0, and its length is narrowed to int.
		return getPosition(pattern.getSubString(0,(int)pattern.length()).getBytes(java.nio.charset.Charset.forName("UTF-8")),start);
	}	
/** Writes the given Java String to the CLOB value that this Clob 
 * object designates at the position pos. 
 * @param pos		the position of the stream
 * @param value		the value of the stream
 */

	public int setString(long pos, String value) throws java.sql.SQLException
	{
			// A null value throws NullPointerException here, before anything is sent.
			return setString(pos, value, 0, value.length());
	}
/**
 * Writes len characters of str, starting at character offset, to the CLOB value that this Clob represents.
 * @param pos		the position of the stream
 * @param value		the value of the stream
 * @param offset	offset into str to start reading the characters to be written
 * @param len 		number of characters to be written
 */
	public int setString(long pos, String value, int offset, int len) throws java.sql.SQLException
	{
		// offset and len count characters; the text goes as UTF-8, as getSubString reads it.
		byte[] bytes;
		try {
			bytes = value.substring(offset, offset + len).getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new SQLException(e.getMessage());
		}
		int result = sendBytes(pos, bytes, 0, bytes.length);
		// Refresh the stored size so length() reflects the write.
		getStreamSize();
		return result;
	}

	/**
	 * Retrieves a stream to be used to write Ascii characters to the
	 *  CLOB value that this Clob designates. 
	 * @param pos		the position at which to start writing to the Clob value
	 */
	public  java.io.OutputStream setAsciiStream(long pos)  throws  java.sql.SQLException
	{
		// The returned stream buffers the data. Nothing reaches the CLOB until flush() or close(),
		// or until more than 10,000,000 bytes are pending.
		return new CacheOutputStream(this, pos);
	}
	/** 
	 * Retrieves a stream to be used to write a stream of characters to the
	 * CLOB value that this Clob designates.
	 * @param pos		the position at which to start writing to the Clob value
	 */
	public  Writer setCharacterStream(long pos)  throws  java.sql.SQLException
	{
		return new CacheWriter(this, pos);
	}
	/**
	 * Truncates the CLOB value that this Clob designates 
	 * to have len characters.
	 * @param len		the length, in characters, to which the CLOB value
	 * that this Clob designates should be truncated.
	 */
	public  void  truncate(long len)  throws  java.sql.SQLException
	{
		truncateStream(len);
		// The size is re-read so length() reports the truncated size.
		getStreamSize();
	}
/**
 * This method frees the Clob object and releases the resources that it holds.
 * Calling the method free on a Clob object to drop a reference to the resources 
 * that it holds. Subsequent calls to methods on the Clob will result in a 
 * SQLException being thrown.
 */
	public void free() throws java.sql.SQLException
	{
		try {
				close();
		} catch (Exception e)
		{
			// Close failures are reported under SQLState S1000.
			throw new SQLException("Error freeing clob " + e.getMessage(), "S1000");
		}
	}
/**
 * Returns a Reader object that contains a partial Clob value,
 * starting with the character specified by pos,
 * which is length characters in length.
 * @param pos		the offset to the first character of the partial value to be retrieved.
 * The first character in the Clob is at position 0.
 * @param len		the length in characters of the partial value to be retrieved.
 */
	public Reader getCharacterStream(long pos, long len) throws java.sql.SQLException
	{
		// The whole range is read into memory at once, and len is narrowed to int.
		return new CacheReader(getSubString(pos, (int)len));
	}	
	
	
}
