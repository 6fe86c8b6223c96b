/*
 * Adds a VNC button to the finder and opens a viewer window for the selected device when it is
 * pressed. The button is enabled only for a device that is online, offers the remote VNC feature
 * and accepts a TCP connection on port 5900. While it is shown, the viewer disables the window
 * holding the button, and enableParent re-enables that window when the viewer closes.
 */
package de.zalderen.bapfinder.plugins.remote;

import de.zalderen.bapfinder.IBAPFinder;
import de.zalderen.bapfinder.plugins.Plugin;
import de.zalderen.bapfinder.plugins.PluginException;
import de.zalderen.bapfinder.plugins.PluginVersion;
import de.zalderen.bapfinder.plugins.remote.localization.Messages;
import de.zalderen.bapfinder.tools.Tools;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.swing.JButton;

/*****************************************************************************
 * 
 * This plugin connects to the VNC server of the selected device on port 5900
 * and displays the remote screen in a window aside the BAP Finder.
 * 
 ****************************************************************************/

public class VNCPlugin extends Plugin implements ActionListener {

	private static final int vncPort = 5900;
		
	private JButton buttonVNC;
	IBAPFinder.IDevice device;
	
	@Override
	public void initialize(IBAPFinder api) throws PluginException {
		// The API is needed to add the button, so a missing API stops initialisation.
		if (api == null) {
            throw new PluginException("ResetPlugin: API == null");
        }
		
        buttonVNC = new JButton();
        buttonVNC.setPreferredSize(new Dimension(100, 25));
        // Stays disabled until selectedDeviceChanged finds a reachable device.
        buttonVNC.setEnabled(false);
        buttonVNC.setFont(new Font("Tahoma", Font.PLAIN, 11));
        buttonVNC.setText(Messages.getString("VNC.0"));
        buttonVNC.setActionCommand("vnc");
        buttonVNC.addActionListener(this);
        api.addButton(buttonVNC);
	}

	public static boolean connectable(final String ip, final int port) {
        try {
            final Socket s = new Socket();
            // A 10 ms timeout keeps the probe short on the calling thread; any failure, including
            // an unresolved host, counts as not connectable.
            s.connect(new InetSocketAddress(ip, port), 10);
            s.close();
        } catch (final Exception e) {
            return false;
        }
        return true;
    }
	
	@Override
	public String getName() {
		return "VNC-Plugin";
	}

	@Override
	public void selectedDeviceChanged(IBAPFinder.IDevice device) {
		this.device = device;
		if (device==null || !device.isOnline() || !device.hasFeature(IBAPFinder.IDevice.FEATURE_REMOTE_VNC)) {
			this.buttonVNC.setEnabled(false);
		} else {
			this.buttonVNC.setEnabled(connectable(device.getIp(), vncPort));
		}
	}

	@Override
	public PluginVersion getVersion() {
		return new PluginVersion(1, 0, 0, 0);
	}

	@Override
	public PluginVersion neededAPIVersion() {
		return new PluginVersion(1, 2, 0, 0);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Each click opens a new viewer, and nothing happens with no device selected.
		if (this.device==null) {
			return;
		}
		new VNCDialog(this).setVisible(true);
	}
	
	void enableParent(boolean b) {
		Window parent = Tools.findWindow(this.buttonVNC);
		parent.setEnabled(b);
	}
}
