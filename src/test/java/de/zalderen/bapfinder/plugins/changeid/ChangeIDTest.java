package de.zalderen.bapfinder.plugins.changeid;

import static de.zalderen.bapfinder.components.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import de.zalderen.bapfinder.BAPFinder;
import de.zalderen.bapfinder.Devices;
import de.zalderen.bapfinder.plugins.changeid.localization.Messages;

import java.awt.Color;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ChangeIDTest {

	@Test
	void changesTheIdAndFindsTheDeviceAgain() throws Exception {
		try (Devices devices = new Devices("bap:id=100,mac=02:00:00:00:01:00,commands=2", "bap:id=200,mac=02:00:00:00:02:00")) {
			BAPFinder finder = finder();
			select(finder, "02:00:00:00:01:00");
			click(finder, "change_id");
			ChangeIDDialog dialog = showing(ChangeIDDialog.class, d -> true);
			JTextField field = await(() -> find(dialog, JTextField.class, JTextField::isEditable));
			// decimal and 0x hex are taken, other keys are refused and flash the field
			type(field, "0x1F5g");
			assertEquals("0x1F5", onEdt(field::getText));
			await(() -> Color.RED.equals(field.getBackground()) ? true : null);
			// an id the device refuses (another device has it) shows that status's message
			SwingUtilities.invokeAndWait(() -> field.setText(""));
			type(field, "200");
			click(dialog, "commit");
			click(pane(Messages.getString("ChangeIDDialog.19")), OK);
			// the change, the reboot, and the device is back under its MAC with the new id
			SwingUtilities.invokeAndWait(() -> field.setText(""));
			type(field, "0x1F5");
			click(dialog, "commit");
			click(pane(Messages.getString("ChangeIDDialog.13")), OK);
			assertNotNull(devices.await("changeid 100 -> 501", 0));
			assertNotNull(devices.await("command id=100 4", 0));
			assertEquals(501, select(finder, "02:00:00:00:01:00").getId());
		}
	}

	/** Types the text key by key, as the field's key bindings insert it. */
	private static void type(JTextField field, String text) throws Exception {
		for (char c : text.toCharArray()) {
			SwingUtilities.invokeAndWait(() -> field.replaceSelection(String.valueOf(c)));
		}
	}
}
