package de.zalderen.bapfinder.plugins.remote.localization;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Loads the strings from the internationalized message file and makes them available for the source code.
 */
public class Messages {
	/**
	 * The base name of the bundle.
	 */
	private static final String BUNDLE_NAME = "de.zalderen.bapfinder.plugins.remote.localization.messages";
	
	/**
	 * The bundle itself.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	
	/**
	 * This class can be used statically only, no instances allowed.
	 */
	private Messages() {}

	/**
	 * Gets the localized string for the given key.
	 * 
	 * @param key the key of the string to access.
	 * @return the localized string.
	 */
	public static String getString(final String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (final MissingResourceException e) {
			// A missing key comes back wrapped in exclamation marks, e.g. "!Foo!", so it shows on
			// screen instead of throwing. A null key still throws NullPointerException.
			return '!' + key + '!';
		}
	}
}
