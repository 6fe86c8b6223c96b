/*
 * Checks CMReg end to end by running this class's main in a child JVM and matching the text it
 * prints. The child logs each frame title once and each dialog's title and message, then disposes
 * the dialog so CMReg can go on. run starts that JVM with the same class path in a chosen working
 * folder and fails unless it exits with 0. The image test checks ImageLoader scaling and its
 * shared image for missing files.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CMReg ends with System.exit, so it runs in a child JVM (main below) that prints the windows it
 * shows and closes each message dialog as a user would.
 */
class CMRegTest {

	public static void main(String[] args) throws Throwable {
		Set<Window> seen = new HashSet<Window>();
		// Polls every 200 ms on the event thread; the set limits each frame to one line, while a
		// dialog is logged and disposed on the first tick that finds it showing.
		new Timer(200, e -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof Frame && seen.add(w)) {
					System.out.println("window " + ((Frame) w).getTitle());
				}
				if (w.isShowing() && w instanceof JDialog) {
					// Expects the dialog's first content component to be its JOptionPane; line
					// breaks are replaced so each message stays on one output line.
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					System.out.println("dialog " + ((JDialog) w).getTitle() + ": "
							+ String.valueOf(pane.getMessage()).replace('\n', ' '));
					w.dispose();
				}
			}
		}).start();
		CMReg.main(args);
	}

	private static String run(File dir) throws Exception {
		Process p = new ProcessBuilder(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "CMRegTest")
				.directory(dir).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so the child never stalls on a full pipe, and
		// it becomes the message of a failed assertion.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	@Test
	void refusedByLicenceServer() throws Exception {
		String out = run(new File("."));
		assertTrue(out.contains("window CmReg"), out);
		assertTrue(out.contains("cmAccess ctrl=65792 firmCode=5000012 productCode=1: refused"), out);
		assertTrue(out.contains("dialog CodeMeter Error: Error accessing CodeMeter!"), out);
	}

	@Test
	void configurationErrors(@TempDir Path dir) throws Exception {
		// An empty folder has no config file, so CMReg reports a configuration error.
		assertTrue(run(dir.toFile()).contains("dialog Configuration ERROR"));
		Files.createDirectory(dir.resolve("config"));
		// A firm code that is not a number must also be rejected before any cmAccess call.
		Files.writeString(dir.resolve("config/CmReg.cfg"), "5000O12\n1\n");
		String out = run(dir.toFile());
		assertTrue(out.contains("dialog Configuration ERROR"), out);
		assertFalse(out.contains("cmAccess"), out);
	}

	@Test
	void imageLoader(@TempDir Path dir) throws Exception {
		File f = dir.resolve("a.png").toFile();
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB), "png", f);
		// 200x100 fitted into 50x50 with the ratio kept gives 50x25.
		BufferedImage img = ImageLoader.loadImage(f.getPath(), 50, 50, true);
		assertEquals(50, img.getWidth());
		assertEquals(25, img.getHeight());
		assertEquals(16, ImageLoader.loadImageResource("CmReg.png").getWidth());
		BufferedImage missing = ImageLoader.loadImage(dir.resolve("none.png").toString());
		assertNotNull(missing);
		// Both missing cases must return one and the same non-null fallback image.
		assertSame(missing, ImageLoader.loadImageResource("none.png"));
	}
}
