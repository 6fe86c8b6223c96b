package de.zalderen.bapfinder.plugins.reset;

import de.zalderen.bapfinder.IBAPFinder;
import de.zalderen.bapfinder.components.ProgressDialog;
import de.zalderen.bapfinder.plugins.Plugin;
import de.zalderen.bapfinder.plugins.PluginException;
import de.zalderen.bapfinder.plugins.PluginVersion;
import de.zalderen.bapfinder.plugins.reset.localization.Messages;
import de.zalderen.bapfinder.tools.RandomArrayStream;
import de.zalderen.bapfinder.tools.Tools;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class Reset extends Plugin implements ActionListener, IBAPFinder.IBAPListener {
	public static final int MESSAGE_COMMAND = 1;
	public static final int COMMAND_RESET = 1;
	public static final int COMMAND_RESET_FACTORY = 4;

	private IBAPFinder api;
	private JButton buttonReset;
	private IBAPFinder.IBAP bap;
	private String mac;
	private ProgressDialog<Void, Integer> progressDialog;

	@Override
	public void initialize(IBAPFinder api) throws PluginException {
		if (api == null)
			throw new PluginException("ResetPlugin: API == null");
		this.api = api;
		buttonReset = new JButton();
		buttonReset.setPreferredSize(new Dimension(100, 25));
		buttonReset.setEnabled(false);
		buttonReset.setFont(new Font("Tahoma", 0, 11));
		buttonReset.setText(Messages.getString("Reset.1")); //$NON-NLS-1$
		buttonReset.setActionCommand("reset");
		buttonReset.addActionListener(this);
		api.addButton(buttonReset);
	}

	@Override
	public String getName() {
		return "Reset";
	}

	@Override
	public void selectedBAPChanged(IBAPFinder.IBAP bap) {
		// The button is enabled only for an online BAP that supports at least one of the two reset
		// commands.
		if (bap != null && bap.isOnline() && (bap.hasCommand(COMMAND_RESET) || bap.hasCommand(COMMAND_RESET_FACTORY)))
			buttonReset.setEnabled(true);
		else
			buttonReset.setEnabled(false);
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
		
		//reset or factory reset (factory reset only if bap has command COMMAND_RESET_FACTORY)
		int result = -1;
		if(api.getSelectedBAP().hasCommand(COMMAND_RESET_FACTORY)) {
			String[] options = {Messages.getString("Reset.0"), Messages.getString("Reset.1")}; //$NON-NLS-1$ //$NON-NLS-2$
			// showOptionDialog returns the option index. Index 0 ("Reset.0") equals YES_OPTION and
			// means a normal reset. Index 1 equals NO_OPTION and leads to the factory reset
			// confirmation.
			result = JOptionPane.showOptionDialog(api.getWindow(), Messages.getString("Reset.2"), Messages.getString("Reset.1"), JOptionPane.DEFAULT_OPTION, //$NON-NLS-1$ //$NON-NLS-2$
					JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			if(result == JOptionPane.CLOSED_OPTION)
				return;
		} else 
			result = JOptionPane.YES_OPTION;
		
		final boolean factoryReset;
		
		//confirmation dialog for factory reset
		if(result == JOptionPane.NO_OPTION){
			result = JOptionPane.showConfirmDialog(api.getWindow(), Messages.getString("Reset.4"), Messages.getString("Reset.1"), //$NON-NLS-1$ //$NON-NLS-2$
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if(result != JOptionPane.YES_OPTION)
				return;
			factoryReset = true;
		} else if(api.getSelectedBAP().hasCommand(COMMAND_RESET))
				factoryReset = false;
		else
			return;
		
		SwingWorker<Void, Integer> task = new SwingWorker<Void, Integer>() {
			@Override
			protected Void doInBackground() {
				bap = api.getSelectedBAP();
				mac = bap.getMac();
				// The listener is registered before the command is sent, so a quick
				// re-announcement is not missed. The finally block removes it on every path.
				api.addBAPListener(Reset.this);

				RandomArrayStream stream = new RandomArrayStream();
				try {
					firePropertyChange("progressInfo", null, Messages.getString("Reset.7")); //$NON-NLS-1$
					firePropertyChange("indeterminate", null, true); //$NON-NLS-1$
					
					stream.seek(0);
					stream.trim();
					stream.writeInt(factoryReset ? COMMAND_RESET_FACTORY : COMMAND_RESET);
					IBAPFinder.IMessage message = api.sendToConfigPort(bap, MESSAGE_COMMAND, stream);
					// Any reply type other than 2 ends the task with error code 1. A timeout uses
					// code 2, and any other code gets the generic message.
					if (message.getMessageType() != 2)
						throw new PluginException(1);
					// The device is dropped from the list and bap cleared so that its next
					// announcement counts as the return after the reset. bapReceived ignores
					// everything while bap is non-null.
					api.removeBAP(mac);
					bap = null;

					// warte bis bap sich wieder foundet oder 120 sec. abgelaufen sind
					long starttime = System.currentTimeMillis();
					// Polls every 10 ms for up to 120000 ms (120 s). The loop ends only when
					// bapReceived, on the listener's thread, sets bap for the same MAC.
					while (bap == null && starttime + 120000 > System.currentTimeMillis())
						Thread.sleep(10);
					if (bap == null)
						throw new PluginException(2);

				} catch (Exception e) {
					// task beenden
					firePropertyChange("state", null, SwingWorker.StateValue.DONE); //$NON-NLS-1$

					processError(e);
					return null;
				} finally {
					api.removeBAPListener(Reset.this);
				}
				// task beenden
				firePropertyChange("state", null, SwingWorker.StateValue.DONE); //$NON-NLS-1$

				processSuccess();
				return null;
			}
		};

		progressDialog = new ProgressDialog<Void, Integer>(api.getWindow(), Messages.getString("Reset.1"), task, false); //$NON-NLS-1$
		progressDialog.setImage(loadImage("reset.png")); //$NON-NLS-1$
		task.execute();
	}

	private void processSuccess() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	private void processError(final Exception e) {
		e.printStackTrace();
		// The worker runs off the event thread, so dialogs are shown through invokeLater.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (e instanceof PluginException) {
					PluginException pluginException = (PluginException) e;
					int errorcode = pluginException.getErrorcode();
					if (errorcode == 1)
						JOptionPane.showMessageDialog(api.getWindow(), Messages.getString("Reset.15"), Messages.getString("Reset.1"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
					else if (errorcode == 2)
						JOptionPane.showMessageDialog(api.getWindow(), Messages.getString("Reset.17"), Messages.getString("Reset.1"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
					else
						JOptionPane.showMessageDialog(api.getWindow(), Messages.getString("Reset.19"), Messages.getString("Reset.1"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					JOptionPane.showMessageDialog(api.getWindow(), Messages.getString("Reset.21") + Tools.getStackTrace(e), Messages.getString("Reset.1"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		});

	}

	@Override
	public void bapReceived(IBAPFinder.IBAP bap) {
		// Only the first announcement after bap was cleared is taken. Later ones, and any that
		// arrive before the reset was sent, are ignored.
		if (this.bap != null)
			return;

		if (bap.getMac().equals(mac))
			this.bap = bap;
	}

}
