package com.selberix.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * A Cache' implementation of object for inserting data into the large objects (CLOBs or BLOBs). 
 * The CLOB or BLOB is associated with a connection and is valid for the duration of the transaction.
 * Once the transaction is finished, the CLOB is no longer valid.<br><br>
 * The instances of this class are not created directly, but rather are constructed implicitly by
 * CacheClob or CacheBlob object when the <code>setAsciiStream()</code> or
 * <code>setBinaryStream</code> is called.
 * @see CacheClob
 * @see CacheBlob
 * 
 */

public class CacheOutputStream extends OutputStream {

    /**
     * The bytes are buffered, and streamPosition is where the next send lands in this stream.
     */
    private RealStream stream;
	private byte[] buffer = null;
	private int currentPosition=0;
	private int capacity;
	private long streamPosition;
	private boolean closed=false;

    public CacheOutputStream (RealStream stream, long pos)
	{

		this.stream = stream;
		this.streamPosition=pos;
	}

    public void write(byte[] b, int off, int len) throws java.io.IOException 
    {
        if (stream.closed || closed)
            throw(new java.io.IOException("This stream object is closed"));
		// The first write sizes the buffer to exactly len bytes.
		if (buffer==null)
		{
			capacity=len;
			buffer=new byte[capacity];
			System.arraycopy(b,off, buffer, 0, len);
			currentPosition=len;
		} else if (currentPosition+len >capacity)
		{
			// The buffer grows to the exact size needed, so each growing write copies the whole
			// buffer.
			capacity=currentPosition+len;
			byte newbuf[]=new byte[capacity];
			System.arraycopy(buffer,0, newbuf, 0, currentPosition);
			System.arraycopy(b, off, newbuf, currentPosition, len);
			buffer=newbuf;
			currentPosition=capacity;
		} else 	
		{
			System.arraycopy(b, off, buffer, currentPosition, len);
			currentPosition+=len;
		}
		// send the buffered data once it grows too large
		if (currentPosition>10000000){
			try {
				stream.sendBytes(streamPosition, buffer, 0, currentPosition);
				streamPosition+=currentPosition;
				currentPosition=0;
			} catch (SQLException e){ throw (new IOException(e.getMessage())); }
		}

    }

    public void write(int b) throws java.io.IOException 
    {
        byte[] b1 = new byte[1];
        b1[0] = (byte)b;
        write(b1,0,1);
    }

    public void close() throws java.io.IOException 
    {
		// Sends any pending bytes, then marks the stream closed.
		if (!closed && !stream.closed && buffer!=null && currentPosition>0)
			flush();
		closed=true;
    }

    public void flush() throws java.io.IOException 
    {
        if (stream.closed || closed)
            throw(new java.io.IOException("This stream object is closed"));
		try {
			// Neither position is advanced here, so a later flush sends the whole buffer again at
			// the same position.
			stream.sendBytes(streamPosition, buffer, 0, currentPosition);
			// The size is refreshed so the owner's length() sees the new data.
			stream.getStreamSize();
		} catch (SQLException e){ throw (new IOException(e.getMessage())); }
    }
}
