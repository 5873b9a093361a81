/*
 * Reports a mismatch between the client and the server protocol or server version, and keeps the
 * detected ObjectServerInfo. The first constructor puts the version pair into the base message.
 * The second leaves the base message empty and chooses a text in mMessage from the server version.
 */
package com.selberix.objects;

/**
 * Thrown when the server does not support the client protocol version or an
 * unsupported server version is detected.
 */

public class CacheUnsupportedProtocolException extends CacheException
{
  private ObjectServerInfo mInfo;
  private String mMessage;

	public CacheUnsupportedProtocolException(ObjectServerInfo info)
	{
		super("Server does not support client protocol (" +
		info.protocolServerVersion+'/'+info.protocolClientVersion + ')'+
		"Please upgrade to a newer client.");
		mInfo = info;
	}

	public CacheUnsupportedProtocolException(ObjectServerInfo info, int serverVersion) {
		mInfo = info;
		switch (serverVersion) {
			case 2010: 
				mMessage = "This driver is only compatible with Cache Server versions 2010.1 and higher. " +
					"For older versions please use 2009.1 family of drivers.";
				break;
			default:
				mMessage = "This driver is incompatible with server version " + mInfo.cacheObjectVersion;
		}	
	}

	// returns ObjectServerInfo object
	public ObjectServerInfo getInfo()
	{
		return mInfo;
	}
	
	public String getMessage() {
		// If the base message is null, mMessage is returned alone; otherwise any mMessage is
		// appended after a period.
		String message = super.getMessage();
		if (message == null) {
			message = mMessage;
		} else if (mMessage != null) {
			message += ". " + mMessage;
		}
		return message;
	}
}
