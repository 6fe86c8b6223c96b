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
	IBAPFinder api;
	private JButton buttonConfig;
	
	@Override
	public void initialize(IBAPFinder api) throws PluginException {
		// Check api first
		if(api == null) { throw new PluginException("BierConfiguratorPlugin: API == null"); }
		this.api = api;
		
		this.buttonConfig = new JButton();
		this.buttonConfig.setPreferredSize(new Dimension(120, 25));
		// Stays disabled until selectedBAPChanged sees a suitable BAP.
		this.buttonConfig.setEnabled(false);
		this.buttonConfig.setFont(new Font("Tahoma", 0, 11));
		this.buttonConfig.setText(Messages.getString("BierConfigurator.2"));
		this.buttonConfig.setActionCommand("config");
		this.buttonConfig.addActionListener(this);
		
		api.addButton(this.buttonConfig);
	}

	@Override
	public String getName() {
		return "Bier configurator";
	}

	@Override
	public void selectedBAPChanged(IBAPFinder.IBAP bap) {
		// Configuration needs both BierConfig support and the protocol feature, and the BAP must
		// be online. A null selection disables the button.
		if(bap != null && bap.hasFeature(IBAPFinder.IBAP.FEATURE_BIER) && bap.hasFeature(IBAPFinder.IBAP.FEATURE_PROTOCOL) && bap.isOnline()) {
			this.buttonConfig.setEnabled(true);
		} else {
			this.buttonConfig.setEnabled(false);
		}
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
	public void actionPerformed(ActionEvent e) {
		// Every click creates a new dialog; the plugin itself is passed so the dialog can reach
		// the stored api.
		new BierConfiguratorDialog(this);
	}
}
