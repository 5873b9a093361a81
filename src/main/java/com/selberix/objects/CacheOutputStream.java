/*
 * Adapts a server binary stream to OutputStream: each nonempty write ends in one _write call with
 * a whole byte array, and a CacheException from the stream is rethrown as CacheIOException. close
 * flushes before it rewinds.
 */
package com.selberix.objects;

import com.selberix.classes.BinaryStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Writes a server binary stream; the twin of CacheWriter.
 */
public class CacheOutputStream extends OutputStream implements Serializable
{
	private BinaryStream mStream;

	public CacheOutputStream(BinaryStream stream)
	{
		mStream = stream;
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		if (b == null) {
			throw new NullPointerException();
		} else if ((off < 0) || (off > b.length) || (len < 0) ||
			 ((off + len) > b.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return;
		}
		// Copies the slice because the stream writes the whole array passed to it.
		byte[] sub = new byte[len];
		System.arraycopy(b, off, sub, 0, len);
		write(sub);
	}

	public void write(byte[] b) throws IOException
	{
		try {
			mStream._write(b);
		} catch (CacheException cEx) {
			throw new CacheIOException(cEx);
		}
	}

	public void write(int b) throws IOException
	{
		write(new byte[] {(byte) b});
	}

	public void flush() throws IOException
	{
		try {
			mStream._flush();
		} catch (CacheException cEx) {
			throw new CacheIOException(cEx);
		}
	}

	public void rewind() throws CacheException
	{
		mStream._rewind();
	}

	public void close() throws IOException
	{
		// If flush throws, the exception leaves close before rewind runs, so the stream is not
		// rewound.
		flush();
		try {
			rewind();
		} catch (CacheException cEx) {
			throw new CacheIOException(cEx);
		}
	}
}
