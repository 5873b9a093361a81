package com.selberix.codegenerator.java;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the generator tools, from messages.properties in this package.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.selberix.codegenerator.java.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/** A missing key comes back as "!key!". */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
