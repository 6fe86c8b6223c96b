package de.zalderen.bapfinder.plugins.remote.vnc;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/*****************************************************************************
 * 
 * Shows the remote screen and sends mouse and keyboard to the server. It decodes the encodings
 * Raw, CopyRect and Hextile and the pseudo-encodings LastRect and DesktopSize (RFC 6143, 7.7 and
 * 7.8); any other encoding ends the session with an error.
 * 
 ****************************************************************************/

public class JVNCPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private static final int encRaw = 0;
	private static final int encCopyRect = 1;
	private static final int encHextile = 5;
	private static final int encLastRect = -224;
	private static final int encDesktopSize = -223;

	/** Keysyms of the keys that do not type a character (RFC 6143, 7.5.4) */
	private static final int[][] keysyms = { { KeyEvent.VK_BACK_SPACE, 0xff08 }, { KeyEvent.VK_TAB, 0xff09 },
			{ KeyEvent.VK_ENTER, 0xff0d }, { KeyEvent.VK_ESCAPE, 0xff1b }, { KeyEvent.VK_INSERT, 0xff63 },
			{ KeyEvent.VK_DELETE, 0xffff }, { KeyEvent.VK_HOME, 0xff50 }, { KeyEvent.VK_END, 0xff57 },
			{ KeyEvent.VK_PAGE_UP, 0xff55 }, { KeyEvent.VK_PAGE_DOWN, 0xff56 }, { KeyEvent.VK_LEFT, 0xff51 },
			{ KeyEvent.VK_UP, 0xff52 }, { KeyEvent.VK_RIGHT, 0xff53 }, { KeyEvent.VK_DOWN, 0xff54 },
			{ KeyEvent.VK_SHIFT, 0xffe1 }, { KeyEvent.VK_CONTROL, 0xffe3 }, { KeyEvent.VK_META, 0xffe7 },
			{ KeyEvent.VK_ALT, 0xffe9 } };

	private final IVNC viewer;
	private RFBProtocol rfb;
	private DataInputStream is;
	/** The remote screen; its pixels are written directly. */
	private volatile BufferedImage image;
	private int[] pixels;
	private boolean fullUpdate;
	private volatile boolean inputEnabled = true;
	private int buttonMask;
	/** The keysym sent for each pressed key, so that its release sends the same one */
	private final Map<Integer, Integer> pressedKeys = new HashMap<>();

	private long statStartTime;
	private int statNumUpdates;
	private int statNumTotalRects;
	private int statNumPixelRects;
	private int statNumRectsRaw;
	private int statNumRectsCopy;
	private int statNumRectsHextile;
	private int statNumBytesDecoded;
	private int statNumBytesEncoded;

	/**
	 * The panel stays empty until {@link #start(RFBProtocol)}.
	 */
	public JVNCPanel(IVNC viewer) throws IOException {
		this.viewer = viewer;
		this.setFocusable(true);
		this.setFocusTraversalKeysEnabled(false);
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				requestFocusInWindow();
				buttonMask |= buttonBit(e);
				sendPointer(e, buttonMask);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				buttonMask &= ~buttonBit(e);
				sendPointer(e, buttonMask);
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				sendPointer(e, buttonMask);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				sendPointer(e, buttonMask);
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// A wheel step is a press and release of button 4 (up) or 5 (down).
				sendPointer(e, buttonMask | (e.getWheelRotation() < 0 ? 8 : 16));
				sendPointer(e, buttonMask);
			}
		};
		this.addMouseListener(mouse);
		this.addMouseMotionListener(mouse);
		this.addMouseWheelListener(mouse);
		this.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				int keysym = keysym(e);
				if (keysym >= 0) {
					pressedKeys.put(e.getKeyCode(), keysym);
					sendKey(keysym, true);
				}
				e.consume();
			}

			@Override
			public void keyReleased(KeyEvent e) {
				Integer keysym = pressedKeys.remove(e.getKeyCode());
				if (keysym != null) {
					sendKey(keysym, false);
				}
				e.consume();
			}
		});
	}

	/**
	 * Shows the remote screen: asks for the pixel format and the whole screen, then reads the
	 * server's messages and asks for the next incremental update after each one, until the
	 * connection ends.
	 * 
	 * @throws IOException when the connection ends or the server sends what the panel cannot decode
	 */
	public void start(RFBProtocol rfb) throws IOException {
		this.rfb = rfb;
		this.is = rfb.is;
		newScreen(rfb.getFrameBufferWidth(), rfb.getFrameBufferHeight());
		this.statStartTime = System.currentTimeMillis();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				requestFocusInWindow();
			}
		});
		rfb.writeSetPixelFormat();
		rfb.writeFramebufferUpdateRequest(0, 0, this.image.getWidth(), this.image.getHeight(), false);
		while (true) {
			int type = this.is.readUnsignedByte();
			switch (type) {
			case 0: // FramebufferUpdate
				rfb.startTiming();
				readFramebufferUpdate();
				rfb.stopTiming();
				try {
					Thread.sleep(this.viewer.getDeferUpdateRequests());
				} catch (InterruptedException e) {
				}
				rfb.writeFramebufferUpdateRequest(0, 0, this.image.getWidth(), this.image.getHeight(), !this.fullUpdate);
				this.fullUpdate = false;
				break;
			case 2: // Bell
				break;
			case 3: // ServerCutText, not taken over
				this.is.readFully(new byte[3]);
				this.is.readFully(new byte[this.is.readInt()]);
				break;
			default:
				throw new IOException("Unsupported RFB server message " + type);
			}
		}
	}

	private void readFramebufferUpdate() throws IOException {
		this.is.readUnsignedByte();
		int count = this.is.readUnsignedShort();
		this.statNumUpdates++;
		for (int i = 0; i < count; i++) {
			int x = this.is.readUnsignedShort();
			int y = this.is.readUnsignedShort();
			int w = this.is.readUnsignedShort();
			int h = this.is.readUnsignedShort();
			int encoding = this.is.readInt();
			this.statNumTotalRects++;
			if (encoding == encLastRect) {
				break;
			}
			if (encoding == encDesktopSize) {
				newScreen(w, h);
				this.fullUpdate = true;
				continue;
			}
			long start = this.rfb.bytesRead;
			switch (encoding) {
			case encRaw:
				readRaw(x, y, w, h);
				this.statNumRectsRaw++;
				break;
			case encCopyRect:
				copyRect(this.is.readUnsignedShort(), this.is.readUnsignedShort(), x, y, w, h);
				this.statNumRectsCopy++;
				break;
			case encHextile:
				readHextile(x, y, w, h);
				this.statNumRectsHextile++;
				break;
			default:
				throw new IOException("Unsupported RFB encoding " + encoding);
			}
			this.statNumPixelRects++;
			if (encoding != encCopyRect) {
				this.statNumBytesDecoded += w * h * 4;
				this.statNumBytesEncoded += (int) (this.rfb.bytesRead - start);
			}
			repaint(x, y, w, h);
		}
	}

	/** A new, black screen of the given size */
	private void newScreen(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		this.pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		this.image = image;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				setPreferredSize(new Dimension(width, height));
				revalidate();
				repaint();
			}
		});
	}

	/** A pixel in the format of RFBProtocol.writeSetPixelFormat: 4 bytes, blue first */
	private int readPixel() throws IOException {
		return Integer.reverseBytes(this.is.readInt()) & 0xffffff;
	}

	private void readRaw(int x, int y, int w, int h) throws IOException {
		byte[] row = new byte[w * 4];
		int width = this.image.getWidth();
		for (int j = 0; j < h; j++) {
			this.is.readFully(row);
			int p = (y + j) * width + x;
			for (int i = 0; i < w; i++) {
				this.pixels[p + i] = (row[i * 4 + 2] & 0xff) << 16 | (row[i * 4 + 1] & 0xff) << 8 | (row[i * 4] & 0xff);
			}
		}
	}

	/** Rows are copied in the order that keeps overlapping source rows intact. */
	private void copyRect(int srcX, int srcY, int x, int y, int w, int h) {
		int width = this.image.getWidth();
		for (int k = 0; k < h; k++) {
			int j = srcY < y ? h - 1 - k : k;
			System.arraycopy(this.pixels, (srcY + j) * width + srcX, this.pixels, (y + j) * width + x, w);
		}
	}

	private void fill(int x, int y, int w, int h, int rgb) {
		int width = this.image.getWidth();
		for (int j = 0; j < h; j++) {
			int p = (y + j) * width + x;
			Arrays.fill(this.pixels, p, p + w, rgb);
		}
	}

	/**
	 * Hextile (RFC 6143, 7.7.4): tiles of 16x16 pixels, row by row; background and foreground
	 * carry over from one tile to the next.
	 */
	private void readHextile(int x, int y, int w, int h) throws IOException {
		int background = 0;
		int foreground = 0;
		for (int ty = y; ty < y + h; ty += 16) {
			int th = Math.min(16, y + h - ty);
			for (int tx = x; tx < x + w; tx += 16) {
				int tw = Math.min(16, x + w - tx);
				int mask = this.is.readUnsignedByte();
				if ((mask & 1) != 0) { // Raw
					readRaw(tx, ty, tw, th);
					continue;
				}
				if ((mask & 2) != 0) { // BackgroundSpecified
					background = readPixel();
				}
				fill(tx, ty, tw, th, background);
				if ((mask & 4) != 0) { // ForegroundSpecified
					foreground = readPixel();
				}
				if ((mask & 8) != 0) { // AnySubrects
					int subrects = this.is.readUnsignedByte();
					for (int s = 0; s < subrects; s++) {
						int rgb = (mask & 16) != 0 ? readPixel() : foreground; // SubrectsColoured
						int xy = this.is.readUnsignedByte();
						int wh = this.is.readUnsignedByte();
						fill(tx + (xy >> 4), ty + (xy & 15), (wh >> 4) + 1, (wh & 15) + 1, rgb);
					}
				}
			}
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		BufferedImage image = this.image;
		if (image != null) {
			g.drawImage(image, 0, 0, null);
		}
	}

	private static int buttonBit(MouseEvent e) {
		switch (e.getButton()) {
		case MouseEvent.BUTTON1:
			return 1;
		case MouseEvent.BUTTON2:
			return 2;
		case MouseEvent.BUTTON3:
			return 4;
		default:
			return 0;
		}
	}

	/**
	 * A character key sends its Latin-1 code, or 0x01000000 plus its Unicode code; with Control a
	 * letter sends the letter. -1 for keys that send nothing.
	 */
	private static int keysym(KeyEvent e) {
		int code = e.getKeyCode();
		for (int[] k : keysyms) {
			if (k[0] == code) {
				return k[1];
			}
		}
		if (code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F12) {
			return 0xffbe + code - KeyEvent.VK_F1;
		}
		char c = e.getKeyChar();
		if (c < 0x20 && e.isControlDown() && code >= KeyEvent.VK_A && code <= KeyEvent.VK_Z) {
			return 'a' + code - KeyEvent.VK_A;
		}
		if (c == KeyEvent.CHAR_UNDEFINED || c < 0x20) {
			return -1;
		}
		return c < 0x100 ? c : 0x01000000 | c;
	}

	/**
	 * A failed write is not reported here: the reading thread ends with the same broken connection.
	 */
	private void sendPointer(MouseEvent e, int mask) {
		BufferedImage image = this.image;
		if (!this.inputEnabled || this.rfb == null || !this.rfb.isInNormalProtocol() || image == null) {
			return;
		}
		try {
			this.rfb.writePointerEvent(mask, Math.max(0, Math.min(e.getX(), image.getWidth() - 1)),
					Math.max(0, Math.min(e.getY(), image.getHeight() - 1)));
		} catch (IOException ex) {
		}
	}

	private void sendKey(int keysym, boolean down) {
		if (!this.inputEnabled || this.rfb == null || !this.rfb.isInNormalProtocol()) {
			return;
		}
		try {
			this.rfb.writeKeyEvent(keysym, down);
		} catch (IOException ex) {
		}
	}

	public void enableInput(boolean enable) {
		this.inputEnabled = enable;
	}

	/**
	 * The panel draws no cursor of its own (Options.requestCursorUpdates is off), so there is none
	 * to free when the encodings change.
	 */
	public void softCursorFree() {
	}

	public long getStatStartTime() {
		return this.statStartTime;
	}

	public int getStatNumUpdates() {
		return this.statNumUpdates;
	}

	public int getStatNumTotalRects() {
		return this.statNumTotalRects;
	}

	public int getStatNumPixelRects() {
		return this.statNumPixelRects;
	}

	public int getStatNumRectsRaw() {
		return this.statNumRectsRaw;
	}

	public int getStatNumRectsCopy() {
		return this.statNumRectsCopy;
	}

	public int getStatNumRectsHextile() {
		return this.statNumRectsHextile;
	}

	/** Always 0: the panel does not decode Tight. */
	public int getStatNumRectsTight() {
		return 0;
	}

	/** Always 0: the panel does not decode Tight. */
	public int getStatNumRectsTightJPEG() {
		return 0;
	}

	/** Always 0: the panel does not decode ZRLE. */
	public int getStatNumRectsZRLE() {
		return 0;
	}

	public int getStatNumBytesDecoded() {
		return this.statNumBytesDecoded;
	}

	public int getStatNumBytesEncoded() {
		return this.statNumBytesEncoded;
	}
}
