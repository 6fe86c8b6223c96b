/*
 * Registers a scrollable settings panel named Modem with the host UI. initialize stores the api
 * and wraps the lazily built settings panel in a borderless scroll pane. The settings panel stacks
 * vertical glue above a bordered button row that holds only horizontal glue. selectedDeviceChanged
 * does nothing when the device changes.
 */
package de.zalderen.bapfinder.plugins.modem;

import de.zalderen.bapfinder.IBAPFinder;
import de.zalderen.bapfinder.plugins.Plugin;
import de.zalderen.bapfinder.plugins.PluginException;
import de.zalderen.bapfinder.plugins.PluginVersion;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

public class Modem extends Plugin {
	private IBAPFinder api;
	private IBAPFinder.IBAP selectedBap;

	private JScrollPane scrollPane;
	private JPanel panelSettings, panelButtons;

	@Override
	public void initialize(IBAPFinder api) throws PluginException {
		this.api = api;

		scrollPane = new JScrollPane();
		scrollPane.setViewportBorder(null);
		scrollPane.setBorder(null);
		scrollPane.setViewportView(getPanelSettings());
		scrollPane.setName("Modem");
		scrollPane.setEnabled(false);
		api.addComponent(scrollPane);
	}

	/**
	 * Created on the first call and cached, so later calls return the same panel.
	 */
	private JPanel getPanelSettings() {
		if (panelSettings == null) {
			panelSettings = new JPanel();
			panelSettings.setLayout(new BoxLayout(panelSettings,
					BoxLayout.Y_AXIS));
			// Glue above the button row pushes the row to the bottom of the panel.
			panelSettings.add(Box.createVerticalGlue());
			panelSettings.add(getPanelButtons());
			// Fixes the preferred width at 180 and keeps the height computed from the children
			// added above, so this call must come after the adds.
			panelSettings.setPreferredSize(new Dimension(180, panelSettings
					.getPreferredSize().height));
		}
		return panelSettings;
	}

	private JPanel getPanelButtons() {
		if (panelButtons == null) {
			panelButtons = new JPanel();
			panelButtons.setBorder(new CompoundBorder(new EmptyBorder(2, 2, 2,
					2), new EtchedBorder(EtchedBorder.LOWERED, null, null)));
			panelButtons.setLayout(new BoxLayout(panelButtons,
					BoxLayout.X_AXIS));
			panelButtons.add(Box.createHorizontalGlue());
		}
		return panelButtons;
	}

	@Override
	public String getName() {
		return "Modem";
	}

	@Override
	public void selectedDeviceChanged(IBAPFinder.IDevice device) {
	}

	@Override
	public PluginVersion getVersion() {
		return new PluginVersion(1, 0, 5, 0);
	}

	@Override
	public PluginVersion neededAPIVersion() {
		return new PluginVersion(1, 2, 0, 0);
	}
}
