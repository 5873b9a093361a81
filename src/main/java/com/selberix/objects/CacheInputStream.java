package com.selberix.objects;

import com.selberix.classes.BinaryStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Reads a server binary stream. Keeps its own byte position in mCurPos; mark and reset are built
 * on that position by rewinding and reading forward, as CacheReader does.
 */
public class CacheInputStream extends InputStream implements Serializable
{
	//Max length per read
	private static final int MAX_READ_LEN = 32000;
	private BinaryStream mStream;
	private long mMark;
	private long mCurPos;

	public CacheInputStream(BinaryStream stream)
	{
		mStream = stream;
		mMark = -1;
		mCurPos = 0;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		if (b == null) {
			throw new NullPointerException();
		} else if ((off < 0) || (off > b.length) || (len < 0) ||
			 ((off + len) > b.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return 0;
		}
		byte[] data = read(len);
		if (data.length == 0) return -1;
		System.arraycopy(data, 0, b, off, data.length);
		return data.length;
	}

	public int read() throws IOException
	{
		byte[] data = read(1);
		return data.length != 1 ? -1 : data[0] & 0xFF;
	}

	public void rewind() throws CacheException
	{
		mStream._rewind();
		mCurPos = 0;
	}

	synchronized public long tell()
	{
		return mCurPos;
	}

	public boolean markSupported()
	{
		return true;
	}

	public synchronized void mark(int readlimit)
	{
		mMark = mCurPos;
	}

	public synchronized void reset() throws IOException
	{
		seek(mMark);
	}

	/**
	 * Moving backward rewinds to position 0 and then reads forward pos bytes.
	 */
	synchronized public void seek(long pos) throws IOException
	{
		if (pos > mCurPos) {
			skip(pos - mCurPos);
		} else if (pos < mCurPos) {
			try {
				rewind();
			} catch (CacheException cEx) {
				throw new CacheIOException(cEx);
			}
			skip(pos);
		}
	}

	public long skip(long n) throws IOException
	{
		long skipLen = 0;
		while (n > 0) {
			int chunkLen = (n > MAX_READ_LEN) ? MAX_READ_LEN : (int) n;
			int len = read(chunkLen).length;
			skipLen += len;
			n -= len;
			if (len < chunkLen) break;
		}
		return skipLen;
	}

	/**
	 * Reads up to len bytes, capped at the bytes left; an empty array at the end of the stream.
	 */
	public synchronized byte[] read(int len) throws IOException
	{
		try {
			int size = getSize();
			if (len > size) len = size;
			if (len <= 0) return new byte[0];
			IntegerHolder lenHolder = new IntegerHolder(new Integer(len));
			byte[] data = mStream._read(lenHolder); // the actual length read, or -1 at the end
			int readLen = lenHolder.value.intValue();
			if (readLen <= 0 || data == null) return new byte[0];
			mCurPos += readLen;
			if (readLen == data.length) return data;
			throw new IOException("Inconsistent data reading Cache Stream: " + readLen + "/" + data.length);
		} catch (CacheException cEx) {
			throw new CacheIOException(cEx);
		}
	}

	public int available() throws IOException
	{
		try {
			return getSize();
		} catch (CacheException cEx) {
			throw new CacheIOException(cEx);
		}
	}

	public void close() throws IOException
	{
		try {
			rewind();
		} catch (CacheException cEx) {
			throw new CacheIOException(cEx);
		}
	}

	private int getSize() throws CacheException
	{
		// Bytes left are the stream size minus the current position.
		return mStream._sizeGet().intValue() - (int) mCurPos;
	}
}
