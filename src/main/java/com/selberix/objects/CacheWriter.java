/*
 * Adapts a CharacterStream to a java.io.Writer. Every write path ends in write(char[]). That
 * method sends the characters through the database's character-stream transfer, or as a string via
 * _write, depending on a capability check that is made once and then cached. close flushes and
 * then rewinds the stream.
 */
package com.selberix.objects;

import com.selberix.cache.jbind.JBindDatabase;
import com.selberix.classes.CharacterStream;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;

public class CacheWriter extends Writer implements Serializable
{
	private CharacterStream mStream;
	/**
	 * Null until the first check; after that it holds the cached result of
	 * Streams.isStreamIOSupported.
	 */
	private Boolean mStreamIOSupported = null;
	
	public CacheWriter(CharacterStream stream)
	{
		mStream = stream;
	}
	
	public void write(char[] cbuf, int off, int len) throws IOException
	{
		if(cbuf == null)
		{
			throw new NullPointerException();
		}
		else if((off < 0) || (off > cbuf.length) || (len < 0) ||
			 ((off + len) > cbuf.length) || ((off + len) < 0))
		{
			throw new IndexOutOfBoundsException();
		}
		else if(len == 0)
		{
			return;
		}
		
		// Copies only the requested slice, so the array overload sends exactly len characters; for
		// example, off 2 and len 3 copies cbuf[2] through cbuf[4].
		char[] cSubArray = new char[len];
		System.arraycopy(cbuf,off,cSubArray,0,len);
		write(cSubArray);
	}
	
	public void write(char[] cbuf) throws IOException
	{
		try
		{
			if (isStreamIOSupported()) {
				String oref = Streams.getOref(mStream);
				((JBindDatabase)mStream.getDatabase()).sendCharacterStream(oref, new CharArrayReader(cbuf), cbuf.length);
			} else {
				mStream._write(new String(cbuf));
			}	
		}
		catch(CacheException cEx)
		{
			throw new CacheIOException(cEx);
		}
	}

	private boolean isStreamIOSupported() throws IOException {
		if (mStreamIOSupported == null) {
			if (mStream == null) {
				// A null stream returns false without caching anything, so the check runs again on
				// later calls.
				return false;
			}
			mStreamIOSupported = Streams.isStreamIOSupported(mStream);
		}
		return mStreamIOSupported;
	}

	public void write(int c) throws IOException
	{
		char[] cbuf = { (char) c };
		write(cbuf);
	}
	
	public void flush() throws IOException
	{
		try
		{
			mStream._flush();
		}
		catch(CacheException cEx)
		{
			throw new CacheIOException(cEx);
		}
	}
	
	public void rewind() throws CacheException
	{
		mStream._rewind();
	}

	public void close() throws IOException
	{
		// Pending data is flushed before the stream is rewound.
		flush();
		try
		{
			rewind();
		}	
		catch(CacheException cEx)
		{
			throw new IOException(cEx.toString());
		}
	}
	
}
