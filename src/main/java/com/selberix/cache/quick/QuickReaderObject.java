package com.selberix.cache.quick;

import com.selberix.cache.Dataholder;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheReader;
import com.selberix.objects.CacheWriter;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;

/**
 * This class is a private implementation of CacheCasObject - readable object.
 * Please note that this class is an extension of CacheCasObject created for the purpose of Quick connection.
 * It works with character characterStreamable objects (Reader).
 */

class QuickReaderObject extends QuickCacheObject {

	/**
	 * Input stream.
	 *
	 */
	private Reader mIS;

	/**
	 * Output stream.
	 *
	 */
	private CharArrayWriter mOS;

	/**
	 * Writer for this object.
	 *
	 */
	private QuickCacheWriter mOut = null;

	/**
	 * Reader for this object.
	 *
	 */
	private QuickCacheReader mIn = null;

	/**
	 * Number of characters read so far, or -1 if nothing has been read yet.
	 *
	 */
	private long mNumeberOfReadChars;

	/**
	 * True until a write changes the content.
	 *
	 */
	private boolean mUnchanged;

	/**
	 * Class constructor.
	 * @param tableClass class insctance
	 * @param is the inpul stream
	 * @param os the output stream
	 */
	public QuickReaderObject(TableBasedClass tableClass, Reader is, CharArrayWriter os) {
		super(tableClass);
		mIS = is;
		mOS = os;
		// -1 means nothing has been read yet, so the first read sets the count instead of adding
		// to it, and write() can tell "never read" apart from "read zero characters".
		mNumeberOfReadChars = -1;
		// getInForSetting() returns null while this stays true, so an untouched value is not
		// copied into another object.
		mUnchanged = true;
	}

	/**
	 * NOP - Quick object does not have propertyes.
	 * @param name
	 * @param suppressError
	 * @return
	 */
	public Dataholder getProperty(String name, boolean suppressError) {
		return null;
	}

    /**
     * NOP method
     * @param name   String
     * @param value   Dataholder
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
		// The Java instance is the lazily created reader, so repeated calls return the same reader
		// object.
		return getIn();
	}
	
	/**
	  * Creates an object of the type appropriate for this
	  * object.	Subclasses should override this to return the
	  * correct type.
	  *
	  * @param b a boolean
	  * @return	Java object for this
	  * @see	CacheTypes
	  */
	public Object newJavaInstance(boolean b) throws CacheException {
	   return newJavaInstance();
	}
  
    /**
     * NOP method
     * @param refresh   boolean
     * @return
     */
	public int save(boolean refresh) throws CacheException {
		return 0;
	}

	/**
	 * Getter method for the character characterStreamable object.
	 * Creates the reader on first call.
	 * @return CacheReader
	 */

	public CacheReader getIn() throws CacheException {
		// Created once and reused, so its state is shared by every caller of getIn() and
		// newJavaInstance().
		if( mIn == null)
			mIn = new QuickCacheReader();
		return mIn;
	}

	/** Getter method for the writer object.
	 * Creates the writer on first call.
	 *
	 * @return the CacheWriter object
	 */
	public CacheWriter getOut() throws CacheException {
		if( mOut == null)
			mOut = new QuickCacheWriter();
		return mOut;
	}

	/**
	 * Nulls the input stream properly.
	 */
	private void nullifyInput( ) throws IOException {
		// The input is closed before it is dropped; a later read then rebuilds it from the written
		// characters.
		if(  mIS != null )
				mIS.close();
		mIS = null;
	}

	/**
	 * Private routine. Picks up set value to set into another object.
	 * @return Reader
	 */
	protected Reader getInForSetting( ) throws CacheException {
		//if the value was not changed we do not set it.
		if( mUnchanged )
			return null;
		// The content has changed only after a write, so only then is the reader handed out.
		return getIn();
	}

	/**
	 * Closes all streams if one open.
	 */

	protected void close() throws CacheException {

		// The reader is closed before the writer; if closing the reader throws, the writer is left
		// open.
		try {
			if( mIn != null)
				mIn.close();
			if( mOut != null)
				mOut.close();
		} catch ( IOException e ) {
			throw new CacheException( e, "Failed to close streams." );
		}
	}

    /**
     * Closes all streams.
     * @throws Throwable   e
     */
	protected void finalize() throws Throwable {
		// Streams are closed before the superclass finalizer runs.
		close( );
		super.finalize();
	}

	/**
	 * This class emulates Cache output stream over linear memory array.
	 *
	 */
	class QuickCacheWriter extends CacheWriter {

		/**
		 * Constructor
		 */
		public QuickCacheWriter() {
			super(null);
		}

		/**
		 * Discards everything written so far.
		 */
		public void rewind( ) throws CacheException {
			// The buffered characters are cleared and any input built from them is discarded.
			mOS.reset();
			mIS = null;
		 }

        /**
         * Writes the characters and drops the current input.
         * @param arr   char[]
         * @throws IOException   e
         */
		public void write( char[] arr ) throws IOException {
			mOS.write( arr );
			// An empty write leaves the object unchanged only when the reads so far total exactly
			// 0. With -1 (nothing read yet), even an empty write marks it changed.
			if ( arr.length != 0 || mNumeberOfReadChars != 0)
				mUnchanged = false;
			// Dropping the input makes the next read start from the beginning of everything
			// written, not from the old input position.
			nullifyInput( );
		}

        /**
         * Writes the characters and drops the current input.
         * @param arr   char[]
         * @param off   int
         * @param len   int
         * @throws IOException   e
         */
		public void write( char[] arr, int off, int len ) throws IOException {
			mOS.write( arr, off, len );
			// This uses the same rule as the one-argument write, based on the whole array length.
			if ( arr.length != 0 || mNumeberOfReadChars != 0)
				mUnchanged = false;
			nullifyInput( );
		}

        /**
         * Closes the output stream.
         * @throws IOException   e
         */
		public void close() throws IOException {
			if( mOS != null)
				mOS.close();
		}

        /**
         * Flushes the output stream.
         * @throws IOException   e
         */
		public void flush() throws IOException {
			mOS.flush();
		}
	}

	/**
	 * This class emulates Cache input stream over linear memory array.
	 *
	 */
	class QuickCacheReader extends CacheReader {

		/**
		 * Constructor.
		 */
		public QuickCacheReader(){
			super(null);
		}

		/**
		 * Reads up to len characters and forms a string.
		 * @param len  - number of characters to read.
		 * @return String.
		 */
		public synchronized String read( int len ) throws IOException {
			// len must not be negative, or the array allocation throws.
			char[] arr = new char[ len ];
			int r;
			check( );

			// One call may return fewer than len characters, or -1 at end of input.
			r = mIS.read( arr );
			if ( mNumeberOfReadChars < 0 )
				 mNumeberOfReadChars = r;
			else if ( r > 0 )
				mNumeberOfReadChars += r;

			// End of input and a zero-length read both give an empty string.
			return r>0 ? new String( arr, 0, r ) : "";
		}

        /**
         * Reads characters into a part of the array.
         * @param cbuf char[]
         * @param off  int
         * @param len  int
         * @throws IOException   e
         */
		public int read( char[] cbuf, int off, int len ) throws IOException {
			check( );

			int size = mIS.read( cbuf, off, len );
			if( mNumeberOfReadChars < 0 )
				mNumeberOfReadChars = size;
			else if( size > 0 )
				mNumeberOfReadChars += size;
			return size;
		}

        /**
         * Tells whether the input is ready to be read.
         * @throws IOException   e
         */
		public boolean ready( ) throws IOException {
			check( );
			return mIS.ready( );
		}

        /**
         * Tells whether mark is supported.
         * @return  boolean
         */
		public boolean markSupported( ) {
			// With no input yet, the next operation builds a CharArrayReader, which supports mark,
			// so true is reported.
			if( mIS == null )
				return true;
			return mIS.markSupported( );
		}

        /**
         * Resets the input to the last mark.
         * @throws IOException   e
         */
		public synchronized void reset( ) throws IOException {
			// This does not rebuild the input: after a write or close there is no mark left to
			// return to.
			if( mIS != null )
				mIS.reset( );
			else
				throw new IOException( "Either nothing was marked or write occured afterwards" );
		}

        /**
         * Marks the current position of the input.
         * @param limit  int
         * @throws IOException   e
         */
		public synchronized void mark( int limit ) throws IOException {
			// The input is built first so the mark refers to the written content.
			check( );
			mIS.mark( limit );
		}

        /**
         * Closes and drops the input.
         * @throws IOException   e
         */
		public void close( ) throws IOException {
			nullifyInput( );
		}

		/**
		 * Rewind is not supported.
		 */
		public void rewind( ) throws CacheException {
			// Only forward reading is supported over this in-memory buffer.
			throw new CacheException( "Operation is not supported with Light connection" );
		}

        /**
         * Seek is not supported.
         * @param l   long
         * @throws IOException   e
         */
		public void seek( long l ) throws IOException  {
			throw new IOException( "Operation is not supported with Light connection" );
		}

        /**
         * None supported
         * @return long
         */
		public synchronized long tell( ) {
			throw new RuntimeException ( "Operation is not supported with Light connection" );
		}

    /**
     * Creates the input out of the written characters if there is none.
     */
		private void check( ) {
			// This takes a snapshot of the written characters; a later write discards it, so the
			// next read takes a fresh copy.
			if( mIS == null )
				mIS = new CharArrayReader( mOS.toCharArray() );
		}
	}
}
