package de.zalderen.bapfinder.plugins;

/**
 * Error of a plugin. Dialogs tell their errors apart by the error code, -1 when none was given.
 */
public class PluginException extends Exception {
	private static final long serialVersionUID = 1L;
	
	private int errorcode = -1;
	
	public PluginException(String message) {
		super(message);
	}
	
	public PluginException(Exception cause) {
		super(cause);
	}
	
	public PluginException(int errorcode) {
		super("Error code " + errorcode);
		this.errorcode = errorcode;
	}
	
	public int getErrorcode() {
		return errorcode;
	}
}
