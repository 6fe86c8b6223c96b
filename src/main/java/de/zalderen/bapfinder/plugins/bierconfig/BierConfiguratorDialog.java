/*
 * Lets the user view and edit the routing table of the selected BAP through its config port. The
 * constructor builds the GUI, fetches the table with readRoutingTable into the parallel lists
 * entries and telegrams, and only then shows the dialog; because it is modal, the constructor
 * returns after the user closes it. RoutingTableModel and RoutingCellRenderer read those lists
 * directly, every button goes through actionPerformed by its action command, and writeRoutingTable
 * serializes the lists back in the field order readRoutingTable parses. Deleting removes the same
 * index from both lists so they stay aligned.
 */
package de.zalderen.bapfinder.plugins.bierconfig;

import de.zalderen.bapfinder.IBAPFinder;
import de.zalderen.bapfinder.IBAPFinder.IBAP;
import de.zalderen.bapfinder.IBAPFinder.IMessage;
import de.zalderen.bapfinder.components.JWizardHeader;
import de.zalderen.bapfinder.plugins.bierconfig.bier.BAPMessage;
import de.zalderen.bapfinder.plugins.bierconfig.bier.RoutingObject;
import de.zalderen.bapfinder.plugins.bierconfig.bier.TCMPacket;
import de.zalderen.bapfinder.plugins.bierconfig.localization.Messages;
import de.zalderen.bapfinder.tools.RandomArrayStream;
import de.zalderen.bapfinder.tools.Tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Modal dialog that reads the routing table of the selected BAP over the config port, shows its
 * entries with their last learn telegram decoded, lets the user edit, delete, lock or unlock them
 * and writes the table back. It opens itself; after a failed read it shows the error instead.
 */
public class BierConfiguratorDialog extends JDialog implements ActionListener
{

	private static final long serialVersionUID = -2207424379325471396L;

	/**
	 * Message types of the config-port requests; the read is answered with data type
	 * DATA_ROUTING_TABLE, the write with IMessage.MESSAGE_OK.
	 */
	public static final int MESSAGE_ROUTING_READ	= 11;
	public static final int MESSAGE_ROUTING_WRITE	= 12;
	public static final int DATA_ROUTING_TABLE		= 11;

	/**
	 * Passed as the timeout of each sendToConfigPort call; a null answer makes the read or write
	 * count as failed.
	 */
	private static final int TIMEOUT = 5000;

	////////////////////////////////////////////////////////////////////////

	private IBAP bap;
	private Window owner;
	private IBAPFinder api;
	private BierConfigurator plugin;

	/**
	 * Rows of the table model in display order; telegrams must stay index-aligned with it.
	 */
	private List<RoutingObject> entries = new ArrayList<RoutingObject>();
	/**
	 * Decoded last learn telegram of each entry, same index as entries.
	 */
	private List<String> telegrams = new ArrayList<String>();

	////////////////////////////////////////////////////////////////////////

	private JPanel jContentPane = null;
	private JWizardHeader wizardHeader = null;
	private JPanel panelSettings = null;
	private JPanel panelButtons = null;
	private JTable tableRouting = null;
	private RoutingTableModel tableModel = null;
	private JButton buttonDelete = null;
	private JButton buttonSave = null;
	private JButton buttonClose = null;

	/**
	 * Takes the plugin to reach its api and loadImage; the owner window comes from the api.
	 */
	public BierConfiguratorDialog( BierConfigurator plugin )
	{
		super(plugin.api.getWindow());
		this.plugin = plugin;
		this.api	= plugin.api;
		this.owner	= api.getWindow();

		// BierConfigurator enables its button only for an IBAP.
		this.bap = (IBAP) api.getSelectedDevice();

		// The GUI must exist before the read, and pack sizes around the scroll pane's fixed
		// preferred size, so the still empty table does not shrink the dialog.
		initialize();

		setLocationRelativeTo(owner);
		// Set before setVisible so that setVisible blocks; the constructor returns only once the
		// dialog is closed.
		setModal(true);

		if ( readRoutingTable() ) {
			setVisible(true);
		} else {
			// On a failed read the dialog is never shown, so showError falls back to the owner
			// window and dispose releases the unshown dialog.
			showError(Messages.getString("BierConfiguratorDialog.12")); //$NON-NLS-1$
			dispose();
		}
	}

	private void initialize()
	{
		this.setTitle(Messages.getString("BierConfiguratorDialog.0")); //$NON-NLS-1$
		this.setContentPane(getJContentPane());
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		pack();
		// The packed size becomes the minimum, so the table and buttons cannot be squeezed below
		// their initial layout.
		setMinimumSize(getSize());
	}

	@Override
	public void actionPerformed( ActionEvent e )
	{
		String command = e.getActionCommand();

		// A null command is ignored before the table is touched.
		if ( command == null ) {
			return;
		}

		// Commits a description still being typed into entries, so save sends it and delete does
		// not leave an editor on a removed row.
		if ( tableRouting.isEditing() ) {
			tableRouting.getCellEditor().stopCellEditing();
		}

		if ( command.equals("close") ) { //$NON-NLS-1$
			dispose();
		} else if ( command.equals("delete") ) { //$NON-NLS-1$
			int[] rows = tableRouting.getSelectedRows();
			// Removes from the highest selected index down so earlier removals do not shift later
			// ones: for rows {1, 3}, row 3 goes first, then row 1. Both lists lose the same index.
			// No row sorter is installed, so view and model indices match.
			for ( int i = rows.length - 1; i >= 0; i-- ) {
				entries.remove(rows[i]);
				telegrams.remove(rows[i]);
			}
			tableModel.fireTableDataChanged();
		} else if ( command.equals("save") ) { //$NON-NLS-1$
			if ( writeRoutingTable() ) {
				dispose();
			} else {
				showError(Messages.getString("BierConfiguratorDialog.13")); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Answer payload: int count, then per entry long own ID, long foreign ID, int type, string
	 * description, boolean highlight, long timestamp, boolean locked, int length and the bytes of
	 * the last learn telegram. Returns false when no valid answer came.
	 */
	private boolean readRoutingTable()
	{
		try {
			// An empty payload requests the whole table; the call waits for the answer up to
			// TIMEOUT.
			IMessage message = api.sendToConfigPort(bap, MESSAGE_ROUTING_READ, new RandomArrayStream(), true, TIMEOUT);

			// Null, a non-answer type such as MESSAGE_FAILED, or another data type all mean no
			// table.
			if ( message == null || message.getMessageType() != IMessage.MESSAGE_ANSWER
					|| message.getDataType() != DATA_ROUTING_TABLE ) {
				return false;
			}

			RandomArrayStream data = message.getData();
			// The payload is copied into a byte array so DataInputStream can read the big-endian
			// ints, longs and booleans in order.
			byte[] bytes = new byte[data.available()];
			data.read(bytes);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));

			// A count of 0 yields an empty table and still succeeds.
			int count = in.readInt();
			for ( int i = 0; i < count; i++ ) {
				long ownID = in.readLong();
				long foreignID = in.readLong();
				int type = in.readInt();
				String description = Tools.readString(in);
				boolean highlight = in.readBoolean();
				long timestamp = in.readLong();
				boolean locked = in.readBoolean();
				// Each telegram is length-prefixed; a negative length or a payload that ends early
				// throws, and the catch returns false with any entries read so far left in the
				// lists.
				byte[] learnMessage = new byte[in.readInt()];
				in.readFully(learnMessage);

				RoutingObject entry = new RoutingObject(ownID, foreignID, type, description, highlight, timestamp, learnMessage);
				// Locked is not a constructor argument, so it is set afterwards.
				entry.setLocked(locked);
				entries.add(entry);
				// Decoded once here; the table shows this cached text.
				telegrams.add(decodeTelegram(learnMessage));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Sends the entries in the layout readRoutingTable reads; the device answers with
	 * IMessage.MESSAGE_OK.
	 */
	private boolean writeRoutingTable()
	{
		RandomArrayStream stream = new RandomArrayStream();
		try {
			stream.writeInt(entries.size());
			for ( RoutingObject entry : entries ) {
				// A null description or telegram is sent as empty, so every entry carries all
				// fields and its length prefixes stay valid.
				String description = entry.getDescription() == null ? "" : entry.getDescription(); //$NON-NLS-1$
				byte[] learnMessage = entry.getLastLearnMessage() == null ? new byte[0] : entry.getLastLearnMessage();

				stream.writeLong(entry.getOwnID());
				stream.writeLong(entry.getForeignID());
				stream.writeInt(entry.getType());
				stream.writeInt(description.length());
				stream.writeString(description);
				stream.writeBoolean(entry.isHighlight());
				stream.writeLong(entry.getTimestamp());
				stream.writeBoolean(entry.isLocked());
				stream.writeInt(learnMessage.length);
				stream.write(learnMessage);
			}

			IMessage message = api.sendToConfigPort(bap, MESSAGE_ROUTING_WRITE, stream, true, TIMEOUT);

			// Only MESSAGE_OK counts; a null answer or any other type makes actionPerformed keep
			// the dialog open.
			return message != null && message.getMessageType() == IMessage.MESSAGE_OK;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Closed in every case, including after a failed send.
			stream.close();
		}
	}

	/**
	 * Protocol, sender ID and whether it was a learn telegram, e.g. "ESP3, Sender 0x0180ABCD".
	 * An empty telegram gives an empty text.
	 */
	private String decodeTelegram( byte[] learnMessage )
	{
		// Entries that never saw a telegram skip parsing.
		if ( learnMessage.length == 0 ) {
			return ""; //$NON-NLS-1$
		}

		try {
			// A null packet or a parse exception falls through to the generic text of key 16.
			TCMPacket packet = TCMPacket.readTCMPacket(learnMessage);
			if ( packet != null ) {
				// The BAP's own ID goes in with the packet to build the message whose object ID is
				// shown.
				BAPMessage message = new BAPMessage(packet, bap.getId());
				String text = String.format(Messages.getString("BierConfiguratorDialog.14"), //$NON-NLS-1$
											packet.protocol == TCMPacket.PROTOCOL_ESP3 ? "ESP3" : "ESP2", //$NON-NLS-1$ //$NON-NLS-2$
											message.getObjectID());
				// The learn marker is appended only when the decoded telegram had its learn button
				// pressed.
				if ( message.isLearnButtonPressed() ) {
					text += Messages.getString("BierConfiguratorDialog.15"); //$NON-NLS-1$
				}
				return text;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Messages.getString("BierConfiguratorDialog.16"); //$NON-NLS-1$
	}

	private void showError( String text )
	{
		// Parents the box to this dialog while it is shown; before that, as after a failed read,
		// to the owner window.
		JOptionPane.showMessageDialog(isVisible() ? this : owner,
									  text,
									  Messages.getString("BierConfiguratorDialog.0"), //$NON-NLS-1$
									  JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Delete stays disabled unless every selected entry is unlocked.
	 */
	private void updateButtonDelete()
	{
		// Called on every selection change and after a lock toggle, so the button tracks the
		// current rows; with no selection it is disabled too.
		int[] rows = tableRouting.getSelectedRows();
		boolean enabled = rows.length > 0;
		for ( int row : rows ) {
			if ( entries.get(row).isLocked() ) {
				enabled = false;
			}
		}
		buttonDelete.setEnabled(enabled);
	}

	/**
	 * Columns: own ID, foreign ID, type, description, time, last learn telegram, locked. Only the
	 * description of an unlocked entry and the lock itself can be edited.
	 */
	private class RoutingTableModel extends AbstractTableModel
	{

		private static final long serialVersionUID = 4873146237069512395L;

		private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"); //$NON-NLS-1$

		@Override
		public int getRowCount()
		{
			return entries.size();
		}

		@Override
		public int getColumnCount()
		{
			// Must match the seven widths set in getTableRouting and the cases in getValueAt.
			return 7;
		}

		@Override
		public String getColumnName( int column )
		{
			// Header keys are offset by two: column 0 uses BierConfiguratorDialog.2 and column 6
			// uses BierConfiguratorDialog.8.
			return Messages.getString("BierConfiguratorDialog." + (column + 2)); //$NON-NLS-1$
		}

		@Override
		public Class<?> getColumnClass( int column )
		{
			// Boolean for the lock column makes JTable render and edit it as a checkbox.
			return column == 6 ? Boolean.class : String.class;
		}

		@Override
		public boolean isCellEditable( int row, int column )
		{
			// The lock stays editable on locked rows, so the user can unlock and then edit or
			// delete.
			return column == 6 || (column == 3 && !entries.get(row).isLocked());
		}

		@Override
		public Object getValueAt( int row, int column )
		{
			RoutingObject entry = entries.get(row);

			switch ( column ) {
			case 0:
				// Hex with at least eight digits, e.g. 25209805 becomes 0x0180ABCD; larger values
				// print more digits.
				return String.format("0x%08X", entry.getOwnID()); //$NON-NLS-1$
			case 1:
				return String.format("0x%08X", entry.getForeignID()); //$NON-NLS-1$
			case 2:
				return String.valueOf(entry.getType());
			case 3:
				return entry.getDescription();
			case 4:
				// A timestamp of 0 shows as blank; other values are epoch milliseconds formatted
				// in the local time zone.
				return entry.getTimestamp() == 0L ? "" : dateFormat.format(new Date(entry.getTimestamp())); //$NON-NLS-1$
			case 5:
				return telegrams.get(row);
			// Column 6, the lock flag, is the only one left.
			default:
				return entry.isLocked();
			}
		}

		@Override
		public void setValueAt( Object value, int row, int column )
		{
			if ( column == 3 ) {
				entries.get(row).setDescription((String) value);
			} else if ( column == 6 ) {
				entries.get(row).setLocked((Boolean) value);
				// Toggling a selected row's lock changes whether Delete may be enabled.
				updateButtonDelete();
			}
			// Repaints the changed row.
			fireTableRowsUpdated(row, row);
		}
	}

	/**
	 * Highlighted entries are shown bold on a yellow background.
	 */
	private class RoutingCellRenderer extends DefaultTableCellRenderer
	{

		private static final long serialVersionUID = -6353004573880326925L;

		@Override
		public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
		{
			// The superclass sets text, font and selection colors first; the renderer is one
			// shared component, so the background is reset for each unselected plain cell, or
			// yellow from a highlighted row would carry over.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if ( entries.get(row).isHighlight() ) {
				setFont(getFont().deriveFont(Font.BOLD));
				// Selected highlighted rows keep the selection background but still get the bold
				// font.
				if ( !isSelected ) {
					setBackground(new Color(255, 255, 180));
				}
			} else if ( !isSelected ) {
				setBackground(table.getBackground());
			}
			return this;
		}
	}

	/*
	 * GUI-Elemente
	 */

	private JPanel getJContentPane()
	{
		// Built once on the first call; later calls return the same panel.
		if ( jContentPane == null ) {
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 0;
			gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints3.gridy = 2;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.weightx = 1.0D;
			// Only the table row gets vertical weight, so resizing grows the table while header
			// and buttons keep their height.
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

			wizardHeader.setImage(plugin.loadImage("bier.png")); //$NON-NLS-1$
			wizardHeader.setTextHeader1(Messages.getString("BierConfiguratorDialog.0")); //$NON-NLS-1$
			wizardHeader.setTextHeader2(Messages.getString("BierConfiguratorDialog.1")); //$NON-NLS-1$
		}
		return wizardHeader;
	}

	private JPanel getPanelSettings()
	{
		if ( panelSettings == null ) {
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.weightx = 1.0D;
			gridBagConstraints.weighty = 1.0D;
			gridBagConstraints.gridy = 0;

			JScrollPane scrollPane = new JScrollPane(getTableRouting());
			// The fixed preferred size sets the packed dialog size whatever the row count.
			scrollPane.setPreferredSize(new Dimension(760, 220));

			panelSettings = new JPanel();
			panelSettings.setLayout(new GridBagLayout());
			panelSettings.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Messages.getString("BierConfiguratorDialog.17"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.TOP, new Font("Tahoma", Font.PLAIN, 11), new Color(59, 59, 59))); //$NON-NLS-1$
			panelSettings.add(scrollPane, gridBagConstraints);
		}
		return panelSettings;
	}

	private JTable getTableRouting()
	{
		if ( tableRouting == null ) {
			tableModel = new RoutingTableModel();
			tableRouting = new JTable(tableModel);
			tableRouting.setFont(new Font("Tahoma", Font.PLAIN, 11));
			tableRouting.getTableHeader().setFont(new Font("Tahoma", Font.PLAIN, 11));
			// Registered for Object, so the String columns use it while the Boolean lock column
			// keeps JTable's checkbox renderer and is not highlighted.
			tableRouting.setDefaultRenderer(Object.class, new RoutingCellRenderer());
			// One preferred width per model column, in the order of getValueAt.
			int[] widths = { 80, 80, 40, 120, 125, 250, 50 };
			for ( int i = 0; i < widths.length; i++ ) {
				tableRouting.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
			}
			// Keeps Delete in step with the selection.
			tableRouting.getSelectionModel().addListSelectionListener(e -> updateButtonDelete());
		}
		return tableRouting;
	}

	private JPanel getPanelButtons()
	{
		if ( panelButtons == null ) {
			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.insets = new Insets(5, 0, 5, 5);
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.insets = new Insets(5, 0, 5, 5);
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.insets = new Insets(5, 5, 5, 5);
			// The Delete button takes the spare width anchored west, pushing Save and Close to the
			// right edge.
			gridBagConstraints4.weightx = 1.0D;
			gridBagConstraints4.anchor = GridBagConstraints.WEST;
			panelButtons = new JPanel();
			panelButtons.setLayout(new GridBagLayout());
			panelButtons.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
			panelButtons.add(getButtonDelete(), gridBagConstraints4);
			panelButtons.add(getButtonSave(), gridBagConstraints5);
			panelButtons.add(getButtonClose(), gridBagConstraints6);
		}
		return panelButtons;
	}

	private JButton getButtonDelete()
	{
		if ( buttonDelete == null ) {
			buttonDelete = createButton(Messages.getString("BierConfiguratorDialog.9"), "delete"); //$NON-NLS-1$ //$NON-NLS-2$
			// Disabled until a selection of only unlocked rows enables it.
			buttonDelete.setEnabled(false);
		}
		return buttonDelete;
	}

	private JButton getButtonSave()
	{
		if ( buttonSave == null ) {
			buttonSave = createButton(Messages.getString("BierConfiguratorDialog.10"), "save"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return buttonSave;
	}

	private JButton getButtonClose()
	{
		if ( buttonClose == null ) {
			buttonClose = createButton(Messages.getString("BierConfiguratorDialog.11"), "close"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return buttonClose;
	}

	private JButton createButton( String text, String command )
	{
		JButton button = new JButton();
		button.setFont(new Font("Tahoma", Font.PLAIN, 11));
		button.setText(text);
		button.setPreferredSize(new Dimension(100, 25));
		button.setMaximumSize(new Dimension(100, 24));
		button.setMinimumSize(new Dimension(100, 24));
		button.setActionCommand(command);
		// Every button reports to actionPerformed, which dispatches on the command string.
		button.addActionListener(this);
		return button;
	}

}
