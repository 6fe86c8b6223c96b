/*
 * Tests the routing-table configurator against a device run by Devices, plus the TCM packet
 * reader. The first test opens the dialog, checks the three entries read with their decoded learn
 * telegrams and the locked third row, then edits, deletes and saves, waits for the device's write
 * line, and reopens to read the change back. With the device process closed, opening again must
 * show the read error. The second test parses an ESP2 packet followed by more bytes.
 */
package de.zalderen.bapfinder.plugins.bierconfig;

import static de.zalderen.bapfinder.components.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import de.zalderen.bapfinder.BAPFinder;
import de.zalderen.bapfinder.Devices;
import de.zalderen.bapfinder.plugins.bierconfig.bier.TCMPacket;
import de.zalderen.bapfinder.plugins.bierconfig.localization.Messages;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class BierConfiguratorTest {

	@Test
	void editsTheRoutingTableOfTheDevice() throws Exception {
		BAPFinder finder;
		try (Devices devices = new Devices("bap:id=21,mac=02:00:00:00:00:21,features=16640,routing=demo")) {
			finder = finder();
			select(finder, "02:00:00:00:00:21");
			click(finder, "config");
			BierConfiguratorDialog dialog = showing(BierConfiguratorDialog.class, d -> true);
			JTable table = await(() -> find(dialog, JTable.class, t -> true));
			// the device's entries with their learn telegrams decoded
			String telegram = Messages.getString("BierConfiguratorDialog.14");
			String learn = Messages.getString("BierConfiguratorDialog.15");
			SwingUtilities.invokeAndWait(() -> {
				assertEquals(3, table.getRowCount());
				// Column 5 holds the telegram text, formatted from BierConfiguratorDialog.14 with
				// protocol and id, followed by the learn text.
				assertEquals(String.format(telegram, "ESP3", 0x0181A3F2L) + learn, table.getValueAt(0, 5));
				assertEquals(String.format(telegram, "ESP2", 0x00852B17L) + learn, table.getValueAt(1, 5));
				// the locked entry can be neither edited nor deleted
				table.setRowSelectionInterval(2, 2);
				assertFalse(table.isCellEditable(2, 3));
				assertFalse(find(dialog, JButton.class, b -> "delete".equals(b.getActionCommand())).isEnabled());
			});
			// change a description, delete an unlocked entry, save
			SwingUtilities.invokeAndWait(() -> {
				table.editCellAt(0, 3);
				((JTextField) table.getEditorComponent()).setText("front door");
				table.getCellEditor().stopCellEditing();
				table.setRowSelectionInterval(1, 1);
			});
			// Deletes row 1, the ESP2 entry: 3 entries minus 1 leaves the 2 that the device
			// reports as written.
			click(dialog, "delete");
			click(dialog, "save");
			assertNotNull(devices.await("routing write 2 entries", 10000));
			await(() -> dialog.isDisplayable() ? null : true);
			// reopened, the table read from the device has the change
			click(finder, "config");
			// The filter skips the first dialog in case it is still listed among the windows.
			BierConfiguratorDialog again = showing(BierConfiguratorDialog.class, d -> d != dialog);
			JTable read = await(() -> find(again, JTable.class, t -> true));
			SwingUtilities.invokeAndWait(() -> {
				assertEquals(2, read.getRowCount());
				assertEquals("front door", read.getValueAt(0, 3));
				assertEquals("light switch", read.getValueAt(1, 3));
			});
			click(again, "close");
		}
		// a device that does not answer: the read failure is shown
		click(finder, "config");
		assertNotNull(pane(Messages.getString("BierConfiguratorDialog.12")));
	}

	@Test
	void readsAnEsp2PacketWithMoreBytesBehindIt() throws Exception {
		// A 20-byte buffer with header bytes at 0 to 2 and another 0xA5 at index 14; the reader
		// must still return an ESP2 packet whose data keeps byte 2.
		byte[] data = new byte[20];
		data[0] = (byte) 0xA5;
		data[1] = 0x5A;
		data[2] = 0x0B;
		data[14] = (byte) 0xA5;
		TCMPacket packet = TCMPacket.readTCMPacket(data);
		assertNotNull(packet);
		assertEquals(TCMPacket.PROTOCOL_ESP2, packet.protocol);
		assertEquals(0x0B, packet.data[2]);
	}
}
