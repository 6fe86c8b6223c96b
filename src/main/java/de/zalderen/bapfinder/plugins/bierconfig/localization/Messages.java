/*
 * Looks up localized strings for the bierconfig plugin from a resource bundle loaded once at class
 * initialization.
 */
package de.zalderen.bapfinder.plugins.bierconfig.localization;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "de.zalderen.bapfinder.plugins.bierconfig.localization.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns the key between exclamation marks, e.g. !Foo.1!, instead of
			// throwing.
			return '!' + key + '!';
		}
	}
}
