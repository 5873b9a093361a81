package com.selberix.objects;

import java.io.Serializable;

/**
 * What a database tells about the server it is connected to. The object version reads
 * "major.minor.majorBuild.minorBuild" (e.g. "2007.1.0.306"); its getters give the numbers, 0 for a
 * missing one.
 */
public class ObjectServerInfo implements Cloneable, Serializable {

	public String processNumberString;
	public String cacheSystemVersion;
	public String cacheObjectVersion;
	public String protocolServerVersion;
	public String protocolClientVersion;
	public String connectionInfo;
	public String namespace;
	public String webURL;

	public int getMajorObjectVersion() {
		return versionPart(0);
	}

	public int getMinorObjectVersion() {
		return versionPart(1);
	}

	public int getMajorObjectBuildNumber() {
		return versionPart(2);
	}

	public int getMinorObjectBuildNumber() {
		return versionPart(3);
	}

	/** The index-th run of digits in the object version. */
	private int versionPart(int index) {
		if (cacheObjectVersion == null) return 0;
		int n = 0, i = 0, len = cacheObjectVersion.length();
		while (i < len) {
			if (!Character.isDigit(cacheObjectVersion.charAt(i))) {
				i++;
				continue;
			}
			int start = i;
			while (i < len && Character.isDigit(cacheObjectVersion.charAt(i))) i++;
			if (n++ == index) {
				try {
					return Integer.parseInt(cacheObjectVersion.substring(start, i));
				} catch (NumberFormatException e) {
					return 0;
				}
			}
		}
		return 0;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
