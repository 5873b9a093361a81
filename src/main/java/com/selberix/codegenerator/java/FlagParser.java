package com.selberix.codegenerator.java;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Splits a flag string such as "/documatichost=localhost/documaticport=1972" into key/value
 * pairs. A null or empty string gives no pairs; a flag without '=' is switched on: "/x" gives x
 * the value "1".
 */
public class FlagParser {
	private HashMap mPairs = new HashMap();

	public FlagParser(String flags) {
		if (flags == null)
			return;
		StringTokenizer st = new StringTokenizer(flags, "/");
		while (st.hasMoreTokens()) {
			String flag = st.nextToken().trim();
			if (flag.length() == 0)
				continue;
			int eq = flag.indexOf('=');
			if (eq < 0)
				mPairs.put(flag, "1");
			else
				mPairs.put(flag.substring(0, eq).trim(), flag.substring(eq + 1).trim());
		}
	}

	public HashMap getKeyValuePairs() {
		return mPairs;
	}
}
