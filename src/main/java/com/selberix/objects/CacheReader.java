/*
 * Adapts a CharacterStream to a java.io.Reader and tracks how many characters were consumed in
 * mCurPos. Mark and reset are built on seek. A forward seek reads and discards characters. A
 * backward seek rewinds the stream to its start and then skips forward again. The remaining length
 * is the stream size minus mCurPos, and each read is capped to that length. A CacheException from
 * the stream is rethrown as a CacheIOException, except in close.
 */
package com.selberix.objects;

import com.selberix.classes.CharacterStream;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;

public class CacheReader extends Reader implements Serializable
{
	//Max length per read
	private static final int MAX_READ_LEN = 32000;
	private CharacterStream mStream;
	/**
	 * Starts at -1, so reset with no mark calls seek(-1), which rewinds to the start and skips
	 * nothing because skip only loops while n > 0.
	 */
	private long mMark;
	private long mCurPos;


	public CacheReader(CharacterStream stream)
	{
		mStream = stream;
		mMark = -1;
		mCurPos = 0;
	}

	public int read(char[] cbuf, int off, int len) throws IOException
	{
		if (cbuf == null) {
			throw new NullPointerException();
		} else if ((off < 0) || (off > cbuf.length) || (len < 0) ||
			 ((off + len) > cbuf.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return 0;
		}
		String str = read(len);
		if(str == null) return -1;
		int strLen = str.length();
		// An empty string means read(len) capped the length to 0 because no data remains, so it is
		// reported as end of stream.
		if(strLen == 0) return -1;
		str.getChars(0,strLen,cbuf,off);

		return strLen;
	}

	public int read() throws IOException
	{
		String data = read(1);
		return (data == null || data.length() != 1)?
			-1 : (int) data.charAt(0);
	}

	public void rewind() throws CacheException
	{
		mStream._rewind();
		mCurPos = 0;
	}

	//Tell & seek methods for mark/reset support
	synchronized public long tell()
	{
		return mCurPos;
	}

	public boolean markSupported()
	{
		return true;
	}

	public synchronized void mark(int readAheadLimit) throws IOException
	{
		mMark = mCurPos;
	}

	public synchronized void reset() throws IOException
	{
		seek(mMark);
	}

	synchronized public void seek(long pos) throws IOException
	{
		if(pos > mCurPos)
		{
			skip(pos - mCurPos);
		}
		else if(pos < mCurPos)
		{
			try
			{
				rewind();
			}
			catch(CacheException cEx)
			{
				throw new CacheIOException(cEx);
			}
			// rewind has set mCurPos to 0, so skipping pos characters lands exactly on the target
			// position.
			skip(pos);
		}
	}

	public long skip(long n) throws IOException
	{
		long skipLen = 0;
		while( n > 0 )
		{
			// Reads in chunks of at most MAX_READ_LEN; for example, n = 70000 reads 32000, then
			// 32000, then 6000.
			int chunkLen = (n > MAX_READ_LEN)? MAX_READ_LEN: (int)n;
			String str = read(chunkLen);
			if(str == null) break;
			int len = str.length();
			skipLen += len;
			n -= len;
			// A short chunk means the data ran out before n characters were skipped.
			if(len < chunkLen) break;
		}
		return skipLen;
	}


	synchronized public String read(int len) throws IOException
	{
		try
		{
			int size = getSize();
			// For example, a size of 100 with mCurPos at 90 caps a request of 50 to 10.
			if(len > size) len = size;
			if(len == 0) return "";
			IntegerHolder lenHolder = new IntegerHolder(new Integer(len));
			String str = mStream._read(lenHolder); // Read returns actual length of data read,
			int readLen = lenHolder.value;			 // or -1 as end of stream reached
			if(readLen <= 0) return null; 			 //EOF

			// The position advances before the consistency check, so a thrown IOException leaves
			// mCurPos past the data that was read.
			mCurPos += readLen;
			// A reported length of 1 with empty data is accepted as well
			if( readLen == 1 && str.length() == 0 ||
				readLen == str.length() )
			  return str; 	// Successful read
			// Cache stream is not consistent
			throw new IOException("Inconsistent data reading " +
			" Cache Stream: " + readLen  + "/" +str.length());
		}
		catch(CacheException cEx)
		{
			throw new CacheIOException(cEx);
		}
	}

	public boolean ready() throws IOException
	{
		try
		{
			return getSize() > 0;
		}
		catch(CacheException cEx)
		{
			throw new CacheIOException(cEx);
		}
	}

	public void close() throws IOException
	{
		try
		{
			// Closing only rewinds the stream and resets mCurPos to 0.
			rewind();
		}
		catch(CacheException cEx)
		{
			throw new IOException(cEx.toString());
		}
	}

	private int getSize() throws CacheException
	{
		return mStream._sizeGet().intValue() - (int)mCurPos;
	}
}
