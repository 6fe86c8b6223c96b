/*
 * Tests the main window with real files in the working directory. Before the window opens, it
 * compiles two plugin classes with the system Java compiler, packs them into a jar in ./plugins,
 * and sends System.err to a buffer as well, so the plugin load messages can be checked. The
 * ordered tests check the disabled WiFi and Modem tabs, that the jar plugin loaded while its older
 * WiFi subclass was dropped, the jar's context-menu item, and the language saved to finder.ini. To
 * check the language, the window is closed and this class's main runs in a new JVM with German
 * defaults, printing the header it shows. cleanUp restores finder.ini and ./plugins as they were
 * found.
 */
package de.zalderen.bapfinder;

import static org.junit.jupiter.api.Assertions.*;

import de.zalderen.bapfinder.components.Gui;
import de.zalderen.bapfinder.components.JWizardHeader;
import de.zalderen.bapfinder.plugins.PluginVersion;
import de.zalderen.bapfinder.plugins.wifi.WiFi;

import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The main window's jobs: WiFi and Modem tabs, a plugin jar in ./plugins with its context menu
 * item, and the language choice in ./finder.ini (the next start runs in a JVM of its own, on a
 * German system). Runs inside the namespace bf-app (BAPFinder binds port 2006).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest {
	static final Path INI = Paths.get("finder.ini");
	static final Path PLUGINS = Paths.get("plugins");
	static final Path JAR = PLUGINS.resolve("mainwindowtest.jar");
	/**
	 * Shared source prefix: both generated classes go into one package, with wildcard imports of
	 * the finder and plugin API.
	 */
	static final String PKG = "package de.zalderen.bapfinder.plugins.jartest; import de.zalderen.bapfinder.*; import de.zalderen.bapfinder.plugins.*; ";
	/**
	 * Receives everything written to System.err once start replaces the stream, for the
	 * discard-message check.
	 */
	static final ByteArrayOutputStream err = new ByteArrayOutputStream();
	/**
	 * Captured when the class initializes, before start swaps System.err or creates ./plugins, so
	 * cleanUp can undo both.
	 */
	static PrintStream oldErr = System.err;
	static boolean pluginsExisted = Files.exists(PLUGINS);
	/**
	 * null when finder.ini did not exist; cleanUp then deletes the file instead of rewriting it.
	 */
	static byte[] oldIni;
	static Path tmp;
	static BAPFinder finder;

	@BeforeAll
	static void start() throws Exception {
		oldIni = Files.exists(INI) ? Files.readAllBytes(INI) : null;
		tmp = Files.createTempDirectory("mainwindowtest");
		Path src = Files.createDirectories(tmp.resolve("src"));
		// JarPlugin adds a context-menu item labelled Aus dem Jar in initialize, the text that
		// contextMenuShowsPluginItem looks for.
		Files.writeString(src.resolve("JarPlugin.java"), PKG + "public class JarPlugin extends Plugin {"
				+ " public void initialize(IBAPFinder api) { api.addToContextMenu(new javax.swing.JMenuItem(\"Aus dem Jar\")); }"
				+ " public String getName() { return \"JarPlugin\"; }"
				+ " public void selectedDeviceChanged(IBAPFinder.IDevice device) { }"
				+ " public PluginVersion getVersion() { return new PluginVersion(1, 0, 0, 0); }"
				+ " public PluginVersion neededAPIVersion() { return new PluginVersion(1, 2, 0, 0); } }");
		Files.writeString(src.resolve("OldWiFi.java"), PKG + "public class OldWiFi extends de.zalderen.bapfinder.plugins.wifi.WiFi {"
				+ " public PluginVersion getVersion() { return new PluginVersion(1, 0, 4, 0); } }");
		// Zero is the compiler's success code; the test class path is passed so the sources can
		// see the finder's classes.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", tmp.resolve("cls").toString(),
				"-cp", System.getProperty("java.class.path"), src.resolve("JarPlugin.java").toString(), src.resolve("OldWiFi.java").toString()));
		Files.createDirectories(PLUGINS);
		// The jar tool runs in this process; -C packs the compiled class tree from its root.
		assertEquals(0, java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err,
				"cf", JAR.toString(), "-C", tmp.resolve("cls").toString(), "."));
		// Each byte goes both to the buffer and to the old stream, so output still shows in the
		// log; autoflush is on.
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) { err.write(b); oldErr.write(b); }
		}, true));
		// Opened only after the jar exists, so the finder can load the plugin from it.
		finder = Gui.finder();
	}

	@AfterAll
	static void cleanUp() throws Exception {
		// Restores System.err, then removes only what start created; the temp tree is deleted
		// deepest path first, by reverse order, so each directory is already empty when it is
		// removed.
		System.setErr(oldErr);
		Files.deleteIfExists(JAR);
		if (!pluginsExisted) { Files.deleteIfExists(PLUGINS); }
		if (oldIni == null) { Files.deleteIfExists(INI); } else { Files.write(INI, oldIni); }
		try (Stream<Path> files = Files.walk(tmp)) { files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
	}

	/**
	 * indexOfTab returns -1 for a missing title, which the first assertion catches before the
	 * enabled check.
	 */
	@Test @Order(1)
	void wifiAndModemTabsDisabled() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JTabbedPane tabs = Gui.find(finder, JTabbedPane.class, t -> true);
			for (String name : List.of("WiFi", "Modem")) {
				int index = tabs.indexOfTab(name);
				assertTrue(index >= 0, name);
				assertFalse(tabs.isEnabledAt(index), name);
			}
		});
	}

	/**
	 * The exact class must be WiFi itself, not the jar's OldWiFi subclass.
	 */
	@Test @Order(2)
	void pluginJarLoadedAndOlderBuiltInDiscarded() {
		assertNotNull(finder.getPlugin("JarPlugin", new PluginVersion(1, 0, 0, 0)));
		assertSame(WiFi.class, finder.getPlugin("WiFi", new PluginVersion(1, 0, 0, 0)).getClass());
		assertTrue(err.toString().contains("Stored plugin \"WiFi\" is newer. The given plugin will be discarded."), err.toString());
	}

	@Test @Order(3)
	void contextMenuShowsPluginItem() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JList<?> list = Gui.find(finder, JList.class, l -> true);
			// A right-button press at (20,20) with popupTrigger true, dispatched on the event
			// thread so the list's mouse listeners can open the context menu.
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED,
					System.currentTimeMillis(), MouseEvent.BUTTON3_DOWN_MASK, 20, 20, 1, true, MouseEvent.BUTTON3));
		});
		// The popup shows outside the main window's tree, so all showing windows are searched
		// until the item appears.
		assertNotNull(Gui.showing(JMenuItem.class, item -> item.isShowing() && "Aus dem Jar".equals(item.getText())));
	}

	/**
	 * finder.ini starts with an unrelated line that must survive each save. Choosing index 2
	 * writes language=en and index 0 writes language=default; after each save a new JVM with
	 * German defaults must show the header from the chosen bundle, English first, then the base
	 * bundle.
	 */
	@Test @Order(4)
	void languageKeptForNextStart() throws Exception {
		Files.write(INI, List.of("other=1"));
		assertEquals(List.of("Standard", "Deutsch", "English"), choose(2));
		assertEquals(List.of("other=1", "language=en"), Files.readAllLines(INI));

		// the next start needs port 2006
		SwingUtilities.invokeAndWait(() -> {
			// DISPOSE_ON_CLOSE makes the closing event dispose the window without exiting this
			// JVM.
			finder.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			finder.dispatchEvent(new WindowEvent(finder, WindowEvent.WINDOW_CLOSING));
		});
		assertEquals(header(Locale.ENGLISH), nextStart());

		// No second close is needed: each child JVM ends itself through main's System.exit.
		choose(0);
		assertEquals(List.of("other=1", "language=default"), Files.readAllLines(INI));
		assertEquals(header(Locale.ROOT), nextStart());
	}

	/** Datei > Sprache: returns the languages offered after checking the one in effect is selected, chooses one and saves. */
	static List<String> choose(int index) throws Exception {
		// The item is found by its action command language, not by its text.
		JMenuItem item = Gui.onEdt(() -> {
			JMenu menu = Gui.find(finder, JMenu.class, m -> "Datei".equals(m.getText()));
			return Gui.find(menu.getPopupMenu(), JMenuItem.class, i -> "language".equals(i.getActionCommand()));
		});
		// The expected current choice comes from the file: 2 when it holds language=en, otherwise
		// 0; for example, the second call runs after en was saved and expects 2.
		int selected = Files.readAllLines(INI).contains("language=en") ? 2 : 0;
		// Posted, because the language dialog is modal and would block this thread.
		SwingUtilities.invokeLater(item::doClick);
		LanguageSelection dialog = Gui.showing(LanguageSelection.class, d -> true);
		List<String> offered = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			JComboBox<?> combo = Gui.find(dialog, JComboBox.class, c -> true);
			// The combo items are JLabels, so the offered names are read from their text.
			for (int i = 0; i < combo.getItemCount(); i++) { offered.add(((JLabel) combo.getItemAt(i)).getText()); }
			assertEquals(selected, combo.getSelectedIndex());
			combo.setSelectedIndex(index);
		});
		Gui.click(dialog, "Speichern");
		Gui.await(() -> dialog.isDisplayable() ? null : true);
		return offered;
	}

	static String header(Locale locale) {
		// Locale.ROOT selects the base bundle, as the default choice is expected to.
		return ResourceBundle.getBundle("de.zalderen.bapfinder.localization.messages", locale).getString("BAPFinder.69");
	}

	/** Starts BAPFinder through its main in a JVM of its own and returns the header text it shows. */
	static String nextStart() throws Exception {
		// The child gets German user defaults and the same bapfinder.broadcast property, runs this
		// class's main, and writes its stderr to this process's stderr.
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.language=de", "-Duser.country=DE", "-Dbapfinder.broadcast=" + System.getProperty("bapfinder.broadcast"),
				"-cp", System.getProperty("java.class.path"), MainWindowTest.class.getName())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// All of stdout is read before waitFor, so the child never blocks on a full pipe; its last
		// line is the header that main prints.
		List<String> lines = new String(process.getInputStream().readAllBytes()).lines().toList();
		assertEquals(0, process.waitFor(), lines.toString());
		return lines.get(lines.size() - 1);
	}

	/**
	 * Entry point of the child JVM: waits for the header inside a BAPFinder window, prints its
	 * second text line, and exits explicitly, since the open window would keep the JVM running.
	 */
	public static void main(String[] args) throws Throwable {
		BAPFinder.main(args);
		JWizardHeader header = Gui.showing(JWizardHeader.class, h -> h.getTopLevelAncestor() instanceof BAPFinder);
		System.out.println(Gui.onEdt(header::getTextHeader2));
		System.exit(0);
	}
}
