package com.selberix.cache.quick;

import com.selberix.cache.Dataholder;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheInputStream;
import com.selberix.objects.CacheOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is a private implementation of CacheCasObject - readable object.
 * Please note that this class is an extension of CacheCasObject created for the purpose of Quick connection.
 * It works with binary streamable objects.
 */

class QuickStreamObject extends QuickCacheObject  {


	/**
	 * Input stream.
	 *
	 */
	private InputStream mIS;

	/**
	 * Output stream.
	 *
	 */
	private ByteArrayOutputStream mOS;

	/**
	 * Output stream for this object.
	 *
	 */
	private QuickCacheOutputStream mOut = null;

	/**
	 * Input stream for this object.
	 *
	 */
	private QuickCacheInputStream mIn = null;

	/**
	 * Class constructor.
	 * @param is the inpul stream
	 * @param out the output stream
	 */
	public QuickStreamObject(TableBasedClass tableClass, InputStream is, ByteArrayOutputStream out) {
		super(tableClass);
		mIS = is;
		// There is no change flag here; whether the value is set elsewhere depends only on whether
		// getOut() was ever called.
		mOS = out;
	}



	/**
	 * Empty method - stream properties not supported
	 * @param name
	 * @param suppressError
	 * @return
	 */
	public Dataholder getProperty(String name, boolean suppressError) throws CacheException {
		return null;
	}

	/**
	 * Empty method - stream properties not supported
	 * @param name Property name
	 * @param value Dataholder
	 */
	public void setProperty(String name, Dataholder value) throws CacheException {
	}

	/**
	  * Creates an object of the type appropriate for this
	  * object.	Subclasses should override this to return the
	  * correct type.
	  *
	  * @return	Java object for this
	  * @see	CacheTypes
	  */
	public Object newJavaInstance() throws CacheException {
		// The Java instance is the lazily created input stream, shared with getIn().
		return getIn();
	}

	/**
	  * Creates an object of the type appropriate for this
	  * object.	Subclasses should override this to return the
	  * correct type.
	  *
	  * @param noopen a boolean
	  * @return	Java object for this
	  * @see	CacheTypes
	  */
	public Object newJavaInstance(boolean noopen) throws CacheException {
	   return newJavaInstance();
	}

	/**
	 * Stub which is not used - objects a never saved
	 * @param refresh
	 * @return
	 */
	public int save(boolean refresh) throws CacheException {
		return 0;
	}

	/**
	 * Getter method for the input stream.
	 * @return the CacheInputStream object
	 */
	public CacheInputStream getIn() throws CacheException {
		if(mIn == null)
			mIn = new QuickCacheInputStream();
		return mIn;
	}

	/**
	 * Getter method for the CacheOutputStream object.
	 * @return the CacheOutputStream object
	 */
	public CacheOutputStream getOut() throws CacheException {
		if(mOut == null)
			mOut = new QuickCacheOutputStream();
		return mOut;
	}

	/**
	 * Getter method for the input stream.
	 * @return the CacheInputStream object
	 */
	protected InputStream getInForSetting() throws CacheException {
		//If the stream was not opened there are no changes in the object
		//and there is no need to set the stream.
		if(mOut == null)
			return null;
		// The stream is handed out as soon as the output was requested, even if nothing was
		// written to it.
		return getIn();
	}

	/**
	 * Closes al streams if one open.
	 */

	protected void close() throws CacheException {
		// The input is closed before the output; an exception from the input skips closing the
		// output.
		try{
			if(mIn != null)
				mIn.close();
			if(mOut != null)
				mOut.close();
		 }catch(IOException e){throw new CacheException(e, "Failed to close streams." );}
	}


	/**
	 * This class emulates Cache output stream over linear memory array.
	 *
	 */
	class QuickCacheOutputStream  extends CacheOutputStream  {

		/**
		 * Constructor - empty.
		 * @throws CacheException
		 */
		public QuickCacheOutputStream() throws CacheException {
			super(null);
		}

		/**
		 * Discards everything written so far.
		 */
		public void rewind( ) throws CacheException {
			// The buffered bytes are cleared and any input built from them is discarded.
			mOS.reset();
			mIS = null; // triggers the input stream creation
		}

		/**
		 * @param b byte array
		 * @throws IOException
		 */
		public void write(byte b[]) throws IOException {
			mOS.write( b );
			mIS = null; // triggers the input stream creation
		}

		/**
		 * Empty method hides inherited one.
		 */
		public void close() throws IOException {}

		/**
		 * @throws IOException
		 */
		public void flush() throws IOException {
			mOS.flush();
		}
	}

	/**
	 * Private class which replicates the CacheInputStream object.
	 * Most of the methods implemented in super class.
	 */
	class QuickCacheInputStream extends CacheInputStream {

		/**
		 * Constructor - empty.
		 * @throws CacheException
		 */
		public QuickCacheInputStream() throws CacheException {
			super(null);
		}

		/**
		 * @param l int buffer length
		 * @return byte array
		 * @throws IOException
		 */
		public synchronized byte[] read(int l) throws IOException {
			byte b[] = new byte[ l ];
			check();
			// One call may return fewer than l bytes, or -1 at end of input.
			int size = mIS.read( b );
			// End of input and an empty read both give a zero-length array rather than null.
			if( size <= 0)
				return new byte[ 0 ];
			// When the buffer is full it is returned as is, without copying.
			if (size == l)
				return b;
			byte[] bb = new byte[ size ];
			System.arraycopy( b, 0, bb, 0, size);
			return bb;
		}

		/**
		 * @param b byte array
		 * @param off
		 * @param len
		 * @return int
		 * @throws IOException
		 */
		public int read(byte[] b, int off, int len) throws IOException {
			check();
			return mIS.read( b, off, len );
		}

		/**
		 * @throws IOException
		 */
			public int available() throws IOException {
			check();
			return mIS.available();
		}

		/**
		 *  @return boolean
		 */
		public boolean markSupported() {
			// With no input yet, the next operation builds a ByteArrayInputStream, which supports
			// mark.
			if( mIS == null)
				return true;
			return mIS.markSupported();
		}

		/**
		 * @throws IOException
		 */
		public synchronized void reset() throws IOException {
			// Nothing is rebuilt here: after a write or close the earlier mark is gone.
			if( mIS != null)
				mIS.reset();
			else
				throw new IOException("Either nothing was marked or write occured afterwards");
		}

		/**
		 * @param readlimit int
		 */
		public synchronized void mark(int readlimit) {
			// The input is built first so the mark refers to the written bytes.
			check();
			mIS.mark( readlimit );
		}

		/**
		 * @throws IOException
		 */
		public void close() throws IOException {
			//This will make stream to be resurrected from output by any reading operation.
			mIS = null;
		}

		/**
		 * Rewind is not supported.
		 */
		public void rewind( ) throws CacheException {
			throw new CacheException( "Operation is not supported with Light connection" );
		 }

		/**
		 * Seek is not supported.
		 * @param l
		 */
		public void seek( long l ) throws IOException  {
			throw new IOException( "Operation is not supported with Light connection" );
		}

		/**
		 * None supported
		 */
		public synchronized long tell( ){
			throw new RuntimeException ( "Operation is not supported with Light connection" );
		}

		/**
		 * This method creates input stream object out of the output one if it is a first reading operation.
		 */
		private void check(){
			// This takes a snapshot of the bytes written so far; write() and close() discard it so
			// the next read takes a fresh copy.
			if( mIS == null)
				mIS = new ByteArrayInputStream( mOS.toByteArray() );
		}
	}
}
