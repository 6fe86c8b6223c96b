/*
 * Shows a modal password prompt and hands the typed text back to the caller. getPassword builds
 * the dialog on the event dispatch thread, and because the dialog is application-modal, setVisible
 * blocks until actionPerformed or the window close disposes it; the password is then read from the
 * finished dialog. Only the OK path fills password, so a cancelled or closed dialog yields null.
 */
package de.zalderen.bapfinder.components;

import de.zalderen.bapfinder.plugins.remote.localization.Messages;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Modal dialog asking for a password.
 */
public class PasswordDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;

	private JPasswordField passwordField;
	/** The password entered, null until OK is pressed */
	private String password;

	/**
	 * Private so the only way in is getPassword, which reads the password field after the modal
	 * call returns.
	 */
	private PasswordDialog(Window owner) {
		super(owner, Messages.getString("PasswordDialog.0"), ModalityType.APPLICATION_MODAL);
		Font font = new Font("Tahoma", Font.PLAIN, 11);
		JLabel label = new JLabel(Messages.getString("PasswordDialog.1"));
		label.setFont(font);
		passwordField = new JPasswordField(15);
		passwordField.setFont(font);
		JButton buttonOK = new JButton(Messages.getString("PasswordDialog.2"));
		buttonOK.setFont(font);
		buttonOK.setActionCommand("ok");
		buttonOK.addActionListener(this);
		// No action command is set here, so its event carries the button text and actionPerformed
		// treats it as cancel.
		JButton buttonCancel = new JButton(Messages.getString("PasswordDialog.3"));
		buttonCancel.setFont(font);
		buttonCancel.addActionListener(this);

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(5, 5, 5, 5);
		constraints.anchor = GridBagConstraints.WEST;
		panel.add(label, constraints);
		constraints.gridx = 1;
		constraints.gridwidth = 2;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		panel.add(passwordField, constraints);
		// The OK button keeps weightx 1.0 from the field, so its column takes the spare width and
		// the east anchor pushes OK against Cancel at the right.
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		panel.add(buttonOK, constraints);
		constraints.gridx = 2;
		constraints.weightx = 0.0;
		panel.add(buttonCancel, constraints);
		this.setContentPane(panel);
		// Enter in the password field presses OK; closing the window cancels.
		this.getRootPane().setDefaultButton(buttonOK);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.pack();
		this.setLocationRelativeTo(owner);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Any other command disposes without storing, leaving password null.
		if ("ok".equals(e.getActionCommand())) {
			password = new String(passwordField.getPassword());
		}
		this.dispose();
	}

	/**
	 * Asks for a password over the window of the given component. May be called from any thread;
	 * it returns once the dialog is closed.
	 * 
	 * @return the password, or null when cancelled
	 */
	public static String getPassword(final Component parent) {
		// A one-element array lets the anonymous Runnable hand the result back, since it cannot
		// assign a local variable.
		final String[] result = new String[1];
		Runnable ask = new Runnable() {
			@Override
			public void run() {
				Window owner = parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
				PasswordDialog dialog = new PasswordDialog(owner);
				dialog.setVisible(true);
				result[0] = dialog.password;
			}
		};
		// invokeAndWait throws when called on the event dispatch thread, so there the prompt runs
		// directly; either way the modal setVisible returns only after the dialog closes.
		if (SwingUtilities.isEventDispatchThread()) {
			ask.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(ask);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result[0];
	}
}
