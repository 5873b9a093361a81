package com.selberix;

/**
 * Version of this client library, as the jar's manifest gives it (null when run from classes
 * without a manifest).
 */
public class VersionInfo {

	public static String getClientVersion() {
		Package p = VersionInfo.class.getPackage();
		return p == null ? null : p.getImplementationVersion();
	}
}
