/*
 * Stream helpers: resolving a registered object's reference string, reporting every failure as an
 * IOException, and checking the server's object version before stream IO.
 */
package com.selberix.objects;

import com.selberix.classes.RegisteredObject;

import java.io.IOException;

class Streams {
	
	public static String getOref(RegisteredObject ro) throws IOException {
		String oref;
		if (ro != null)
			try {
				oref=ro.getZRef().toString();
			} catch (ObjectClosedException e) {
			throw new IOException("Stream is closed: "+e.getMessage());
		} catch (CacheException e) {
			throw new CacheIOException(e);
		}
		else throw new IOException("Stream is closed");
		return oref;
	}

	/** Checks the server's object version to decide whether stream IO is supported
	 * */
	public static Boolean isStreamIOSupported(RegisteredObject streamObject) throws IOException {
		// Requires major 5 or above and either minor 1 or above or build 2009 or above: version
		// 5.0 build 2009 passes, 5.0 build 2008 does not.
		ObjectServerInfo serverInfo = streamObject.getDatabase().getServerInfo();
		if (serverInfo.getMajorObjectVersion() >= 5 &&
				(serverInfo.getMinorObjectVersion() >= 1 || serverInfo.getMajorObjectBuildNumber() >= 2009))
			return true;
		else
			return false;
	}

}
