package de.zalderen.bapfinder.plugins.reset;

import static de.zalderen.bapfinder.components.Gui.*;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.zalderen.bapfinder.BAPFinder;
import de.zalderen.bapfinder.Devices;
import de.zalderen.bapfinder.components.ProgressDialog;
import de.zalderen.bapfinder.plugins.reset.localization.Messages;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

class ResetTest {

	@Test
	void resetsAndWaitsForTheDevice() throws Exception {
		BAPFinder finder;
		try (Devices devices = new Devices("bap:id=11,mac=02:00:00:00:00:11,commands=1",
				"bap:id=12,mac=02:00:00:00:00:12,commands=5")) {
			finder = finder();
			// command 1 only: one confirmation, then the reset; the progress shows until the device is back
			select(finder, "02:00:00:00:00:11");
			click(finder, "reset");
			click(pane(Messages.getString("Reset.20")), OK);
			ProgressDialog<?, ?> progress = showing(ProgressDialog.class, d -> true);
			assertNotNull(devices.await("command id=11 1", 10000));
			await(() -> progress.isDisplayable() ? null : true);
			select(finder, "02:00:00:00:00:11");
			// command 4 too: the choice, then the second confirmation for the factory reset
			select(finder, "02:00:00:00:00:12");
			click(finder, "reset");
			click(pane(Messages.getString("Reset.2")), Messages.getString("Reset.1"));
			click(pane(Messages.getString("Reset.4")), YES);
			ProgressDialog<?, ?> factory = showing(ProgressDialog.class, d -> d != progress);
			assertNotNull(devices.await("command id=12 4", 10000));
			await(() -> factory.isDisplayable() ? null : true);
			select(finder, "02:00:00:00:00:12");
		}
		// a device that does not answer gives the error message
		click(finder, "reset");
		click(pane(Messages.getString("Reset.2")), Messages.getString("Reset.0"));
		assertNotNull(showing(JOptionPane.class, p -> p.getMessageType() == JOptionPane.ERROR_MESSAGE));
	}
}
