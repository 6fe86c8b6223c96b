package de.zalderen.bapfinder.plugins.network;

import de.zalderen.bapfinder.IBAPFinder;
import de.zalderen.bapfinder.plugins.Plugin;
import de.zalderen.bapfinder.plugins.PluginException;
import de.zalderen.bapfinder.plugins.PluginVersion;
import de.zalderen.bapfinder.plugins.network.localization.Messages;
import de.zalderen.bapfinder.tools.RandomArrayStream;
import de.zalderen.bapfinder.tools.Tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Network extends Plugin implements ChangeListener, ActionListener {
	private static final int MESSAGE_CONFIGURATION = 2;
	private IBAPFinder api = null;
	private IBAPFinder.IBAP selectedBap = null;

	private JTextField textFieldIP = null;
	private JTextField textFieldSubnet = null;
	private JTextField textFieldBoSeIP = null;
	private JTextField textFieldGateway = null;
	private JTextField textFieldHostname = null;
	private JCheckBox checkBoxDHCP = null;

	private JPanel panelBoSeIP = null;
	private JPanel panelDHCP = null;
	private JPanel panelIP = null;
	private JPanel panelSubnet = null;
	private JPanel panelGateway = null;
	private JPanel panelHostname = null;
	private JPanel panelSettings = null;
	private JPanel panelButtons = null;
	private JButton buttonCommit = null;
	private JScrollPane scrollPane;

	/**
	 * Builds the whole settings panel once through the getters and hands it to the host inside a
	 * borderless scroll pane.
	 */
	public void initialize(IBAPFinder api) throws PluginException {
		this.api = api;

		scrollPane = new JScrollPane();
		scrollPane.setViewportBorder(null);
		scrollPane.setBorder(null);
		scrollPane.setViewportView(getPanelSettings());
		scrollPane.setName(Messages.getString("Network.100")); //$NON-NLS-1$
		api.addComponent(scrollPane);
	}

	public String getName() {
		return "Network";
	}

	/**
	 * Requires initialize to have run, because the fields used here are created only by the lazy
	 * getters called from it. A null or offline device disables and clears every text field and
	 * disables the DHCP box, but does not clear its selection.
	 */
	public void selectedBAPChanged(IBAPFinder.IBAP bap) {
		this.selectedBap = bap;

		if (selectedBap == null || !bap.isOnline()) {
			buttonCommit.setEnabled(false);
			textFieldIP.setEnabled(false);
			textFieldIP.setText(""); //$NON-NLS-1$
			textFieldSubnet.setEnabled(false);
			textFieldSubnet.setText(""); //$NON-NLS-1$
			textFieldBoSeIP.setEnabled(false);
			textFieldBoSeIP.setText(""); //$NON-NLS-1$
			textFieldGateway.setEnabled(false);
			textFieldGateway.setText(""); //$NON-NLS-1$
			textFieldHostname.setEnabled(false);
			textFieldHostname.setText(""); //$NON-NLS-1$
			checkBoxDHCP.setEnabled(false);
		} else {
			// Every editable control except the hostname field depends only on isUdp here, so a
			// non-UDP device stays read-only.
			buttonCommit.setEnabled(selectedBap.isUdp());
			textFieldHostname.setEnabled(selectedBap.hasFeature(8) && selectedBap.isUdp());
			textFieldHostname.setText(selectedBap.getHostname());
			checkBoxDHCP.setEnabled(selectedBap.hasFeature(4));
			checkBoxDHCP.setSelected(selectedBap.isDhcp());
			checkBoxDHCP.setEnabled(selectedBap.isUdp());
			// With feature 16384, the server IP field is disabled and shows a message text instead
			// of an address.
			if (selectedBap.hasFeature(16384)) {
				textFieldBoSeIP.setEnabled(false);
				textFieldBoSeIP.setText(Messages.getString("Network.67")); //$NON-NLS-1$
			} else {
				textFieldBoSeIP.setEnabled(selectedBap.isUdp());
				textFieldBoSeIP.setText(selectedBap.getServerIP());
			}
			textFieldIP.setEnabled(selectedBap.isUdp());
			textFieldIP.setText(selectedBap.getIp());
			textFieldSubnet.setEnabled(selectedBap.isUdp());
			textFieldSubnet.setText(selectedBap.getSubnetmask());
			textFieldGateway.setEnabled(selectedBap.isUdp());
			textFieldGateway.setText(selectedBap.getGateway());
		}
	}

	public PluginVersion getVersion() {
		return new PluginVersion(1, 0, 0, 0);
	}

	public PluginVersion neededAPIVersion() {
		return new PluginVersion(1, 1, 0, 0);
	}

	/**
	 * Each getPanel and getTextField method creates its component on the first call and returns
	 * the cached one afterwards, so the order of the add calls here is the top-to-bottom order on
	 * screen.
	 */
	private JPanel getPanelSettings() {
		if (panelSettings == null) {
			panelSettings = new JPanel();
			panelSettings.setLayout(new BoxLayout(panelSettings, BoxLayout.Y_AXIS));
			panelSettings.add(getPanelBoSeIP());
			panelSettings.add(getPanelDHCP());
			panelSettings.add(getPanelIP());
			panelSettings.add(getPanelSubnet());
			panelSettings.add(getPanelGateway());
			panelSettings.add(getPanelHostname());
			// The glue takes the spare height, so the button row sits at the bottom of the panel.
			panelSettings.add(Box.createVerticalGlue());
			panelSettings.add(getPanelButtons());
			// The width is fixed at 180, and the height follows the content.
			panelSettings.setPreferredSize(new Dimension(180, panelSettings.getPreferredSize().height));
		}
		return panelSettings;
	}

	private JPanel getPanelButtons() {
		if (panelButtons == null) {
			panelButtons = new JPanel();
			panelButtons.setBorder(new CompoundBorder(new EmptyBorder(2, 2, 2, 2), new EtchedBorder(EtchedBorder.LOWERED, null, null)));
			panelButtons.setLayout(new BoxLayout(panelButtons, BoxLayout.X_AXIS));
			panelButtons.add(Box.createHorizontalGlue());
			panelButtons.add(getButtonCommit());
		}
		return panelButtons;
	}

	private JPanel getPanelBoSeIP() {
		if (panelBoSeIP == null) {
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.gridy = 0;
			constraints.weightx = 1.0;
			constraints.gridx = 0;
			panelBoSeIP = new JPanel();
			panelBoSeIP.setLayout(new GridBagLayout());
			panelBoSeIP.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED), Messages.getString("Network.74"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), new java.awt.Color(51, 51, 51))); //$NON-NLS-1$
			panelBoSeIP.add(getTextFieldBoSeIP(), constraints);
			// The width is unbounded and the height is pinned to the preferred height, so
			// BoxLayout widens the panel but never stretches it vertically. The same rule holds
			// for each titled panel below.
			panelBoSeIP.setMaximumSize(new Dimension(Integer.MAX_VALUE, panelBoSeIP.getPreferredSize().height));
		}
		return panelBoSeIP;
	}

	private JTextField getTextFieldBoSeIP() {
		if (textFieldBoSeIP == null) {
			textFieldBoSeIP = new JTextField();
			textFieldBoSeIP.setEnabled(false);
		}
		return textFieldBoSeIP;
	}

	private JCheckBox getCheckBoxDHCP() {
		if (checkBoxDHCP == null) {
			checkBoxDHCP = new JCheckBox(Messages.getString("Network.76")); //$NON-NLS-1$
			checkBoxDHCP.setFont(new Font("Tahoma", Font.PLAIN, 11));
			checkBoxDHCP.setEnabled(false);
			checkBoxDHCP.addChangeListener(this);
		}
		return checkBoxDHCP;
	}

	private JPanel getPanelDHCP() {
		if (panelDHCP == null) {
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1.0;
			constraints.gridy = 0;
			panelDHCP = new JPanel();
			panelDHCP.setLayout(new GridBagLayout());
			panelDHCP.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED), Messages.getString("Network.78"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), new java.awt.Color(51, 51, 51))); //$NON-NLS-1$
			panelDHCP.add(getCheckBoxDHCP(), constraints);
			panelDHCP.setMaximumSize(new Dimension(Integer.MAX_VALUE, panelDHCP.getPreferredSize().height));
		}
		return panelDHCP;
	}

	private JTextField getTextFieldIP() {
		if (textFieldIP == null) {
			textFieldIP = new JTextField();
			textFieldIP.setEnabled(false);
		}
		return textFieldIP;
	}

	private JPanel getPanelIP() {
		if (panelIP == null) {
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.gridy = 0;
			constraints.weightx = 1.0;
			constraints.gridx = 0;
			panelIP = new JPanel();
			panelIP.setLayout(new GridBagLayout());
			panelIP.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED), Messages.getString("Network.80"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), new java.awt.Color(51, 51, 51))); //$NON-NLS-1$
			panelIP.add(getTextFieldIP(), constraints);
			panelIP.setMaximumSize(new Dimension(Integer.MAX_VALUE, panelIP.getPreferredSize().height));
		}
		return panelIP;
	}

	private JTextField getTextFieldSubnet() {
		if (textFieldSubnet == null) {
			textFieldSubnet = new JTextField();
			textFieldSubnet.setEnabled(false);
		}
		return textFieldSubnet;
	}

	private JPanel getPanelSubnet() {
		if (panelSubnet == null) {
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.gridy = 0;
			constraints.weightx = 1.0;
			constraints.gridx = 0;
			panelSubnet = new JPanel();
			panelSubnet.setLayout(new GridBagLayout());
			panelSubnet.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED), Messages.getString("Network.82"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), new java.awt.Color(51, 51, 51))); //$NON-NLS-1$
			panelSubnet.add(getTextFieldSubnet(), constraints);
			panelSubnet.setMaximumSize(new Dimension(Integer.MAX_VALUE, panelSubnet.getPreferredSize().height));
		}
		return panelSubnet;
	}

	private JTextField getTextFieldGateway() {
		if (textFieldGateway == null) {
			textFieldGateway = new JTextField();
			textFieldGateway.setEnabled(false);
		}
		return textFieldGateway;
	}

	private JPanel getPanelGateway() {
		if (panelGateway == null) {
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.gridy = 0;
			constraints.weightx = 1.0;
			constraints.gridx = 0;
			panelGateway = new JPanel();
			panelGateway.setLayout(new GridBagLayout());
			panelGateway.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED), Messages.getString("Network.84"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), new java.awt.Color(51, 51, 51))); //$NON-NLS-1$
			panelGateway.add(getTextFieldGateway(), constraints);
			panelGateway.setMaximumSize(new Dimension(Integer.MAX_VALUE, panelGateway.getPreferredSize().height));
		}
		return panelGateway;
	}

	private JTextField getTextFieldHostname() {
		if (textFieldHostname == null) {
			textFieldHostname = new JTextField();
			// This initial text stays only until the first device change replaces it.
			textFieldHostname.setText(Messages.getString("Network.86")); //$NON-NLS-1$
			textFieldHostname.setEnabled(false);
		}
		return textFieldHostname;
	}

	private JPanel getPanelHostname() {
		if (panelHostname == null) {
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.gridy = 0;
			constraints.weightx = 1.0;
			constraints.gridx = 0;
			panelHostname = new JPanel();
			panelHostname.setLayout(new GridBagLayout());
			panelHostname.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED), Messages.getString("Network.87"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), new java.awt.Color(51, 51, 51))); //$NON-NLS-1$
			panelHostname.add(getTextFieldHostname(), constraints);
			panelHostname.setMaximumSize(new Dimension(Integer.MAX_VALUE, panelHostname.getPreferredSize().height));
		}
		return panelHostname;
	}

	private JButton getButtonCommit() {
		if (buttonCommit == null) {
			buttonCommit = new JButton();
			buttonCommit.setEnabled(false);
			buttonCommit.setPreferredSize(new Dimension(100, 25));
			buttonCommit.setFont(new Font("Tahoma", Font.PLAIN, 11));
			buttonCommit.setText(Messages.getString("Network.90")); //$NON-NLS-1$
			buttonCommit.setActionCommand("submit"); //$NON-NLS-1$
			buttonCommit.addActionListener(this);
		}
		return buttonCommit;
	}

	/**
	 * Builds one configuration message and returns true only for a reply whose type is not 3. The
	 * payload is two booleans, the first always false, then five strings, each preceded by its
	 * String.length() as an int, in this fixed order: server IP, device IP, subnet mask, gateway,
	 * hostname.
	 */
	private boolean send(IBAPFinder.IBAP bap, boolean dhcp, String boseIP, String bapIP, String subnetmask, String gateway, String hostname) {
		RandomArrayStream randomArrayStream = new RandomArrayStream();
		IBAPFinder.IMessage result = null;

		try {

			randomArrayStream.writeBoolean(false);
			randomArrayStream.writeBoolean(dhcp);
			randomArrayStream.writeInt(boseIP.length());
			randomArrayStream.writeString(boseIP);
			randomArrayStream.writeInt(bapIP.length());
			randomArrayStream.writeString(bapIP);
			randomArrayStream.writeInt(subnetmask.length());
			randomArrayStream.writeString(subnetmask);
			randomArrayStream.writeInt(gateway.length());
			randomArrayStream.writeString(gateway);
			randomArrayStream.writeInt(hostname.length());
			randomArrayStream.writeString(hostname);

			result = api.broadcastToConfigPort(bap, MESSAGE_CONFIGURATION, randomArrayStream);

		} catch (Exception ex) {
			result = null;
		}

		// The stream is closed on both the success and the failure path, before the result is
		// checked.
		randomArrayStream.close();

		if (result == null) {
			return false;
		}

		// message type 3 is a rejection from the device
		if (result.getMessageType() == 3) {
			return false;
		}

		return true;

	}

	/**
	 * Runs only for the "submit" command. selectedBap is dereferenced without a null check, which
	 * relies on the button being enabled only for an online device.
	 */
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();

		if (command == null) {
			return;
		}

		if (command.equals("submit")) {
			if (!checkValues()) {
				JOptionPane.showMessageDialog(Tools.findWindow(buttonCommit), Messages.getString("Network.40")); //$NON-NLS-1$
				return;
			}
			boolean dhcp = checkBoxDHCP.isSelected();
			String boseIP = textFieldBoSeIP.getText();
			String bapIP = textFieldIP.getText();
			String subnetmask = textFieldSubnet.getText();
			String gateway = textFieldGateway.getText();
			String hostname = textFieldHostname.getText();

			boolean result = send(selectedBap, dhcp, boseIP, bapIP, subnetmask, gateway, hostname);

			if (result) {
				JOptionPane.showMessageDialog(Tools.findWindow(buttonCommit), Messages.getString("Network.42")); //$NON-NLS-1$
				// After a successful send the device is removed from the finder's list, looked up
				// by its MAC.
				api.removeBAP(selectedBap.getMac());
			} else {
				JOptionPane.showMessageDialog(Tools.findWindow(buttonCommit), Messages.getString("Network.41")); //$NON-NLS-1$
			}

		}

	}

	/**
	 * A JCheckBox ChangeListener also fires on rollover and press, not only on selection. Because
	 * the field states are recomputed from isSelected each time, the repeated calls change
	 * nothing. Events are ignored while the box is disabled.
	 */
	public void stateChanged(ChangeEvent e) {
		if (e.getSource() == checkBoxDHCP && checkBoxDHCP.isEnabled()) {
			if (checkBoxDHCP.isSelected()) {
				textFieldIP.setEnabled(false);
				textFieldSubnet.setEnabled(false);
				textFieldGateway.setEnabled(false);
			} else {
				textFieldIP.setEnabled(true);
				textFieldSubnet.setEnabled(true);
				textFieldGateway.setEnabled(true);
			}
		}

	}

	private boolean checkValues() {
		String pattern = "([0-9.]+)"; //$NON-NLS-1$
		String pattern_p = "([0-9.:]+)"; //$NON-NLS-1$

		// Without feature 1, every field is checked whatever the DHCP box shows, and the server IP
		// is skipped when feature 16384 is present.
		if (!selectedBap.hasFeature(1)) {
			if (!selectedBap.hasFeature(16384L) && (!Pattern.matches(pattern, textFieldBoSeIP.getText()) || getAnzahlPunkte(textFieldBoSeIP.getText()) != 3)) {
				return false;
			}

			if (!Pattern.matches(pattern, textFieldIP.getText()) || getAnzahlPunkte(textFieldIP.getText()) != 3) {
				return false;
			}

			if (!Pattern.matches(pattern, textFieldSubnet.getText()) || getAnzahlPunkte(textFieldSubnet.getText()) != 3) {
				return false;
			}

			if (!Pattern.matches(pattern, textFieldGateway.getText()) || getAnzahlPunkte(textFieldGateway.getText()) != 3) {
				if (!(textFieldGateway.getText().length() == 0)) {
					return false;
				}
			}

			// A hostname of 10 characters passes and one of 11 fails. The check applies only with
			// feature 8.
			if (selectedBap.hasFeature(8)) {
				if (textFieldHostname.getText().length() >= 11) {
					return false;
				}
			}

			return true;

		} else {
			if (!Pattern.matches(pattern_p, textFieldBoSeIP.getText()) || getAnzahlPunkte(textFieldBoSeIP.getText()) != 3 || textFieldHostname.getText().length() >= 30) {
				return false;
			}

			// With DHCP selected, the IP, subnet and gateway text is returned without being
			// checked.
			if (checkBoxDHCP.isSelected()) {
				return true;
			}

			if (!Pattern.matches(pattern, textFieldIP.getText()) || getAnzahlPunkte(textFieldIP.getText()) != 3) {
				return false;
			}

			if (!Pattern.matches(pattern, textFieldSubnet.getText()) || getAnzahlPunkte(textFieldSubnet.getText()) != 3) {
				return false;
			}

			if (!Pattern.matches(pattern, textFieldGateway.getText()) || getAnzahlPunkte(textFieldGateway.getText()) != 3) {
				if (!(textFieldGateway.getText().length() == 0)) {
					return false;
				}
			}

			return true;
		}
	}

	/**
	 * Counts the '.' characters in text. An empty string gives 0.
	 */
	private static int getAnzahlPunkte(String text) {
		int textLength = text.length();
		int pointCounter = 0;

		for (int index = 0; index < textLength; index++) {
			if (text.substring(index, index + 1).equals(".")) //$NON-NLS-1$
			{
				pointCounter++;
			}
		}

		return pointCounter;
	}

	/**
	 * Sends bapData's values to bap without checkValues. bapData itself is read outside send's try
	 * block, so a null bapData throws instead of returning false.
	 */
	public boolean saveConfig(IBAPFinder.IBAP bap, IBAPFinder.IBAP bapData) {
		return send(bap, bapData.isDhcp(), bapData.getServerIP(), bapData.getIp(), bapData.getSubnetmask(), bapData.getGateway(), bapData.getHostname());
	}
}
