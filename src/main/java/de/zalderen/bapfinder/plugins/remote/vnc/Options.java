package de.zalderen.bapfinder.plugins.remote.vnc;

/**
 * Settings of the VNC viewer.
 */
public class Options {
	/**
	 * The encoding asked for first. A server takes the first one of the list it supports, so this
	 * is Hextile (5), which the panel decodes; -1 would let the viewer choose by throughput.
	 */
	public static int preferredEncoding = 5;

	/** Whether the CopyRect encoding is asked for */
	public static boolean useCopyRect = true;

	/**
	 * Compression level and JPEG quality (0 to 9) only matter to encodings the panel does not
	 * decode; -1 asks for neither.
	 */
	public static int compressLevel = -1;
	public static int jpegQuality = -1;

	/** The panel draws no cursor of its own, so the server keeps the cursor in the screen. */
	public static boolean requestCursorUpdates = false;
	public static boolean ignoreCursorUpdates = false;

	private Options() {}
}
