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
		if(api == null) { throw new PluginException("FirmwarePlugin: API == null"); }
		this.api = api;
		
		this.buttonFirmware = new JButton();
		this.buttonFirmware.setPreferredSize(new Dimension(100, 25));
		// Disabled until selectedBAPChanged reports an online BAP with the firmware feature.
		this.buttonFirmware.setEnabled(false);
		this.buttonFirmware.setFont(new Font("Tahoma", 0, 11));
		this.buttonFirmware.setText(Messages.getString("Firmware.1"));
		this.buttonFirmware.setActionCommand("firmware");
		this.buttonFirmware.addActionListener(this);
		
		api.addButton(this.buttonFirmware);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only this button's command opens the dialog.
		if(e.getActionCommand().equals("firmware")) {
			// Selection may be cleared between enabling and clicking, so a null selection opens
			// nothing.
			if(api.getSelectedBAP() != null) {
				FirmwareDialog d = new FirmwareDialog(this);
				d.setVisible(true);
			}
		}
	}

	@Override
	public String getName() {
		return "Firmware";
	}

	@Override
	public PluginVersion getVersion() {
		return new PluginVersion(1, 1, 0, 0);
	}

	@Override
	public PluginVersion neededAPIVersion() {
		return new PluginVersion(1, 1, 0, 0);
	}

	@Override
	public void selectedBAPChanged(IBAPFinder.IBAP bap) {
		// A null selection, an offline BAP or missing firmware support disables the button.
		if(bap != null && bap.hasFeature(IBAPFinder.IBAP.FEATURE_FIRMWARE) && bap.isOnline()) {
			this.buttonFirmware.setEnabled(true);
		} else {
			this.buttonFirmware.setEnabled(false);
		}
	}
}
