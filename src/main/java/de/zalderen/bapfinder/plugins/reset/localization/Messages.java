package de.zalderen.bapfinder.plugins.reset.localization;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gets the text strings for the source code from the internationalized message file.
 */
public class Messages {
	/**
	 * The base name of the internationalized message file.
	 */
	private static final String BUNDLE_NAME = "de.zalderen.bapfinder.plugins.reset.localization.messages";
	
	/**
	 * The resource bundle that containing the internationalized text for this plugin.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * This is an utility class that contains static methods only --> private constructor.
	 */
	private Messages() { }

	/**
	 * Gets the localized string for the given key.
	 * 
	 * @param key the string key to access.
	 * @return the localized string.
	 */
	public static String getString(final String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (final MissingResourceException e) {
			// A missing key comes back as "!key!" instead of throwing, so gaps in the message file
			// stay visible in the UI.
			return '!' + key + '!';
		}
	}
}
