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

/**
 * The reset plugin for BAP devices.
 */
public class Reset extends Plugin implements ActionListener, IBAPFinder.IDeviceListener {
	/**
	 * The reset command value. Is equal to the value sent to the device.
	 */
	public static final int COMMAND_RESET = 1;
	
	/**
	 * The reset to factory defaults command value. Is equal to the value sent to the device.
	 */
	public static final int COMMAND_RESET_FACTORY = 4;
	
	/**
	 * The message type for sending a command.
	 */
	public static final int MESSAGE_COMMAND = 1;
	
	/**
	 * The button for executing the command.
	 */
	private JButton buttonReset;
	
	/**
	 * The MAC address of the device controlled by the plugin.
	 */
	private String mac;
	
	/**
	 * The reference to the current device.
	 */
	private volatile IBAPFinder.IDevice device;
	
	/**
	 * The dialog showing the progress for the command execution.
	 */
	private ProgressDialog<Void, Integer> progressDialog;
	
	/**
	 * The API of BAPfinder.
	 */
	private IBAPFinder api;
	
	/**
	 * A null API is rejected. The button starts disabled until a device supporting command 1 or 4
	 * is selected.
	 */
	@Override
	public void initialize(final IBAPFinder api) throws PluginException {
		if(api == null) {
			throw new PluginException("ResetPlugin: API == null");
		}
		this.api = api;
		// create the button
		this.buttonReset = new JButton();
		this.buttonReset.setPreferredSize(new Dimension(100, 25));
		this.buttonReset.setEnabled(false);
		this.buttonReset.setFont(new Font("Tahoma", Font.PLAIN, 11));
		this.buttonReset.setText(Messages.getString("Reset.1"));
		this.buttonReset.setActionCommand("reset");
		this.buttonReset.addActionListener(this);
		// add button to provided button panel
		api.addButton(this.buttonReset);
	}

	@Override
	public String getName() {
		return "Reset";
	}

	@Override
	public void selectedDeviceChanged(final IBAPFinder.IDevice device) {
		// The button is enabled only for an online BAP that supports at least one of the two reset
		// commands.
		if(device == null || !device.isOnline() || (!device.hasCommand(COMMAND_RESET) && !device.hasCommand(COMMAND_RESET_FACTORY))) {
			// disable the button, because there is no reachable BAP available
			this.buttonReset.setEnabled(false);
		} else {
			this.buttonReset.setEnabled(true);
		}
	}

	@Override
	public PluginVersion getVersion() {
		return new PluginVersion(1, 1, 1, 0);
	}

	@Override
	public PluginVersion neededAPIVersion() {
		return new PluginVersion(1, 2, 0, 0);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		//reset or factory reset (factory reset only if bap has command COMMAND_RESET_FACTORY)
		int result = -1;

		// get the selected device and send it the reset command
		final IBAPFinder.IDevice device = this.api.getSelectedDevice();
		// Only devices knowing command 4 get the two-way choice. The returned index follows the
		// options array: 0 is a plain reset, 1 a factory reset.
		if(device.hasCommand(COMMAND_RESET_FACTORY)) {
			final String[] options = new String[] { Messages.getString("Reset.0"), Messages.getString("Reset.1") };
			// showOptionDialog returns the option index. Index 0 ("Reset.0") equals YES_OPTION and
			// means a normal reset. Index 1 equals NO_OPTION and leads to the factory reset
			// confirmation.
			result = JOptionPane.showOptionDialog(this.api.getWindow(), Messages.getString("Reset.2"),
					Messages.getString("Reset.1"), JOptionPane.DEFAULT_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			// user clicked the cross button, so get back
			if(result == JOptionPane.CLOSED_OPTION) {
				// Closing the dialog aborts before anything is sent.
				return;
			}
		} else {
			// Devices without command 4 can only get a plain reset, so OK is mapped to index 0
			// below.
			result = JOptionPane.showConfirmDialog(this.api.getWindow(), Messages.getString("Reset.20"), Messages.getString("Reset.1"), JOptionPane.OK_CANCEL_OPTION);
			// user clicked the cross button or cancel, so get back
			if(result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
				return;
			} else {
				// use 0 for ok for later checks
				result = 0;
			}
		}

		final boolean factoryReset;
		//confirmation dialog for factory reset
		// clicked on reset to factory settings
		if(result == 1) {
			// ask user for safety reasons if he is sure
			result = JOptionPane.showConfirmDialog(this.api.getWindow(), Messages.getString("Reset.4"),
					Messages.getString("Reset.1"), JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);
			// Anything but yes, including closing the dialog, aborts the factory reset.
			if(result != JOptionPane.YES_OPTION) {
				return;
			}
			factoryReset = true;
		} else {
			// A device offering only the factory reset ends here without sending anything.
			if(!device.hasCommand(COMMAND_RESET)) {
				return;
			}
			factoryReset = false;
		}

		// swing worker for executing the command
		final SwingWorker<Void, Integer> task = new SwingWorker<Void, Integer>() {
			@Override
			protected Void doInBackground() {
				// get the device and the MAC address
				Reset.this.device = Reset.this.api.getSelectedDevice();
				// The MAC is kept because the device reference is cleared below and deviceReceived
				// matches the reappearing device by it.
				Reset.this.mac = Reset.this.device.getMac();
				// add listener to get informed if the device shows up again
				// The listener is registered before the command is sent, so a quick
				// re-announcement is not missed. The finally block removes it on every path.
				Reset.this.api.addBAPListener(Reset.this);
				// create reset command message
				final RandomArrayStream stream = new RandomArrayStream();
				try {
					this.firePropertyChange("progressInfo", null, Messages.getString("Reset.7"));
					this.firePropertyChange("indeterminate", null, true);
					// send to device
					stream.seek(0);
					stream.trim();
					stream.writeInt(factoryReset ? COMMAND_RESET_FACTORY : COMMAND_RESET);
					// The message type passed is 1, the value of MESSAGE_COMMAND. The chosen
					// command travels in the payload written above.
					final IBAPFinder.IMessage message = Reset.this.api.sendToConfigPort(Reset.this.device, MESSAGE_COMMAND, stream);
					// check if the status code is ok
					// Any reply type other than 2 ends the task with error code 1. A timeout uses
					// code 2, and any other code gets the generic message.
					if(message.getMessageType() != IBAPFinder.IMessage.MESSAGE_OK) {
						throw new PluginException(1);
					}
					// remove the reset device from the list of devices
					// The device is dropped from the list and device cleared so that its next
					// announcement counts as the return after the reset. deviceReceived ignores
					// everything while device is non-null.
					Reset.this.api.removeDevice(Reset.this.mac);
					// Clearing the device arms the wait loop. deviceReceived refills it when the
					// same MAC is announced again.
					Reset.this.device = null;
					// warte bis bap sich wieder foundet oder 120 sec. abgelaufen sind
					// wait for the device to show up again and wait for maximum 120 seconds
					final long starttime = System.currentTimeMillis();
					// Polls every 10 ms for up to 120000 ms (120 s). The loop ends only when
					// deviceReceived, on the listener's thread, sets device for the same MAC.
					while(Reset.this.device == null && starttime + 120000 > System.currentTimeMillis()) {
						Thread.sleep(10);
					}
					// device did not show up again
					if(Reset.this.device == null) {
						// A timeout becomes error code 2, shown as "Reset.17".
						throw new PluginException(2);
					}
				} catch (final Exception e) {
					// task beenden
					// done
					this.firePropertyChange("state", null, SwingWorker.StateValue.DONE);
					// process the error
					Reset.this.processError(e);
					return null;
				} finally {
					// remove listener and get informed again --> clean up
					Reset.this.api.removeBAPListener(Reset.this);
				}
				// task beenden
				// done
				this.firePropertyChange("state", null, SwingWorker.StateValue.DONE);
				// process the success
				Reset.this.processSuccess();
				return null;
			}
		};
		// create the progressbar
		this.progressDialog = new ProgressDialog<Void, Integer>(this.api.getWindow(), Messages.getString("Reset.1"), task, false);
		this.progressDialog.setImage(loadImage("reset.png"));
		// start executing the command
		task.execute();
	}
	
	/**
	 * Gets called if the execution thread has succeeded in executing the command.
	 */
	private void processSuccess() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {

			}
		});
	}
	
	/**
	 * Gets called if the execution thread has failed in executing the command.
	 * 
	 * @param e the <code>Exception</code> that occurred during the execution.
	 */
	private void processError(final Exception e) {
		e.printStackTrace();
		// The worker runs off the event thread, so dialogs are shown through invokeLater.
		// This runs on the worker thread, so the dialog is posted to the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if(e instanceof PluginException) {
					final PluginException pluginException = (PluginException) e;
					// catch the error codes of PluginException
					final int errorcode = pluginException.getErrorcode();
					if(errorcode == 1) {
						JOptionPane.showMessageDialog(Reset.this.api.getWindow(), Messages.getString("Reset.15"), Messages.getString("Reset.1"), JOptionPane.ERROR_MESSAGE);
					} else if (errorcode == 2) {
						JOptionPane.showMessageDialog(Reset.this.api.getWindow(), Messages.getString("Reset.17"), Messages.getString("Reset.1"), JOptionPane.ERROR_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(Reset.this.api.getWindow(), Messages.getString("Reset.19"), Messages.getString("Reset.1"), JOptionPane.ERROR_MESSAGE);
					}
				} else {
					// Exceptions other than PluginException append their full stack trace to the
					// message.
					JOptionPane.showMessageDialog(Reset.this.api.getWindow(), Messages.getString("Reset.21") + Tools.getStackTrace(e), Messages.getString("Reset.1"), JOptionPane.ERROR_MESSAGE);
				}
			}
		});
	}

	@Override
	public void deviceReceived(final IBAPFinder.IDevice device) {
		// Only the first announcement after device was cleared is taken. Later ones, and any that
		// arrive before the reset was sent, are ignored.
		// if the standard device is null and the MAC is the expected MAC address, then assign it to the standard device, else ignore it
		if(this.device == null && device.getMac().equals(this.mac)) {
			this.device = device;
		}
	}
}
