/*
 * Swaps each occurrence of one character in a name for a replacement string, with a default table
 * per character that replaceDollars and replaceUnderscores read.
 */
package com.selberix.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Replaces characters that server names can not hold ('$' and '_') in names taken from Java.
 */
public class NameConversionUtil {
	/**
	 * Keyed by Character; the constructor seeds '$' with "d" and '_' with "u".
	 */
	private Map mReplacements = new HashMap();

	public NameConversionUtil() {
		setDefaultReplacement('$', "d");
		setDefaultReplacement('_', "u");
	}

	/**
	 * Overwrites any earlier entry, so later replaceDollars or replaceUnderscores calls use the
	 * new string.
	 */
	public void setDefaultReplacement(char character, String replacement) {
		mReplacements.put(new Character(character), replacement);
	}

	public String replaceDollars(String name) {
		return replace(name, '$', (String) mReplacements.get(new Character('$')));
	}

	public String replaceUnderscores(String name) {
		return replace(name, '_', (String) mReplacements.get(new Character('_')));
	}

	public String replace(String name, char character, String replacement) {
		// A null name or one without the character is returned as the same instance.
		if (name == null || name.indexOf(character) < 0)
			return name;
		StringBuffer sb = new StringBuffer(name.length() + 8);
		// For example "a$b" with '$' and "d" gives "adb".
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == character)
				sb.append(replacement);
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
