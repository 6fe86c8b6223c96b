package de.zalderen.bapfinder.plugins.firmware;

import static de.zalderen.bapfinder.components.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import de.zalderen.bapfinder.BAPFinder;
import de.zalderen.bapfinder.Devices;
import de.zalderen.bapfinder.components.ProgressDialog;
import de.zalderen.bapfinder.plugins.firmware.localization.Messages;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FirmwareTest {

	@TempDir
	Path dir;

	@Test
	void updatesTheFirmwareAndWritesTheSettingsBack() throws Exception {
		// the device has firmware support (128) and hardware 2 (1024); the image must match 1024, 16384 and 65536
		try (Devices devices = new Devices("bap:id=300,mac=02:00:00:00:03:00,features=1152,version=7")) {
			BAPFinder finder = finder();
			select(finder, "02:00:00:00:03:00");
			click(finder, "firmware");
			FirmwareDialog dialog = showing(FirmwareDialog.class, d -> true);
			JButton commit = await(() -> find(dialog, JButton.class, b -> "commit".equals(b.getActionCommand())));
			// a wrong header, or features that do not fit the device, show their message and keep Commit disabled
			choose(dialog, image("header.bin", 424151L, 1665L));
			click(pane(Messages.getString("FirmwareDialog.91")), OK);
			choose(dialog, image("bier.bin", 424150L, 1665L | 16384L));
			click(pane(Messages.getString("FirmwareDialog.94")), OK);
			assertFalse(onEdt(commit::isEnabled));
			// a fitting image shows its version and features (1 HS, 512 D)
			choose(dialog, image("ok.bin", 424150L, 1665L));
			await(() -> find(dialog, JTextField.class, t -> t.getText().equals("258")));
			await(() -> find(dialog, JTextField.class, t -> t.getText().equals("HS, D")));
			click(dialog, "commit");
			// three blocks of 100 bytes, each counted once sent and once written
			ProgressDialog<?, ?> progress = showing(ProgressDialog.class, d -> true);
			await(() -> find(progress, JProgressBar.class, b -> b.getValue() == 600));
			click(pane(Messages.getString("FirmwareDialog.122")), YES);
			click(pane(Messages.getString("FirmwareDialog.123")), OK);
			assertNotNull(devices.await("firmware complete id=300", 0));
			assertNotNull(devices.await("command id=300 4", 0));
			assertNotNull(devices.await("config id=300 ip=10.250.0.2 subnet=255.255.255.0 gateway=0.0.0.0 hostname=standin", 0));
		}
	}

	/** Picks the file in the dialog's file chooser, as a user would. */
	private static void choose(FirmwareDialog dialog, File file) throws Exception {
		click(dialog, "file");
		JFileChooser chooser = showing(JFileChooser.class, c -> true);
		await(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); return true; });
	}

	/** Header, version 258, features, commands, type, blocks from 0x100 (int length, data). */
	private File image(String name, long header, long features) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(header);
		out.writeLong(258);
		out.writeLong(features);
		out.writeLong(0);
		out.writeInt(1);
		out.write(new byte[0x100 - 0x24]);
		for (int i = 0; i < 3; i++) {
			out.writeInt(100);
			out.write(new byte[100]);
		}
		return Files.write(dir.resolve(name), bytes.toByteArray()).toFile();
	}
}
