package de.zalderen.bapfinder.plugins.remote.vnc;

import de.zalderen.bapfinder.plugins.remote.vnc.tools.DesCipher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/*****************************************************************************
 * 
 * Client side of the RFB protocol (RFC 6143) in the versions 3.3, 3.7 and 3.8: handshake, the
 * security types None and VNC authentication, initialisation and the client to server messages.
 * The server messages of the normal protocol are read by the panel from {@link #is}.
 * 
 ****************************************************************************/

public class RFBProtocol {
	/** Security types (RFC 6143, 7.1.2) */
	private static final int secNone = 1;
	private static final int secVncAuth = 2;

	/** Client to server message types (RFC 6143, 7.5) */
	private static final int msgSetPixelFormat = 0;
	private static final int msgSetEncodings = 2;
	private static final int msgFramebufferUpdateRequest = 3;
	private static final int msgKeyEvent = 4;
	private static final int msgPointerEvent = 5;
	private static final int msgClientCutText = 6;

	private final String host;
	private final int port;
	/** The viewer, told after each timed update so that it can pick encodings by throughput */
	private final IVNC viewer;

	private Socket socket;
	/** Input from the server; every byte handed out is counted in {@link #bytesRead}. */
	DataInputStream is;
	private DataOutputStream os;
	long bytesRead;
	private boolean closed;

	private int serverMajor;
	private int serverMinor;
	private int clientMinor;
	private boolean normalProtocol;
	private String desktopName;
	private int frameBufferWidth;
	private int frameBufferHeight;

	/** Time (ns) and bytes spent reading framebuffer updates, for {@link #kbitsPerSecond()} */
	private long timingStart;
	private long timingBytes;
	private long timedNanos;
	private long timedBytes;

	/**
	 * The connection is opened by {@link #connect()}.
	 */
	public RFBProtocol(String host, int port, IVNC viewer) {
		this.host = host;
		this.port = port;
		this.viewer = viewer;
	}

	/**
	 * Opens the TCP connection to the server.
	 */
	public void connect() throws IOException {
		this.socket = new Socket(this.host, this.port);
		this.socket.setTcpNoDelay(true);
		InputStream counting = new FilterInputStream(new BufferedInputStream(this.socket.getInputStream())) {
			@Override
			public int read() throws IOException {
				int b = super.read();
				if (b >= 0) {
					bytesRead++;
				}
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				if (n > 0) {
					bytesRead += n;
				}
				return n;
			}
		};
		this.is = new DataInputStream(counting);
		this.os = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
	}

	/**
	 * Reads the server's ProtocolVersion, "RFB xxx.yyy\n" (RFC 6143, 7.1.1).
	 */
	public void readVersionMsg() throws IOException {
		byte[] b = new byte[12];
		this.is.readFully(b);
		String version = new String(b, StandardCharsets.ISO_8859_1);
		if (!version.matches("RFB \\d{3}\\.\\d{3}\n")) {
			throw new IOException("Not an RFB server");
		}
		this.serverMajor = Integer.parseInt(version.substring(4, 7));
		this.serverMinor = Integer.parseInt(version.substring(8, 11));
		if (this.serverMajor < 3 || (this.serverMajor == 3 && this.serverMinor < 3)) {
			throw new IOException("RFB server does not support protocol version 3");
		}
	}

	/**
	 * Answers with the highest of the versions 3.3, 3.7 and 3.8 that the server offers.
	 */
	public void writeVersionMsg() throws IOException {
		if (this.serverMajor > 3 || this.serverMinor >= 8) {
			this.clientMinor = 8;
		} else if (this.serverMinor == 7) {
			this.clientMinor = 7;
		} else {
			this.clientMinor = 3;
		}
		this.os.write(String.format("RFB 003.%03d\n", this.clientMinor).getBytes(StandardCharsets.ISO_8859_1));
		this.os.flush();
	}

	/**
	 * Agrees the security type (RFC 6143, 7.1.2). Version 3.3 takes the one the server decides;
	 * later versions pick the first of the server's list that is None or VNC authentication.
	 * 
	 * @return the security type
	 */
	public int negotiateSecurity() throws IOException {
		if (this.clientMinor == 3) {
			int type = this.is.readInt();
			if (type == 0) {
				throw new IOException(readString());
			}
			return type;
		}
		int count = this.is.readUnsignedByte();
		if (count == 0) {
			throw new IOException(readString());
		}
		byte[] types = new byte[count];
		this.is.readFully(types);
		for (byte type : types) {
			if (type == secNone || type == secVncAuth) {
				this.os.writeByte(type);
				this.os.flush();
				return type;
			}
		}
		throw new IOException("No supported security type offered by the server");
	}

	/**
	 * Security type None: only version 3.8 sends a SecurityResult for it.
	 */
	public void authenticateNone() throws IOException {
		if (this.clientMinor >= 8) {
			readSecurityResult();
		}
	}

	/**
	 * VNC authentication (RFC 6143, 7.2.2): the 16 byte challenge is DES-encrypted with the first
	 * 8 characters of the password as key and sent back.
	 * 
	 * @throws IOException also when the server refuses the password
	 */
	public void authenticateVNC(String password) throws IOException {
		byte[] challenge = new byte[16];
		this.is.readFully(challenge);
		byte[] key = new byte[8];
		byte[] pw = password.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(pw, 0, key, 0, Math.min(pw.length, key.length));
		DesCipher des = new DesCipher(key);
		des.encrypt(challenge, 0, challenge, 0);
		des.encrypt(challenge, 8, challenge, 8);
		this.os.write(challenge);
		this.os.flush();
		readSecurityResult();
	}

	/**
	 * A failed SecurityResult carries a reason from version 3.8 on.
	 */
	private void readSecurityResult() throws IOException {
		if (this.is.readInt() != 0) {
			throw new IOException(this.clientMinor >= 8 ? readString() : "Authentication failed");
		}
	}

	/**
	 * A string as the protocol sends reasons and the desktop name: its length, then its bytes.
	 */
	private String readString() throws IOException {
		byte[] reason = new byte[this.is.readInt()];
		this.is.readFully(reason);
		return new String(reason, StandardCharsets.ISO_8859_1);
	}

	/**
	 * ClientInit asking to share the desktop with other viewers.
	 */
	public void writeClientInit() throws IOException {
		this.os.writeByte(1);
		this.os.flush();
	}

	/**
	 * Reads ServerInit (RFC 6143, 7.3.2). The server's pixel format is skipped, because the panel
	 * sets its own; from here on the protocol is in its normal state.
	 */
	public void readServerInit() throws IOException {
		this.frameBufferWidth = this.is.readUnsignedShort();
		this.frameBufferHeight = this.is.readUnsignedShort();
		this.is.readFully(new byte[16]);
		this.desktopName = readString();
		this.normalProtocol = true;
	}

	/**
	 * Asks for 32 bit true colour pixels, little-endian, red, green and blue in bits 16, 8 and 0.
	 */
	public synchronized void writeSetPixelFormat() throws IOException {
		this.os.write(new byte[] { msgSetPixelFormat, 0, 0, 0, 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0,
				(byte) 255, 16, 8, 0, 0, 0, 0 });
		this.os.flush();
	}

	public synchronized void writeSetEncodings(int[] encodings, int count) throws IOException {
		this.os.writeByte(msgSetEncodings);
		this.os.writeByte(0);
		this.os.writeShort(count);
		for (int i = 0; i < count; i++) {
			this.os.writeInt(encodings[i]);
		}
		this.os.flush();
	}

	public synchronized void writeFramebufferUpdateRequest(int x, int y, int width, int height,
			boolean incremental) throws IOException {
		this.os.writeByte(msgFramebufferUpdateRequest);
		this.os.writeByte(incremental ? 1 : 0);
		this.os.writeShort(x);
		this.os.writeShort(y);
		this.os.writeShort(width);
		this.os.writeShort(height);
		this.os.flush();
	}

	/**
	 * @param buttonMask bits 0 to 4: left, middle, right button, wheel up, wheel down
	 */
	public synchronized void writePointerEvent(int buttonMask, int x, int y) throws IOException {
		this.os.writeByte(msgPointerEvent);
		this.os.writeByte(buttonMask);
		this.os.writeShort(x);
		this.os.writeShort(y);
		this.os.flush();
	}

	public synchronized void writeKeyEvent(int keysym, boolean down) throws IOException {
		this.os.writeByte(msgKeyEvent);
		this.os.writeByte(down ? 1 : 0);
		this.os.writeShort(0);
		this.os.writeInt(keysym);
		this.os.flush();
	}

	/**
	 * The text goes as ISO 8859-1, as the protocol has it.
	 */
	public synchronized void writeClientCutText(String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
		this.os.writeByte(msgClientCutText);
		this.os.write(new byte[3]);
		this.os.writeInt(b.length);
		this.os.write(b);
		this.os.flush();
	}

	/**
	 * Starts timing the reading of a framebuffer update.
	 */
	void startTiming() {
		this.timingStart = System.nanoTime();
		this.timingBytes = this.bytesRead;
	}

	/**
	 * Ends timing the update and lets the viewer pick encodings by the new throughput.
	 */
	void stopTiming() {
		this.timedNanos += System.nanoTime() - this.timingStart;
		this.timedBytes += this.bytesRead - this.timingBytes;
		this.viewer.autoSelectEncodings();
	}

	/**
	 * Throughput while reading framebuffer updates, 0 before the first one.
	 */
	public long kbitsPerSecond() {
		if (this.timedNanos == 0) {
			return 0;
		}
		return this.timedBytes * 8 * 1000000 / this.timedNanos;
	}

	public boolean isInNormalProtocol() {
		return this.normalProtocol;
	}

	/**
	 * @return true once {@link #disconnect()} was called
	 */
	public boolean closed() {
		return this.closed;
	}

	/**
	 * Closes the connection; a thread reading from it ends with an IOException.
	 */
	public void disconnect() {
		this.closed = true;
		this.normalProtocol = false;
		try {
			if (this.socket != null) {
				this.socket.close();
			}
		} catch (IOException e) {
		}
	}

	public int getServerMajor() {
		return this.serverMajor;
	}

	public int getServerMinor() {
		return this.serverMinor;
	}

	public int getClientMajor() {
		return 3;
	}

	public int getClientMinor() {
		return this.clientMinor;
	}

	public String getDesktopName() {
		return this.desktopName;
	}

	public int getFrameBufferWidth() {
		return this.frameBufferWidth;
	}

	public int getFrameBufferHeight() {
		return this.frameBufferHeight;
	}
}
