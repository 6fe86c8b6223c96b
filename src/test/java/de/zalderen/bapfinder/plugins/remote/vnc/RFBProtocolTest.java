/*
 * Runs RFBProtocol through an RFB 3.3 handshake with VNC authentication, calling its steps in the
 * order VNCDialog does. The server is a one-connection thread on a loopback ephemeral port. After
 * the handshake the test checks that JVNCPanel rejects a rectangle in an encoding it has no
 * decoder for. The server thread completes a future with the client's 16-byte response, or with
 * the IOException it hit, so the test can compare that response with one computed locally.
 */
package de.zalderen.bapfinder.plugins.remote.vnc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class RFBProtocolTest {
	/** A server of RFB 3.3 with VNC authentication that sends a Tight (7) rectangle, driven as VNCDialog does */
	@Test
	void version33AndAnEncodingThePanelDoesNotDecode() throws Exception {
		byte[] challenge = "0123456789abcdef".getBytes("ISO-8859-1");
		byte[] key = new byte[8];
		for (int i = 0; i < 6; i++) {
			// Each password byte goes into the DES key with its bit order reversed: reverse moves
			// the char's low 8 bits to the top of the int, and >>> 24 brings them back down; the
			// last two key bytes stay zero for a six-letter password.
			key[i] = (byte) (Integer.reverse("secret".charAt(i)) >>> 24); // RFC 6143, 7.2.2
		}
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		// The 16-byte challenge is two 8-byte DES blocks, each encrypted alone in ECB mode, which
		// gives the response the server compares against.
		byte[] expected = des.doFinal(challenge);
		CompletableFuture<byte[]> response = new CompletableFuture<>();
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(() -> {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				out.writeBytes("RFB 003.003\n");
				in.readFully(new byte[12]);
				out.writeInt(2);
				out.write(challenge);
				byte[] r = new byte[16];
				in.readFully(r);
				response.complete(r);
				out.writeInt(Arrays.equals(r, expected) ? 0 : 1);
				in.readByte(); // ClientInit
				out.write(new byte[] { 1, 64, 0, (byte) 200, 32, 24, 0, 1, 0, -1, 0, -1, 0, -1, 16, 8, 0, 0, 0, 0 });
				out.writeInt(4);
				out.writeBytes("desk");
				out.write(new byte[] { 0, 0, 0, 1, 0, 0, 0, 0, 0, 16, 0, 16, 0, 0, 0, 7 });
				// Drains whatever the client still sends until it disconnects, which keeps the
				// socket open while the panel reads.
				in.transferTo(OutputStream.nullOutputStream());
			} catch (IOException e) {
				response.completeExceptionally(e);
			}
		});
		thread.start();
		IVNC viewer = (IVNC) Proxy.newProxyInstance(IVNC.class.getClassLoader(), new Class<?>[] { IVNC.class },
				(p, m, a) -> m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null);
		RFBProtocol rfb = new RFBProtocol("127.0.0.1", server.getLocalPort(), viewer);
		rfb.connect();
		rfb.readVersionMsg();
		rfb.writeVersionMsg();
		assertEquals(3, rfb.getClientMinor());
		assertEquals(2, rfb.negotiateSecurity());
		rfb.authenticateVNC("secret");
		// get blocks until the server thread has the response; if the server failed, it throws
		// instead of hanging.
		assertArrayEquals(expected, response.get());
		rfb.writeClientInit();
		rfb.readServerInit();
		assertEquals("desk 320x200", rfb.getDesktopName() + " " + rfb.getFrameBufferWidth() + "x" + rfb.getFrameBufferHeight());
		// Asks only for encodings 5 and 1, so the encoding 7 rectangle the server sends next is
		// one the panel must refuse.
		rfb.writeSetEncodings(new int[] { 5, 1 }, 2);
		IOException e = assertThrows(IOException.class, () -> new JVNCPanel(viewer).start(rfb));
		assertEquals("Unsupported RFB encoding 7", e.getMessage());
		rfb.disconnect();
		thread.join(5000);
		server.close();
	}
}
