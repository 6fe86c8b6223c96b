/*
 * Runs the change-ID exchange for the device selected when the dialog opens. The user types a new
 * decimal or 0x-hex ID, and a SwingWorker sends a change command and checks the device's status
 * reply. It then sends a reboot command and waits for the device to reappear. The dialog keeps the
 * device's MAC and stays registered as a device listener until the window closes, so
 * deviceReceived can hand the rebooted device to the worker through the shared bap field. Each
 * outcome becomes a PluginException code or another exception, shown on the event thread by
 * processSuccess or processError.
 */
package de.zalderen.bapfinder.plugins.changeid;

import de.zalderen.bapfinder.IBAPFinder;
import de.zalderen.bapfinder.IBAPFinder.IBAP;
import de.zalderen.bapfinder.IBAPFinder.IDevice;
import de.zalderen.bapfinder.IBAPFinder.IMessage;
import de.zalderen.bapfinder.components.JWizardHeader;
import de.zalderen.bapfinder.components.ProgressDialog;
import de.zalderen.bapfinder.plugins.PluginException;
import de.zalderen.bapfinder.plugins.changeid.localization.Messages;
import de.zalderen.bapfinder.tools.RandomArrayStream;
import de.zalderen.bapfinder.tools.Tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class ChangeIDDialog extends JDialog implements ActionListener, IBAPFinder.IDeviceListener
{
	
	private static final long serialVersionUID = 3124515714752308336L;
	/**
	 * Command type written as the first int of the payload; ChangeID also requires the device to
	 * advertise it before enabling its button.
	 */
	public static final int COMMAND_CHANGE_ID	= 0x02;
	public static final int COMMAND_REBOOT		= 0x04;
	
	////////////////////////////////////////////////////////////////////////
	
	public static final int MESSAGE_COMMAND			= 0x01;
	/**
	 * Data type the change-ID reply must carry; any other value is reported as error code 1.
	 */
	public static final int MESSAGE_COMMAND_ANSWER	= 0x06;
	
	////////////////////////////////////////////////////////////////////////

	private volatile IBAPFinder.IBAP bap;
	/**
	 * MAC of the device the dialog was opened for, the only key that recognises it after the
	 * reboot, since bap is cleared meanwhile and its ID has changed. bap is volatile because
	 * deviceReceived writes it from the listener callback while the worker thread polls it.
	 */
	private String mac;
	
	private Window owner;
	
	private IBAPFinder api;
	private ChangeID plugin;
	
	////////////////////////////////////////////////////////////////////////

	private JPanel jContentPane = null;
	
	private JWizardHeader wizardHeader;
	
	private JPanel panelSettings = null;
	private JPanel panelButtons = null;
	
	private JButton buttonCommit = null;
	private JButton buttonClose = null;
	
	private JPanel panelCurrentID = null;
	private JPanel paneNewID = null;
	
	private JTextField textFieldCurrentID = null;
	private JTextField textFieldNewID = null;

	public ChangeIDDialog( ChangeID plugin )
	{
		// The parent window must go to super, so it is read through the plugin before any field is
		// set.
		super(plugin.api.getWindow());
		this.plugin = plugin;
		this.api 	= plugin.api;
		this.owner 	= api.getWindow();
		
		// The cast relies on ChangeID enabling its button only while an IBAP is selected. bap must
		// be set before initialize, because building the current-ID field reads bap.getId().
		this.bap = (IBAP) api.getSelectedDevice();
		this.mac = this.bap.getMac();
		
		initialize();
		
		setLocationRelativeTo(owner);
		// Being modal, the dialog makes setVisible in ChangeID.actionPerformed block until it
		// closes.
		setModal(true);
	}
	
	private void initialize()
	{
		this.setSize(444, 353);
		this.setContentPane(getJContentPane());
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// pack resizes to the preferred layout size, overriding setSize, and that packed size then
		// becomes the fixed minimum.
		pack();
		setMinimumSize(getSize());
		setResizable(false);
		
		// The listener stays registered while the dialog exists. windowClosed fires after
		// dispose(), both from the Close button and from DISPOSE_ON_CLOSE, and unregisters it.
		api.addBAPListener(this);
		
		addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosed( WindowEvent event )
				{
					api.removeBAPListener(ChangeIDDialog.this);
				}
			});
	}

	@Override
	public void deviceReceived( IDevice device )
	{
		if ( device instanceof IBAP == false ) {
			return;
		}
		
		IBAP bap = (IBAP) device;
		
		// Accepts a device only while bap is null, which happens only after the worker cleared it
		// after the reboot. The MAC match picks the rebooted target out of any other devices
		// received.
		if ( this.bap == null && bap.getMac().equals(this.mac) ) {
			this.bap = bap;
			return;
		}
	}
	
	@Override
	public void actionPerformed( ActionEvent e )
	{
		String command = e.getActionCommand();
		
		if ( command == null ) {
			return;
		}
		
		if ( command.equals("close") ) {
			setVisible(false);
			dispose();
		} else if ( command.equals("commit") ) {
			// The device exchange and the wait of up to two minutes run on a worker thread, so the
			// event thread stays free. Progress is reported through property changes fired on the
			// task, which is handed to the ProgressDialog below.
			SwingWorker<Void, Integer> task = new SwingWorker<Void, Integer>()
			{
				@Override
				protected Void doInBackground()
				{
					/* 
					 * 		Byte Offset	| Data Format	|	Beschreibung
					 * 	1.	0			| int			|	(IN) Kommandotyp: 2
					 * 	2.	4			| long			|	(IN) ID des Ziel-BAP's
					 * 	3.	12			| long			|	(IN) Neue ID des Ziel-BAP's
					 *  4.	0			| int			|	(OUT) Status (0 = Erfolgreich)
					 */
					
					RandomArrayStream stream = new RandomArrayStream();
					
					
					// Progress text and an indeterminate bar, since the exchange has no countable
					// steps.
					firePropertyChange("progressInfo", null, Messages.getString("ChangeIDDialog.4")); //$NON-NLS-1$
					firePropertyChange("indeterminate", null, true);
					
					try
					{
						long newID = 0L;
						
						try {
							newID = getNewID(textFieldNewID.getText());
							
							// Zero counts as invalid, and both it and any parse failure become
							// error code 0, which processError shows by flashing the new-ID field.
							// Example: a bare "0x" parses to 0 and ends here. Deletions are not
							// filtered, so an emptied field also fails here.
							if ( newID == 0L ) {
								throw new NumberFormatException();
							}
						} catch (NumberFormatException e) {
							throw new PluginException(0);
						}
						
						// The payload is an int command 2, the current ID as a long and the new ID
						// as a long. The stream is rewound and trimmed before each command so the
						// reboot command below can reuse it.
						stream.seek(0);
						stream.trim();
						stream.writeInt(COMMAND_CHANGE_ID);
						stream.writeLong(bap.getId());
						stream.writeLong(newID);
						
						IMessage message = api.sendToConfigPort(bap,
																MESSAGE_COMMAND, 
																stream, 
																true, 
																60000);
						
						// The reply's message type and data type must both match, or the exchange
						// counts as error code 1.
						if ( message.getMessageType() != MESSAGE_COMMAND ) {
							throw new PluginException(1);
						}
						
						if ( message.getDataType() != MESSAGE_COMMAND_ANSWER ) {
							throw new PluginException(1);
						}
						
						// The first int of the reply is the device status. Any nonzero value is
						// passed on as the error code, so processError's other cases receive
						// device status values.
						int result = message.getData().readInt();
						
						if ( result != 0 ) {
							throw new PluginException(result);
						}
						
						stream.seek(0);
						stream.trim();
						// The reboot command is a single int 4, sent through Tools rather than
						// api, and no reply is read.
						stream.writeInt(COMMAND_REBOOT);
						
						Tools.sendToConfigPort(bap,
											   MESSAGE_COMMAND,
											   stream);

						firePropertyChange("progressInfo", null, Messages.getString("ChangeIDDialog.7")); //$NON-NLS-1$
						firePropertyChange("indeterminate", null, true);
						
						// Forgets the device and clears bap so deviceReceived will accept it again
						// when it reappears under the same MAC.
						api.removeDevice(mac);
						bap = null;
						
						long starttime = System.currentTimeMillis();
						
						// wait for the rebooted device to be received again
						while ( bap == null && starttime + 120000L > System.currentTimeMillis() ) {
							// Polls every 10 ms until deviceReceived refills bap or 120000 ms
							// pass. bap being volatile makes the other thread's write visible
							// here.
							Thread.sleep(10);
						}
						
						if ( bap == null ) {
							// The device did not come back within the two-minute window.
							throw new PluginException(6);
						}
					} catch (Exception e) {
						// Each failure path ends here, including an InterruptedException from the
						// sleep. DONE is fired on the task before the message is queued, even
						// though doInBackground returns normally.
						firePropertyChange("state", null, StateValue.DONE);
						processError(e);
						return null;
					}
					
					firePropertyChange("state", null, StateValue.DONE);
					processSuccess();
					
					return null;
				}
			};
			
			ProgressDialog<Void, Integer> progressDialog = new ProgressDialog<Void, Integer>(this, Messages.getString("ChangeIDDialog.11"), task, false); //$NON-NLS-1$
			progressDialog.setImage(plugin.loadImage("id.png")); //$NON-NLS-1$
			
			task.execute();
		}
	}
	
	private void processSuccess()
	{
		// Called from the worker thread, so the message box is queued onto the event thread.
		SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					JOptionPane.showMessageDialog(ChangeIDDialog.this,
												  Messages.getString("ChangeIDDialog.13"), //$NON-NLS-1$
												  Messages.getString("ChangeIDDialog.11"), //$NON-NLS-1$
												  JOptionPane.INFORMATION_MESSAGE);
				}
			});
	}
	
	private void processError( final Exception e )
	{
		SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					// Codes 0, 1 and 6 come from the worker's own checks; any other value is a
					// device status from the reply. Each listed code has its own message and the
					// rest share a generic one. Code 0 flashes the field instead of opening a box.
					if ( e instanceof PluginException ) {
						PluginException pluginException = (PluginException) e;
						
						int errorcode = pluginException.getErrorcode();
						
						if ( errorcode == 0 ) {
							Tools.flash(textFieldNewID, Color.RED, 2);
						}
						else if ( errorcode == 1 ) {
							JOptionPane.showMessageDialog(ChangeIDDialog.this, 
														  Messages.getString("ChangeIDDialog.15"), //$NON-NLS-1$
														  Messages.getString("ChangeIDDialog.11"), //$NON-NLS-1$
														  JOptionPane.ERROR_MESSAGE);
						}
						else if ( errorcode == 6 ) {
							JOptionPane.showMessageDialog(ChangeIDDialog.this, 
														  Messages.getString("ChangeIDDialog.17"), //$NON-NLS-1$
														  Messages.getString("ChangeIDDialog.11"), //$NON-NLS-1$
														  JOptionPane.ERROR_MESSAGE);
						}
						else if ( errorcode == 2 ) {
							JOptionPane.showMessageDialog(ChangeIDDialog.this, 
														  Messages.getString("ChangeIDDialog.19"), //$NON-NLS-1$
														  Messages.getString("ChangeIDDialog.11"), //$NON-NLS-1$
														  JOptionPane.ERROR_MESSAGE);
						}
						else if ( errorcode == -126 ) {
							JOptionPane.showMessageDialog(ChangeIDDialog.this, 
														  Messages.getString("ChangeIDDialog.21"), //$NON-NLS-1$
														  Messages.getString("ChangeIDDialog.11"), //$NON-NLS-1$
														  JOptionPane.ERROR_MESSAGE);
						}
						else if ( errorcode == -112 ) {
							JOptionPane.showMessageDialog(ChangeIDDialog.this, 
														  Messages.getString("ChangeIDDialog.23"), //$NON-NLS-1$
														  Messages.getString("ChangeIDDialog.11"), //$NON-NLS-1$
														  JOptionPane.ERROR_MESSAGE);
						}
						else if ( errorcode == -111 ) {
							JOptionPane.showMessageDialog(ChangeIDDialog.this, 
														  Messages.getString("ChangeIDDialog.25"), //$NON-NLS-1$
														  Messages.getString("ChangeIDDialog.11"), //$NON-NLS-1$
														  JOptionPane.ERROR_MESSAGE);
						}
						else {
							JOptionPane.showMessageDialog(ChangeIDDialog.this,
										  				  Messages.getString("ChangeIDDialog.27"), //$NON-NLS-1$
										  				  Messages.getString("ChangeIDDialog.11"), //$NON-NLS-1$
										  				  JOptionPane.ERROR_MESSAGE);
						}
					} else {
						// Exceptions other than PluginException show a message with the full stack
						// trace appended.
						JOptionPane.showMessageDialog(ChangeIDDialog.this,
													  Messages.getString("ChangeIDDialog.29") + Tools.getStackTrace(e), //$NON-NLS-1$
													  Messages.getString("ChangeIDDialog.11"), //$NON-NLS-1$
													  JOptionPane.ERROR_MESSAGE);
					}
				}
			});
	}
	
	/**
	 * Parses an unsigned 32-bit ID: hex after a case-insensitive 0x prefix, decimal otherwise.
	 * Examples: "0x1A" gives 26 and "4294967295" passes, while "0x100000000" is 4294967296, above
	 * 0xFFFFFFFF, and throws. A bare "0x" returns 0 without parsing, and an empty or non-numeric
	 * string throws from parseLong.
	 */
	private static long getNewID( String newIDText ) throws NumberFormatException
	{
		long newID = 0L;
		
		if ( newIDText.toLowerCase().startsWith("0x") ) {
			if ( newIDText.length() > 2 ) {
				newID = Long.parseLong(newIDText.substring(2), 16);
				
				if ( newID > 0xFFFFFFFFL ) {
					throw new NumberFormatException();
				}
			}
		} else {
			newID = Long.parseLong(newIDText, 10);
			
			if ( newID > 0xFFFFFFFFL ) {
				throw new NumberFormatException();
			}
		}
		
		return newID;
	}
	
	/*
	 * GUI-Elemente
	 */

	private JPanel getJContentPane()
	{
		// The header goes in row 0, the settings in row 1 taking all extra space, and the buttons
		// in row 2 stretched horizontally.
		if ( jContentPane == null ) {
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 0;
			gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints3.gridy = 2;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.weightx = 1.0D;
			gridBagConstraints.weighty = 1.0D;
			gridBagConstraints.gridy = 1;
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints1.gridy = 0;
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.add(getWizardHeader(), gridBagConstraints1);
			jContentPane.add(getPanelSettings(), gridBagConstraints);
			jContentPane.add(getPanelButtons(), gridBagConstraints3);
		}
		return jContentPane;
	}
	
	private JWizardHeader getWizardHeader()
	{
		if ( wizardHeader == null ) {
			wizardHeader = new JWizardHeader();
			
			wizardHeader.setImage(plugin.loadImage("id.png")); //$NON-NLS-1$
			wizardHeader.setTextHeader1(Messages.getString("ChangeIDDialog.33")); //$NON-NLS-1$
			wizardHeader.setTextHeader2(Messages.getString("ChangeIDDialog.34")); //$NON-NLS-1$
		}
		
		return wizardHeader;
	}

	private JPanel getPanelSettings()
	{
		if ( panelSettings == null ) {
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 0;
			gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints2.weightx = 1.0D;
			gridBagConstraints2.gridy = 1;
			
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.gridx = 0;
			gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints5.weightx = 1.0D;
			gridBagConstraints5.gridy = 0;
			
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			gridBagConstraints.weighty = 0D;
			gridBagConstraints.gridy = 1;
			
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints1.weightx = 1.0D;
			gridBagConstraints1.gridy = 0;
			
			// The current-ID panel sits above the new-ID panel, both stretched to the full width.
			panelSettings = new JPanel();
			panelSettings.setLayout(new GridBagLayout());
			panelSettings.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
			panelSettings.add(getPanelCurrentID(), gridBagConstraints1);
			panelSettings.add(getPaneNewID(), gridBagConstraints2);
		}
		return panelSettings;
	}
	
	private JPanel getPanelButtons()
	{
		if ( panelButtons == null ) {
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.insets = new Insets(5, 0, 5, 5);
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.insets = new Insets(5, 5, 5, 5);
			// Commit gets all the horizontal weight and is anchored east, which pushes both
			// buttons to the right edge.
			gridBagConstraints4.weightx = 1.0D;
			gridBagConstraints4.weighty = 0D;
			gridBagConstraints4.anchor = GridBagConstraints.EAST;
			panelButtons = new JPanel();
			panelButtons.setLayout(new GridBagLayout());
			panelButtons.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
			panelButtons.add(getButtonCommit(), gridBagConstraints4);
			panelButtons.add(getButtonClose(), gridBagConstraints5);
		}
		return panelButtons;
	}
	
	private JButton getButtonCommit()
	{
		if ( buttonCommit == null ) {
			buttonCommit = new JButton();
			buttonCommit.setFont(new Font("Tahoma", Font.PLAIN, 11));
			buttonCommit.setText(Messages.getString("ChangeIDDialog.0")); //$NON-NLS-1$
			buttonCommit.setPreferredSize(new Dimension(100, 25));
			buttonCommit.setMaximumSize(new Dimension(100, 24));
			buttonCommit.setMinimumSize(new Dimension(100, 24));
			buttonCommit.setActionCommand("commit"); //$NON-NLS-1$
			buttonCommit.addActionListener(this);
		}
		return buttonCommit;
	}

	private JButton getButtonClose()
	{
		if ( buttonClose == null ) {
			buttonClose = new JButton();
			buttonClose.setFont(new Font("Tahoma", Font.PLAIN, 11));
			buttonClose.setText(Messages.getString("ChangeIDDialog.1")); //$NON-NLS-1$
			buttonClose.setPreferredSize(new Dimension(100, 25));
			buttonClose.setMaximumSize(new Dimension(100, 24));
			buttonClose.setMinimumSize(new Dimension(100, 24));
			buttonClose.setActionCommand("close"); //$NON-NLS-1$
			buttonClose.addActionListener(this);
		}
		return buttonClose;
	}

	private JPanel getPanelCurrentID()
	{
		if ( panelCurrentID == null ) {
			GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
			gridBagConstraints21.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints21.gridy = 0;
			gridBagConstraints21.weightx = 1.0D;
			gridBagConstraints21.gridx = 0;
			panelCurrentID = new JPanel();
			panelCurrentID.setLayout(new GridBagLayout());
			panelCurrentID.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Messages.getString("ChangeIDDialog.41"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.TOP, new Font("Tahoma", Font.PLAIN, 11), new Color(59, 59, 59))); //$NON-NLS-1$
			panelCurrentID.add(getTextFieldCurrentID(), gridBagConstraints21);
		}
		return panelCurrentID;
	}

	private JPanel getPaneNewID()
	{
		if ( paneNewID == null ) {
			GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
			gridBagConstraints21.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints21.gridy = 0;
			gridBagConstraints21.weightx = 1.0D;
			gridBagConstraints21.gridx = 0;
			paneNewID = new JPanel();
			paneNewID.setLayout(new GridBagLayout());
			paneNewID.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Messages.getString("ChangeIDDialog.43"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.TOP, new Font("Tahoma", Font.PLAIN, 11), new Color(59, 59, 59))); //$NON-NLS-1$
			paneNewID.add(getTextFieldNewID(), gridBagConstraints21);
		}
		return paneNewID;
	}

	private JTextField getTextFieldCurrentID()
	{
		if ( textFieldCurrentID == null ) {
			textFieldCurrentID = new JTextField();
			textFieldCurrentID.setEditable(false);
			// Shows the ID in decimal and as hex of its low 32 bits, the range getNewID allows.
			textFieldCurrentID.setText(String.format("%d / 0x%s", bap.getId(), Tools.toHexString((int) bap.getId())));
		}
		return textFieldCurrentID;
	}

	private JTextField getTextFieldNewID()
	{
		if ( textFieldNewID == null ) {
			textFieldNewID = new JTextField();
			// The document rejects any insertion that would make the text an invalid ID.
			textFieldNewID.setDocument(new Filter_DEC_HEX(textFieldNewID));
		}
		
		return textFieldNewID;
	}
	
	/**
	 * Input filter for the new-ID field. Only insertions are checked; removals go through
	 * PlainDocument unchanged.
	 */
	private static class Filter_DEC_HEX extends PlainDocument
	{
		
		private static final long serialVersionUID = -975692186695030670L;

		private JTextField textField;
		
		public Filter_DEC_HEX( JTextField textField )
		{
			this.textField = textField;
		}
		
		@Override
		public void insertString( int offset, String str, AttributeSet attr ) throws BadLocationException
		{
			if ( str == null ) {
				return;
			}
			
			String newString = str.toLowerCase();
			
			// Lowercasing lets an uppercase 0X prefix pass the startsWith check in getNewID.
			String text = textField.getText().toLowerCase();
			
			// validate the text as it will look after inserting at the given offset
			int position = Math.max(0, Math.min(offset, text.length()));
			// The offset is clamped into the current text before splicing, so substring cannot
			// throw.
			text = text.substring(0, position) + newString + text.substring(position);
			
			// Any exception rejects the whole insertion and flashes the field. Typing "0x" works
			// one character at a time: "0" parses as decimal zero, and "0x" returns 0 from the
			// prefix branch.
			try {
				getNewID(text);
			} catch (Exception e) {
				Tools.flash(textField, Color.RED, 2);
				return;
			}
			
			super.insertString(offset, str, attr);
		}
		
	}

}
