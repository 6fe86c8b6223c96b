/*
 * Drives one BAPFinder window through its jobs in a fixed order, against devices run by a separate
 * Devices process: the state at start, discovery of four devices, selection filling the Network
 * tab, and committing network settings. Setup starts the devices first, then builds the window on
 * the event thread and caches its device list and tab pane in static fields that every test and
 * helper reads. The tests run by @Order because each depends on the last: the hostname that
 * discovery changes is the one the selection test expects, and the commit test closes the devices
 * at its end. Helpers walk the Swing component tree and poll on the event thread.
 */
package de.zalderen.bapfinder;

import static de.zalderen.bapfinder.components.Gui.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import de.zalderen.bapfinder.IBAPFinder.IBAP;
import de.zalderen.bapfinder.IBAPFinder.IBoSeServer;
import de.zalderen.bapfinder.IBAPFinder.IDevice;
import de.zalderen.bapfinder.components.JWizardHeader;
import de.zalderen.bapfinder.plugins.PluginVersion;
import de.zalderen.bapfinder.plugins.network.Network;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs of BAPFinder against the device stand-in, in order: start, discovery, selection,
 * network commit. Runs inside the namespace bf-app (see README).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BAPFinderTest {
	/**
	 * MAC of the BAP that carries the server address and whose hostname the tests change; its
	 * entry is looked up by this MAC throughout.
	 */
	static final String BAP_MAC = "02:00:00:00:03:e9";
	/**
	 * MAC of the second BAP, given a different features value; the selection test expects its
	 * address fields to be enabled.
	 */
	static final String NO_DHCP_MAC = "02:00:00:00:03:ea";
	static Devices devices;
	static BAPFinder finder;
	/**
	 * The first JList in the window, which holds the discovered devices; set in startAll and read
	 * by the helpers on the event thread.
	 */
	static JList<Object> list;
	/**
	 * The first JTabbedPane in the window; the Network tab is found in it by its localized title.
	 */
	static JTabbedPane tabs;

	/**
	 * Starts the device process before the window, so its devices can answer the first search; the
	 * Devices constructor waits up to 10 s for a line containing ready. The window is built inside
	 * invokeAndWait, so its components are created on the event thread and the fields are set
	 * before any test runs.
	 */
	@BeforeAll
	@SuppressWarnings("unchecked")
	static void startAll() throws Exception {
		// Each argument is one device given as kind:key=value,...; for example, discovery expects
		// the bose version 0x0001000200030004 to be rendered as 01.02.03 Build 0004.
		devices = new Devices("bap:id=1001,mac=" + BAP_MAC + ",features=0x0E,commands=5,version=20140312,server=10.250.0.9",
				"bose:id=0x020000000007,mac=02:00:00:00:00:07,version=0x0001000200030004",
				"tcp:id=3003,mac=02:00:00:00:0b:bb,version=20080702", "bap:id=1002,mac=" + NO_DHCP_MAC + ",features=0x08,version=20140312");
		SwingUtilities.invokeAndWait(() -> {
			finder = new BAPFinder();
			finder.setVisible(true);
			// The first JList and tab pane in tree order are taken, so the device list must come
			// before any other JList in the window.
			list = (JList<Object>) all(finder, JList.class).get(0);
			tabs = all(finder, JTabbedPane.class).get(0);
		});
	}

	/**
	 * networkCommit already closes the process; this close covers runs that stop before that
	 * point.
	 */
	@AfterAll
	static void stopAll() throws Exception {
		devices.close();
	}

	/**
	 * Checks the newly opened window on the event thread: the header has an image, the first menu
	 * is Datei, the Network tab is selected, the Reset, Firmware and ChangeID plugin buttons are
	 * present, and no text looks like an unresolved message key.
	 */
	@Test @Order(1)
	void start() throws Exception {
		onEdt(() -> {
			assertNotNull(all(finder, JWizardHeader.class).get(0).getImage());
			assertEquals("Datei", all(finder, JMenuBar.class).get(0).getMenu(0).getText());
			assertEquals(de.zalderen.bapfinder.plugins.network.localization.Messages.getString("Network.100"), tabs.getTitleAt(tabs.getSelectedIndex()));
			List<String> buttons = new ArrayList<>();
			// Child 3 of the content pane is taken as the button area; if the layout order
			// changes, this index has to change with it.
			all(finder.getContentPane().getComponent(3), JButton.class).forEach(b -> buttons.add(b.getText()));
			assertTrue(buttons.containsAll(List.of(de.zalderen.bapfinder.plugins.reset.localization.Messages.getString("Reset.1"),
					de.zalderen.bapfinder.plugins.firmware.localization.Messages.getString("Firmware.1"),
					de.zalderen.bapfinder.plugins.changeid.localization.Messages.getString("ChangeID.2"))), buttons.toString());
			String texts = texts(finder);
			// Fails on any text like !Network.100!, meaning letters, a dot and digits between
			// exclamation marks; (?s) lets .* run across the newline-separated texts.
			assertFalse(texts.matches("(?s).*![A-Za-z]+\\.\\d+!.*"), texts);
			return null;
		});
	}

	/**
	 * Waits up to 15 s for all four devices, then renders each entry through the list's own
	 * renderer and checks the texts: the BAP's id, MAC and version, the bose entry's IMEI line and
	 * decoded version, and the tcp entry struck through. Then it changes the BAP's hostname
	 * through the Network plugin and checks that the answer updates the existing entry instead of
	 * adding a fifth.
	 */
	@Test @Order(2)
	void discovery() throws Exception {
		waitFor(() -> list.getModel().getSize() == 4, 15000);
		String cells = onEdt(() -> {
			String text = "";
			for (int i = 0; i < 4; i++) {
				// The renderer is called with isSelected and cellHasFocus false; the cast assumes
				// it returns a JLabel.
				text += ((JLabel) list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(i), i, false, false)).getText();
			}
			return text;
		});
		assertTrue(cells.contains(" 1001<br>") && cells.contains(BAP_MAC) && cells.contains("20140312 - ") && cells.contains(">SA</font>, <"), cells);
		assertTrue(cells.contains("IMEI 02:00:00:00:00:07<br>") && cells.contains("01.02.03 Build 0004"), cells);
		// A clone of the server entry must report the same version string as the entry.
		assertEquals("01.02.03 Build 0004", onEdt(() -> ((IBoSeServer) device("02:00:00:00:00:07")).clone().getVersionString()));
		assertTrue(cells.contains("<STRIKE>") && cells.contains(" 3003<br>") && cells.contains("02:00:00:00:0b:bb") && cells.contains("20080702"), cells);

		// the same MAC answering with other values updates its entry
		IBAP bap = onEdt(BAPFinderTest::bap);
		// A one-element array, so the anonymous listener can count into it; the listener runs on
		// the event thread.
		int[] changed = new int[1];
		onEdt(() -> { list.getModel().addListDataListener(new ListDataListener() {
			public void contentsChanged(ListDataEvent e) { changed[0]++; }
			public void intervalAdded(ListDataEvent e) { }
			public void intervalRemoved(ListDataEvent e) { }
		}); return null; });
		// saveConfig gets the listed entry and an edited clone; bap itself only shows the new
		// hostname after the device's answer arrives, which waitFor checks.
		IBAP data = bap.clone();
		data.setHostname("updated");
		assertTrue(((Network) finder.getPlugin("Network", new PluginVersion(1, 0, 0, 0))).saveConfig(bap, data));
		waitFor(() -> "updated".equals(bap.getHostname()), 15000);
		// Still four entries and the same object: an answer from a known MAC updates the entry in
		// place, and the model must fire contentsChanged so the list redraws it.
		assertEquals(4, (int) onEdt(() -> list.getModel().getSize()));
		assertSame(bap, onEdt(BAPFinderTest::bap));
		assertTrue(changed[0] > 0, "the list redraws the entry");
	}

	/**
	 * Selecting the first BAP fills all five fields, the hostname being the updated value left by
	 * discovery; its IP is editable and commit is enabled. For the bose server the IP is shown,
	 * but IP, mask and gateway are read-only and commit is disabled.
	 */
	@Test @Order(3)
	void selectionFillsNetworkTab() throws Exception {
		List<JTextField> fields = select(BAP_MAC);
		onEdt(() -> {
			assertEquals(List.of("10.250.0.9", "10.250.0.2", "255.255.255.0", "0.0.0.0", "updated"), fields.stream().map(JTextField::getText).toList());
			assertTrue(fields.get(1).isEditable() && commit().isEnabled());
			return null;
		});
		List<JTextField> bose = select("02:00:00:00:00:07");
		onEdt(() -> {
			assertEquals("10.250.0.2", bose.get(1).getText());
			assertFalse(bose.get(1).isEditable() || bose.get(2).isEditable() || bose.get(3).isEditable() || commit().isEnabled());
			return null;
		});
		// a BAP without the DHCP feature: its addresses can be changed
		List<JTextField> noDhcp = select(NO_DHCP_MAC);
		assertTrue(onEdt(() -> noDhcp.get(1).isEnabled() && noDhcp.get(2).isEnabled() && noDhcp.get(3).isEnabled()));
	}

	/**
	 * Three commits in order: an IP with three parts is refused with Network.40 and, watched for
	 * half a second, never reaches the device; a valid IP with a new hostname gets Network.42,
	 * reaches the device and comes back into the list; once the device process is closed, the same
	 * commit gets Network.41.
	 */
	@Test @Order(4)
	void networkCommit() throws Exception {
		List<JTextField> fields = select(BAP_MAC);
		onEdt(() -> { fields.get(1).setText("10.250.0"); return null; });
		assertEquals(network("Network.40"), commitAndAnswer());
		// The trailing space keeps the search from matching a line that holds a longer address
		// such as ip=10.250.0.2.
		assertNull(devices.await("ip=10.250.0 ", 500));

		onEdt(() -> { fields.get(1).setText("10.250.0.2"); fields.get(4).setText("committed"); return null; });
		assertEquals(network("Network.42"), commitAndAnswer());
		assertNotNull(devices.await("hostname=committed", 2000));
		waitFor(() -> device(BAP_MAC) != null && "committed".equals(device(BAP_MAC).getHostname()), 15000);

		// From here on the device process is gone for the rest of the class; the unordered test
		// that follows needs no devices.
		devices.close();
		// The BAP is selected again so that commit works on its filled fields; the returned list
		// is not needed.
		select(BAP_MAC);
		assertEquals(network("Network.41"), commitAndAnswer());
	}

	/**
	 * Builds a BAP directly from an answer string id#mac#version and an address, without the GUI.
	 * With the commands feature set and RESET | CHANGE_ID as the mask, CHANGE_ID is reported and
	 * CONFIG_MODE is not.
	 */
	@Test
	void commandsAreBitsOfTheMask() {
		BAP bap = new BAP("7#02:00:00:00:00:07#20080702", "10.250.0.2");
		bap.setFeatures(IDevice.FEATURE_COMMANDS);
		bap.setCommands(IDevice.COMMAND_RESET | IDevice.COMMAND_CHANGE_ID);
		assertTrue(bap.hasCommand(IDevice.COMMAND_CHANGE_ID));
		assertFalse(bap.hasCommand(IDevice.COMMAND_CONFIG_MODE));
	}

	/**
	 * Looks the entry up again on each call, so callers can compare object identity before and
	 * after an update; must run on the event thread.
	 */
	static IBAP bap() {
		return (IBAP) device(BAP_MAC);
	}

	/**
	 * Linear search by MAC through the list model; returns null while the device has not been
	 * found yet, so wait conditions check for null first.
	 */
	static IDevice device(String mac) {
		for (int i = 0; i < list.getModel().getSize(); i++) {
			IDevice device = (IDevice) list.getModel().getElementAt(i);
			if (device.getMac().equals(mac)) { return device; }
		}
		return null;
	}

	/** Selects the device with that MAC in the list; returns the Network tab's fields: server, IP, mask, gateway, hostname. */
	static List<JTextField> select(String mac) throws Exception {
		// clearSelection first, so that selecting the device that is already selected still fires
		// a selection change.
		return onEdt(() -> {
			list.clearSelection();
			list.setSelectedIndex(indexOf(device(mac)));
			return all(tabs.getComponentAt(tabs.indexOfTab(network("Network.100"))), JTextField.class);
		});
	}

	/**
	 * Compares by identity, not equals, so it finds exactly the object that device returned.
	 */
	static int indexOf(IDevice device) {
		for (int i = 0; i < list.getModel().getSize(); i++) {
			if (list.getModel().getElementAt(i) == device) { return i; }
		}
		return -1;
	}

	static JButton commit() {
		// The commit button is the button in the Network tab whose text is the Network.90 message;
		// get throws if there is none.
		return all(tabs.getComponentAt(tabs.indexOfTab(network("Network.100"))), JButton.class).stream().filter(b -> network("Network.90").equals(b.getText())).findFirst().get();
	}

	static String network(String key) {
		return de.zalderen.bapfinder.plugins.network.localization.Messages.getString(key);
	}

	/** Clicks the commit button and returns the text of the message it shows, closing it. */
	static String commitAndAnswer() throws Exception {
		// The click is posted, not run with invokeAndWait, because the message it opens is modal
		// and would block the caller until closed. The loop then polls every 100 ms for up to 15 s
		// for a showing JDialog that holds a JOptionPane.
		SwingUtilities.invokeLater(() -> commit().doClick());
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			String text = onEdt(() -> {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing() && !all(window, JOptionPane.class).isEmpty()) {
						// The pane is read after dispose; disposing does not remove the dialog's
						// children, so the JOptionPane is still found.
						window.dispose();
						return String.valueOf(all(window, JOptionPane.class).get(0).getMessage());
					}
				}
				return null;
			});
			if (text != null) { return text; }
		}
		return null;
	}

	/**
	 * Depth-first collection of label texts, button texts and titled-border titles, one per line;
	 * a null text is appended as the word null.
	 */
	static String texts(Component component) {
		String text = "";
		if (component instanceof JLabel) { text += ((JLabel) component).getText() + "\n"; }
		if (component instanceof AbstractButton) { text += ((AbstractButton) component).getText() + "\n"; }
		if (component instanceof JComponent && ((JComponent) component).getBorder() instanceof TitledBorder) {
			text += ((TitledBorder) ((JComponent) component).getBorder()).getTitle() + "\n";
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) { text += texts(child); }
		}
		return text;
	}

	/**
	 * Depth-first, with the given component first, so get(0) in callers means the first match in
	 * tree order.
	 */
	static <T> List<T> all(Component component, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(component)) { found.add(type.cast(component)); }
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) { found.addAll(all(child, type)); }
		}
		return found;
	}

	/** Waits for the condition, checked on the event thread. */
	static void waitFor(BooleanSupplier condition, long timeoutMs) throws Exception {
		// Each check runs on the event thread through onEdt; after a failed check the deadline is
		// asserted, then the loop sleeps 100 ms.
		for (long end = System.currentTimeMillis() + timeoutMs; !onEdt(condition::getAsBoolean); Thread.sleep(100)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}
}
