package com.selberix.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;

/**
 * A Cache' implementation of object for accessing and updating
 * character large objects (CLOBs) and binary large objects (BLOBs).
 * The CLOB or BLOB is associated with a connection and is valid for the duration of the transaction.
 * Once the transaction is finished, the CLOB or BLOB is no longer valid.<br><br>
 * The instances of this class are not created directly, but rather are constructed implicitly by
 * CacheResultSet object when the getAsciiStream or getBinaryStream functions are called, or when
 * the setAsciiStream or setBinaryStream function is called on a CachePreparedStatement or CacheCallableStatement
 * object, or on a CacheClob or CacheBlob object.
 * @see CacheClob
 * @see CacheBlob
 * @see CachePreparedStatement
 * @see CacheCallableStatement
 * 
 */

public class CacheInputStream extends InputStream {

    /**
     * The data source for reads: a RealStream for server-held data, or a FakeStream for data held
     * locally.
     */
    private Stream		stream = null;

    /** Stream OID created internally.
     * @param con		connection for which stream is created
     * @param value		"global" descriptor if exists
     * @param cursor		reference to cursor
     * @param type		stream type
     * @param size		size of underlying stream
     * @param flags		flags
     * @exception 
     */
    CacheInputStream(CacheConnection con, byte[] value, int cursor, int type, int size, int flags) throws SQLException {
        // The size is queried right away.
        stream = new RealStream(con, (String)null, value, cursor, type, size, flags);
        ((RealStream)stream).getStreamSize();
    }
    /** Stream that is returned as result of CallableStatement.
     * @param con		connection for which stream is created
     * @param value		"global" descriptor if exists
     * @param cursor		reference to cursor
     * @param type		stream type; 1 selects a character stream
     * @exception 
     */
    CacheInputStream(CacheConnection con, byte[] value, int cursor, int type) throws SQLException {
        init(con, value, cursor, type);
    }
    /** Stream used to pass parameter to CallableStatement.
     * @param con		connection for which stream is created
     * @param value		"global" descriptor if exists
     * @param flags     flags of the stream
     * @exception 
     */
    public CacheInputStream(CacheConnection con, byte[] value, int flags) throws SQLException {
        // The flags argument is passed as the init type, so 1 selects a character stream.
        init(con, value, 0, flags);
    }

    /** Stream backed by data held locally.
     * @param value		"global" descriptor if exists
     * @param cursor		reference to cursor
     * @param type		stream type
     * @param size		size of the stream
     * @exception 
     */
    CacheInputStream(byte[] value, int cursor, int type, int size) throws SQLException {
        stream = new FakeStream(value, cursor, type, size);
    }


    private void init(CacheConnection con, byte[] value, int cursor, int type) throws SQLException {
        // Type 1 opens a character stream. Any other value opens the stream with type 0 and flags
        // -1.
        if (type == 1)
            stream = new RealStream(con, (String)null, value, cursor, 1, -4, 0);
        else
            stream = new RealStream(con, (String)null, value, cursor, 0, -1, 0);
        ((RealStream)stream).getStreamSize();
    }

    /** Stream used to pass OID created internally.
     * @param con		connection for which stream is created
     * @param value		"global" descriptor if exists
     * @param cursor		reference to cursor
     * @param type		stream type
     * @param size		size of underlying stream
     * @param flags		flags
     * @exception 
     */
    CacheInputStream(CacheConnection con, String value, int cursor, int type, int size, int flags) throws SQLException {
        // OID-backed streams query their size with getSize instead of getStreamSize.
        stream = new RealStream(con, value, (byte[])null, cursor, type, size, flags);
        ((RealStream)stream).getSize();
    }


    /**
     * Returns an estimate of the number of bytes that can be read
     * (or skipped over) from this input stream without blocking by the
     * next caller of a method for this input stream.  The next caller might
     * be the same thread or another thread.
     *
     * @return  an estimate of the number of bytes that can be read (or skipped 
     *  over) from this input stream without blocking.
     * @exception  IOException  if an I/O error occurs.
     */
    public int available() throws java.io.IOException {
        return stream.available();
    }
    /**
     * Reads the next byte of data from the input stream.
     * 
     * @return  the next byte of data, or <code>-1</code> if the end of the
     *			stream is reached.
     * @exception  IOException if an I/O error occurs.
     */
    public int read() throws java.io.IOException {
        byte[] curr = new byte[1];
        // A return of 0 or -1 both count as end of stream for single-byte reads.
        if (read(curr,0,1) <= 0) return -1;
        // The mask keeps the result in 0..255, so a 0xFF byte is not mistaken for -1.
        return ((int)curr[0]) & 0xff;
    }
    /**
     * Reads up to len bytes of data from the contained
     * input stream into an array of bytes.
     *
     * @param  buffer   the buffer into which data is read.
     * @param  offset the start offset of the data.
     * @param  length the maximum number of bytes to read.
     * @return     the number of bytes read, or <code>-1</code> if the end of the
     *             stream is reached.
     * @exception  IOException  if an I/O error occurs.
     */

    public synchronized int read(byte buffer[], int offset, int length) throws java.io.IOException {
        int count = 0, ret;

        // A zero-length request returns 0 without touching the stream, as InputStream requires.
        if (length == 0) return 0;
        try {
            while (true) {
                // fetchStream may return fewer bytes than asked for, so the loop repeats until
                // length bytes are read or the stream ends.
                ret = stream.fetchStream(buffer,offset+count, length-count);
                if (ret < 0) {
                    // The end-of-stream value is returned only when nothing was read in this call.
                    // Otherwise the bytes gathered so far are returned.
                    if (count == 0) 
                        return ret;
                    else
                        break;
                }
                count += ret;
                if (count >= length) break;
            }
        } catch (Exception e) {
            throw(new IOException("Unable to read stream data: " + e.getMessage()));
        }
        return count;
    }
    /**
     * Closes this input stream and the underlying stream.
     *
     * @exception  IOException if an I/O error occurs.
     *
     */
    public void close() throws java.io.IOException {
        stream.close();
    }
    /**
     * Returns true if stream is null
     */
    boolean isNull() {
        return stream.isNull();
    }
    /**
     * Converts stream data as byte array to String
     */	
    final String toUnicodeString() throws SQLException {
        String str;
        try {
            // An empty stream yields "" without reading.
            if (stream.size == 0) return "";
            InputStreamReader rd = new InputStreamReader (this, "UTF-8");
            // UTF-8 never decodes to more chars than bytes, so a buffer of stream.size chars is
            // large enough. Reads repeat until the buffer is full or the stream ends.
            char[] buf = new char[stream.size];
            int n=0, r;
            while (n < buf.length && (r = rd.read (buf, n, buf.length - n)) > 0) n += r;
            str=new String(buf, 0, n);
        } catch (Exception e) { 
            throw(new SQLException("Error read stream data " + e.getMessage(), "S1000")); 
        }
        return str;
    }

    /**
     * Converts stream data as byte array to byte[] object
     */	
    final byte [] toByte() throws SQLException{
        try {
            byte value[] = new byte[stream.size];
            this.read(value, 0, stream.size);
            return value;
        } catch (Exception e) { throw(new SQLException("Error reading stream data", "S1000")); }
    }
}
