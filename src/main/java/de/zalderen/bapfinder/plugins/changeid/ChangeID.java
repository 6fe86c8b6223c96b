/*
 * Adds a button to the host application that opens a modal dialog for changing the ID of the
 * selected device. The host calls initialize once with its API, which the dialog later reaches
 * through the package-visible api field. selectedDeviceChanged enables the button only for an
 * online IBAP that offers the change-ID command, so the dialog can rely on that selection.
 */
package de.zalderen.bapfinder.plugins.changeid;

import de.zalderen.bapfinder.IBAPFinder;
import de.zalderen.bapfinder.IBAPFinder.IBAP;
import de.zalderen.bapfinder.IBAPFinder.IDevice;
import de.zalderen.bapfinder.plugins.Plugin;
import de.zalderen.bapfinder.plugins.PluginException;
import de.zalderen.bapfinder.plugins.PluginVersion;
import de.zalderen.bapfinder.plugins.changeid.localization.Messages;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class ChangeID extends Plugin implements ActionListener
{
	
	/**
	 * Package-visible so ChangeIDDialog can reach the host API and its window through the plugin.
	 */
	IBAPFinder api;
	
	private JButton buttonChangeID;

	@Override
	public void initialize( IBAPFinder api ) throws PluginException
	{	
		if ( api == null ) {
			throw new PluginException( "ChangeIDPlugin: API == null" );
		}
		
		this.api = api;

		buttonChangeID = new JButton();
		buttonChangeID.setPreferredSize(new Dimension(100, 25));
		// Starts disabled; only selectedDeviceChanged turns it on.
		buttonChangeID.setEnabled(false);
		buttonChangeID.setFont(new Font("Tahoma", Font.PLAIN, 11));
		buttonChangeID.setText(Messages.getString("ChangeID.2")); //$NON-NLS-1$
		buttonChangeID.setActionCommand("change_id"); //$NON-NLS-1$
		buttonChangeID.addActionListener(this);

		api.addButton( buttonChangeID );
	}

	@Override
	public void actionPerformed( ActionEvent e )
	{
		ChangeIDDialog dialog = new ChangeIDDialog( this );
		dialog.setVisible( true );
	}

	@Override
	public String getName()
	{
		return "ChangeID"; //$NON-NLS-1$
	}

	@Override
	public PluginVersion getVersion()
	{
		return new PluginVersion( 1, 1, 5, 0 );
	}

	@Override
	public PluginVersion neededAPIVersion()
	{
		return new PluginVersion( 1, 2, 0, 0 );
	}

	@Override
	public void selectedDeviceChanged( IDevice device )
	{
		// Each of these four conditions disables the button, because the dialog casts the
		// selection to IBAP and sends exactly that command.
		if (device == null || 
			device instanceof IBAP == false || 
			device.hasCommand(ChangeIDDialog.COMMAND_CHANGE_ID) == false ||
			device.isOnline() == false) {
			buttonChangeID.setEnabled( false );
			return;
		}
		
		buttonChangeID.setEnabled( true );
	}

}
