/*
 * Opens a VNC viewer window for the plugin's selected device and runs the RFB session on a thread
 * of its own. The constructor builds the window and panel first, then starts a thread whose run
 * method connects, negotiates version and security, sends the client init, chooses encodings and
 * hands the protocol to the panel. Connection errors become a message dialog and the window is
 * closed. Showing, hiding or disposing the window toggles whether the parent plugin window takes
 * input. Encoding lists are rebuilt on request and sent only when they differ from the last list
 * sent, and parameter helpers parse name/value argument pairs into the tuning fields exposed
 * through IVNC.
 */
package de.zalderen.bapfinder.plugins.remote;

import de.zalderen.bapfinder.components.PasswordDialog;
import de.zalderen.bapfinder.plugins.remote.localization.Messages;
import de.zalderen.bapfinder.plugins.remote.vnc.IVNC;
import de.zalderen.bapfinder.plugins.remote.vnc.JVNCPanel;
import de.zalderen.bapfinder.plugins.remote.vnc.Options;
import de.zalderen.bapfinder.plugins.remote.vnc.RFBProtocol;
import de.zalderen.bapfinder.plugins.remote.vnc.tools.DesCipher;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/*****************************************************************************
 * 
 * This is the core of the VNC Viewer, started as a dialog of the parent BAP Finder plugin window.
 * 
 ****************************************************************************/

public class VNCDialog extends JFrame implements IVNC, Runnable {
	private static final long serialVersionUID = -838101851555685139L;

	/** The RFB protocol connection and the thread running it. */
	private RFBProtocol rfb;
	/**
	 * Runs this object's run method; it is started by initVNC.
	 */
	private Thread rfbThread;

	/** Variables set according to the parameters */
	private String host;
	private int port;
	private String ftpDropDown;
	private String passwordParam;
	private boolean showOfflineDesktop;
	private int deferScreenUpdates;
	private int deferCursorUpdates;
	private int deferUpdateRequests;
	private int debugStatsExcludeUpdates;
	private int debugStatsMeasureUpdates;
	private boolean ftpOnly;
	private boolean graftFtp;

	/*
	 * The encodings last sent to the server, used to detect whether they
	 * have changed.
	 */
	private int[] encodingsSaved;
	/**
	 * Number of valid entries in encodingsSaved; it is zero until the first list is sent, which
	 * makes automatic selection start with Tight.
	 */
	private int nEncodingsSaved;

	/** The GUI part of the Viewer. */
	private JVNCPanel vncPanel;
	/**
	 * Supplies the device IP and the icon, and its parent window is disabled and re-enabled around
	 * the viewer's lifetime.
	 */
	private VNCPlugin plugin;


	public VNCDialog() {
		this(null);
	}

	public VNCDialog(VNCPlugin plugin) {
		this.plugin = plugin;
		// The host is the IP of the device selected when the dialog opens, and the port is fixed
		// at 5900.
		this.host = this.plugin.device.getIp();
		this.port = 5900;

		// The GUI must be built before the session thread starts, because run hands the protocol
		// to vncPanel, which getPanel creates here.
		this.initGUI();
		initVNC();
	}

	/**
	 * Creates the protocol object for the current host and port and starts the session thread;
	 * each call replaces rfb and starts another thread.
	 */
	public void initVNC() {
		rfb = new RFBProtocol(this.host, this.port, this);
		rfbThread = new Thread(this);
		rfbThread.start();
	}

	private void initGUI() {
		this.setSize(1024, 768);
		this.setLocationRelativeTo(null);
		this.getContentPane().add(this.getPanel(), BorderLayout.CENTER);
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.setTitle(Messages.getString("VNC.0"));
		this.setIconImage(this.plugin.loadImage("serverkl.png"));
		this.setAlwaysOnTop(true);
		
		// Closing through the window button ends the session and re-enables the parent before the
		// dispose done by DISPOSE_ON_CLOSE.
		this.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				disconnect();
				plugin.enableParent(true);
			}
		});
	}
	
	/**
	 * The parent window is disabled while the viewer is visible and enabled again when it is
	 * hidden, so the viewer behaves like a modal dialog.
	 */
	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
		this.plugin.enableParent(!b);
	}

	/**
	 * Go ahead, run the client.
	 */
	@Override
	public void run() {
		try {
			connectAndAuthenticate();
			doProtocolInitialisation();
			vncPanel.start(rfb);
		} catch (NoRouteToHostException e) {
			fatalError("Network error: no route to server: " + host, e);
		} catch (UnknownHostException e) {
			fatalError("Network error: server name unknown: " + host, e);
		} catch (ConnectException e) {
			fatalError(
					"Network error: could not connect to server: " + host + ":"
							+ port, e);
		} catch (EOFException e) {
			// With showOfflineDesktop set, a server hang-up keeps the window open with input
			// disabled instead of closing it.
			if (showOfflineDesktop) {
				e.printStackTrace();
				System.out
						.println("Network error: remote side closed connection");
				// No error dialog here, so the viewer won't stop.
				if (vncPanel != null) {
					vncPanel.enableInput(false);
				}
				if (rfb != null && !rfb.closed()) {
					rfb.disconnect();
				}
			} else {
				fatalError("Network error: remote side closed connection", e);
			}
		} catch (IOException e) {
			// The exception message is preferred; a null or empty message falls back to toString,
			// which at least names the exception class.
			String str = e.getMessage();
			if (str != null && str.length() != 0) {
				fatalError("Network Error: " + str, e);
			} else {
				fatalError(e.toString(), e);
			}
		} catch (Exception e) {

			String str = e.getMessage();
			if (str != null && str.length() != 0) {
				fatalError("Error: " + str, e);
			} else {
				fatalError(e.toString(), e);
			}
		}
	}

	/**
	 * Move-to or connect to the server and authenticate.
	 * 
	 * @throws Exception
	 *             If something goes wrong.
	 */
	void connectAndAuthenticate() throws Exception {
		System.out.println("Initializing...");

		// Connect to the RFB server. That is, open a socket and move to the
		// start of
		// the RFB protocol.

		System.out.println("Connecting to " + host + ", port " + port + "...");

		// Steps must follow this order: socket, server version, client version, security
		// negotiation, then the chosen authentication.
		rfb.connect();

		System.out.println("Connected to server");

		// Initialize the protocol - wait for the server to indicate its
		// prefered
		// protocol variant, and then indicate the protocol we're going to
		// use. Both the server and the client can request variants less than
		// the maximum supported.

		rfb.readVersionMsg();
		System.out.println("RFB server supports protocol version "
				+ rfb.getServerMajor() + "." + rfb.getServerMinor());

		rfb.writeVersionMsg();
		System.out.println("Using RFB protocol version " + rfb.getClientMajor()
				+ "." + rfb.getClientMinor());

		// Indicate to the server what security type we support/want,
		// and prepare any variables for that particular authorization
		// scheme.

		int authType = rfb.negotiateSecurity();

		// Only type 1 (none) and type 2 (VNC password) are handled; any other value aborts the
		// session through run's generic catch.
		switch (authType) {
		case 1:
			System.out.println("No authentication needed");
			rfb.authenticateNone();
			break;
		case 2:
			System.out.println("Performing standard VNC authentication");
			
			// Ask the user for the password
			String pw = null;
			// A password from the parameters is used without asking; otherwise a null from the
			// dialog means the user cancelled, and the window is closed.
			if (this.passwordParam==null) {
				pw = PasswordDialog.getPassword(this);
				if (pw==null) {
					disconnect();
					this.setVisible(false);
					this.dispose();
					return;
				}
			} else {
				pw = passwordParam;
			}
			
			// Do the authentication - close the viewer if it fails
			try {
				// A failed authentication shows the VNC.1 message, then closes the connection and
				// the window.
				rfb.authenticateVNC(pw);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, Messages.getString("VNC.1"));
				disconnect();
				this.setVisible(false);
				this.dispose();
				return;
			}
			
			
			break;
		default:
			throw new Exception("Unknown authentication scheme " + authType);
		}
	}

	//
	// Do the rest of the protocol initialisation.
	//

	void doProtocolInitialisation() throws IOException {
		// The client init must come before reading the server init, which supplies the desktop
		// name and framebuffer size read below.
		rfb.writeClientInit();
		rfb.readServerInit();

		final String name = rfb.getDesktopName();
		final int width = rfb.getFrameBufferWidth();
		final int height = rfb.getFrameBufferHeight();
		System.out.println("Desktop name is " + name);
		System.out.println("Desktop size is " + width + " x " + height);

		// Example: a desktop named office at 1280 x 1024 gives the VNC.0 text followed by ":
		// office@1280x1024".
		final String title = Messages.getString("VNC.0") + ": " + name + "@" + width + "x" + height;
		// This method runs on the session thread, so the title change is handed to the Swing event
		// thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				VNCDialog.this.setTitle(title);
			}
		});

		setEncodings();
	}

	//
	// Set the encodings and update type.
	//

	private void setEncodings() {
		// Full selection used during initialisation: unlike auto-select, it always builds a list,
		// though it is still sent only when changed.
		setEncodings(false);
	}

	/**
	 * Builds the encoding list with the preferred encoding first and sends it when it differs from
	 * the last list sent; nothing happens before the protocol reaches its normal phase.
	 */
	private void setEncodings(boolean autoSelectOnly) {
		if ((rfb != null) && rfb.isInNormalProtocol()) {
			int preferredEncoding = Options.preferredEncoding;
			// A value of -1 in Options means the encoding is chosen from measured throughput.
			if (preferredEncoding == -1) {
				long kbitsPerSecond = this.rfb.kbitsPerSecond();
				// With no list sent yet, Tight is chosen; afterwards above 2000 kbit/s the choice
				// moves to Hextile and below 1000 kbit/s to Tight, while between them, e.g. at
				// 1500 kbit/s, the previous first encoding is kept.
				if (this.nEncodingsSaved < 1) {
					// Choose Tight or ZRLE encoder.
					System.out.println("Using Tight/ZRLE encodings");
					preferredEncoding = 7; // Tight

				} else if (kbitsPerSecond > 2000
						&& this.encodingsSaved[0] != 5) {
					// If throughput > 2000 kbit/s it is reasonable to use
					// Hextile encoder by default unless we have already
					// chosen it.
					System.out.println("Throughput " + kbitsPerSecond
							+ " kbit/s - changing to Hextile encoding");
					preferredEncoding = 5; // Hextile

				} else if (kbitsPerSecond < 1000
						&& this.encodingsSaved[0] != 7) {
					// If throughput < 1000 kbit/s it is reasonable to use
					// Tight/ZRLE encoders by default.
					System.out.println("Throughput " + kbitsPerSecond
							+ " kbit/s - changing to Tight/ZRLE encodings");
					preferredEncoding = 7; // Tight

				} else {
					// Auto-select stops here when throughput gives no reason to switch, leaving
					// the server's list untouched.
					if (autoSelectOnly)
						return;
					preferredEncoding = this.encodingsSaved[0];
				}
			} else {
				// With a fixed preferred encoding, auto-select never changes anything.
				if (autoSelectOnly)
					return;
			}

			// At most 15 entries are filled (preferred, CopyRect, six fallbacks, two quality
			// levels, three cursor and two final pseudo-encodings), so 20 slots suffice.
			int[] encodings = new int[20];
			int nEncodings = 0;

			encodings[nEncodings++] = preferredEncoding;
			if (Options.useCopyRect) {
				encodings[nEncodings++] = 1;
			}
			// Fallback encodings follow in a fixed order, skipping the one already placed first so
			// none is listed twice.
			if (preferredEncoding != 7) {
				encodings[nEncodings++] = 7;
			}
			if (preferredEncoding != 16) {
				encodings[nEncodings++] = 16;
			}
			if (preferredEncoding != 5) {
				encodings[nEncodings++] = 5;
			}
			if (preferredEncoding != 6) {
				encodings[nEncodings++] = 6;
			}
			if (preferredEncoding != 4) {
				encodings[nEncodings++] = 4;
			}
			if (preferredEncoding != 2) {
				encodings[nEncodings++] = 2;
			}

			// Compression and JPEG quality level pseudo-encodings
			if ((Options.compressLevel >= 0) && (Options.compressLevel <= 9)) {
				// Levels 0 to 9 map onto negative codes, e.g. compression 6 gives -250 and JPEG
				// quality 6 gives -26; out-of-range values add nothing.
				encodings[nEncodings++] = -256 + Options.compressLevel;
			}
			if ((Options.jpegQuality >= 0) && (Options.jpegQuality <= 9)) {
				encodings[nEncodings++] = -32 + Options.jpegQuality;
			}

			// Cursor shape and position pseudo-encodings
			if (Options.requestCursorUpdates) {
				encodings[nEncodings++] = -240;
				encodings[nEncodings++] = -239;
				// The -232 code is added only when cursor updates are requested and not ignored.
				if (!Options.ignoreCursorUpdates)
					encodings[nEncodings++] = -232;
			}

			encodings[nEncodings++] = -224;
			encodings[nEncodings++] = -223;

			// Check if the encodings are really changed.
			boolean encodingsWereChanged = false;
			// Lists of different length always count as changed; lists of equal length are
			// compared element by element.
			if (nEncodings == this.nEncodingsSaved) {
				for (int i = 0; i < nEncodings; i++) {
					if (encodings[i] != this.encodingsSaved[i]) {
						encodingsWereChanged = true;
						break;
					}
				}
			} else {
				encodingsWereChanged = true;
			}

			if (encodingsWereChanged) {
				try {
					// Only the first nEncodings entries of the 20-slot array are sent.
					rfb.writeSetEncodings(encodings, nEncodings);
					if (vncPanel != null)
						vncPanel.softCursorFree();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The saved list is replaced after the attempt whether or not the write threw, so
				// the next call compares against this list.
				this.encodingsSaved = encodings;
				this.nEncodingsSaved = nEncodings;
			}
		}
	}

	/**
	 * Creates the panel on the first call and reuses it afterwards; if the panel constructor
	 * throws IOException, the field stays null and null is returned.
	 */
	private JVNCPanel getPanel() {

		if (vncPanel == null) {
			try {
				vncPanel = new JVNCPanel(this);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return vncPanel;
	}

	@Override
	public synchronized void disconnect() {
		System.out.println("Disconnecting");
		if (vncPanel != null) {
			// Example: 150 updates over 60 s give 2.5 updates/sec, rounded to two decimals.
			double sec = ((double) (System.currentTimeMillis() - vncPanel.getStatStartTime())) / 1000;
			double rate = Math.round((double) vncPanel.getStatNumUpdates()
					/ sec * 100.0) / 100.0;
			int nRealRects = vncPanel.getStatNumPixelRects();
			int nPseudoRects = vncPanel.getStatNumTotalRects()
					- vncPanel.getStatNumPixelRects();
			System.out.println("Updates received: "
					+ vncPanel.getStatNumUpdates() + " (" + nRealRects
					+ " rectangles + " + nPseudoRects + " pseudo), " + rate
					+ " updates/sec");
			// Rectangles not counted under any of the named encodings are reported as other.
			int numRectsOther = nRealRects - vncPanel.getStatNumRectsTight()
					- vncPanel.getStatNumRectsZRLE()
					- vncPanel.getStatNumRectsHextile()
					- vncPanel.getStatNumRectsRaw()
					- vncPanel.getStatNumRectsCopy();
			System.out.println("Rectangles: Tight="
					+ vncPanel.getStatNumRectsTight() + "(JPEG="
					+ vncPanel.getStatNumRectsTightJPEG() + ") ZRLE="
					+ vncPanel.getStatNumRectsZRLE() + " Hextile="
					+ vncPanel.getStatNumRectsHextile() + " Raw="
					+ vncPanel.getStatNumRectsRaw() + " CopyRect="
					+ vncPanel.getStatNumRectsCopy() + " other="
					+ numRectsOther);
			int raw = vncPanel.getStatNumBytesDecoded();
			int compressed = vncPanel.getStatNumBytesEncoded();
			// The ratio is printed only when encoded bytes exist, which avoids division by zero;
			// e.g. 3000 decoded over 1000 encoded gives 3.0, rounded to three decimals.
			if (compressed > 0) {
				double ratio = Math
						.round(((double) raw / (double) compressed) * 1000.0) / 1000.0;
				System.out.println("Pixel data: "
						+ vncPanel.getStatNumBytesDecoded() + " bytes, "
						+ vncPanel.getStatNumBytesEncoded()
						+ " compressed, ratio " + ratio);
			}
		}
		if (rfb != null && !rfb.closed())
			rfb.disconnect();
	}

	/**
	 * Ends the whole JVM, not just this window.
	 */
	private synchronized void fatalError(String str) {
		System.out.println(str);
		System.exit(1);
	}

	private synchronized void fatalError(String str, Exception e) {
		// When the connection is already closed, e.g. by disconnect after the window was closed,
		// the resulting read failure is treated as a normal end and no dialog is shown.
		if (rfb != null && rfb.closed()) {
			System.out.println("RFB thread finished");
			return;
		}
		System.out.println(str);
		e.printStackTrace();
		if (rfb != null)
			rfb.disconnect();
		JOptionPane.showMessageDialog(this, str);
		this.dispose();
	}
	
	/**
	 * Every dispose path, including fatalError and a cancelled password, re-enables the parent
	 * window.
	 */
	@Override
	public void dispose() {
		this.plugin.enableParent(true);
		super.dispose();
	}

	/**
	 * HOST is required and exits the JVM when absent; every other setting keeps its default when
	 * not given.
	 */
	private void readParameters(String[] args) {
		host = readParameter(args, "HOST", true);
		if (host == null)
			fatalError("HOST parameter not specified");

		port = readIntParameter(args, "PORT", 5900);
		readPasswordParameters(args);

		showOfflineDesktop = false;

		String str = readParameter(args, "Show Offline Desktop", false);
		// Flags turn on only for the value Yes, in any letter case.
		if (str != null && str.equalsIgnoreCase("Yes"))
			showOfflineDesktop = true;

		ftpDropDown = readParameter(args, "ftpDropDown", false);
		// Example: a%2Fb_2F_c%20d becomes a/b/c d.
		if (ftpDropDown != null) {
			// Slashes and spaces may arrive encoded as %2F or _2F_,
			// and %20 respectively; translate them back.

			ftpDropDown = ftpDropDown.replaceAll("%2F", "/");
			ftpDropDown = ftpDropDown.replaceAll("%2f", "/");
			ftpDropDown = ftpDropDown.replaceAll("_2F_", "/");
			ftpDropDown = ftpDropDown.replaceAll("%20", " ");
			System.out.println("ftpDropDown: \'" + ftpDropDown + "\'");
		}

		ftpOnly = false;
		str = readParameter(args, "ftpOnly", false);
		if (str != null && str.equalsIgnoreCase("Yes"))
			ftpOnly = true;

		graftFtp = false;
		str = readParameter(args, "graftFtp", false);
		if (str != null && str.equalsIgnoreCase("Yes"))
			graftFtp = true;

		// By default, screen updates
		// are deferred for 20 ms.
		deferScreenUpdates = readIntParameter(args, "Defer screen updates", 20);
		deferCursorUpdates = readIntParameter(args, "Defer cursor updates", 10);
		deferUpdateRequests = readIntParameter(args, "Defer update requests", 0);
		debugStatsExcludeUpdates = readIntParameter(args, "DEBUG_XU", 0);
		debugStatsMeasureUpdates = readIntParameter(args, "DEBUG_CU", 0);
	}

	private void readPasswordParameters(String[] args) {
		String encPasswordParam = readParameter(args, "ENCPASSWORD", false);
		// ENCPASSWORD takes precedence; PASSWORD is read only when it is absent.
		if (encPasswordParam != null) {
			byte[] pw = new byte[8];
			// Each two hex digits form one byte, up to 8; e.g. 0a1b fills bytes 0x0a and 0x1b and
			// leaves the other six zero, and an odd trailing digit is ignored.
			int len = encPasswordParam.length() / 2;
			if (len > 8)
				len = 8;
			for (int i = 0; i < len; i++) {
				String hex = encPasswordParam.substring(2 * i, 2 * i + 2);
				pw[i] = (byte) Integer.parseInt(hex, 16);
			}
			byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0 };
			DesCipher des = new DesCipher(key);
			// The buffer is decrypted into itself and the resulting bytes become the password
			// text.
			des.decrypt(pw, 0, pw, 0);
			passwordParam = new String(pw);
			return;
		}

		passwordParam = readParameter(args, "PASSWORD", false);
	}

	/**
	 * Arguments alternate name and value; names match ignoring case and the first match wins, and
	 * a name with no value after it, e.g. {HOST}, counts as absent.
	 */
	public String readParameter(String[] args, String name, boolean required) {
		for (int i = 0; i < args.length; i += 2) {
			if (args[i].equalsIgnoreCase(name)) {
				try {
					return args[i + 1];
				} catch (Exception e) {
					if (required) {
						fatalError(name + " parameter not specified");
					}
					return null;
				}
			}
		}

		if (required) {
			fatalError(name + " parameter not specified");
		}
		return null;
	}

	/**
	 * A value that is not a whole number falls back to the default, e.g. abc for Defer screen
	 * updates gives 20.
	 */
	private int readIntParameter(String[] args, String name, int defaultValue) {
		String str = readParameter(args, name, false);
		int result = defaultValue;
		if (str != null) {
			try {
				result = Integer.parseInt(str);
			} catch (NumberFormatException e) {
			}
		}
		return result;
	}

	/**
	 * Sends the text only once the protocol is in its normal phase; errors are printed and
	 * otherwise ignored.
	 */
	private void setCutText(String text) {
		try {
			if (rfb != null && rfb.isInNormalProtocol()) {
				rfb.writeClientCutText(text);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void autoSelectEncodings() {
		setEncodings(true);
	}

	@Override
	public RFBProtocol getProtocol() {
		return rfb;
	}

	/**
	 * These IVNC getters return the parameter-derived fields unchanged.
	 */
	@Override
	public int getDeferUpdateRequests() {
		return deferUpdateRequests;
	}

	@Override
	public String getFTPDropDown() {
		return ftpDropDown;
	}

	@Override
	public boolean isFTPOnly() {
		return ftpOnly;
	}

	@Override
	public boolean isGraftOnly() {
		return graftFtp;
	}

	@Override
	public int getDebugStatsExcludeUpdates() {
		return debugStatsExcludeUpdates;
	}

	@Override
	public int getDebugStatsMeasureUpdates() {
		return debugStatsMeasureUpdates;
	}

	@Override
	public int getDeferScreenUpdates() {
		return deferScreenUpdates;
	}

	@Override
	public int getDeferCursorUpdates() {
		return deferCursorUpdates;
	}
}
