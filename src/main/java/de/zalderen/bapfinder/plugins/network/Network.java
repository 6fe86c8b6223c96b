package de.zalderen.bapfinder.plugins.network;

import de.zalderen.bapfinder.IBAPFinder;
import de.zalderen.bapfinder.IBAPFinder.IBAP;
import de.zalderen.bapfinder.IBAPFinder.IDevice;
import de.zalderen.bapfinder.IBAPFinder.IMessage;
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
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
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
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Network extends Plugin implements ChangeListener, ActionListener, PropertyChangeListener
{

	/**
	 * Message type passed to broadcastToConfigPort when sending a configuration write from send().
	 */
	private static final int MESSAGE_CONFIGURATION = 2;

	
	private IBAPFinder api;
	
	private IBAPFinder.IDevice selectedDevice;
	
	private JTextField textFieldIP;
	private JTextField textFieldSubnet;
	private JTextField textFieldBoSeIP;
	private JTextField textFieldGateway;
	private JTextField textFieldHostname;
	private JCheckBox checkBoxDHCP;
	private JPanel panelBoSeIP;
	private JPanel panelDHCP;
	private JPanel panelIP;
	private JPanel panelSubnet;
	private JPanel panelGateway;
	private JPanel panelHostname;
	
	private JPanel panelSettings;
	private JPanel panelButtons;
	private JButton buttonCommit;
	
	private JScrollPane scrollPane;
	
	
	/**
	 * Builds the whole settings panel once through the getters and hands it to the host inside a
	 * borderless scroll pane.
	 */
	@Override
	public void initialize(IBAPFinder api) throws PluginException
	{
		this.api = api;
		
		this.scrollPane = new JScrollPane();
		this.scrollPane.setViewportBorder(null);
		this.scrollPane.setBorder(null);
		this.scrollPane.setViewportView(getPanelSettings());
		this.scrollPane.setName(Messages.getString("Network.100"));		//$NON-NLS-1$
		
		api.addComponent(scrollPane);
	}
	
	
	@Override
	public String getName()
	{
		return "Network";
	}
	
	/**
	 * Requires initialize to have run, because the fields used here are created only by the lazy
	 * getters called from it. A null or offline device disables and clears every text field and
	 * disables the DHCP box, but does not clear its selection.
	 */
	@Override
	public void selectedDeviceChanged(IDevice device)
	{
		// Unregister from the previous device first so it stops notifying this panel once another
		// device is selected.
		if(selectedDevice!= null){
			selectedDevice.removePropertyChangeListener(this);
		}
		selectedDevice = device;
		if(selectedDevice!= null){
			selectedDevice.addPropertyChangeListener(this);
		}
		// Fields are only filled for an online device with an id above zero; anything else clears
		// and disables them.
		if (selectedDevice != null && selectedDevice.isOnline() && selectedDevice.getId() > 0)	{
			
			// Committing needs an IBAP device reached over UDP, since send() broadcasts to the
			// config port.
			buttonCommit.setEnabled(selectedDevice.isUdp() && selectedDevice instanceof IBAP);
			
			textFieldHostname.setEnabled(selectedDevice.hasFeature(IDevice.FEATURE_HOSTNAME) && selectedDevice.isUdp() && selectedDevice instanceof IBAP);
			textFieldHostname.setText(selectedDevice.getHostname());
			
			// With feature 16384 the server field shows a fixed message instead of an address, and
			// checkValues then skips the server address check.
			if(selectedDevice.hasFeature(IDevice.FEATURE_BIER)){
				textFieldBoSeIP.setEnabled(false);
				textFieldBoSeIP.setText(Messages.getString("Network.67")); //$NON-NLS-1$
			}
			else{
				textFieldBoSeIP.setEnabled(selectedDevice.isUdp());
				if(selectedDevice instanceof IBAP){	
					textFieldBoSeIP.setText(((IBAP) selectedDevice).getServerIP());
				}
			}	
			
			textFieldBoSeIP.setEnabled(selectedDevice instanceof IBAP && !selectedDevice.hasFeature(IDevice.FEATURE_BIER));
						
			// As in stateChanged, the address fields unlock for IBAP devices while DHCP is off.
			textFieldIP.setText(selectedDevice.getIp());
			textFieldIP.setEditable(selectedDevice instanceof IBAP);
			textFieldIP.setEnabled(selectedDevice instanceof IBAP && !((IBAP) selectedDevice).isDhcp());
			
			textFieldSubnet.setText(selectedDevice.getSubnetmask());
			textFieldSubnet.setEditable(selectedDevice instanceof IBAP);
			textFieldSubnet.setEnabled(selectedDevice instanceof IBAP && !((IBAP) selectedDevice).isDhcp());
			
			textFieldGateway.setText(selectedDevice.getGateway());
			textFieldGateway.setEditable(selectedDevice instanceof IBAP);
			textFieldGateway.setEnabled(selectedDevice instanceof IBAP && !((IBAP) selectedDevice).isDhcp());
			
			checkBoxDHCP.setEnabled(selectedDevice.hasFeature(IDevice.FEATURE_DHCP) && selectedDevice.isUdp());
			// Devices that are not IBAP always show DHCP unchecked.
			checkBoxDHCP.setSelected(selectedDevice instanceof IBAP ? ((IBAP) selectedDevice).isDhcp() : false);
				
			panelDHCP.setVisible(selectedDevice instanceof IBAP);
			panelBoSeIP.setVisible(selectedDevice instanceof IBAP);
			
			panelButtons.setVisible(selectedDevice instanceof IBAP);
			
		}
		else {
			buttonCommit.setEnabled(false);
			
			textFieldIP.setEnabled(false);
			textFieldIP.setText("");
			textFieldSubnet.setEnabled(false);
			textFieldSubnet.setText("");
			textFieldBoSeIP.setEnabled(false);
			textFieldBoSeIP.setText("");
			textFieldGateway.setEnabled(false);
			textFieldGateway.setText("");
			textFieldHostname.setEnabled(false);
			textFieldHostname.setText("");
			checkBoxDHCP.setEnabled(false);
		}
	}
		
	
	@Override
	public PluginVersion getVersion()
	{
		return new PluginVersion(1,1,0,0);
	}
	
	@Override
	public PluginVersion neededAPIVersion()
	{
		return new PluginVersion(1,2,0,0);
	}
	
		
	    
    /**
     * Built once on first call. Vertical glue sits before the button panel so the settings stay at
     * the top and the button at the bottom.
     * Each getPanel and getTextField method creates its component on the first call and returns
     * the cached one afterwards, so the order of the add calls here is the top-to-bottom order on
     * screen.
     */
    private JPanel getPanelSettings() 
    {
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
			panelSettings.add(Box.createVerticalGlue());		//damit panel und button auf jeden fall oben bleiben

			panelSettings.add(getPanelButtons());
			
			// Fixes the preferred width at 180 and keeps the height computed from the content. It
			// must run after all panels are added.
			panelSettings.setPreferredSize(new Dimension(180,panelSettings.getPreferredSize().height));
		}
		return panelSettings;
	}
    
    private JPanel getPanelButtons() 
    {
		if (panelButtons == null) {
			panelButtons = new JPanel();
			panelButtons.setBorder(new CompoundBorder(new EmptyBorder(2, 2, 2, 2), new EtchedBorder(EtchedBorder.LOWERED, null, null)));
			panelButtons.setLayout(new BoxLayout(panelButtons, BoxLayout.X_AXIS));
			panelButtons.add(Box.createHorizontalGlue());	//damit button auf jeden fall rechts ist

			panelButtons.add(getButtonCommit());
		}
		return panelButtons;
	}
    
    private JPanel getPanelBoSeIP() {
		if (panelBoSeIP == null) {						//Panel, in dem der BoSeserver angegeben wird
			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
			gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints7.gridy = 0;
			gridBagConstraints7.weightx = 1.0;
			gridBagConstraints7.gridx = 0;
			panelBoSeIP = new JPanel();
			panelBoSeIP.setLayout(new GridBagLayout());
			panelBoSeIP.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Messages.getString("Network.74"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 11), new Color(51, 51, 51))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			panelBoSeIP.add(getTextFieldBoSeIP(), gridBagConstraints7);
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
		if (checkBoxDHCP == null) {		//Checkbox um DHCP zu aktivieren oder zu deaktivieren
			checkBoxDHCP = new JCheckBox(Messages.getString("Network.76")); //$NON-NLS-1$
			checkBoxDHCP.setFont(new Font("Tahoma", Font.PLAIN, 11)); //$NON-NLS-1$
			checkBoxDHCP.setEnabled(false);
			// Listens for checkbox changes so stateChanged can lock the address fields while DHCP
			// is selected.
			checkBoxDHCP.addChangeListener(this);
		}
		return checkBoxDHCP;
	}

	private JPanel getPanelDHCP() {
		if (panelDHCP == null) {			//Panel, das die Checkbox für DHCP enthält
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.gridy = 0;
			panelDHCP = new JPanel();
			panelDHCP.setLayout(new GridBagLayout());
			panelDHCP.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Messages.getString("Network.78"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 11), new Color(51, 51, 51))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			panelDHCP.add(getCheckBoxDHCP(), gridBagConstraints);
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
		if (panelIP == null) {			//Panel, das das Eingabefeld für die IP enthält
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints1.gridy = 0;
			gridBagConstraints1.weightx = 1.0;
			gridBagConstraints1.gridx = 0;
			panelIP = new JPanel();
			panelIP.setLayout(new GridBagLayout());
			panelIP.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Messages.getString("Network.80"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 11), new Color(51, 51, 51))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			panelIP.add(getTextFieldIP(), gridBagConstraints1);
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
		if (panelSubnet == null) {			//Panel, das das Eingabefeld für die Subnetmask enthält
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints2.gridy = 0;
			gridBagConstraints2.weightx = 1.0;
			gridBagConstraints2.gridx = 0;
			panelSubnet = new JPanel();
			panelSubnet.setLayout(new GridBagLayout());
			panelSubnet.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Messages.getString("Network.82"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 11), new Color(51, 51, 51))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			panelSubnet.add(getTextFieldSubnet(), gridBagConstraints2);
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
		if (panelGateway == null) {			//Panel, das das Eingabefeld für das Gateway enthält
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints3.gridy = 0;
			gridBagConstraints3.weightx = 1.0;
			gridBagConstraints3.gridx = 0;
			panelGateway = new JPanel();
			panelGateway.setLayout(new GridBagLayout());
			panelGateway.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Messages.getString("Network.84"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 11), new Color(51, 51, 51))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			panelGateway.add(getTextFieldGateway(), gridBagConstraints3);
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
		if (panelHostname == null) {	//Panel, das das Eingabefeld für den Hostname enthält
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints4.gridy = 0;
			gridBagConstraints4.weightx = 1.0;
			gridBagConstraints4.gridx = 0;
			panelHostname = new JPanel();
			panelHostname.setLayout(new GridBagLayout());
			panelHostname.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Messages.getString("Network.87"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 11), new Color(51, 51, 51))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			panelHostname.add(getTextFieldHostname(), gridBagConstraints4);
			panelHostname.setMaximumSize(new Dimension(Integer.MAX_VALUE, panelHostname.getPreferredSize().height));
		}
		return panelHostname;
	}

	private JButton getButtonCommit() {
		if (buttonCommit == null) {
			buttonCommit = new JButton();
			buttonCommit.setEnabled(false);
			buttonCommit.setPreferredSize(new Dimension(100, 25));
			buttonCommit.setFont(new Font("Tahoma", Font.PLAIN, 11)); //$NON-NLS-1$
			buttonCommit.setText(Messages.getString("Network.90")); //$NON-NLS-1$
			// actionPerformed dispatches on this command string, so the two must stay equal.
			buttonCommit.setActionCommand("submit"); //$NON-NLS-1$
			buttonCommit.addActionListener(this);
		}
		return buttonCommit;
	}
	
	/**
	 * Wire layout, in order: a false flag, the DHCP flag, then server IP, device IP, subnet mask,
	 * gateway and hostname. Each string is preceded by its length as an int. The receiver depends
	 * on this exact order. Returns false if anything throws, if there is no answer, or if the
	 * answer has message type 3.
	 * Builds one configuration message and returns true only for a reply whose type is not 3. The
	 * payload is two booleans, the first always false, then five strings, each preceded by its
	 * String.length() as an int, in this fixed order: server IP, device IP, subnet mask, gateway,
	 * hostname.
	 */
	private boolean send(IDevice device, boolean dhcp, String boseIP, String bapIP, String subnetmask, String gateway, String hostname)
	{
		RandomArrayStream os = new RandomArrayStream();
		IMessage answer = null;
		
		try{
			os.writeBoolean(false);
			os.writeBoolean(dhcp);
		
		
			os.writeInt(boseIP.length());
			os.writeString(boseIP);

			os.writeInt(bapIP.length());
			os.writeString(bapIP);

			os.writeInt(subnetmask.length());
			os.writeString(subnetmask);

			os.writeInt(gateway.length());
			os.writeString(gateway);

			os.writeInt(hostname.length());
			os.writeString(hostname);
			
			answer = api.broadcastToConfigPort(device, MESSAGE_CONFIGURATION, os);
		}catch (Exception e){
			answer = null;
		}
		
		// The stream is closed on both the success and the failure path, before the result is
		// checked.
		os.close();
		
		// message type 3 is a rejection from the device
		if (answer == null || answer.getMessageType() == IMessage.MESSAGE_FAILED){
			 return false;
		}
		
		return true;
	}
	
	
	
	/**
	 * Runs only for the "submit" command. selectedDevice is dereferenced without a null check, which
	 * relies on the button being enabled only for an online device.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		final String	COMMAND	= e.getActionCommand();
		// An event without an action command is ignored.
		if(COMMAND == null){
			return;
		}
		
		if (COMMAND.equals("submit")){ //$NON-NLS-1$
		
			// Nothing is sent unless every field passes checkValues.
			if (!checkValues()){			//Pruefen, ob alle Werte gueltig sind, die geaendert werden sollen
				
					JOptionPane.showMessageDialog(Tools.findWindow(buttonCommit), Messages.getString("Network.40")); //$NON-NLS-1$

			}
			else {
				boolean dhcp = checkBoxDHCP.isSelected();
				String boseIP = textFieldBoSeIP.getText();
				String bapIP = textFieldIP.getText();
				String subnetmask = textFieldSubnet.getText();
				String gateway = textFieldGateway.getText();
				String hostname = textFieldHostname.getText();
				
				boolean result = send(selectedDevice, dhcp, boseIP, bapIP, subnetmask, gateway, hostname);
				
				if(result){
					JOptionPane.showMessageDialog(Tools.findWindow(buttonCommit), Messages.getString("Network.42")); //$NON-NLS-1$
					// After a successful send the device is removed from the finder's list, looked up
					// by its MAC.
					api.removeDevice(selectedDevice.getMac());
				}
				else{
					JOptionPane.showMessageDialog(Tools.findWindow(buttonCommit), Messages.getString("Network.41")); //$NON-NLS-1$
				}
			}
		}
	}	
	
	
	/**
	 * A JCheckBox ChangeListener also fires on rollover and press, not only on selection. Because
	 * the field states are recomputed from isSelected each time, the repeated calls change
	 * nothing. Events are ignored while the box is disabled.
	 */
	@Override
	public void stateChanged(ChangeEvent e)
	{
		// Only user-relevant changes act here. While the checkbox is disabled, changing its
		// selection through code leaves the field states untouched. Swing also fires ChangeEvents
		// for rollover and pressing, so this block must give the same result when run repeatedly.
		if(e.getSource() == checkBoxDHCP && checkBoxDHCP.isEnabled())
		{
			if(checkBoxDHCP.isSelected()) //DHCP aktiviert
			{
				textFieldIP.setEnabled(false);
				textFieldSubnet.setEnabled(false);
				textFieldGateway.setEnabled(false);
			}
			else //DHCP ausgeschaltet
			{
				// With DHCP off, the address fields unlock only for IBAP devices.
				textFieldIP.setEnabled(selectedDevice instanceof IBAP);
				textFieldSubnet.setEnabled(selectedDevice instanceof IBAP);
				textFieldGateway.setEnabled(selectedDevice instanceof IBAP);
			}
		}
	}
	
	private boolean checkValues(){				//Prueft, ob die eingegebenen Daten gueltig sind
		
		final String	pattern	= "([0-9.]+)"; //$NON-NLS-1$
		final String	patternP = "([0-9.:]+)"; //$NON-NLS-1$
		
		// Without feature 1, all addresses are checked even when DHCP is selected. The server
		// address is required unless feature 16384 is set, and the hostname must be under 11
		// characters only when feature 8 is set.
		if (!selectedDevice.hasFeature(IDevice.FEATURE_HIGHSPEED)){
			
			if(selectedDevice.hasFeature(IDevice.FEATURE_BIER) || (Pattern.matches(pattern, textFieldBoSeIP.getText()) && getAnzahlPunkte(textFieldBoSeIP.getText()) == 3)) {
				if (Pattern.matches(pattern, textFieldIP.getText()) && getAnzahlPunkte(textFieldIP.getText()) == 3) {
					if (Pattern.matches(pattern, textFieldSubnet.getText()) && getAnzahlPunkte(textFieldSubnet.getText()) == 3) {
						if ((Pattern.matches(pattern, textFieldGateway.getText()) && getAnzahlPunkte(textFieldGateway.getText()) == 3) || textFieldGateway.getText().length() == 0) {
							// A hostname of 10 characters passes and one of 11 fails. The check applies only with
							// feature 8.
							if (!selectedDevice.hasFeature(IDevice.FEATURE_HOSTNAME)) {
								return true;
							}
							else {
								if (textFieldHostname.getText().length() < 11){
									return true;
								}
							}
						}
					}
				}
			}
		}	
		else {	
			if(Pattern.matches(patternP, textFieldBoSeIP.getText()) && getAnzahlPunkte(textFieldBoSeIP.getText()) == 3 && textFieldHostname.getText().length() < 30)	{
				// With DHCP selected, the IP, subnet and gateway text is returned without being
				// checked.
				if (checkBoxDHCP.isSelected()) {
					return true;
				}
				else {
					if (Pattern.matches(pattern, textFieldIP.getText()) && getAnzahlPunkte(textFieldIP.getText()) == 3){
						if (Pattern.matches(pattern, textFieldSubnet.getText()) && getAnzahlPunkte(textFieldSubnet.getText()) == 3){
							if ((Pattern.matches(pattern, textFieldGateway.getText()) && getAnzahlPunkte(textFieldGateway.getText()) == 3) || textFieldGateway.getText().length() == 0) {
								return true;
							}
						}
					}
				}
			}	
		}	
		return false;
	}
	
	
		
	/**
	 * Counts the '.' characters in text. An empty string gives 0.
	 */
	private static int getAnzahlPunkte(String text){			//Bestimmt die Anzahl an Punkten in einem String
		int anzahl = 0;
		int laenge = text.length();
		
		for (int i = 0; i < laenge; i++){
			if (text.substring(i, i + 1).equals(".")){
				anzahl++;
			}
		}
		
		return anzahl;
	}



	/**
	 * Addresses the message to bap but takes every value from bapData, so the two may be different
	 * objects.
	 * Sends bapData's values to bap without checkValues. bapData itself is read outside send's try
	 * block, so a null bapData throws instead of returning false.
	 */
	public boolean saveConfig(IBAP bap, IBAP bapData) 
	{
		return send(bap, bapData.isDhcp(), bapData.getServerIP(), bapData.getIp(), bapData.getSubnetmask(), bapData.getGateway(), bapData.getHostname());
	}



	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}
}
