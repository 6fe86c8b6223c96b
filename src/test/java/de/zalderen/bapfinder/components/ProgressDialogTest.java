/*
 * Checks that a ProgressDialog follows a SwingWorker through property changes fired by hand:
 * progressMax and progress set the bar, progressInfo sets a label, indeterminate switches the bar,
 * and state DONE disposes the dialog. The worker is never executed; only these events drive the
 * dialog.
 */
package de.zalderen.bapfinder.components;

import static de.zalderen.bapfinder.components.Gui.*;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.junit.jupiter.api.Test;

class ProgressDialogTest {

	@Test
	void followsTheTaskUntilDone() throws Exception {
		SwingWorker<Void, Integer> task = new SwingWorker<Void, Integer>() {
			@Override
			protected Void doInBackground() {
				return null;
			}
		};
		@SuppressWarnings("unchecked")
		ProgressDialog<Void, Integer>[] dialog = new ProgressDialog[1];
		SwingUtilities.invokeAndWait(() -> dialog[0] = new ProgressDialog<Void, Integer>(null, "Test", task, false));
		task.firePropertyChange("progressMax", null, 10);
		task.firePropertyChange("progress", null, 4);
		task.firePropertyChange("progressInfo", null, "Senden");
		JProgressBar bar = showing(JProgressBar.class, b -> b.getMaximum() == 10 && b.getValue() == 4);
		await(() -> find(dialog[0], JLabel.class, l -> l.getText().equals("Senden")));
		task.firePropertyChange("indeterminate", null, true);
		await(() -> bar.isIndeterminate() ? true : null);
		task.firePropertyChange("state", null, SwingWorker.StateValue.DONE);
		await(() -> dialog[0].isDisplayable() ? null : true);
	}
}
