/*
 * Reports this build's identity through static getters: a build timestamp stored once as epoch
 * milliseconds, plus a build number and major, minor and patch numbers returned as constants.
 */
package de.zalderen.bapfinder;

import java.util.Date;

public class ReleaseInfo {
	/**
	 *  Build Datum
	 */
	private static Date buildDate = new Date(1417797334178L);
		
	/**
	 * @return the buildDate
	 */
	public static final Date getBuildDate()
	{
		// Hands out the shared Date object itself, so a caller's setTime changes what every later
		// caller sees.
		return buildDate;
	}
		
	/**
	 * Build Nummer
	 */
	public static final int getBuildNumber()
	{
		return 13;
	}

	public static final int getMinor()
	{
		return 0;
	}

	public static final int getPatch()
	{
		return 0;
	}

	public static final int getMajor()
	{
		return 1;
	}
}
