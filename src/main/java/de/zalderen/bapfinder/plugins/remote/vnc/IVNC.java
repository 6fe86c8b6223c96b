package de.zalderen.bapfinder.plugins.remote.vnc;

/**
 * Interface of the VNC plugin to expose certain methods to external classes.
 */
public interface IVNC {
	/**
	 * Gets the <code>RFBProtocol</code> implementation of this VNC plugin.
	 * 
	 * @return the <code>RFBProtocol</code> implementation of this VNC plugin.
	 */
	public RFBProtocol getProtocol();
	
	/**
	 * Disconnects this VNC plugin instance.
	 */
	public void disconnect();
	
	/**
	 * Gets the defer update requests setting.
	 * 
	 * @return the defer update requests setting.
	 */
	public int getDeferUpdateRequests();
	
	/**
	 * Gets the debug statistics setting for excluded updates.
	 * 
	 * @return the debug statistics setting for excluded updates.
	 */
	public int getDebugStatsExcludeUpdates();
	
	/**
	 * Gets the debug statistics setting for measured updates.
	 * 
	 * @return the debug statistics setting for measured updates.
	 */
	public int getDebugStatsMeasureUpdates();
	
	/**
	 * Gets the FTP drop down selection.
	 * 
	 * @return the FTP drop down selection.
	 */
	public String getFTPDropDown();
	
	/**
	 * Checks whether the FTP only mode is active.
	 * 
	 * @return <code>true</code> if the FTP only mode is active, <code>false</code> otherwise.
	 */
	public boolean isFTPOnly();
	
	/**
	 * Gets the defer screen update rate.
	 * 
	 * @return the defer screen update rate.
	 */
	public int getDeferScreenUpdates();
	
	/**
	 * Gets the defer cursor update rate.
	 * 
	 * @return the defer cursor update rate.
	 */
	public int getDeferCursorUpdates();
	
	/**
	 * Checks whether the graft only mode is active.
	 * 
	 * @return <code>true</code> if the graft only mode is active, <code>false</code> otherwise.
	 */
	public boolean isGraftOnly();
	
	/**
	 * Automatically selects the encodings.
	 */
	public void autoSelectEncodings();
}
