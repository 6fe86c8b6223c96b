/*
 * Adds a firmware button to the host UI that opens a firmware dialog for the selected device.
 * initialize must run first: it stores the api and creates the button, which starts disabled.
 * selectedDeviceChanged enables the button only for an online BAP device with the firmware
 * feature. actionPerformed rechecks that a device is selected before it shows the dialog.
 */
package de.zalderen.bapfinder.plugins.firmware;

import de.zalderen.bapfinder.IBAPFinder;
import de.zalderen.bapfinder.plugins.Plugin;
import de.zalderen.bapfinder.plugins.PluginException;
import de.zalderen.bapfinder.plugins.PluginVersion;
import de.zalderen.bapfinder.plugins.firmware.localization.Messages;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class Firmware extends Plugin implements ActionListener {

	IBAPFinder api;
	private JButton buttonFirmware;

	@Override
	public void initialize(IBAPFinder api) throws PluginException {
		// Check api first
		// Rejected here because actionPerformed later reads the selected device through api.
		if (api == null)
			throw new PluginException("FirmwarePlugin: API == null");
		this.api = api;

		buttonFirmware = new JButton();
		buttonFirmware.setPreferredSize(new Dimension(100, 25));
		// Stays disabled until selectedDeviceChanged reports a suitable device.
		buttonFirmware.setEnabled(false);
		buttonFirmware.setFont(new Font("Tahoma", Font.PLAIN, 11));
		buttonFirmware.setText(Messages.getString("Firmware.1")); //$NON-NLS-1$
		// actionPerformed matches on this command to recognize the button.
		buttonFirmware.setActionCommand("firmware");
		buttonFirmware.addActionListener(this);
		api.addButton(buttonFirmware);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("firmware")) {
			// No dialog opens when nothing is selected.
			if (api.getSelectedDevice() != null) {
				FirmwareDialog f = new FirmwareDialog(this);
				f.setVisible(true);
			}
		}
	}

	@Override
	public String getName() {
		return "Firmware";
	}

	@Override
	public PluginVersion getVersion() {
		return new PluginVersion(1, 1, 5, 0);
	}

	@Override
	public PluginVersion neededAPIVersion() {
		return new PluginVersion(1, 2, 0, 0);
	}

	@Override
	public void selectedDeviceChanged(IBAPFinder.IDevice device) {
		// All four conditions must hold, and any failure, including a null device, disables the
		// button.
		if ((device != null) && (device instanceof IBAPFinder.IBAP)
				&& (device.hasFeature(IBAPFinder.IDevice.FEATURE_FIRMWARE))
				&& (device.isOnline())) {
			buttonFirmware.setEnabled(true);
		} else
			buttonFirmware.setEnabled(false);
	}

}
