/*
 * Adds a configuration button to the host application through the IBAPFinder API and opens a
 * BierConfiguratorDialog when it is clicked. initialize must run first, because it creates the
 * button that selectedDeviceChanged switches. The button is usable only while the selected device
 * is an online IBAP with both the BIER and protocol features.
 */
package de.zalderen.bapfinder.plugins.bierconfig;

import de.zalderen.bapfinder.IBAPFinder;
import de.zalderen.bapfinder.plugins.Plugin;
import de.zalderen.bapfinder.plugins.PluginException;
import de.zalderen.bapfinder.plugins.PluginVersion;
import de.zalderen.bapfinder.plugins.bierconfig.localization.Messages;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class BierConfigurator extends Plugin implements ActionListener {

	private JButton buttonConfig;
	IBAPFinder api;

	public BierConfigurator() {
	}

	/**
	 * A null API raises a PluginException before any Swing component is built, so a failed
	 * initialize registers no button.
	 */
	public void initialize(IBAPFinder api) throws PluginException {
		// Check api first
		if (api == null)
			throw new PluginException("BierConfiguratorPlugin: API == null");
		this.api = api;
		buttonConfig = new JButton();
		buttonConfig.setPreferredSize(new Dimension(120, 25));
		// Stays disabled until selectedDeviceChanged sees a suitable BAP.
		buttonConfig.setEnabled(false);
		buttonConfig.setFont(new Font("Tahoma", Font.PLAIN, 11));
		buttonConfig.setText(Messages.getString("BierConfigurator.2")); //$NON-NLS-1$
		buttonConfig.setActionCommand("config"); //$NON-NLS-1$
		buttonConfig.addActionListener(this);
		api.addButton(buttonConfig);
	}

	public String getName() {
		return "Bier configurator";
	}

	public void selectedDeviceChanged(IBAPFinder.IDevice device) {
		if ((device != null) && (device instanceof IBAPFinder.IBAP) &&
				device.hasFeature(IBAPFinder.IDevice.FEATURE_BIER) && device.hasFeature(IBAPFinder.IDevice.FEATURE_PROTOCOL) && device.isOnline()) {
			buttonConfig.setEnabled(true);
		} else {
			buttonConfig.setEnabled(false);
		}
	}

	public PluginVersion getVersion() {
		return new PluginVersion(1,1,5,0);
	}

	public PluginVersion neededAPIVersion() {
		return new PluginVersion(1,2,0,0);
	}

	public void actionPerformed(ActionEvent e) {
		// Each click builds a fresh dialog and hands it this plugin; no reference to earlier
		// dialogs is kept here.
		new BierConfiguratorDialog(this);
	}


}
