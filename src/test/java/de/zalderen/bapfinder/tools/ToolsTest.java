/*
 * Checks the tool routines the finder's jobs build on: the CRC8 and hex helpers, the plugin
 * version form, RandomArrayStream's reads, writes, seek and trim, and Tools.sendToConfigPort. For
 * sendToConfigPort it covers the request frame, answer parsing and timeout, with a loopback UDP
 * socket on a free port and a responder thread playing the device.
 */
package de.zalderen.bapfinder.tools;

import static org.junit.jupiter.api.Assertions.*;

import de.zalderen.bapfinder.BAP;
import de.zalderen.bapfinder.IBAPFinder.IMessage;
import de.zalderen.bapfinder.plugins.PluginVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/** Rules the jobs rest on: checksums, hex forms, versions, the message stream and the config port. */
class ToolsTest {

	@Test
	void crcHexAndVersions() {
		byte[] check = "123456789".getBytes();
		assertEquals((byte) 0xF4, Tools.calculateCRC8(check));
		// The offset overload over bytes 1 to 4 of the check string must match the CRC of those
		// same four bytes, "2345", taken alone.
		assertEquals(Tools.calculateCRC8("2345".getBytes()), Tools.calculateCRC8(check, 1, 4));

		assertEquals("0aff", Tools.toHexString(new byte[] { 0x0A, (byte) 0xFF }));
		assertEquals("00001a2b", Tools.toHexString(0x1A2B));
		// With true, all 16 hex digits of the long are printed in colon-separated pairs; with
		// false, only twelve digits appear here, the top two zero bytes dropped.
		assertEquals("00:00:02:00:00:00:00:07", Tools.toHexString(0x020000000007L, true, ":"));
		assertEquals("020000000007", Tools.toHexString(0x020000000007L, false, ""));

		// The long packs four 16-bit fields, 1, 2, 3 and 4, shown as three two-digit parts and a
		// four-digit build.
		assertEquals("01.02.03 Build 0004", new PluginVersion(0x0001000200030004L).getVersionString());
		assertEquals(new PluginVersion(1, 2, 0, 0).getVersionWithoutBuild(), new PluginVersion(1, 2, 0, 9).getVersionWithoutBuild());
		assertTrue(new PluginVersion(1, 3, 0, 0).getVersion() > new PluginVersion(1, 2, 9, 9).getVersion());
	}

	@Test
	void streamIsReusedAfterSeekAndTrim() throws Exception {
		RandomArrayStream stream = new RandomArrayStream();
		stream.writeInt(2);
		stream.writeLong(-5L);
		stream.writeBoolean(true);
		stream.writeString("Ab");
		stream.seek(0);
		// 17 bytes in all: int 4, long 8, boolean 1, and the string 4, its two chars at two bytes
		// each with no length written before them.
		assertEquals(17, stream.available());
		assertEquals(2, stream.readInt());
		assertEquals(-5L, stream.readLong());
		byte[] rest = new byte[5];
		assertEquals(5, stream.read(rest));
		assertArrayEquals(new byte[] { 1, 0, 'A', 0, 'b' }, rest);
		assertThrows(EOFException.class, stream::readInt);

		stream.seek(0);
		// trim at position 0 drops all content, so after one more int only its 4 bytes are
		// available, not the old 17.
		stream.trim();
		stream.writeInt(4);
		stream.seek(0);
		assertEquals(4, stream.available());
	}

	@Test
	void configPortFrameAnswerAndTimeout() throws Exception {
		try (DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			BAP bap = new BAP("77#02:00:00:00:00:4d#20080702", "127.0.0.1");
			bap.setPort(device.getLocalPort());
			byte[][] request = new byte[1][];
			Thread responder = new Thread(() -> {
				try {
					DatagramPacket pkt = new DatagramPacket(new byte[1024], 1024);
					device.receive(pkt);
					// Copies just the received bytes out of the 1024-byte buffer; the join below
					// makes request[0] visible to the test thread.
					request[0] = java.util.Arrays.copyOf(pkt.getData(), pkt.getLength());
					for (int magic : new int[] { 0x01010101, 0x06070809 }) {	// the first is no answer
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						DataOutputStream out = new DataOutputStream(bytes);
						// Frame: magic, data type 6, length 8, message type 1, then the data -126.
						out.writeInt(magic); out.writeInt(6); out.writeInt(8); out.writeInt(1); out.writeInt(-126);
						device.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), pkt.getSocketAddress()));
					}
				} catch (Exception e) { }
			});
			responder.start();
			RandomArrayStream payload = new RandomArrayStream();
			payload.writeInt(1);
			IMessage answer = Tools.sendToConfigPort(bap, 1, payload, true, 3000);
			responder.join();

			DataInputStream in = new DataInputStream(new ByteArrayInputStream(request[0]));
			// Request frame: magic, the device id 77 taken from the BAP string, type 1, payload
			// length 4, the payload int 1, and nothing after it.
			assertEquals(0x02030405, in.readInt());
			assertEquals(77L, in.readLong());
			assertEquals(1, in.readInt());
			assertEquals(4, in.readInt());
			assertEquals(1, in.readInt());
			assertEquals(0, in.available());
			assertEquals(IMessage.MESSAGE_ANSWER, answer.getMessageType());
			assertEquals(6, answer.getDataType());
			assertEquals(-126, answer.getData().readInt());

			long start = System.currentTimeMillis();
			// With no responder left, the call gives null, and well within 2 seconds, which shows
			// the 300 ms timeout is the one applied.
			assertNull(Tools.sendToConfigPort(bap, 1, payload, true, 300));
			assertTrue(System.currentTimeMillis() - start < 2000);
		}
	}
}
