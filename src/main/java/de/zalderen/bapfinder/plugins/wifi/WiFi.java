/*
 * Builds a WiFi settings view and hands it to the host. initialize wraps a vertically stacked
 * settings panel in a borderless scroll pane, names it, disables it and adds it through the API.
 * The settings and button panels are created on first request and the same instances are returned
 * afterwards. selectedDeviceChanged keeps a reference only to devices that are an IBAP.
 */
package de.zalderen.bapfinder.plugins.wifi;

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

public class WiFi extends Plugin {
	private IBAPFinder api;
	
	@SuppressWarnings("unused")
	private IBAPFinder.IBAP selectedBap;
	
	private JScrollPane scrollPane;
	private JPanel panelSettings;
	private JPanel panelButtons;
	
	@Override
	public void initialize(final IBAPFinder api) throws PluginException {
		this.api = api;
		this.scrollPane = new JScrollPane();
		this.scrollPane.setViewportBorder(null);
		this.scrollPane.setBorder(null);
		this.scrollPane.setViewportView(this.getPanelSettings());
		this.scrollPane.setName("WiFi");

		scrollPane.setEnabled(false);
		api.addComponent(scrollPane);
	}
	
	private JPanel getPanelSettings() {
		if(panelSettings == null) {
			panelSettings = new JPanel();
			panelSettings.setLayout(new BoxLayout(panelSettings, BoxLayout.Y_AXIS));
			
			// The glue above the button row pushes that row to the bottom whenever the panel is
			// taller than its content.
			panelSettings.add(Box.createVerticalGlue());
			panelSettings.add(getPanelButtons());
			
			// The height is read after the children are added, so it includes them, while the
			// width is fixed at 180 pixels.
			panelSettings.setPreferredSize(new Dimension(180, panelSettings.getPreferredSize().height));
		}
		return panelSettings;
	}
	
	private JPanel getPanelButtons() {
		if(panelButtons == null) {
			panelButtons = new JPanel();
			panelButtons.setBorder(new CompoundBorder(new EmptyBorder(2, 2, 2, 2), new EtchedBorder(EtchedBorder.LOWERED, null, null)));
			panelButtons.setLayout(new BoxLayout(panelButtons, BoxLayout.X_AXIS));

			panelButtons.add(Box.createHorizontalGlue());
		}
		return panelButtons;
	}

	@Override
	public String getName() {
		return "WiFi";
	}

	@Override
	public void selectedDeviceChanged(final IBAPFinder.IDevice device) {
		// A null device also fails instanceof, so it returns early and the previously stored bap
		// stays in place.
		if(!(device instanceof IBAPFinder.IBAP)) {
			return;
		}
		final IBAPFinder.IBAP bap = (IBAPFinder.IBAP) device;
		
		this.selectedBap = bap;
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
