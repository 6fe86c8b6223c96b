package de.zalderen.bapfinder.plugins.remote;

import static de.zalderen.bapfinder.components.Gui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zalderen.bapfinder.BAPFinder;
import de.zalderen.bapfinder.Devices;
import de.zalderen.bapfinder.plugins.remote.localization.Messages;
import de.zalderen.bapfinder.plugins.remote.vnc.JVNCPanel;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The device's screen is an Xvfb display shown by Debian's x11vnc on port 5900 in bf-dev, beside
 * the stand-in of a device with the VNC feature.
 */
class VNCTest {
	private static final String REMOTE = ":33";
	private static final String MAC = "02:00:00:00:00:21";
	private static Process xvfb;
	private static Process x11vnc;
	private static Devices devices;
	private static BAPFinder finder;

	/**
	 * Every helper process inherits the test's console output and gets DISPLAY pointed at the Xvfb
	 * screen, so X clients such as xmessage draw on the screen the viewer shows.
	 */
	private static Process run(String... command) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
		builder.environment().put("DISPLAY", REMOTE);
		return builder.start();
	}

	@BeforeAll
	static void start() throws Exception {
		xvfb = run("Xvfb", REMOTE, "-screen", "0", "640x480x24");
		// Xvfb is ready once its socket file exists, named after the display number without the
		// colon; the condition yields null until then so the wait goes on.
		await(() -> new File("/tmp/.X11-unix/X" + REMOTE.substring(1)).exists() ? true : null);
		x11vnc = run("ip", "netns", "exec", "bf-dev", "x11vnc", "-display", REMOTE, "-rfbport", "5900",
				"-passwd", "secret", "-forever", "-shared", "-quiet");
		await(() -> VNCPlugin.connectable("10.250.0.2", 5900) ? true : null);
		devices = new Devices("bap:id=21,mac=" + MAC + ",features=131072");
		finder = finder();
	}

	@AfterAll
	static void stop() throws Exception {
		devices.close();
		x11vnc.destroy();
		xvfb.destroy();
	}

	/** Clicks the VNC button and answers the password dialog; null cancels it. */
	private static VNCDialog open(String password) throws Exception {
		await(() -> finder.isEnabled() ? true : null);
		select(finder, MAC);
		click(finder, "vnc");
		VNCDialog viewer = showing(VNCDialog.class, d -> true);
		JPasswordField field = showing(JPasswordField.class, f -> true);
		SwingUtilities.invokeAndWait(() -> field.setText(password));
		// The password dialog's buttons are found by their localized labels, and the window is
		// looked up on the EDT because the field's ancestor is Swing state.
		click(onEdt(() -> SwingUtilities.getWindowAncestor(field)),
				Messages.getString(password == null ? "PasswordDialog.3" : "PasswordDialog.2"));
		return viewer;
	}

	/** Closes the viewer as its window's close button does. */
	private static void close(VNCDialog viewer) throws Exception {
		// invokeLater returns without waiting for the close handling; awaitClosed then waits until
		// the viewer is disposed and the finder is enabled again.
		SwingUtilities.invokeLater(() -> viewer.dispatchEvent(new WindowEvent(viewer, WindowEvent.WINDOW_CLOSING)));
		awaitClosed(viewer);
	}

	private static void awaitClosed(VNCDialog viewer) throws Exception {
		await(() -> !viewer.isDisplayable() && finder.isEnabled() ? true : null);
	}

	@Test
	void showsTheRemoteScreenAndTakesClicks() throws Exception {
		// a blue message window on the remote screen whose one big button ends it
		Process message = run("xmessage", "-geometry", "+0+0", "-bg", "#3366cc", "-xrm", "*okay.width: 200",
				"-xrm", "*okay.height: 100", "remote");
		VNCDialog viewer = open("secret");
		await(() -> viewer.getTitle().matches(Messages.getString("VNC.0") + ": .+@640x480") ? true : null);
		Point p = await(() -> viewer.getContentPane().getComponent(0).getLocationOnScreen());
		Robot robot = new Robot();
		// The probed pixel inside the viewer's panel turns the xmessage background, opaque
		// 0x3366cc, only once remote frames have been drawn; the click then goes 20 pixels lower,
		// onto the big button.
		await(() -> robot.getPixelColor(p.x + 105, p.y + 60).getRGB() == 0xff3366cc ? true : null);
		robot.mouseMove(p.x + 105, p.y + 80);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// xmessage ends with exit value 0 when its button is pressed, so the exit shows that the
		// click reached the remote screen.
		assertTrue(message.waitFor(10, TimeUnit.SECONDS), "the click ended the remote message");
		assertEquals(0, message.exitValue());
		close(viewer);
	}

	@Test
	void asksForThePassword() throws Exception {
		VNCDialog viewer = open("wrong");
		click(pane(Messages.getString("VNC.1")), OK);
		awaitClosed(viewer);
		assertTrue(viewer.getProtocol().closed());
		viewer = open(null);
		awaitClosed(viewer);
		assertTrue(viewer.getProtocol().closed());
	}

	@Test
	void closingDisconnectsAndPrintsTheStatistics() throws Exception {
		VNCDialog viewer = open("secret");
		// The first child of the content pane is the panel, whose update counter shows that frames
		// arrived before the viewer is closed.
		JVNCPanel panel = onEdt(() -> (JVNCPanel) viewer.getContentPane().getComponent(0));
		await(() -> panel.getStatNumUpdates() > 0 ? true : null);
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is swapped for a buffer so the statistics printed while closing can be
		// matched; the finally block restores it even if closing fails.
		System.setOut(new PrintStream(out, true));
		try {
			close(viewer);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(viewer.getProtocol().closed());
		// (?s) lets .* span the line breaks of the multi-line statistics output.
		assertTrue(out.toString().matches("(?s).*Updates received: [1-9].*Hextile=[1-9].*"), out.toString());
	}
}
